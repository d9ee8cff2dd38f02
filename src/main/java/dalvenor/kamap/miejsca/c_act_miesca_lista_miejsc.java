/*
 * Shows the shared places and trips in c_Opcje.miejsca as a checkable list, filters it by tag or
 * name, sorts it, and opens a place's description screen on tap. Rows come from
 * miejsca_lista_sortowana in order, so model i stands for element i of that list. For that reason,
 * checkbox state is copied into miejsca_lista_zaznaczone by pobierz_zaznaczone before the list is
 * refilled. The display button copies the checked trips into miejsca_lista_wyswietlane_szlaki and
 * loads their routes on a background task. Each finish() here is preceded by setResult with code 1
 * and the extras "wyjdz" and "funkcja".
 */
package dalvenor.kamap.miejsca;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class c_act_miesca_lista_miejsc extends Activity implements AdapterView.OnItemClickListener 
{	
	ListView placesListView;
	ArrayAdapter<Model> placesAdapter;
	String[] tagNames;
	Spinner tagSpinner;
	RadioButton distanceRadio;
	RadioButton nameRadio;
	EditText nameEditText;
	/**
	 * Created in Watek_asynchroniczny.onPreExecute and dismissed in its onPostExecute.
	 */
	public ProgressDialog progressDialog;
	int clickedPosition = 0;
	
	/**
	 * Filled only by getModel, which appends and never clears, so callers must clear it before
	 * rebuilding.
	 */
	List<Model> models = new ArrayList<Model>();
	final Context context = this;
	private Handler handler = new Handler();

	/**
	 * Orders places by ascending odleglosc, with equal distances comparing as 0.
	 */
	Comparator<c_miejsca.c_miejsce> distanceComparator = new Comparator<c_miejsca.c_miejsce>()
	{
		@Override
		public int compare(c_miejsca.c_miejsce m1, c_miejsca.c_miejsce m2)
		{
			if (m1.odleglosc < m2.odleglosc)
				return -1;
			if (m1.odleglosc == m2.odleglosc)
				return 0;
			return 1;
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{		
		super.onActivityResult(requestCode, resultCode, data);
		// 1111 is the request code pokaz_opis_miejsca uses for the description screen.
		if (requestCode == 1111)
		{
			// If data is null, getStringExtra throws a NullPointerException, and the catch below
			// closes this screen with wyjdz "tak".
			try
			{
				String wyjdz = data.getStringExtra("wyjdz");	
				if (wyjdz != null && wyjdz.compareTo("tak") == 0)
				{
					Intent intent = new Intent();
					intent.putExtra("wyjdz","tak");
					String funkcja = data.getStringExtra("funkcja");	
					if (funkcja != null)
						intent.putExtra("funkcja",funkcja);
					else 
						intent.putExtra("funkcja","nic");
					setResult(1,intent);
					finish();
				}
			}
			catch(Throwable t)	
			{
				Intent intent = new Intent();
				intent.putExtra("wyjdz","tak");
				intent.putExtra("funkcja","nic");
				setResult(1,intent);
				finish();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.miejsca_lista_miejsca);				
		// c_Opcje is constructed with the application context before its static members are read
		// below.
		new c_Opcje(getApplicationContext());
		
		boolean do_odtwarzania = c_Opcje.odtwazanie_sprawdz_czy_odtwarzac();

		if (do_odtwarzania)
		{        
			Intent myIntent = new Intent(getApplicationContext(),c_act_odtwarzanie_widok.class);
			startActivity(myIntent);
		}

		// Seeds the checked set from the trips already displayed, so getModel shows them as
		// checked.
		c_Opcje.miejsca.miejsca_lista_zaznaczone.clear();
		for(c_miejsca.c_miejsce m : c_Opcje.miejsca.miejsca_lista_wyswietlane_szlaki)
		{
			c_Opcje.miejsca.miejsca_lista_zaznaczone.add(m);	
		}

		// Runs before the adapter is built, because rows follow the order of
		// miejsca_lista_sortowana.
		c_Opcje.miejsca.sortuj_po_odleglosci();

		// zalozenie listy miejsc
		placesListView = (ListView) findViewById(R.id.my_list);
		placesAdapter = new MyAdapter(this, getModel());
		placesListView.setAdapter(placesAdapter);
		placesListView.setOnItemClickListener(this);

		Button button_wyszukaj = (Button) findViewById(R.id.button_wyszukaj);
		button_wyszukaj.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				showSearchDialog();		
			}
		});
		
		Button button_wyswietlaj = (Button) findViewById(R.id.button_wyswietlaj);
		button_wyswietlaj.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Reads the checkboxes first, so the displayed set becomes exactly what the user
				// ticked.
				pobierz_zaznaczone();
				c_Opcje.miejsca.miejsca_lista_wyswietlane_szlaki.clear();
				for (c_miejsca.c_miejsce m : c_Opcje.miejsca.miejsca_lista_zaznaczone)
				{
					c_Opcje.miejsca.miejsca_lista_wyswietlane_szlaki.add(m);
				}
							
				new Watek_asynchroniczny().execute("");				
			}
		});
						
		// The display button stays visible only if at least one entry in miejsca_lista is a trip
		// (typ 1).
		boolean czy_widac = false;
		for(c_miejsca.c_miejsce m : c_Opcje.miejsca.miejsca_lista)
		{
			if (m.typ == 1) // wycieczka
			{
				czy_widac = true;
				break;
			}
		}
		if (czy_widac == false)			button_wyswietlaj.setVisibility(View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View czesc, int position, long arg3) 
	{
		try
		{
			clickedPosition = position;		
			// The row position indexes miejsca_lista_sortowana directly. Any exception is
			// swallowed, so a failed lookup opens nothing.
			c_Opcje.miejsca.wybrane_miejsce = c_Opcje.miejsca.miejsca_lista_sortowana.get(position);
			pokaz_opis_miejsca();
		}	
		catch(Throwable t)
		{
			
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{ 
		// Back stores the current checks and returns wyjdz "nie". super.onKeyDown still runs
		// afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{ 
			cancelAndFinish();
		} 
		return super.onKeyDown(keyCode, event); 
	} 

	@Override
	protected void onPause()
	{
		super.onPause();
		// Temporary GPS use is stopped while hidden and restarted in onResume.
		c_Opcje.gpsOpcje.stopGPSTymczasowo();	
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		c_Opcje.gpsOpcje.startGPSTymczasowo();
	}

	public void pokaz_opis_miejsca()
	{
		Intent myIntent = new Intent(getApplicationContext(),c_act_miesca_opis_miesca.class);
		startActivityForResult(myIntent, 1111);
	}

	/**
	 * Mode 0 sorts by distance, and any other value sorts by name. Both sort
	 * miejsca_lista_sortowana in place.
	 */
	void sortPlaces(int trybSortowania)
	{
		if (trybSortowania == 0)
		{
			Collections.sort(c_Opcje.miejsca.miejsca_lista_sortowana, c_Opcje.miejsca.porownaj_odleglosc);	
		}	
		else
		{
			Collections.sort(c_Opcje.miejsca.miejsca_lista_sortowana, c_Opcje.miejsca.porownaj_nazwe);		
		}
	}

	void refreshList()
	{
		// Without this clear, getModel would append a second copy of every row.
		models.clear();											
		placesAdapter = new MyAdapter(c_act_miesca_lista_miejsc.this, getModel());
		placesListView.setAdapter(placesAdapter);					
	}

	void showSearchDialog()
	{
		// Saves the checks before a filter replaces miejsca_lista_sortowana. getModel restores
		// them by membership, not by position.
		pobierz_zaznaczone();
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.miejsca_wyszukaj);
		dialog.setTitle("Wyszukaj");

		tagNames = buildTagNames();

		tagSpinner = (Spinner) dialog.findViewById(R.id.spinner_lista_tagow);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,tagNames);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		tagSpinner.setAdapter(dataAdapter);
		tagSpinner.setOnItemSelectedListener(new MyOnItemSelectedListener());
		
		distanceRadio = (RadioButton) dialog.findViewById(R.id.rb_odleglosc);
		nameRadio = (RadioButton) dialog.findViewById(R.id.rb_nazwa);
		nameEditText = (EditText) dialog.findViewById(R.id.editText_nazwa);
		
		Button button_szukaj_tagi = (Button) dialog.findViewById(R.id.button_szukaj_tagi);
		button_szukaj_tagi.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				applyTagFilter();
				// When nothing matches, the dialog stays open and the list shows every place again.
				if (c_Opcje.miejsca.miejsca_lista_sortowana.size() == 0)
				{
					Toast.makeText(getApplicationContext(), "Nie zostały znalezione żadne miejsca i wycieczki", Toast.LENGTH_SHORT).show();
					c_Opcje.miejsca.sortuj_po_odleglosci();
					refreshList();
				}
				else
				{
					// The distance radio selects mode 0 and otherwise name order is used.
					sortPlaces(distanceRadio.isChecked() ? 0 : 1);
					refreshList();
					dialog.dismiss();	
				}
			}
		});
		
		Button button_szukaj_nazwa = (Button) dialog.findViewById(R.id.button_szukaj_nazwa);
		button_szukaj_nazwa.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				applyNameFilter();

				if (c_Opcje.miejsca.miejsca_lista_sortowana.size() == 0)
				{
					Toast.makeText(getApplicationContext(), "Nie zostały znalezione żadne miejsca i wycieczki", Toast.LENGTH_SHORT).show();
					c_Opcje.miejsca.sortuj_po_odleglosci();
					refreshList();
				}
				else
				{	
					sortPlaces(distanceRadio.isChecked() ? 0 : 1);
					refreshList();
					dialog.dismiss();	
				}
			}
		});

		// Copies the dialog's window attributes and widens them to MATCH_PARENT. They are applied
		// after show().
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		dialog.show();
		dialog.getWindow().setAttributes(lp);	
	}

	/**
	 * Builds the spinner entries in a fixed order: 0 "Wszystkie", 1 "Miejsce", 2 "Wycieczka", then
	 * rodzaje[1] onward, then free sub-kinds. applyTagFilter relies on these positions.
	 */
	String[] buildTagNames()
	{
		List<String> mojaListaRodzajow = new ArrayList<String>();
		mojaListaRodzajow.add("Wszystkie");
		mojaListaRodzajow.add("Miejsce");
		mojaListaRodzajow.add("Wycieczka");
		for(int i=1; i<c_Opcje.miejsca.rodzaje.length; ++i)
			mojaListaRodzajow.add(c_Opcje.miejsca.rodzaje[i]);

		// Adds each podrodzaj string only if no entry equals it. With sub-kinds "a","b" and
		// "b","c", the entries "a", "b" and "c" are added once each.
		for(c_miejsca.c_miejsce m : c_Opcje.miejsca.miejsca_lista)
		{
			for(String s : m.podrodzaj)
			{
				boolean czy_dodac = true;	
				for(String c : mojaListaRodzajow)
				{
					if (s.equals(c) == true)
					{
						czy_dodac = false;
						break;
					}
				}
				if (czy_dodac == true)
				{
					mojaListaRodzajow.add(s);
				}
			}
		}

		String port[] = new String[mojaListaRodzajow.size()];

		int ii = 0;
		for(String s : mojaListaRodzajow)
		{
			port[ii] = s;
			++ii;
		}

		return port;
	}

	
	
	public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener 
	{
		int lastSelectedPosition = 0;
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
		{
			try
			{
				// Stored in outer fields that applyTagFilter reads when a search button is
				// pressed.
				selectedTag = parent.getItemAtPosition(pos).toString();
				selectedFilter = pos;
			}
			catch(Throwable t)
			{
				
			}
		}

		@Override
		public void onNothingSelected(AdapterView arg0) 
		{
			selectedTag = arg0.getItemAtPosition(0).toString();
			selectedFilter = 0;
		}
	}
	
	String selectedTag = "";
	int selectedFilter = 0;
	
	/**
	 * Refills miejsca_lista_sortowana from miejsca_lista by spinner position. Position 0 keeps
	 * everything, 1 keeps typ 0 and 2 keeps typ 1.
	 */
	void applyTagFilter()
	{
		c_Opcje.miejsca.miejsca_lista_sortowana.clear();
		if (selectedFilter == 0)
		{
			for (c_miejsca.c_miejsce m : c_Opcje.miejsca.miejsca_lista)
			{
				c_Opcje.miejsca.miejsca_lista_sortowana.add(m);
			}
		}
		else if (selectedFilter <= 2)
		{
			for (c_miejsca.c_miejsce m : c_Opcje.miejsca.miejsca_lista)
			{
				if (m.typ == selectedFilter-1)
				{
					c_Opcje.miejsca.miejsca_lista_sortowana.add(m);
				}
			}	
		}
		else if (selectedFilter-1 < c_Opcje.miejsca.rodzaje.length+1)
		{
			for (c_miejsca.c_miejsce m : c_Opcje.miejsca.miejsca_lista)
			{
				if (m.rodzaj == selectedFilter-2 && m.typ == 0)
				{
					c_Opcje.miejsca.miejsca_lista_sortowana.add(m);
				}
			}	
		}
		else
		{	
			// Later positions are free sub-kind names, matched by exact text against the spinner
			// entry.
			for (c_miejsca.c_miejsce m : c_Opcje.miejsca.miejsca_lista)
			{
				boolean dodac = false;
				for(String s : m.podrodzaj)
				{
					if (s.equals(tagNames[selectedFilter]) == true)
					{
						dodac = true;
						break;
					}
				}

				if (dodac == true)
				{
					c_Opcje.miejsca.miejsca_lista_sortowana.add(m);
				}
			}	
		}
	}
	
	void applyNameFilter()
	{
		try
		{
			c_Opcje.miejsca.miejsca_lista_sortowana.clear();
			// Lowercases both sides for a case-insensitive substring match. Empty text matches
			// every place, because contains("") is true.
			String toFind = nameEditText.getText().toString().toLowerCase();
			
			for (c_miejsca.c_miejsce m : c_Opcje.miejsca.miejsca_lista)
			{
				if (m.nazwa.toLowerCase().contains(toFind) == true)
				{
					c_Opcje.miejsca.miejsca_lista_sortowana.add(m);
				}
			}	
		}
		catch(Throwable t)
		{
			
		}
	}
	
	private String isCheckedOrNot(CheckBox cb) 
	{
		if (cb.isChecked())
			return "is checked";
		else
			return "is not checked";
	}

	/**
	 * Rebuilds miejsca_lista_zaznaczone from checked models, taking model i as element i of
	 * miejsca_lista_sortowana. It returns the count. After an exception, the items added so far
	 * remain.
	 */
	private int pobierz_zaznaczone()
	{
		int ile = 0;
		try
		{
			c_Opcje.miejsca.miejsca_lista_zaznaczone.clear();
			int i = 0;

			for (Model p : models)
			{
				if (p.isSelected() == true)
				{
					c_Opcje.miejsca.miejsca_lista_zaznaczone.add(c_Opcje.miejsca.miejsca_lista_sortowana.get(i));
					++ile;
				}
				++i;
			}			
		}
		catch (Throwable t)
		{

		}
		return ile;
	}

	/**
	 * Builds one row per entry of miejsca_lista_sortowana. A place with rodzaj X and sub-kinds
	 * "a","b" gets "Rodzaj: X (a, b)". A single sub-kind is not listed.
	 */
	private List<Model> getModel() 
	{
		for (c_miejsca.c_miejsce m : c_Opcje.miejsca.miejsca_lista_sortowana)
		{
			boolean czy_wycieczka = false;
			boolean zaznaczone = false;
			String nazwa = "Miejsce: ";
			if (m.typ != 0) 
			{
				czy_wycieczka = true;
				nazwa = "Wycieczka: ";
			}

			nazwa += m.nazwa;
			String opis = "";
			if (m.typ == 0)
			{
				opis += "Rodzaj: " + c_Opcje.miejsca.rodzaje[m.rodzaj];
				if (m.podrodzaj.size() > 1)
				{
					opis += " (";
					for (String s : m.podrodzaj)
					{
						opis += s + ", ";
					}
					// Drops the trailing ", " left by the loop.
					opis = opis.substring(0, opis.length()-2);
					opis += ")";
				}
			}
			else
			{
				opis += "Rodzaj: ";
				if (m.podrodzaj.size() > 1)
				{
					for (String s : m.podrodzaj)
					{
						opis += s + ", ";
					}
					opis = opis.substring(0, opis.length()-2);
				}
			}
			opis += "\nOdległość: " + m.formatuj_odleglosc(m.odleglosc);
			if (m.typ == 1)
				opis += "\nDługość: " + m.formatuj_odleglosc(m.dlugosc_w_metrach);
			opis += "\n" + m.opis_krotki;
			// Only trips can start checked: a row is checked when its entry is already in
			// miejsca_lista_zaznaczone.
			if (czy_wycieczka == true && c_Opcje.miejsca.miejsca_lista_zaznaczone.contains(m) == true)
				zaznaczone = true;			
			models.add(new Model(nazwa,zaznaczone,opis,czy_wycieczka));
		}
		return models;
	}

	/**
	 * Rotation is locked while routes load, so the activity is not recreated under the progress
	 * dialog. Afterwards the screen closes with wyjdz "tak", or "nie" if loading failed.
	 */
	private class Watek_asynchroniczny extends AsyncTask<String, Void, String> 
	{
		/**
		 * Holds the text of the first failure. If it is set, onPostExecute cancels instead of
		 * confirming.
		 */
		String blad = null;
		
		@Override
		protected void onPreExecute()    
		{	       
			stopOrientation();
			progressDialog = ProgressDialog.show(c_act_miesca_lista_miejsc.this,"", "Wczytuję wycieczki. Proszę czekać...");  
		}  

		@Override  
		protected String doInBackground(String... params)
		{   
			try
			{
				// The first route that throws ends the loop, so later routes are not loaded.
				for (c_miejsca.c_miejsce m : c_Opcje.miejsca.miejsca_lista_wyswietlane_szlaki)
				{
					m.zaladujTrase();
				}
				
			}
			catch (Throwable t)
			{
				blad = t.toString();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... progress)
		{   
		}  

		@Override
		protected void onPostExecute(String s)
		{   
			// Locks the current orientation again, then finishes with "nie" on failure or "tak" on
			// success.
			stopOrientation();
			progressDialog.dismiss();  
			if (blad != null)
			{
				Toast.makeText(getApplicationContext(), blad, 2000).show();
				cancelAndFinish();
			}
			else
				confirmAndFinish();
		}  
	}

	/**
	 * Posts work to the handler with a 10 ms delay. The work marks every model checked and hides
	 * the checkbox of each place (typ 0) row.
	 */
	public void ustaw_zaznaczone()
	{ 
		Runnable r = new Runnable()
		{
			public void run()
			{
				try 
				{
					for (Model p : models) 
					{
						p.setSelected(true);
					}
					int ile = models.size();
					for (int i=0; i<ile; ++i)
					{
		
						// getChildAt indexes the list's current child views. Any exception ends
						// the loop quietly.
						View czesc = placesListView.getChildAt(i);
						CheckBox cb = (CheckBox) czesc.findViewById(R.id.check);	
						if (c_Opcje.miejsca.miejsca_lista_sortowana.get(i).typ == 0)
						{
							cb.setVisibility(View.INVISIBLE);
							czesc.refreshDrawableState();				
						}
					}
					placesListView.invalidate();
				}
				catch (Throwable t) 
				{
		
				}
			} 
		};  
		handler.postDelayed(r, 10); 
	}

	/**
	 * Stores the checks into miejsca_lista_zaznaczone, then returns wyjdz "nie" and funkcja "nic".
	 */
	void cancelAndFinish()
	{
		Intent intent = new Intent();
		intent.putExtra("wyjdz","nie");
		intent.putExtra("funkcja","nic");
		int ile_zaznaczonych = pobierz_zaznaczone();		
		setResult(1,intent);
		finish();
	}

	/**
	 * Same as cancelAndFinish but returns wyjdz "tak", which the caller receives after routes
	 * load.
	 */
	void confirmAndFinish()
	{
		Intent intent = new Intent();
		intent.putExtra("wyjdz","tak");
		intent.putExtra("funkcja","nic");
		int ile_zaznaczonych = pobierz_zaznaczone();	
		setResult(1,intent);
		finish();
	}

	// blokuje obrot ekranu w biezacej orientacji
	private void stopOrientation()
	{
		// In portrait, rotation 0 or 270 locks portrait and any other locks reverse portrait.
		// Otherwise, rotation 90 or 0 locks landscape and any other locks reverse landscape.
		int orientation = getResources().getConfiguration().orientation;
		int rotation = getWindowManager().getDefaultDisplay().getOrientation();

		if (orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270)
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			else
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			}
		}
		else
		{
			if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_0)
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			else
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			}
		}     
	}
}
