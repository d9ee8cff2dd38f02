/*
 * Lets the user load a route into the shared c_Opcje.gpsOpcje.trasa, either from a chosen GPX or
 * KML file or from a temporary file. The format radios fill a spinner with file names, and the
 * spinner listener records the full path at the chosen index. Each load runs on a worker thread
 * while a progress dialog shows. After a successful load the path is reversed, and odwrocona_trasa
 * is cleared after either outcome of the load call. In its finally block, the thread pins the
 * orientation, dismisses the dialog, posts a status toast through the main-thread handler, and
 * finishes the activity.
 */
package dalvenor.kamap.sciezka;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class c_act_trasy_otworz extends AppCompatActivity {

	// Kontrolki dialogu
	Spinner fileSpinner;
	RadioButton kmlButton;
	RadioButton gpxButton;
	/**
	 * Full paths from wyszukaj_sciezki; the spinner shows trimmed names at the same indexes, so a
	 * position picks from both arrays.
	 */
	String[] filePaths;
	/**
	 * Stays null until the spinner selects an item, and is reset on every format change; the open
	 * button ignores clicks while it is null.
	 */
	String selectedPath;

	public ProgressDialog progressDialog;

	/**
	 * Used only to search for files and check for a temp file: it is the shared route when one
	 * exists, otherwise a new path.
	 */
	c_sciezka route;

	/**
	 * Returns result code 1 with wyjdz=nie and funkcja=nic, then closes.
	 */
	void finishWithResult() {
		Intent i = new Intent();
		i.putExtra("wyjdz", "nie");
		i.putExtra("funkcja", "nic");

		setResult(1, i);
		finish();
	}

	/**
	 * Created with the activity, so Runnables posted to it run on the UI thread; the loader
	 * threads post the toast through it.
	 */
	Handler handler = new Handler();

	/**
	 * Set by a loader thread before the toast is posted; a null message shows no toast.
	 */
	String statusMessage = null;
	final Runnable showStatusToast = new Runnable() {
		public void run() {
			if (statusMessage != null)
				Toast.makeText(getApplicationContext(), statusMessage, 2000)
						.show();
		}
	};

	// Thread anonimowy obsługujący wczytywanie
	Thread loadGpxThread = new Thread() {
		public void run() {
			try {
				// Replaces the shared route with a new object before loading, so the previous
				// route is dropped even when the load fails.
				c_Opcje.gpsOpcje.trasa = new c_sciezka("road/", "droga1",
						getApplicationContext());
				boolean load_ok = false;
				// GPX selected
				if (gpxButton.isChecked() == true) {

					load_ok = c_Opcje.gpsOpcje.trasa
							.OtworzIstniejacyPlikGPX(selectedPath);
					if (load_ok == false)
						statusMessage = getString(R.string.blad_otwarcia_pliku);
					else {

						c_Opcje.gpsOpcje.trasa.odwroc_sciezke();
						statusMessage = getString(R.string.plik_wczytany_prawidlowo);
					}
				} else // KML
				{
					load_ok = c_Opcje.gpsOpcje.trasa
							.OtworzIstniejacyPlikKML(selectedPath);
					if (load_ok == false)
						statusMessage = getString(R.string.blad_otwarcia_pliku);
					else {

						c_Opcje.gpsOpcje.trasa.odwroc_sciezke();
						statusMessage = getString(R.string.plik_wczytany_prawidlowo);
					}
				}
				c_Opcje.gpsOpcje.odwrocona_trasa = false;
			} catch (Throwable ex) {
				statusMessage = getString(R.string.blad_otwarcia_pliku);
			} finally {
				// Runs after success, failure or exception alike, so the dialog always closes and
				// the activity always finishes.
				stopOrientation();
				progressDialog.dismiss();
				handler.post(showStatusToast);
				finishWithResult();
			}
		};
	};

	Thread loadTempThread = new Thread() {
		public void run() {
			try {
				// Loads the temp file into the existing shared route rather than a new one, and
				// clears brakPlikuTemp only on success.
				if (c_Opcje.gpsOpcje.trasa.wczytajTempDoPamieci() == false)
					statusMessage = getString(R.string.blad_otwarcia_pliku);
				else {
					c_Opcje.gpsOpcje.trasa.odwroc_sciezke();
					statusMessage = getString(R.string.plik_wczytany_prawidlowo);
					c_Opcje.gpsOpcje.trasa.brakPlikuTemp = false;
				}
				c_Opcje.gpsOpcje.odwrocona_trasa = false;
			} catch (Throwable ex) {
				statusMessage = getString(R.string.blad_otwarcia_pliku);
			} finally {
				stopOrientation();
				progressDialog.dismiss();
				handler.post(showStatusToast);
				finishWithResult();
			}
		};
	};

	public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// Maps the spinner position back to the full path, which the open button passes to the
			// GPX or KML loader.
			selectedPath = filePaths[pos];
		}

		public void onNothingSelected(AdapterView parent) {
			// nic...
		}
	}

	/**
	 * Rescans for the checked format and trims each path to the text between the last "/" and the
	 * last ".", so "/x/road/trip.gpx" shows as "trip". A new adapter replaces the old list, and
	 * selectedPath is cleared.
	 */
	View.OnClickListener formatChangeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Wyświetla listę plików, ponieważ wybrano inny typ
			// formatu pliku
			if (gpxButton.isChecked() == true)
				filePaths = route.wyszukaj_sciezki("gpx");
			else
				filePaths = route.wyszukaj_sciezki("kml");

			// Poniżej obcięcie ścieżek do samych nazw plików

			String[] arraySpinner2 = null;
			arraySpinner2 = filePaths.clone();
			int t = 0;

			for (String s : arraySpinner2) {
				arraySpinner2[t] = s.substring(s.lastIndexOf("/") + 1,
						s.lastIndexOf("."));
				t++;
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getApplicationContext(),
					android.R.layout.simple_list_item_1, arraySpinner2);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			selectedPath = null;
			fileSpinner.setAdapter(adapter);
			MyOnItemSelectedListener my_listener = new MyOnItemSelectedListener();
			fileSpinner.setOnItemSelectedListener(my_listener);
		}
	};

	/**
	 * Locks the screen to its current orientation: portrait with rotation 0 or 270 stays portrait,
	 * any other portrait rotation becomes reverse portrait, and landscape with rotation 90 or 0
	 * stays landscape, otherwise reverse landscape.
	 */
	private void stopOrientation() {
		int orientation = this.getResources().getConfiguration().orientation;
		int rotation = getWindowManager().getDefaultDisplay().getOrientation();
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {

			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			} else {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);

			}
		} else {
			if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_0) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

			} else {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);

			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sciezka_otworz);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);

		// Inicjuj opcje
		@SuppressWarnings("unused")
		c_Opcje opcje = new c_Opcje(getApplicationContext());

		if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac() == true) {
			Intent ene = new Intent(getApplicationContext(),
					c_act_odtwarzanie_widok.class);
			startActivity(ene);
		}
		kmlButton = (RadioButton) findViewById(R.id.kml);
		gpxButton = (RadioButton) findViewById(R.id.gpx);
		// GPX is checked by default, which matches the initial file search below.
		gpxButton.setChecked(true);

		kmlButton.setOnClickListener(formatChangeListener);
		gpxButton.setOnClickListener(formatChangeListener);

		if (c_Opcje.gpsOpcje.trasa != null)
			route = c_Opcje.gpsOpcje.trasa;
		else
			route = new c_sciezka("road/", "droga1", getApplicationContext());
		filePaths = route.wyszukaj_sciezki("gpx");

		String[] arraySpinner2 = null;
		arraySpinner2 = filePaths.clone();
		int t = 0;

		for (String s : arraySpinner2) {
			arraySpinner2[t] = s.substring(s.lastIndexOf("/") + 1,
					s.lastIndexOf("."));
			t++;
		}

		fileSpinner = (Spinner) findViewById(R.id.spinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, arraySpinner2);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		fileSpinner.setAdapter(adapter);
		MyOnItemSelectedListener my_listener = new MyOnItemSelectedListener();
		fileSpinner.setOnItemSelectedListener(my_listener);

		Button buttonTemp = (Button) findViewById(R.id.button_otworz_tmp);
		// The temp-file button is hidden when the route reports no temp file.
		if (route.zobaczCzyJestPlikTemp() == false)
			buttonTemp.setVisibility(Button.GONE);
		buttonTemp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The orientation is pinned before the dialog is shown and the worker is started.
				stopOrientation();
				progressDialog = ProgressDialog.show(
						c_act_trasy_otworz.this,
						"", "Wczytuję ślad. Proszę czekać...");
				loadTempThread.start();
			}
		});
		Button buttonOpen = (Button) findViewById(R.id.otworz);
		buttonOpen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Before loading, the shared route's temp file is deleted and brakPlikuTemp is
				// set.
				if (selectedPath == null) return;
				stopOrientation();
				c_Opcje.gpsOpcje.trasa.skasujTemp();

				c_Opcje.gpsOpcje.trasa.brakPlikuTemp = true;
				// Create progress dialog
				progressDialog = ProgressDialog.show(
						c_act_trasy_otworz.this,
						"", "Wszytuję ścieżkę. Proszę czekać...");
				loadGpxThread.start();

			}

		});
		Button buttonCancel = (Button) findViewById(R.id.anuluj);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithResult();
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_c_act_slady, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key leaves with the "nie" result before the default key handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			finishWithResult();
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finishWithResult();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * GPS is stopped while this screen is paused and restarted in onResume.
	 */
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

	@Override
	protected void onStart() {
		super.onStart();

	}
}
