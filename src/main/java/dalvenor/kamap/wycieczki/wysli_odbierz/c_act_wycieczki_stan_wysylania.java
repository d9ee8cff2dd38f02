/*
 * Shows the progress of a trip upload that runs elsewhere. It polls the shared fields of
 * c_Opcje.wycieczkiOpcje every 250 ms through a main-thread Handler and turns the transferred and
 * expected sizes into a 0–100 bar value and a stage label. Once the abort or finished flag
 * appears, it closes the screen, first showing a blocking dialog if an error was counted. The
 * cancel button raises the shared abort flag itself and closes.
 */
package dalvenor.kamap.wycieczki.wysli_odbierz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class c_act_wycieczki_stan_wysylania extends Activity  {
	TextView statusText;
	ProgressBar progressBar;
	/**
	 * Kept so the poll Runnable can hand the Activity to AlertDialog.Builder, since inside the
	 * Runnable this is the Runnable.
	 */
	private c_act_wycieczki_stan_wysylania activity;
	public ProgressDialog progressDialog;
	
    private Handler mHandler = new Handler();
    /**
     * Bar value carried between polls. The zero-size and full-size branches advance it by 2 each
     * tick rather than computing it.
     */
    int progress=0;
    private Runnable pobierzRunnable = new Runnable() {
    	@Override
        public void run() {
    		try {
    			// Abort is checked before the finished flag, so an aborted run closes the screen
    			// without the error dialog.
    			if ( c_Opcje.wycieczkiOpcje.przerwij_pobieranie) {
    				finishWithResult();
    				return;
                }
    			if ( c_Opcje.wycieczkiOpcje.pobieranie_zakonczone) {
    				// Returning without reposting ends the polling loop. With errors, the screen
    				// stays open until the user presses the dialog button.
    				if ( c_Opcje.wycieczkiOpcje.liczba_bledow_pobierania!=0) {
    					// blad
    	        		String tresc_bledu = c_Opcje.wycieczkiOpcje.opis_bledow_pobierania;
    	        		
    	        		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    	        	    builder.setMessage(tresc_bledu)
    	        	           .setCancelable(false)
    	        	           .setPositiveButton(R.string.text_dalej, new DialogInterface.OnClickListener() {
    	        	               public void onClick(DialogInterface dialog, int id) {
    	        	                    dialog.cancel();
    			            			finishWithResult();
    	        	               }
    	        	           });
    	        		AlertDialog alert = builder.create();
    	        		alert.show();
    	        		
    				}
    				else {
    					finishWithResult();
    				}
    				return;
                }
    			
				// Nothing transferred yet: the bar steps 2, 4 … 20 and then wraps from 22 to 0, so
				// it stays in the preparation label's range.
				if (c_Opcje.wycieczkiOpcje.wielkosc_pobrana == 0) {
					progress += 2;
					if (progress > 20) progress = 0;
				}
				else {
					// All bytes sent but not yet finished: the bar climbs by 2 and wraps from 100
					// back to 80, staying in the server-processing range.
					if (c_Opcje.wycieczkiOpcje.wielkosc_pobrana == c_Opcje.wycieczkiOpcje.wielkosc_do_pobrania) {
						progress += 2;
						if (progress > 99) progress = 80;
					}
					else {
						// Maps the transferred share onto 20..80. For example, 300 of 1000 gives
						// 60*300/1000 = 18, so progress is 38 and the sending label shows.
						int ile = (int) (60 * c_Opcje.wycieczkiOpcje.wielkosc_pobrana / c_Opcje.wycieczkiOpcje.wielkosc_do_pobrania);
						progress = 20 + ile;
					}
				}
				
				String tresc ="";
				if (progress<=20) tresc="Przygotowanie danych do wysłania";
				else if (progress<80) tresc="Wysyłanie danych";
				else tresc="Przetwarzanie wycieczki na serwerze";
				
    			progressBar.setProgress( progress );
    			statusText.setText(tresc);
    			mHandler.postDelayed(pobierzRunnable, 250);
    		}
    		catch (Throwable r) {
    			mHandler.postDelayed(pobierzRunnable, 250);
    		}
        }
    };

               
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wycieczki_utworz_stan_wysylania);
       	// c_Opcje is constructed with the application context before its static members are read
       	// below.
       	new c_Opcje(this.getApplicationContext());


		// wlacz odtwarzanie
       	if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()) {
        	Intent intent = new Intent(this.getApplicationContext(), c_act_odtwarzanie_widok.class);
        	startActivity(intent);
       	}
		
       	activity = this;
       	
       	statusText = (TextView)findViewById(R.id.textStatusPobierania);
       	statusText.setText("");
       			
       	progressBar = (ProgressBar)findViewById(R.id.progressBar_pobieraj);
       	progressBar.setProgress(0);
       	progressBar.setMax(100);

		// ustaw timer pobierania
       	mHandler.postDelayed( pobierzRunnable, 500 );

       	Button przerwij_pobieranie = (Button)findViewById(R.id.przerwij_pobieranie);
       	przerwij_pobieranie.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	try {
					// The upload service checks this flag between its stages.
					c_Opcje.wycieczkiOpcje.przerwij_pobieranie = true;
					c_Opcje.wycieczkiOpcje.wylacz_wysylanie();
					
		    		Toast.makeText(getApplicationContext(), R.string.wycieczki_utworz_wysylania_blad, Toast.LENGTH_LONG).show();
	    			finishWithResult();
		    	} 
		    	catch ( Throwable r) { }
			}
		});
		
    }
    /**
     * Returns result code 1 with extras wyjdz=tak and funkcja=nic to the Activity that started
     * this one for a result, then closes.
     */
    void finishWithResult() {
		// zamknij aplikacje
		Intent intent = new Intent();
		intent.putExtra("wyjdz", "tak");
		intent.putExtra("funkcja", "nic");
		setResult(1,intent);
		finish();
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Not calling super skips the Activity's default key handling and reports every key as
	    // unhandled.
	    return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops polling and the temporary GPS while the screen is hidden. onResume restarts both.
		mHandler.removeCallbacks( pobierzRunnable );
		
		c_Opcje.gpsOpcje.stopGPSTymczasowo();
	}

	@Override
	protected void onResume() {
		super.onResume();
	
		c_Opcje.gpsOpcje.startGPSTymczasowo();
		
		// Removing before posting keeps a single loop, since onCreate has already queued one
		// before the first onResume.
		mHandler.removeCallbacks( pobierzRunnable );
		mHandler.postDelayed(pobierzRunnable, 500 );
	}
}
