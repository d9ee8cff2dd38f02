/*
 * Shows the progress of the map package download described by the shared c_Opcje.pobierz_Opcje
 * state and lets the user abort it. While the activity is resumed, a Runnable reposts itself on a
 * Handler every second, redrawing the size text, remaining time and progress bar. The activity
 * closes when the abort flag or the completion flag is seen; on completion it first broadcasts a
 * reload action naming the package's first .kmd file.
 */
package dalvenor.kamap.pobieranie_map;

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
	c_pobierz_Opcje.c_pakiet mapPackage;
	TextView textStatusPobierania;
	ProgressBar progressBar;

	public ProgressDialog progressDialog;
	private Handler mHandler = new Handler();

	/**
	 * Closes with result code 1 and extras wyjdz=tak and funkcja=nic; the abort button, the abort
	 * flag and completion all leave through here.
	 */
	void finishWithResult() {
		Intent i = new Intent();
		i.putExtra("wyjdz", "tak");
		i.putExtra("funkcja", "nic");
		setResult(1, i);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.pobierz_stan_pobierania);

		// Built first so that the static c_Opcje fields read below are initialised.
		new c_Opcje(getApplicationContext());
		if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()) {
			startActivity(new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class));
		}

		if (c_Opcje.pobierz_Opcje.pakiet_do_pobrania == null) {			
			Log.d("c_Opcje", "stan_pobieranie FALSE pakiet do pobrania ");
			// With no package there is nothing to show, so the activity returns before any view is
			// bound.
			finishWithResult();
			return;
		} else{
			Log.d("c_Opcje", "stan_pobieranie TRUE pakiet do pobrania ");
		}
			
		
		mapPackage = c_Opcje.pobierz_Opcje.pakiet_do_pobrania;

		TextView tv = (TextView) findViewById(R.id.textNazwaMapy);
		String nazwa = mapPackage.Name;
		String nazwa2 = nazwa + " " + mapPackage.Version;
		nazwa2 += " " + mapPackage.Publisher;
		tv.setText(nazwa2);

		textStatusPobierania = (TextView) findViewById(R.id.textStatusPobierania);
		textStatusPobierania.setText("");

		progressBar = (ProgressBar) findViewById(R.id.progressBar_pobieraj);
		progressBar.setProgress(0);
		progressBar.setMax(100);

		Button b_przerwij = (Button) findViewById(R.id.przerwij_pobieranie);
		b_przerwij.setOnClickListener(new View.OnClickListener() {
			public void onClick(View dPobieranie) {
				try {

					// Setting the flag before wylacz_pobieranie lets the polling Runnable also see
					// the abort if it runs again; any exception is ignored so the click cannot
					// crash the screen.
					c_Opcje.pobierz_Opcje.przerwij_pobieranie = true;
					c_Opcje.pobierz_Opcje.wylacz_pobieranie();
					Toast.makeText(getApplicationContext(), R.string.pobierz_pobieranie_przerwane, Toast.LENGTH_LONG).show();
					finishWithResult();
				} catch (Throwable e) {
				}
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		default:
			break;

		case KeyEvent.KEYCODE_BACK:
			Intent i = new Intent();
			i.putExtra("funkcja", "nic");
			// Back gives result code 1111 and only the funkcja extra, unlike finishWithResult.
			setResult(1111, i);
			finish();
			break;

		}
		return super.onKeyDown(keyCode, event);
	}

	private Runnable pobierzRunnable = new Runnable() {
		public void run() {
			try {
				if (c_Opcje.pobierz_Opcje.przerwij_pobieranie) {
					Toast.makeText(getApplicationContext(), R.string.pobierz_pobieranie_przerwane, Toast.LENGTH_LONG).show();
					finishWithResult();
					return;
				}

				if (c_Opcje.pobierz_Opcje.pobieranie_zakonczone) {
					Toast.makeText(getApplicationContext(), R.string.pobierz_pobieranie_zakonczone, Toast.LENGTH_LONG).show();

					// Stays empty if no file name contains ".kmd".
					String kmd = "";
					for (c_pobierz_Opcje.c_file p : mapPackage.pliki) {
						if (p.FileName.contains(".kmd")) {
							kmd = p.FileName;
							break;
						}
					}

					Intent intent = new Intent();
					intent.setAction("com.toxy.Reload_MAP");
					intent.putExtra("kmd", kmd);
					c_Opcje.context.sendBroadcast(intent);

					finishWithResult();
					return;
				}

				// Bytes times 8 divided by 1e6 gives megabits; e.g. 5,000,000 bytes in 10 s is 40
				// Mb, so the rate is 4 Mb per second.
				double pobrano = c_Opcje.pobierz_Opcje.wielkosc_pobrana * 8L;
				pobrano = pobrano / 1000000;
				double czas_pobrano_sekund = ((double) System.currentTimeMillis() - c_Opcje.pobierz_Opcje.start_czasu_pobierania) / 1000.0;
				double predkosc = pobrano / czas_pobrano_sekund; // Mb na
				// sekunde

				double pozostalo = c_Opcje.pobierz_Opcje.pakiet_do_pobrania.wielkosc - c_Opcje.pobierz_Opcje.wielkosc_pobrana;
				// Remaining bytes are converted to megabits the same way; e.g. 15,000,000 bytes
				// left is 120 Mb, so at 4 Mb per second that is 30 s, shown as "0min 30s".
				pozostalo = pozostalo * 8L;
				pozostalo = pozostalo / 1000000;
				double czas_pozostalo_sekund = pozostalo / predkosc;
				// Estimates above 10000 seconds are shown as zero.
				if (czas_pozostalo_sekund > 10000)
					czas_pozostalo_sekund = 0;

				// zamiana na min i sek
				String cps = "";
				int czas_min = (int) czas_pozostalo_sekund / 60;
				int czas_sec = (int) (czas_pozostalo_sekund - (czas_min * 60));
				cps = Integer.toString(czas_min) + "min " + Integer.toString(czas_sec) + "s";
				String s = "Pobrano: ";
				s += String.format("%.1fMB z", Double.valueOf((double) c_Opcje.pobierz_Opcje.wielkosc_pobrana / 1000000));
				s += String.format(" %.1fMB", Double.valueOf((double) c_Opcje.pobierz_Opcje.wielkosc_do_pobrania / 1000000));
				s = s + "\nPozostały czas pobierania: " + cps;
				textStatusPobierania.setText(s);
				double pobrane = c_Opcje.pobierz_Opcje.wielkosc_pobrana;
				double calosc = c_Opcje.pobierz_Opcje.wielkosc_do_pobrania;
				// Percentage of bytes done, e.g. 5,000,000 of 20,000,000 sets the bar to 25.
				double procent = (pobrane / calosc) * 100;
				progressBar.setProgress((int) procent);

				mHandler.postDelayed(pobierzRunnable, 1000);
			} catch (Throwable e) {
				// The tick is rescheduled even after an exception, so one failed update does not
				// stop polling.
				mHandler.postDelayed(pobierzRunnable, 1000);
			}
		}
	};

	protected void onPause() {
		super.onPause();
		// Removing the pending Runnable stops polling while hidden and keeps onResume from
		// starting a second loop.
		mHandler.removeCallbacks(pobierzRunnable);
		c_Opcje.gpsOpcje.stopGPSTymczasowo();
	}

	protected void onResume() {
		super.onResume();
		c_Opcje.gpsOpcje.startGPSTymczasowo();
		// Polling starts one second after each resume.
		mHandler.postDelayed(pobierzRunnable, 1000);
	}
}
