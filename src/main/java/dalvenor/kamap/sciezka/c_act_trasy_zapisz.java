/*
 * Saves the current route to a GPX or KML file under a name the user types. The spinner lists
 * existing route files, and picking one copies its name into the text box. On create the box is
 * pre-filled with today's date, or a numbered variant not already taken among the GPX names.
 * Pressing save validates the name, locks orientation, shows a progress dialog and runs the save
 * on a background thread. That thread dismisses the dialog, posts the result toast to the main
 * handler and finishes with "wyjdz" set to "tak", while the cancel paths return "nie".
 */
package dalvenor.kamap.sciezka;

import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class c_act_trasy_zapisz extends AppCompatActivity {

	Toast toast;
	Context appContext;
	RadioButton kmlRadio, gpxRadio; 

	EditText fileNameInput; 
	/**
	 * Overwritten by spinner selections, but validateFileName sets it from the text box just
	 * before the save thread starts, so the typed name is the one saved.
	 */
	String routeName;
	
	c_sciezka routes;
	/**
	 * Shared by both spinner listeners so the first selection callback, fired when the first
	 * adapter is set, leaves the pre-filled name in place.
	 */
	int selectionCounter = 0;
	Spinner routeSpinner;
	c_act_trasy_zapisz activityRef; 
	
	final Handler handler = new Handler();
	public ProgressDialog progressDialog;
	
	String resultMessage = null;
	String komunikat_zapisu = "Zapisuję trasę. Proszę czekać...";

	/** The route that is saved; c_act_sciezka_zapisz saves the track instead. */
	c_sciezka zapisywana() {
	  if(c_Opcje.gpsOpcje.trasa == null)
	    return new c_sciezka("road/","droga1",getApplicationContext());
	  else
	    return c_Opcje.gpsOpcje.trasa;
	}
	
	/**
	 * A single Thread object that Java lets start only once; the activity finishes after it runs,
	 * so one save happens per screen.
	 */
	Thread saveThread = new Thread() {
		  @Override
		  public void run() { 
			  try 
			  { 
				  if(gpxRadio.isChecked() == true)
				  {
					  if(routes.ZapiszJakoGPX(routeName) == false)
						  resultMessage  = getString(R.string.blad_zapisu_pliku); 
					  else						  
						  resultMessage  = getString(R.string.sciezka_zapisano); 
				  }
				  else
				  {
					  if(routes.ZapiszJakoKML(routeName) == false)
						  resultMessage  = getString(R.string.blad_zapisu_pliku); 
					  else
						  resultMessage  = getString(R.string.sciezka_zapisano); 
				  }			  
			  }
			  catch(Throwable T) { resultMessage  = getString(R.string.blad_zapisu_pliku); }
			  finally
			  {				  
				  // Runs after success, failure or an exception, so the dialog is always closed
				  // and the screen always finishes.
				  progressDialog.dismiss();
				  stopOrientation();
      		
				  // The toast is posted through the handler created with the activity rather than
				  // shown from this worker thread.
				  handler.post(showResultTask);
				  finishSaved();
			  }
		  } };
	
  final Runnable showResultTask = new Runnable() { 
    @Override
    public void run() { 
      if(resultMessage != null)
        Toast.makeText(getApplicationContext(), resultMessage, 2000).show();
    }
  }; 


	/**
	 * Called before the progress dialog so a rotation does not recreate the activity while the
	 * save runs, e.g. landscape at ROTATION_0 locks to landscape.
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
	
	  /**
	   * Accepts only letters, digits, underscore and hyphen, e.g. "trasa_2-b" passes while "my
	   * route" fails on the space.
	   */
	  boolean isValidFileName(String fileName) {
	    // Check that your file name is valid.
		  if (fileName.length() == 0) return false;
	    return Pattern.compile("[A-Za-z0-9_-]+").matcher(fileName).matches();
	  }

	  boolean validateFileName() {
	    // Trimmed so leading or trailing spaces do not make an otherwise valid name fail.
	    String fileName = fileNameInput.getText().toString().trim();
	 
	    if (isValidFileName(fileName)) {
	      routeName = fileName;
	      return true;
	    }
	 
	    toast = Toast.makeText(this, R.string.sciezka_nieprawidlowa_nazwa_pliku, Toast.LENGTH_LONG);
	    toast.show();
	    
	    return false;
	  }

	  
	/**
	 * Differs from finishCancelled only in the "wyjdz" value, which tells the caller a save
	 * happened.
	 */
	void finishSaved(){ 
		Intent i = new Intent();
		i.putExtra("wyjdz", "tak"); //tak, nie
		i.putExtra("funkcja","nic");
		setResult(1,i);
		finish(); 
	}
	void finishCancelled(){ 
		Intent i = new Intent();
		i.putExtra("wyjdz", "nie"); //tak, nie
		i.putExtra("funkcja","nic");
		setResult(1,i);
		finish(); 
	}

  @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
    setContentView(R.layout.sciezka_zapisz);
    
    ActionBar actionBar;
    actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setDisplayShowHomeEnabled(true);
    
    activityRef = this; 
    
    c_Opcje options = new c_Opcje(getApplicationContext());
    
    if(c_Opcje.odtwazanie_sprawdz_czy_odtwarzac())
    { 
      Intent activity_odtwarzanie = new Intent(getApplicationContext(),c_act_odtwarzanie_widok.class);
      startActivity(activity_odtwarzanie);
    }
    
    appContext = getApplicationContext();
    
    fileNameInput = (EditText)findViewById(R.id.entry); 
    
    kmlRadio = ((RadioButton)findViewById(R.id.kml));
    gpxRadio = ((RadioButton)findViewById(R.id.gpx));
    gpxRadio.setChecked(true); 
    
	  kmlRadio.setOnClickListener(formatChangeListener);
	  gpxRadio.setOnClickListener(formatChangeListener);
	 
	  routes = zapisywana();
	  
	  String[] filePaths = routes.wyszukaj_sciezki("gpx");
	  
	  // The array is trimmed in place, since only bare names are needed here for display and the
	  // duplicate check.
	  String[] listaplikow = filePaths; 
	  	  
	  // Spinner Drop down elements
	  int ko = 0;
	  for(String plik : listaplikow)
	  {
		  listaplikow[ko] = plik.substring(plik.lastIndexOf("/")+1,plik.lastIndexOf(".")); 
		  ko++;
	  }
	  
	  // Spinner element
	  routeSpinner = (Spinner) findViewById(R.id.spinner);
	
	  // Spinner adapter
	  ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
	          android.R.layout.simple_list_item_1, listaplikow);
	 
	  dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	 
	  routeSpinner.setAdapter(dataAdapter);
	 
	  routeSpinner.setOnItemSelectedListener(new MyOnItemSelectedListener());
	  
	  Button scanButton = (Button)findViewById(R.id.zapisz_sciezka);
	  scanButton.setOnClickListener(new View.OnClickListener() 
	  {
		  public void onClick(View v) 
		  {
			// Only a valid name starts the save; otherwise a toast is shown and nothing else
			// happens.
			if(validateFileName() == true)
			{
	      stopOrientation();
	      progressDialog = ProgressDialog.show(c_act_trasy_zapisz.this, "", komunikat_zapisu);
	      saveThread.start();	          
		  }
	      }
	  	});		
		
		((Button)findViewById(R.id.anuluj)).setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{finishCancelled();}
		});
		
		try
		{
		  fileNameInput.setText("");	
			String teraz = ""; 
			String ostatni = ""; 
			
			// Finds the first free default name, with date D as yyyyMMdd: if "D" exists, ij=0
			// tries "D_1_", and if that exists too, ij=1 tries "D_2_". The first name missing from
			// the list is written to the box. Any exception is swallowed and the box stays empty.
			teraz = new SimpleDateFormat("yyyyMMdd").format((new Date())); 
			ostatni = teraz; 
			
			boolean czy_ostatni = true;
			
			for(int ij = 0;;ij++)
			{						
				czy_ostatni = true; 
				
				// Compared against the GPX names listed at start-up, since KML names are not
				// loaded yet.
				for(String str : listaplikow)
				{
					if(ostatni.equals(str)) { czy_ostatni = false; }
				}
				
				if(czy_ostatni == false) 
				{
					ostatni = teraz + "_" + String.valueOf(ij+1) + "_"; 									
				} 
				else
				{
					fileNameInput.setText(ostatni);
					break; 
				}
				
			}			
		}
		catch(Throwable T) {}
	}     
	
	/**
	 * Re-lists files for the newly chosen format and installs a fresh MyOnItemSelectedListener2,
	 * whose own counter skips the callback from the new adapter.
	 */
	View.OnClickListener formatChangeListener = new View.OnClickListener() 
	{
	    public void onClick(View v) {
	    	String[] filePaths;
	    	
	    	if(gpxRadio.isChecked() == true)
	    		filePaths = routes.wyszukaj_sciezki("gpx");
	    	else
	    		filePaths = routes.wyszukaj_sciezki("kml"); 
	    	   	
	    	String[] listaplikow = filePaths;
	    	
	    	int ko = 0;
	    	for(String plik : listaplikow)
	    	{
	    		listaplikow[ko] = plik.substring(plik.lastIndexOf("/")+1,plik.lastIndexOf(".")); 
	    		ko++;
	    	}
		   
	        // Spinner adapter
	        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(activityRef,
	                android.R.layout.simple_list_item_1, listaplikow);
	        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	      
	        routeSpinner.setAdapter(dataAdapter);
	      
	        routeSpinner.setOnItemSelectedListener(new MyOnItemSelectedListener2());
	    }
	  };
	  
	  public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener 
	  {
		  public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
		  {
			  
			  // routeName is set even on the skipped first callback; only the text box update is
			  // held back.
			  routeName = parent.getItemAtPosition(pos).toString(); 
			  
			  if(selectionCounter != 0) 
	    	  	{
	    		  fileNameInput.setText(routeName);
	    	  	}
	    	  	else
	    	  		selectionCounter++; 
		  }
	
		  public void onNothingSelected(AdapterView parent) 
		  {	
		  }
	  }
	  
	  /**
	   * selectionCounter2 is per instance and skips the callback fired by the new adapter. If the
	   * shared counter is still 0, both counters are bumped.
	   */
	  public class MyOnItemSelectedListener2 implements AdapterView.OnItemSelectedListener 
	  {
	      int selectionCounter2 = 0; 
	    	
		  public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
		  {
			  
			  routeName = parent.getItemAtPosition(pos).toString(); 
			  
			  // Trace: the first callback from a new adapter only bumps selectionCounter2 (plus
			  // selectionCounter if still 0); every later user pick copies the name into the box.
			  if(selectionCounter != 0) 
	    	  	{
	    		  	if(selectionCounter2 != 0)
	            fileNameInput.setText(routeName);   		  
	    		  	selectionCounter2++;       
	    	  	}
	    	  	else
	    	  	{
	    	  		selectionCounter++; 
	    	  		selectionCounter2++;
	    	  	}
		  }
	
		  public void onNothingSelected(AdapterView parent) 
		  {	
		  }
	  }
	  
	  	  
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	  // Finishes as cancelled, then still passes the key to the superclass.
	  if (keyCode == KeyEvent.KEYCODE_BACK) {
      finishCancelled();
	  }
	  return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.menu_c_act_slady, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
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
    
    // Paired with onResume, which restarts GPS when the screen returns.
    c_Opcje.gpsOpcje.stopGPSTymczasowo();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		c_Opcje.gpsOpcje.startGPSTymczasowo();
	}	
}
