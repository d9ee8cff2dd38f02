/*
 * Saves the current points to a file whose name the user types, in GPX or KML depending on the
 * checked radio button. A spinner lists the files already present for that format, and picking one
 * copies its name into the edit field. On start, the field gets the last name saved, or else a
 * date-based name not already listed. The OK button validates the name, then an AsyncTask runs the
 * save off the main thread with a progress dialog and a locked orientation, shows the result as a
 * toast and finishes with result code 1. Cancel, back and home finish with the same code but a
 * different extra.
 */
package dalvenor.kamap.sciezka;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class c_act_punkty_zapisz extends AppCompatActivity {

	Spinner spinner1;
	int selectionCount=0;
	RadioButton kml, gpx;
	EditText nameEdit;
	/**
	 * selectedName holds the name to save, though spinner picks also overwrite it. message carries
	 * the save result from the background task to the UI thread.
	 */
	String selectedName, message=null;
	public ProgressDialog progressDialog;

	c_punkty p;


	/**
	 * Accepts one or more ASCII letters, digits, underscores or hyphens and nothing else. So
	 * "trasa_1" passes, while "trasa 1", "trasa.gpx" and an empty string fail.
	 */
	boolean isValidFileName(String s) {
		String pattern = "[A-Za-z0-9_-]+";
		Pattern r = Pattern.compile(pattern);
		Matcher m = r.matcher(s);
		return m.matches();
	}

	/**
	 * Result code 1 with "wyjdz" set to "tak"; the cancel path differs only in that extra.
	 */
	void finishSaved()
	{
		Intent returnIntent = new Intent();
		returnIntent.putExtra("wyjdz","tak");
		returnIntent.putExtra("funkcja","nic");
		setResult(1,returnIntent);
		finish();

		
	}
	
	void finishCancelled()
	{
		Intent returnIntent = new Intent();
		returnIntent.putExtra("wyjdz","nie");
		returnIntent.putExtra("funkcja","nic");
		setResult(1,returnIntent);
		finish();

		
	}

	/**
	 * Trims the field first, so surrounding spaces are allowed. On failure it leaves selectedName
	 * as it was, shows a toast and no save starts.
	 */
	boolean acceptFileName() {
		String s = nameEdit.getText().toString().trim();
		if (isValidFileName(s)) {
			selectedName = s;
			return true;
		}
		
		Toast.makeText(this, R.string.sciezka_nieprawidlowa_nazwa_pliku, Toast.LENGTH_LONG).show();
		return false;
	}


	/**
	 * Rebuilds the spinner for the newly checked format. The array from wyszukaj_punkty is trimmed
	 * to names in place. The fresh listener means its first callback again leaves the name field
	 * alone.
	 */
	View.OnClickListener formatListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			String[] liniePliku;
			if (gpx.isChecked())
				liniePliku = p.wyszukaj_punkty("gpx");
			else
				liniePliku = (p.wyszukaj_punkty("kml"));

			String[] linie = liniePliku;

            int licznik = 0;
            for(String p:linie)
            {
                // Turns a path into a bare name, so /x/punkty.kml becomes punkty. Each entry needs
                // a dot after its last slash.
                linie[licznik++] = p.substring(p.lastIndexOf("/") + 1,
					p.lastIndexOf("."));
            }

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getApplicationContext(), android.R.layout.simple_list_item_1, linie);
            adapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner1.setAdapter(adapter);
			spinner1.setOnItemSelectedListener(new MyOnItemSelectedListener());

		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.punkty_zapisz);

		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowHomeEnabled(true);
		
		// Constructed before static c_Opcje members are read; the instance is not kept.
		new c_Opcje(getApplicationContext());

	    if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac())
	    {
		Intent i=new Intent(getApplicationContext(),
			c_act_odtwarzanie_widok.class); startActivity(i);

	    }

		selectionCount=0;
		
		nameEdit = (EditText) findViewById(R.id.entry);
		// radio button do zmiany formatu
		kml = (RadioButton) findViewById(R.id.kml);
		gpx = (RadioButton) findViewById(R.id.gpx);
		gpx.setChecked(true);
		kml.setOnClickListener(formatListener);
		gpx.setOnClickListener(formatListener);

        this.p = c_Opcje.gpsOpcje.punkty;

		// Only the GPX list is read here, so the default-name check below compares against GPX
		// names alone.
		String[] linie = p.wyszukaj_punkty("gpx");

        int licznik = 0;
        for (String p : linie) {
            linie[licznik++] = p.substring(p.lastIndexOf("/") + 1,
					p.lastIndexOf("."));
		}

		this.spinner1 = (Spinner) findViewById(R.id.spinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, linie);
		adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner1.setAdapter(adapter);
		// metoda wywołyana podczas wyboru pozycji z listy
		spinner1.setOnItemSelectedListener(new MyOnItemSelectedListener());

		// Saves only when acceptFileName succeeds. A failure to start the task is shown as a save
		// error.
		Button B_ok = (Button) findViewById(R.id.ok);
		B_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View vi) {
				if (acceptFileName()) {
					try {
						Watek_asynchroniczny wa = new Watek_asynchroniczny();
						wa.execute("");
					} catch (Throwable T) {
						Toast.makeText(getApplicationContext(),
								R.string.blad_zapisu_pliku, Toast.LENGTH_SHORT)
								.show();
					}
				}
			}
		});

		Button B_anuluj = (Button) findViewById(R.id.anuluj);
		B_anuluj.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View vi) {
				
			
				finishCancelled();

			}
		});

		try 
		{
			// Reuses the last name saved, which doInBackground stores in nazwa_pliku_waypoint.
			if (c_Opcje.nazwa_pliku_waypoint.length()>0)
			
			   {
				   nameEdit.setText(c_Opcje.nazwa_pliku_waypoint);
			   }
			else
			{
			// ustawiam domyślną nazwę pliku
			nameEdit.setText("");
			// Starts from the current date formatted as yyyyMMdd. While that name is already
			// listed, it tries base_1_, then base_2_ and so on, raising licznik until a name is
			// free; any exception leaves the field empty.
			String bazowa;
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
			String s= format.format(new Date());
			bazowa=s;
			boolean czyJuzIstnieje=true;
			licznik=0; 
			while(czyJuzIstnieje)
			{
			czyJuzIstnieje=false;
			for(String p:linie)
            {
				if (s.equals(p)) czyJuzIstnieje=true;
            }
			if (czyJuzIstnieje) s=bazowa+"_"+String.valueOf(++licznik)+"_";
			}
			nameEdit.setText(s);
			}
			
			
		}
		catch(Throwable t)
		{
			
		}
			
			}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_c_act_punkty, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishCancelled();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finishCancelled();
			return true;
		

			default: return super.onOptionsItemSelected(item);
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

	public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			try
			{
            selectedName = parent.getItemAtPosition(pos).toString();
			// The first callback each listener receives is skipped, so the initial selection the
			// spinner reports after setAdapter does not replace the default name. Later picks copy
			// the item's text into the field.
			if (selectionsSeen>0) nameEdit.setText(selectedName);
			
			selectionsSeen++;
			selectionCount++;
				  }
			catch(Throwable T)
			{}
			
		}

		/**
		 * Counter kept per listener, so each new listener from formatListener starts again at
		 * zero.
		 */
		int selectionsSeen=0;
		public void onNothingSelected(AdapterView parent) {
			
			
		}

	 }

	/**
	 * Runs the save off the UI thread. onPreExecute, doInBackground and onPostExecute run in that
	 * order.
	 */
	private class Watek_asynchroniczny extends
			AsyncTask<String, Void, String> {
		protected String doInBackground(String... pliki)
		 {
			try {
                // Stored before the save, so the next opening of this screen offers the same name
                // even if the save fails.
                c_Opcje.nazwa_pliku_waypoint=selectedName;
                // When GPX is checked the save goes through ZapiszJakoGPX, otherwise through
                // ZapiszJako. A false return or a throw sets the error message.
                if (gpx.isChecked()) {
					if (p.ZapiszJakoGPX(selectedName)) {
						message = c_act_punkty_zapisz.this
								.getString(R.string.punkt_zapis_pliku);
					} else {
						message = c_act_punkty_zapisz.this
								.getString(R.string.blad_zapisu_pliku);
					}

				} else {
					if (p.ZapiszJako(selectedName)) {
						message = c_act_punkty_zapisz.this
								.getString(R.string.punkt_zapis_pliku);

					} else {
						message = c_act_punkty_zapisz.this
								.getString(R.string.blad_zapisu_pliku);
					}
				}

			} catch (Throwable t) {
				message = c_act_punkty_zapisz.this
						.getString(R.string.blad_zapisu_pliku);
			}
			// The return value carries nothing; the outcome travels in message.
			return null;
		}

		/** Called once all processing has finished. */
		@Override
		protected void onPostExecute(String result) 
		{
			 showResult(result);
		}

		/**
		 * Handles the user interface updates.
		 * Called once all processing has finished.
		 */
		protected void showResult(String result) {
			// Requests the orientation lock again before closing. The activity finishes whether
			// the save succeeded or not.
			stopOrientation();
            progressDialog.dismiss();
			if (message != null) {
				Toast.makeText(getApplicationContext(), message,
						2000).show();
			}
			finishSaved();

		}

		/** Called before data processing starts. */
		@Override
		protected void onPreExecute() {
			// Locks orientation so a rotation does not recreate the activity while the task holds
			// progressDialog.
			stopOrientation();
			progressDialog = ProgressDialog.show(c_act_punkty_zapisz.this, "",
					"Zapisuję punkty. Proszę czekać...");

		}

		@Override
		protected void onProgressUpdate(Void... values) 
		{
						handleProgress(values);
		}

		protected void handleProgress(Void... values) 
		{
			}
	}

	// wyłącz orientation

	private void stopOrientation() {
		// Stop the screen orientation changing during an event
		switch (this.getResources().getConfiguration().orientation) {
		// Portrait at rotation 0 or 270 locks portrait, otherwise reverse portrait. Other
		// configurations at rotation 90 or 0 lock landscape, otherwise reverse landscape.
		case Configuration.ORIENTATION_PORTRAIT:
			if (this.getWindowManager().getDefaultDisplay().getOrientation() == Surface.ROTATION_0
					|| this.getWindowManager().getDefaultDisplay()
							.getOrientation() == Surface.ROTATION_270) {
				this
						.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				this
						.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			}
			break;
		default:
			if (this.getWindowManager().getDefaultDisplay().getOrientation() == Surface.ROTATION_90
					|| this.getWindowManager().getDefaultDisplay()
							.getOrientation() == Surface.ROTATION_0) {
				this
						.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				this
						.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			}
		}
	}

}
