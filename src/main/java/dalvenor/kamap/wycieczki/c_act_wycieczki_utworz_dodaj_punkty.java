package dalvenor.kamap.wycieczki;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap.sciezka.c_punkty;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

/**
 * Lets the user pick GPX or KML point files for the trip being created. The choice is written into
 * wycieczkaTworzona as rodzajPunktow and plikiPunktow.
 */
public class c_act_wycieczki_utworz_dodaj_punkty extends AppCompatActivity implements AdapterView.OnItemClickListener {
	public ProgressDialog progressDialog;
	c_punkty punkty;
	//Zmienne rodzaju
	//pliku z punktami
	RadioButton gpxRadio;
	RadioButton kmlRadio;

	//Modele do obslugi
	//listy wyboru punktow
	ListView listView;
	ArrayAdapter<c_wycieczki_Model> adapter;
	ArrayList<c_wycieczki_Model> models = new ArrayList<c_wycieczki_Model>();

	c_act_wycieczki_utworz_dodaj_punkty instance;
	//Lista plikow, do których podspinane
	//sa punkty
	String[] pliki;	
	boolean odtworzono = false;

	//dodanie modelu, ktory jest
	//wyswietlany w liste
	private List<c_wycieczki_Model> getModel(String[] dataArray) {		
		models.clear();
		for (String name : dataArray) {
			models.add(new c_wycieczki_Model(name, false));			
		}
		return models;
	}

	//Listener do kliknietych
	//przyciskow
	View.OnClickListener radioClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			refreshAdapter();
		}
	};	

	//Wez informacje o tym, co zostalo zaznaczone
	//Informacja ta zwracana jest w postaci listy, ktora
	//do tej listy zawiera tylko te pozycje, ktore zostaly
	//zaznaczone	
	private ArrayList<String> pobierz_zaznaczone() {
		ArrayList<String> wynik = new ArrayList<String>();

		try {
			//Tworz zmienna, ktora pomoze interpretowac
			//zaznaczenia
			int i = 0;
			for (c_wycieczki_Model elem : models) {
				if (elem.isSelected()) {
					//To, co zostalo zaznaczone
					//przekopiuj do nowej listy
					wynik.add(pliki[i]);
				}
				//Zwieksz zmienna okreslajaca
				//indeks przegladanej pozycji
				//w modelu
				i++;
			}
		} catch (Throwable et) {
			//Jakies przerwanie programu
		}

		return wynik;
	}

	//Przywroc zaznaczenie pozycji na podstawie
	//plikow punktow wycieczki
	private void przywroc_zaznaczone(c_wycieczkiOpcje.c_wycieczka wycieczka) {
		if (wycieczka.rodzajPunktow == 0) {
			return;
		}

		if (wycieczka.plikiPunktow == null) {
			return;
		}

		try {
			for (String nazwa : wycieczka.plikiPunktow) {
				// For example "/trasy/gora.gpx" becomes "gora".
				nazwa = nazwa.substring(nazwa.lastIndexOf("/")+1, nazwa.lastIndexOf("."));

				//To czy dany znacznik zostal zaznaczony
				//okreslane jest na podstawie nazwy pliku
				for (c_wycieczki_Model elem : models) {

					if (elem.getName().equals(nazwa)) {
						elem.setSelected(true);
					}
				}

			}
		} catch (Throwable et) {
			//Jakies przerwanie programu
		}
	}		

	//Zablokuj obrot ekranu w biezacej orientacji
	private void stopOrientation() {
		int orientation = getResources().getConfiguration().orientation;
		int rotation = getWindowManager().getDefaultDisplay().getOrientation();
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			}
		} else {
			if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_0) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			}
		}
	}

	/**
	 * rodzajPunktow is 1 for GPX and 2 for KML; 0 is never written here.
	 */
	void saveSelection(c_wycieczkiOpcje.c_wycieczka trip) {
		trip.rodzajPunktow = gpxRadio.isChecked() ? 1 : 2;
		trip.plikiPunktow = pobierz_zaznaczone();
	}
	
	/**
	 * Replaces pliki with the full paths found for the extension and returns a copy with folder
	 * and extension removed, e.g. "/trasy/gora.kml" becomes "gora". Every path must have a "."
	 * after its last "/", or substring throws.
	 */
	String[] loadPointNames(boolean gpx) {
		punkty = c_Opcje.gpsOpcje.punkty;
		String ext = "kml";
		if(gpx) ext = "gpx";
		pliki = punkty.wyszukaj_punkty(ext);
		String[] plikiRet = pliki.clone();
		int i = 0;		
		for (String elem : plikiRet) {
			elem = elem.substring(elem.lastIndexOf("/")+1, elem.lastIndexOf("."));
			plikiRet[i++] = elem;
		}
		return plikiRet;
	}

	void finishCancel() {
		final Intent i = new Intent();
		i.putExtra("wyjdz", "nie");
		i.putExtra("funkcja", "nic");
		setResult(1, i);
		finish();
	}
	
	/**
	 * GPX is chosen when the trip has no saved kind. Any exception, including one from
	 * loadPointNames, is swallowed and leaves the list as it was.
	 */
	void loadFromTrip(c_wycieczkiOpcje.c_wycieczka trip) {
		try {
			if (trip.rodzajPunktow > 0) {
				String[] fileNames;
				if (trip.rodzajPunktow == 1) {
					gpxRadio.setChecked(true);
					fileNames = loadPointNames(true);
				} else {
					kmlRadio.setChecked(true);
					fileNames = loadPointNames(false);
				}

				final List<c_wycieczki_Model> listItems = getModel(fileNames);
				adapter = new c_wycieczki_Adapter(c_act_wycieczki_utworz_dodaj_punkty.this, listItems);
				listView.setAdapter(adapter);
				przywroc_zaznaczone(trip);
			} else {
				//Domyslnie wybierzemy GPX
				gpxRadio.setChecked(true);
				String[] fileNames = loadPointNames(true);
				final List<c_wycieczki_Model> listItems = getModel(fileNames);
				adapter = new c_wycieczki_Adapter(this, listItems);
				listView.setAdapter(adapter);
			}
		} catch (Throwable et) {
			//Jakies przerwanie programu
		}
	}

	/**
	 * Rebuilds the list for the checked format; all ticks are cleared.
	 */
	void refreshAdapter() {
		final List<c_wycieczki_Model> listItems;
		if (gpxRadio.isChecked()) {
			listItems = getModel(loadPointNames(true));
			adapter = new c_wycieczki_Adapter(this, listItems);
		} else {
			listItems = getModel(loadPointNames(false));
			adapter = new c_wycieczki_Adapter(this, listItems);
		}

		listView.setAdapter(adapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.wycieczki_utworz_dodaj_punkty);

		ActionBar firstActionBar = getSupportActionBar();
		firstActionBar.setDisplayHomeAsUpEnabled(true);
		firstActionBar.setDisplayShowHomeEnabled(true);
		instance = this;

		new c_Opcje(getApplicationContext());

		//Jezeli ustawiono, ze chcemy
		//odtwarzac, to wyswietl ekran
		if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()) {
			Intent i = new Intent(getApplicationContext(),
					c_act_odtwarzanie_widok.class);
			startActivity(i);
		}

		kmlRadio = (RadioButton) findViewById(R.id.kml);
		gpxRadio = (RadioButton) findViewById(R.id.gpx);
		// GPX is the default, and the first list built below is the GPX one; onStart then reloads
		// from the trip being created.
		gpxRadio.setChecked(true);
		kmlRadio.setOnClickListener(radioClickListener);
		gpxRadio.setOnClickListener(radioClickListener);

		Button button_dalej = (Button) findViewById(R.id.Button_dalej);
		button_dalej.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				//Wez informacje o tym,  co zostalo wybrane
				saveSelection(c_Opcje.wycieczkiOpcje.wycieczkaTworzona);	

				// The selection is already stored in wycieczkaTworzona, so the same result as
				// Cancel is returned.
				finishCancel();
			}
		});


		Button button_anuluj = (Button) findViewById(R.id.anuluj);
		button_anuluj.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finishCancel();
			}
		});

		listView = (ListView) findViewById(R.id.my_list);

		final List<c_wycieczki_Model> listItems = getModel(loadPointNames(true));
		adapter = new c_wycieczki_Adapter(this, listItems);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		//Umozliwia przewijanie listy
		listView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Disallow the touch request for parent scroll on touch of child view
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_c_act_wycieczki, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finishCancel();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	//Klawisz wstecz zamyka ekran wyboru punktow
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishCancel();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes models and, through pobierz_zaznaczone, the same entry of pliki.
		try {
			//Przelacz zaznaczenie kliknietej pozycji
			if (models.get(position).isSelected()) {
				models.get(position).setSelected(false);
			} else {
				models.get(position).setSelected(true);
			}		

		} catch (Throwable et) {
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Loads the list and ticks from wycieczkaTworzona on the first start only, so returning to
		// this screen keeps ticks that were not saved yet.
		if (!odtworzono) {
			odtworzono = true;
			loadFromTrip(c_Opcje.wycieczkiOpcje.wycieczkaTworzona);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		c_Opcje.gpsOpcje.stopGPSTymczasowo();	
	}

	@Override
	protected void onResume() {
		super.onResume();

		c_Opcje.gpsOpcje.startGPSTymczasowo();	
	}

	//Zapisz stan
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored in the shared draft, not the Bundle. onRestoreInstanceState runs after onStart,
		// so after recreation the draft's selection replaces the one onStart loaded.
		saveSelection(c_Opcje.wycieczkiOpcje.wycieczkaTMP);
	}

	//Pobierz pobrany stan
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		loadFromTrip(c_Opcje.wycieczkiOpcje.wycieczkaTMP);
	}


}
