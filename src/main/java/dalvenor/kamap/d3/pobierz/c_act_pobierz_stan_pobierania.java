/*
 * Shows the progress of downloading c_Opcje.pobierz_Opcje_wysokosci.pakiet_do_pobrania and reads
 * every figure from that shared object. onCreate requires that package to be set, and otherwise
 * closes at once. onResume schedules pobierzRunnable on the main-thread handler, which redraws the
 * status and bar every second until the abort or completion flag closes the screen; onPause
 * removes it. The cancel button sets the abort flag and turns downloading off.
 */
package dalvenor.kamap.d3.pobierz;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class c_act_pobierz_stan_pobierania extends Activity {

	ProgressBar progressBar;
		
	TextView statusView;

	c_pobierz_Opcje.c_pakiet pakiet_do_pobrania;

	public ProgressDialog progressDialog;

	/**
	 * Every exit except the back key reports result code 1 with wyjdz=tak.
	 */
	void finishWithResult () {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("wyjdz", "tak");
        returnIntent.putExtra("funkcja", "nic");
        setResult(1, returnIntent);
        finish();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pobierz_stan_pobierania);

        new c_Opcje(getApplicationContext());


        if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()){
            Intent odtwarzac_nagrane = new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class);
            startActivity(odtwarzac_nagrane);
        }

        // Calling finish from onCreate skips onStart, onResume and onPause, so the refresh loop is
        // never scheduled in this case.
        if (c_Opcje.pobierz_Opcje_wysokosci.pakiet_do_pobrania==null) {
            Log.d("c_Opcje", "stan_pobieranie FALSE pakiet do pobrania ");
            finishWithResult();
            return;
		}
        Log.d("c_Opcje", "stan_pobieranie TRUE pakiet do pobrania ");


        pakiet_do_pobrania = c_Opcje.pobierz_Opcje_wysokosci.pakiet_do_pobrania;

       	TextView t = (TextView)findViewById(R.id.textNazwaMapy);
    			t.setText(pakiet_do_pobrania.Name+" "+pakiet_do_pobrania.Version+" "+pakiet_do_pobrania.Publisher);

       	statusView = (TextView)findViewById(R.id.textStatusPobierania);
		statusView.setText("");

		progressBar = (ProgressBar)findViewById(R.id.progressBar_pobieraj);

		progressBar.setProgress(0);
		progressBar.setMax(100);

		
		Button btn = (Button)findViewById(R.id.przerwij_pobieranie);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	try{
                    // The runnable also watches this flag. Exceptions are swallowed, so a failure
                    // here leaves the screen open.
                    c_Opcje.pobierz_Opcje_wysokosci.przerwij_pobieranie= true;
                    c_Opcje.pobierz_Opcje_wysokosci.wylacz_pobieranie();
		    		Toast toast=Toast.makeText(getApplicationContext(),R.string.pobierz_pobieranie_przerwane,
		    				   Toast.LENGTH_LONG);
		    		toast.show();		    		
            		finishWithResult();
            	}catch(Throwable e){};
            }
        });
        
        
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back closes with result code 1111 and only funkcja, without setting the abort flag or
        // calling wylacz_pobieranie.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("funkcja", "nic");
            setResult(1111, returnIntent);
            finish();

        }
        return super.onKeyDown(keyCode, event);
   }

    
	private Handler mHandler = new Handler(); 

	// refreshes the download status once a second until the download stops
	private Runnable pobierzRunnable = new Runnable() { 
		public void run() { 
			try {
                // Abort is checked before completion, so when both flags are set the abort message
                // wins.
                if (c_Opcje.pobierz_Opcje_wysokosci.przerwij_pobieranie) {
                    Toast.makeText(getApplicationContext(), R.string.d3_pobierz_pobieranie_przerwane, Toast.LENGTH_LONG).show();
                    finishWithResult();
                    return;
                }

                if (c_Opcje.pobierz_Opcje_wysokosci.pobieranie_zakonczone) {
                    Toast.makeText(getApplicationContext(), R.string.d3_pobierz_pobieranie_zakonczone_wysokosci, Toast.LENGTH_LONG).show();
                    finishWithResult();
                    return;
                }

                // Speed is megabits per second over the whole elapsed time. E.g. 4,000,000 bytes
                // after 8 s give 32 / 8 = 4 Mbit/s; with 6,000,000 bytes left, 48 Mbit / 4 = 12 s,
                // shown as 0min 12s. pozostaly_czas holds elapsed seconds first and is then reused
                // for the remaining time.
                double wielkosc_pobrana_double = 8L * c_Opcje.pobierz_Opcje_wysokosci.wielkosc_pobrana;
                wielkosc_pobrana_double = wielkosc_pobrana_double / 1000000d;
                double pozostaly_czas = (System.currentTimeMillis() - c_Opcje.pobierz_Opcje_wysokosci.start_czasu_pobierania) / 1000d;
                double szybkosc = wielkosc_pobrana_double / pozostaly_czas;
                double pozostalo_do_pobrania_double = (c_Opcje.pobierz_Opcje_wysokosci.pakiet_do_pobrania.wielkosc - c_Opcje.pobierz_Opcje_wysokosci.wielkosc_pobrana);
                pozostalo_do_pobrania_double = pozostalo_do_pobrania_double*8/1000000d;
                pozostaly_czas = pozostalo_do_pobrania_double / szybkosc;
                // Estimates above 10000 s, including the Infinity produced while nothing has
                // arrived yet, show as 0min 0s.
                if (pozostaly_czas>10000)
                    pozostaly_czas = 0;
                int minuty = (int) pozostaly_czas / 60;
                pozostaly_czas = pozostaly_czas - minuty * 60;
                String pozostaly_czass = Integer.toString(minuty) + "min " + Integer.toString((int) pozostaly_czas) + "s";
                String statustxt = "Pobrano: ";
                statustxt = statustxt + String.format("%.1fMB z", (double) c_Opcje.pobierz_Opcje_wysokosci.wielkosc_pobrana / 1000000d);
                statustxt = statustxt + String.format(" %.1fMB", c_Opcje.pobierz_Opcje_wysokosci.wielkosc_do_pobrania / 1000000d);
                statustxt = statustxt + "\n" + "Pozostały czas pobierania: " + pozostaly_czass;
                statusView.setText(statustxt);
                // The percentage is downloaded bytes over wielkosc_do_pobrania times 100,
                // truncated, e.g. 4,000,000 of 10,000,000 gives 40. The time estimate uses
                // pakiet_do_pobrania.wielkosc instead, which the list screen sets to the same
                // value.
                progressBar.setProgress((int) ((double) c_Opcje.pobierz_Opcje_wysokosci.wielkosc_pobrana / (double) c_Opcje.pobierz_Opcje_wysokosci.wielkosc_do_pobrania * 100d));
                mHandler.postDelayed(pobierzRunnable, 1000);
            }catch(Throwable e){
				// Any exception still reschedules, so the loop runs until onPause removes it or a
				// flag closes the screen.
				mHandler.postDelayed(pobierzRunnable, 1000);
			}
		} 
	}; 
	
    @Override
    protected void onPause() {
        super.onPause();

        // Removing the callback stops the refresh while the screen is hidden; onResume restarts it
        // one second later.
        mHandler.removeCallbacks(pobierzRunnable);
        c_Opcje.gpsOpcje.stopGPSTymczasowo();
    }


    @Override
    protected void onResume() {
        super.onResume();

        c_Opcje.gpsOpcje.startGPSTymczasowo();
        mHandler.postDelayed(pobierzRunnable, 1000);
    }
    
}
