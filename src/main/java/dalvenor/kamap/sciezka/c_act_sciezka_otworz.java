/*
 * Loads a saved track as the global current track, either a GPX or KML file picked from a spinner
 * or the track's temporary file. The radio buttons choose the format; wyszukaj_sciezki lists full
 * paths, the spinner shows their bare names, and the selected index maps back to a path in
 * trackPaths. Loading runs on one of two background threads behind a progress dialog, with the
 * screen orientation frozen. Each thread sets statusMessage, posts a toast through handler and
 * closes with a result. GPS is paused while the screen is hidden.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class c_act_sciezka_otworz extends AppCompatActivity {
	
	Spinner fileSpinner;
	c_sciezka track;
	/**
	 * Full paths of the found files in spinner order; the spinner shows the same entries without
	 * folder and extension.
	 */
	String[] trackPaths;
	public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener{
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		    // The spinner position indexes trackPaths directly, because the displayed names are
		    // built from it in the same order.
		    selectedFile = c_act_sciezka_otworz.this.trackPaths[pos];
		  }
		 
		  public void onNothingSelected(AdapterView arg0) {
		  }
	}
	
	RadioButton kmlButton;
	RadioButton gpxButton;
	
	/**
	 * Rebuilds the file list for the checked format and clears the selection, so a path of the
	 * other format is not kept.
	 */
	View.OnClickListener formatChangeListener = new View.OnClickListener(){
	    public void onClick(View v) {
	    	//Is the button now checked?
	        if (gpxButton.isChecked()){
	        	trackPaths = track.wyszukaj_sciezki("gpx");
	        }else{
	        	trackPaths = track.wyszukaj_sciezki("kml");
	        }
	        String[] trackFileNames = trackPaths.clone();
	        int i = 0;
	        for (String s : trackFileNames)
	        {
	            // Keeps the name between the last slash and the last dot, so paths/trip.gpx
	            // becomes trip.
	            int end = s.lastIndexOf(".");
	            int start = s.lastIndexOf("/") + 1;
	            s = s.substring(start, end);
	            trackFileNames[i++] = s;
	        }
	        ArrayAdapter<String> aa = new ArrayAdapter<String>(c_act_sciezka_otworz.this.getApplicationContext(), android.R.layout.simple_list_item_1, trackFileNames);
	        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        selectedFile = null;
	        fileSpinner.setAdapter(aa);
	        MyOnItemSelectedListener selectedListener =
					new MyOnItemSelectedListener();
		   fileSpinner.setOnItemSelectedListener(selectedListener);
	    }
	};

	/**
	 * Full path of the chosen file; while it is null, Otworz does nothing.
	 */
	String selectedFile;
	
	/**
	 * Result code 1 with wyjdz set to nie and funkcja set to nic, then finish.
	 */
	void closeWithResult() {
			Intent resultIntent =  new Intent();
			resultIntent.putExtra("wyjdz", "nie");
    		resultIntent.putExtra("funkcja", "nic");
			setResult(1,resultIntent);
			finish();
    }
	/* ************* Procedury dotyczące orientacji*/
	
	//stopOrientation() zamroża orientację ekranu
    /**
	 * Zamrażanie orientacji ekranu.
	 */
    private void stopOrientation() {
    	// Get display orientation.
		final int displayOrientation = getResources().getConfiguration().orientation;

		// Get display rotation.
		final int displayRotation = getWindowManager().getDefaultDisplay().getOrientation();

		// Set display orientation.
		if (displayOrientation == Configuration.ORIENTATION_PORTRAIT) {
			// Portrait at rotation 0 or 270 is locked as normal portrait and any other rotation as
			// reverse portrait; landscape at 90 or 0 is locked as normal landscape, else as
			// reverse landscape.
			if ((displayRotation == Surface.ROTATION_0) || (displayRotation == Surface.ROTATION_270)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			}
		} else {
			if ((displayRotation == Surface.ROTATION_90) || (displayRotation == Surface.ROTATION_0)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			}
		}
    }
    
    final Handler handler = new Handler();
	String statusMessage = null;
	/**
	 * Shows statusMessage as a toast when one was set; the loader threads post it through handler
	 * instead of showing it themselves.
	 */
	final Runnable showStatusRunnable = new Runnable() {
		public void run() {
			if (statusMessage != null) {

				Toast.makeText(getApplicationContext(), statusMessage, 2000).show();
			}
		}
	};

	public ProgressDialog progressDialog;

	/**
	 * Loads the selected file into a new c_sciezka that replaces the global current track,
	 * reversing its point order on success. After the open call, the recording start and duration
	 * are reset to 0 and rejestruj_prezentuj is cleared; any error becomes the open-failure
	 * message.
	 */
	Thread loadGpxThread = new Thread() {
		@Override
		public void run() {			
			try{
				c_Opcje.gpsOpcje.sciezka = new c_sciezka("paths/", "sciezka1", getApplicationContext());
				
		        if (c_act_sciezka_otworz.this.gpxButton.isChecked()){
		        	if (!c_Opcje.gpsOpcje.sciezka.OtworzIstniejacyPlikGPX(selectedFile)) {
						statusMessage = getString(R.string.blad_otwarcia_pliku);
					} else {
						c_Opcje.gpsOpcje.sciezka.odwroc_sciezke();
						statusMessage = getString(R.string.plik_wczytany_prawidlowo);
					}
		        }else{
		        	if (!c_Opcje.gpsOpcje.sciezka.OtworzIstniejacyPlikKML(selectedFile)) {
						statusMessage = getString(R.string.blad_otwarcia_pliku);
					} else {
						c_Opcje.gpsOpcje.sciezka.odwroc_sciezke();
						statusMessage = getString(R.string.plik_wczytany_prawidlowo);
					}
		        }
				c_Opcje.gpsOpcje.rejestruj_sciezke_czas_poczatek = 0;
				c_Opcje.gpsOpcje.rejestruj_sciezke_dlugosc_czasu = 0;
				c_Opcje.gpsOpcje.rejestruj_prezentuj = false;
			} catch (Throwable e) {
				statusMessage = getString(R.string.blad_otwarcia_pliku);
			} finally {
				// Runs even on failure: the dialog closes, the message is posted and the activity
				// ends through closeWithResult.
				stopOrientation();
				progressDialog.dismiss();
				handler.post(showStatusRunnable);
				closeWithResult();
			}	
		}
	};
	
	/**
	 * Reloads the temporary file into the existing global track rather than a new one; on success
	 * the points are reversed and brakPlikuTemp is cleared. rejestruj_prezentuj is cleared only
	 * while recording is on.
	 */
	Thread loadTempThread = new Thread() {
		@Override
		public void run() {
			
			try {
				if(!c_Opcje.gpsOpcje.sciezka.wczytajTempDoPamieci()){
					statusMessage = getString(R.string.blad_otwarcia_pliku);
				} else {
					c_Opcje.gpsOpcje.sciezka.odwroc_sciezke();
					statusMessage = getString(R.string.plik_wczytany_prawidlowo);
					c_Opcje.gpsOpcje.sciezka.brakPlikuTemp = false;
				}
				c_Opcje.gpsOpcje.rejestruj_sciezke_czas_poczatek = 0;
				c_Opcje.gpsOpcje.rejestruj_sciezke_dlugosc_czasu = 0;
				if(c_Opcje.gpsOpcje.rejestruj_sciezke) c_Opcje.gpsOpcje.rejestruj_prezentuj = false;
			} catch (Throwable e) {
				statusMessage = getString(R.string.blad_otwarcia_pliku);
			} finally {
				stopOrientation();
				progressDialog.dismiss();
				handler.post(showStatusRunnable);
				closeWithResult();
			}	
		}
	};
	

	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);   
        setContentView(R.layout.sciezka_otworz);
        
        ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);

		@SuppressWarnings("unused")
		c_Opcje opcje =  new c_Opcje(getApplicationContext());
        
	   	if(c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()){
			Intent o = new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class);
			startActivity(o);
		}
        
        kmlButton = (RadioButton) findViewById(R.id.kml);
        gpxButton = (RadioButton) findViewById(R.id.gpx);
        
        // GPX is the default, matching the list built below.
        gpxButton.setChecked(true);

        
        kmlButton.setOnClickListener(formatChangeListener);
        gpxButton.setOnClickListener(formatChangeListener);
        
        
		// This object is used only to search for files, while the loaders work on
		// c_Opcje.gpsOpcje.sciezka.
		track = new c_sciezka("paths/", "sciezka1", getApplicationContext());
		
		trackPaths = track.wyszukaj_sciezki("gpx");
        String[] trackFileNames = trackPaths.clone();
        int i = 0;
        for (String s : trackFileNames)
        {
            int end = s.lastIndexOf(".");
            int start = s.lastIndexOf("/") + 1;
            s = s.substring(start, end);
            trackFileNames[i++] = s;
        }
		
        this.fileSpinner = (Spinner) findViewById(R.id.spinner);

		ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, trackFileNames);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		fileSpinner.setAdapter(aa);
		
		MyOnItemSelectedListener selectedListener =
				new MyOnItemSelectedListener();
	   fileSpinner.setOnItemSelectedListener(selectedListener);
		
		TextView LOpcje1 = (TextView) findViewById(R.id.labelSciezka);
		LOpcje1.setText("Położenie plików: pamięć_urządzenia\\Kamap\\paths");
        
         Button buttonOtworzTmp = (Button) findViewById(R.id.button_otworz_tmp);
			
			// The temp button is hidden when the global track has no temporary file; this step
			// needs c_Opcje.gpsOpcje.sciezka to be set.
			if(!c_Opcje.gpsOpcje.sciezka.zobaczCzyJestPlikTemp()){
				buttonOtworzTmp.setVisibility(View.GONE);
			}
			
			buttonOtworzTmp.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	// Orientation is frozen before the dialog appears and the temp loader thread
	            	// starts.
	            	stopOrientation();
	                
	        		progressDialog = ProgressDialog.show(c_act_sciezka_otworz.this, "", "Wczytuję ślad. Proszę czekać...");
	        		loadTempThread.start();
	 	  
				}				
	     	});
		
		((Button)findViewById(R.id.otworz)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	//Jesli użytkownik otwiera plik pomijania plik temp
        		if (selectedFile == null) return;
        		stopOrientation();
        		c_Opcje.gpsOpcje.sciezka.skasujTemp();
        		c_Opcje.gpsOpcje.sciezka.brakPlikuTemp = true;
        		// The dialog is created here before loadGpxThread starts, because the thread
        		// dismisses it when it finishes.
        		progressDialog = ProgressDialog.show(c_act_sciezka_otworz.this, "", "Wczytuję ślad. Proszę czekać...");
        		loadGpxThread.start();
 
            }
            });
	
		((Button)findViewById(R.id.anuluj)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	closeWithResult();
            	
            }
            });
	
	}
    

	@Override
    protected void onStart() {

    	super.onStart();
    	
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_c_act_slady, menu);
		return true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// GPS runs only while this screen is visible.
		c_Opcje.gpsOpcje.stopGPSTymczasowo();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		c_Opcje.gpsOpcje.startGPSTymczasowo();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// The back key closes with a result before the key is passed on.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			closeWithResult();
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The up arrow closes with the same result as Anuluj.
		if (id == android.R.id.home) {
			closeWithResult();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
