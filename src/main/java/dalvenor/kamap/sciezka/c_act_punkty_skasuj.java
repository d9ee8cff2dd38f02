/*
 * Lets the user pick a saved points file of GPX or KML type and delete it after a confirmation
 * dialog. The list comes from c_punkty.wyszukaj_punkty, whose entries the code treats as full file
 * paths. pliki keeps those paths while a cloned array of bare names feeds the spinner, so a
 * spinner position indexes straight back into pliki and selectedPath. Switching the radio buttons
 * rebuilds both arrays, and a successful delete rebuilds them again. The cancel, back and home
 * exits report result code 1 through finishCancelled, and GPS is paused and resumed with the
 * activity.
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

public class c_act_punkty_skasuj extends AppCompatActivity {
    Spinner spinner1;
	RadioButton kml, gpx;
	
	public ProgressDialog progressDialog;

	c_punkty p;
    /**
     * Full paths for the current format, parallel to the spinner's items; replaced whenever the
     * list is rebuilt.
     */
    String[] pliki;
   c_act_punkty_skasuj _this;

	final Handler handler = new Handler();
	String message = null;

	// shows the pending message, if there is one
	final Runnable showMessage = new Runnable() {
		@Override
		public void run() {
			if (message != null) {
				Toast.makeText(getApplicationContext(), message, 2000).show();
			}
		}
	};

	/**
	 * Returns result code 1 with "wyjdz" set to "nie" and "funkcja" to "nic", then closes. The
	 * back key, the home arrow and the cancel button all end here, and deleting a file does not
	 * finish the activity.
	 */
	void finishCancelled()
	{
		Intent returnIntent = new Intent();
		returnIntent.putExtra("wyjdz","nie");
		returnIntent.putExtra("funkcja","nic");
		setResult(1,returnIntent);
		finish();
	}


	   /**
	    * Rebuilds the list for whichever radio button is checked. It reads p, so it must run after
	    * onCreate has set it.
	    */
	   public void czytaj_liste() {
		
		if (gpx.isChecked())
			pliki = p.wyszukaj_punkty("gpx");
		else
			pliki = (p.wyszukaj_punkty("kml"));
				
		// Cloned so pliki keeps the full paths while the copy is cut down to display names.
		String []linie = pliki.clone();
		
		int licznik = 0;
		for(String p_:linie)
		{
			// Keeps the text between the last slash and the last dot, so /a/b/trasa.gpx becomes
			// trasa. Each path needs a dot after its last slash, or substring throws.
			linie[licznik++] = p_.substring(p_.lastIndexOf("/") + 1, p_
				.lastIndexOf("."));
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(_this, android.R.layout.simple_list_item_1, linie);
		adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Cleared so a path from the previous list cannot be deleted before the spinner reports a
		// selection in the new one.
		selectedPath = null;
        spinner1.setAdapter(adapter);
        spinner1.setOnItemSelectedListener(new MyOnItemSelectedListener());
       
		   }


        View.OnClickListener L_czytaj_liste = new View.OnClickListener() {

		@Override
			public void onClick(View arg0) {
				czytaj_liste();
			
		}};


    /**
     * Path of the spinner's current item. MyOnItemSelectedListener sets it and the delete
     * confirmation reads it.
     */
    String selectedPath;
   @Override
public void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);                                                
    setContentView(R.layout.punkty_otworz);            

   
  
	_this=this ;

	ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);

        // Constructed before any static c_Opcje member is read below; the instance itself is not
        // kept.
        new c_Opcje(getApplicationContext());

	    // When this check is true, c_act_odtwarzanie_widok is started on top, and the setup below
	    // still runs.
	    if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac())
	    {
		Intent i=new Intent(getApplicationContext(),
			c_act_odtwarzanie_widok.class); startActivity(i);

	    }

    kml = (RadioButton) findViewById(R.id.kml);
    gpx = (RadioButton) findViewById(R.id.gpx);
    // GPX is the initial format, matching the gpx list loaded just below.
    gpx.setChecked(true);
    kml.setOnClickListener(L_czytaj_liste);
	gpx.setOnClickListener(L_czytaj_liste);
        // Uses the points object held by the shared GPS options instead of creating one.
        this.p = c_Opcje.gpsOpcje.punkty;

		            // Same list building as czytaj_liste, done inline for the first display.
		            pliki = p.wyszukaj_punkty("gpx");
		            String []linie = pliki.clone();
		            
		            int licznik = 0;
		            for(String p:linie)
		            {
		                linie[licznik++] = p.substring(p.lastIndexOf("/") + 1, p
		                    .lastIndexOf("."));
		            }
		            
		
         this.spinner1 = (Spinner) findViewById(
			R.id.spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, linie);
        adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner1.setAdapter(adapter);
        spinner1.setOnItemSelectedListener(new MyOnItemSelectedListener());
		
		// The layout is shared with an open screen, so the extra button is hidden and the open
		// button is relabelled as delete.
		Button B_poprzedni=(Button)findViewById(R.id.button_otworz_tmp);
		B_poprzedni.setVisibility(View.GONE);

		Button otworz=(Button)findViewById(R.id.otworz);
		otworz.setText(R.string.trasa_skasuj_polecenie);

		otworz.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Exceptions here are ignored; skasuj_plik already catches its own and shows a
				// failure toast.
				try
				{skasuj_plik();
				}
				catch (Throwable T)
				{}
				
			}
			
		});
		
		Button anuluj=(Button)findViewById(R.id.anuluj);
		anuluj.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				finishCancelled();
				
			}
			
		});		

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



  	/**
  	 * GPS is stopped while the activity is paused and restarted on resume, through the shared
  	 * gpsOpcje.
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

    public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        public void onItemSelected(AdapterView<?> parent, View view, int pos,
            long id) 
        {
            // Works because the adapter items and pliki share indexes: spinner position 2 is
            // pliki[2].
            selectedPath = pliki[pos] ;
        }

        public void onNothingSelected(AdapterView parent) 
        {

        }
	}
	
	/**
	 * Locks the screen to its current orientation. Portrait with display rotation 0 or 270 locks
	 * portrait, otherwise reverse portrait. Any other configuration with rotation 90 or 0 locks
	 * landscape, otherwise reverse landscape. For example, portrait at rotation 180 becomes
	 * reverse portrait.
	 */
	private void stopOrientation() {
		// Stop the screen orientation changing during an event
		switch (this.getResources().getConfiguration().orientation) {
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

/**
 * Shows a non-cancellable confirmation and returns at once. It returns true once the dialog is
 * shown, and false with a failure toast if building or showing it threw. The file is deleted
 * later, only when the positive button is pressed.
 */
public boolean skasuj_plik()
    {
	boolean blad = false;

	try
	{
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(R.string.punkt_skasuj_pytanie)
		    .setCancelable(false)
		    .setPositiveButton(R.string.punkt_skasuj_polecenie,
			    new DialogInterface.OnClickListener() {
				public void onClick(
					DialogInterface dialog,
					int id) {
				    // No selection yet counts as a failure, and nothing is deleted.
				    if (selectedPath == null) {
					Toast.makeText(
						getApplicationContext(),
						R.string.punkt_skasuj_niepowodzenie,
						Toast.LENGTH_LONG)
						.show();
					return;
				    }
				    File f =
					    new File(
						    selectedPath);
				    if (f
					    .delete()) {
					Toast.makeText(
						getApplicationContext(),
						R.string.punkt_skasuj_powodzenie,
						Toast.LENGTH_LONG)
						.show();
					// Reloads the list so the deleted file disappears. This also clears
					// selectedPath until a new selection arrives.
					czytaj_liste();
					 
				    } else {
					Toast.makeText(
						getApplicationContext(),
						R.string.punkt_skasuj_niepowodzenie,
						Toast.LENGTH_LONG)
						.show();
				    }
				}
			    });
	    builder.setNegativeButton(R.string.anuluj,
		    new DialogInterface.OnClickListener() {
			public void onClick(
				DialogInterface dialog,
				int id) {
			    dialog.cancel();
			}
		    });
	    final AlertDialog alert = builder
		    .create();
	    alert.show();
	    blad = true;

	}
	catch (Throwable T) {
	    Toast.makeText(
		    getApplicationContext(),
		    R.string.punkt_skasuj_niepowodzenie,
		    Toast.LENGTH_LONG).show();
	}

	return blad;
    }


}
