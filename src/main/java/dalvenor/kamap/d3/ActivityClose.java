/*
 * Shows a closing screen and, after about 1.6 seconds, finishes with result code 3333. Pressing
 * back finishes it sooner and saves the 3D settings first. onCreate may start the playback view
 * when the options ask for it and parses the Android major version, which closeApp uses to decide
 * whether to end the whole process. GPS is paused and resumed with this activity's lifecycle.
 */
package dalvenor.kamap.d3;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class ActivityClose extends Activity {
	
	/**
	 * Read by closeApp; below 3 the process is also terminated.
	 */
	int android_wersja_major=0; // 2.3.3 = 2
	
	void closeApp()	// zamknij zakoncz aplikacje intencja
	{
		Intent intencja = new Intent(); 
   		intencja.putExtra("funkcja", "nic"); 
   		setResult(3333, intencja); 

   		finish();
		// finish only schedules the activity's end; on these older versions System.exit stops the
		// process at once.
		if (android_wersja_major < 3) { System.exit(0);};
	}
	
	void sleepMillis(int czas_uspienia)	// sleep np 100 -> 0.1s  ; 1000 -> 1s
	{
		// An interrupt is ignored, so the wait may end early.
		try {
			Thread.sleep(czas_uspienia);
		} catch (InterruptedException e) {
		};
	}
	
	 @Override
	 public void onBackPressed() {
			// Runs before super.onBackPressed(), so settings are saved and the result is set
			// before the activity starts finishing.
			D3Activity.zapiszUstawienia3D();
			closeApp();
	    	super.onBackPressed();
	            return;  
	    }
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.close);

        // The instance is not kept; it is created with the application context before the static
        // c_Opcje calls here and in onPause and onResume.
        new c_Opcje(getApplicationContext());
        if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac())
   	    {
            Intent zamknij_aplikacja;
            zamknij_aplikacja = new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class); // przechowuje uchwyt intent
            startActivity(zamknij_aplikacja);
   	    }
      
        String android_wersja;
    	android_wersja=Build.VERSION.RELEASE; // "2.3.3"
        // The leading digits are read, so "2.3.3" gives 2 and "14" gives 14.
        int koniec_cyfr=0;
        while (koniec_cyfr < android_wersja.length() && Character.isDigit(android_wersja.charAt(koniec_cyfr))) koniec_cyfr++;
        // When the string does not start with a digit, the first character's code minus '0' is
        // used instead.
        android_wersja_major = koniec_cyfr > 0 ? Integer.parseInt(android_wersja.substring(0, koniec_cyfr)) : android_wersja.charAt(0)-0x30; // 48

        Log.i("VERSION","System Version: "+ android_wersja  + " Major number: " + android_wersja_major );
        
        // The wait runs off the UI thread; onPostExecute then calls closeApp back on the UI
        // thread.
        new Watek_asynchroniczny().execute("");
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

    private class Watek_asynchroniczny extends AsyncTask<String, String, String> 
	{
    	
		@Override
		protected String doInBackground(String ... p_in) {
			sleepMillis(1600);
			
			return null;
			
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			closeApp();
	}

			
}
    	

} // END Class
