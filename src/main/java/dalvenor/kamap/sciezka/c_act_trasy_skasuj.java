/*
 * Lets the user delete a saved route file of the chosen format (GPX or KML) after a confirmation
 * dialog. The files are listed in a spinner by bare name. The spinner position indexes the
 * parallel filePaths array, and czytaj_liste rebuilds that array when either radio button is
 * clicked or a deletion succeeds. Leaving by the cancel button, back key or home arrow returns
 * result code 1 with "wyjdz" set to "nie". GPS is stopped temporarily on pause and restarted on
 * resume.
 */
package dalvenor.kamap.sciezka;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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

import java.io.File;

import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class c_act_trasy_skasuj extends AppCompatActivity {
	
	RadioButton kmlRadio, gpxRadio;
	c_sciezka routes; 
	/**
	 * Full paths in the same order as the spinner entries, so spinner position pos maps to
	 * filePaths[pos].
	 */
	String[] filePaths; 
	Spinner routeSpinner;
	/**
	 * Set by the spinner listener and reset to null on each rebuild; it stays null when the list
	 * is empty, so the delete confirmation shows the failure toast.
	 */
	String selectedPath; 

	c_act_trasy_skasuj activityRef; 
	/**
	 * String resource ids for the action button label, the confirmation question, and the success
	 * and failure toasts.
	 */
	int napis_polecenie = R.string.trasa_skasuj_polecenie, napis_pytanie = R.string.trasa_skasuj_pytanie,
			napis_powodzenie = R.string.trasa_skasuj_powodzenie, napis_niepowodzenie = R.string.trasa_skasuj_niepowodzenie;

	/** The route files offered; c_act_sciezka_skasuj offers the track files instead. */
	c_sciezka kasowana() {
	  // With no route held in the options, a new c_sciezka for "road/" and "droga1" is built and
	  // searched instead.
	  if(c_Opcje.gpsOpcje.trasa == null)
	    return new c_sciezka("road/","droga1",getApplicationContext());
	  else
	    return c_Opcje.gpsOpcje.trasa;
	}
	
	Handler handler = new Handler();
	public ProgressDialog progressDialog;
	String pendingMessage = null;
	final Runnable showMessageTask = new Runnable() { 
		@Override
		public void run() { 
			// Shows a long toast only when a message is waiting.
			if(pendingMessage != null)
				Toast.makeText(getApplicationContext(), pendingMessage, Toast.LENGTH_LONG).show();
		}
	}; 
	
	
	/**
	 * Locks the screen to its current orientation by combining the configuration with the display
	 * rotation, e.g. portrait at ROTATION_180 becomes reverse portrait and landscape at
	 * ROTATION_270 becomes reverse landscape.
	 */
	private void stopOrientation() { 
		int orientation = getResources().getConfiguration().orientation;
		int displayRotation = getWindowManager().getDefaultDisplay().getRotation();

		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (displayRotation == Surface.ROTATION_0 || displayRotation == Surface.ROTATION_270) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            else {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            }
		}
		else {
            if (displayRotation == Surface.ROTATION_90 || displayRotation == Surface.ROTATION_0 ) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            else {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
		}
	}
	
	void finishCancelled(){ 
		Intent i = new Intent();
		i.putExtra("wyjdz", "nie"); //tak, nie
		i.putExtra("funkcja","nic");
		setResult(1, i);
		finish();
	}

	/**
	 * Re-lists files of the format whose radio button is checked and replaces the spinner adapter.
	 */
	public void czytaj_liste()
	{
		if(gpxRadio.isChecked() == true)
      filePaths = routes.wyszukaj_sciezki("gpx");
    else
      filePaths = routes.wyszukaj_sciezki("kml");

    // A clone is trimmed for display so filePaths keeps the full paths, e.g. "/a/road/trip.gpx" is
    // shown as "trip" but deleting still uses the full path.
    String[] listaplikow = filePaths.clone();

    int ko = 0;
    for (String plik : listaplikow) {
      listaplikow[ko] = plik.substring(plik.lastIndexOf("/")+1, plik.lastIndexOf("."));
      ko++;
    }
  
  	// Spinner Drop down elements
    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(activityRef,
    		android.R.layout.simple_list_item_1, listaplikow);
    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    // attaching data adapter to spinner
    selectedPath = null;
    routeSpinner.setAdapter(dataAdapter);
    routeSpinner.setOnItemSelectedListener(new MyOnItemSelectedListener());
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sciezka_otworz); 
		
		ActionBar actionBar;
    actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setDisplayShowHomeEnabled(true);

    activityRef = this; 

    c_Opcje options = new c_Opcje(getApplicationContext());

    // When playback should run, the playback view is started on top of this screen.
    if(c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()) { 
      Intent activity_odtwarzanie = new Intent(getApplicationContext(),c_act_odtwarzanie_widok.class);
      startActivity(activity_odtwarzanie);
    }

    kmlRadio = ((RadioButton)findViewById(R.id.kml));
    gpxRadio = ((RadioButton)findViewById(R.id.gpx));
    // GPX is the default, matching the first listing below.
    gpxRadio.setChecked(true);

    kmlRadio.setOnClickListener(refreshListener);
    gpxRadio.setOnClickListener(refreshListener);

    routes = kasowana();

    filePaths = routes.wyszukaj_sciezki("gpx");

    String[] listaplikow = filePaths.clone();

    int ko = 0;
    for (String plik : listaplikow) {
      listaplikow[ko] = plik.substring(plik.lastIndexOf("/")+1, plik.lastIndexOf("."));
      ko++;
    }

    routeSpinner = (Spinner)findViewById(R.id.spinner);

    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
            android.R.layout.simple_list_item_1, listaplikow);
    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    routeSpinner.setAdapter(dataAdapter);
    routeSpinner.setOnItemSelectedListener(new MyOnItemSelectedListener());

    Button buttonTmp2 = (Button)findViewById(R.id.button_otworz_tmp);
    // The layout is shared with the open screen, so its extra button is hidden and the main button
    // is relabelled as the delete command.
    buttonTmp2.setVisibility(View.GONE); 
    Button buttonOtworz = (Button)findViewById(R.id.otworz);  
    buttonOtworz.setText(napis_polecenie); 
		buttonOtworz.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				skasuj_plik(); 
			}
		});
		
		((Button)findViewById(R.id.anuluj)).setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{finishCancelled();}
		});
	}     
	
	public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener 
	{
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
		{
			// Correct only while filePaths and the adapter come from the same listing, which both
			// build paths guarantee.
			selectedPath = filePaths[pos]; 
		}

		public void onNothingSelected(AdapterView parent) 
		{}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.menu_c_act_slady, menu);
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	  // Only the back key ends the screen as cancelled.
	  if (keyCode == KeyEvent.KEYCODE_BACK)
	    finishCancelled();
	  return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Only the home arrow is handled here, as a cancel; other items go to the superclass.
	    switch ( item.getItemId() )
	    {
	        case android.R.id.home:
	            finishCancelled(); 
				break;
	    	        
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	    
	    return true;
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
    	// Paired with onResume so GPS runs only while this screen is in front.
    	c_Opcje.gpsOpcje.stopGPSTymczasowo();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		c_Opcje.gpsOpcje.startGPSTymczasowo();
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
	}
	
	/**
	 * Returns true once the dialog is shown, not when a file is deleted; deletion happens later in
	 * the positive-button callback. It returns false only if building or showing the dialog
	 * throws.
	 */
	public boolean skasuj_plik()
	{
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setMessage(napis_pytanie)
				.setCancelable(false)
				.setPositiveButton(napis_polecenie, new DialogInterface.OnClickListener() 
				{					
					public void onClick(DialogInterface dialog, int id) 
					{
						// nothing is selected while the list is empty
						if(selectedPath != null && new File(selectedPath).delete())
						{
							Toast.makeText(getApplicationContext(), napis_powodzenie, Toast.LENGTH_LONG).show();
							// Rebuilding after a successful delete drops the removed file and
							// resets selectedPath.
							czytaj_liste();
						}
						else
							Toast.makeText(getApplicationContext(), napis_niepowodzenie, Toast.LENGTH_LONG).show();
					}							
				})
				.setNegativeButton(R.string.anuluj, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
			AlertDialog alert = builder.create();
			alert.show();	
			
			return true; 
		}
		catch(Throwable T)
		{
			Toast.makeText(getApplicationContext(), napis_niepowodzenie, Toast.LENGTH_LONG).show();
			return false; 
		}
	}
	
	
	/**
	 * Attached to both radio buttons, so switching format re-lists files.
	 */
	View.OnClickListener refreshListener = new View.OnClickListener() {
		public void onClick(View v) {
			czytaj_liste();
		} };
}
