/*
 * A 250 ms Handler loop on the main thread, started in onResume and removed in onPause, redraws
 * the downloaded and total sizes until the worker sets pobieranie_zakonczone. It then stops and
 * leaves with "wyjdz" "tak", after either a dialog with the error text or a success toast. The
 * stop button raises the abort flag, switches the download off and leaves the same way.
 */
package dalvenor.kamap.wycieczki.wysli_odbierz;

import android.app.Activity;
import android.app.AlertDialog;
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

/**
 * Status screen for a trip download. Like c_act_wycieczki_stan_wysylania it polls the shared
 * c_Opcje.wycieczkiOpcje flags every 250 ms. The worker raises przerwij_pobieranie on a failure and
 * lowers it again at its end, so only pobieranie_zakonczone and the error count decide the outcome.
 */
public class c_act_wycieczki_stan_pobierania extends Activity {
	TextView statusText;
	ProgressBar progressBar;
	/**
	 * The same object as this; the dialog builder inside the Runnable needs the activity, not the
	 * Runnable.
	 */
	private c_act_wycieczki_stan_pobierania activity;

	/**
	 * Created on the main thread along with the activity, so every poll runs on the UI thread and
	 * may touch views.
	 */
	private Handler mHandler = new Handler();

	private Runnable pobierzRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				if (c_Opcje.wycieczkiOpcje.pobieranie_zakonczone) {
					if (c_Opcje.wycieczkiOpcje.liczba_bledow_pobierania != 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						// Not cancelable, so the only way out is the positive button, which
						// finishes the screen.
						builder.setMessage(c_Opcje.wycieczkiOpcje.opis_bledow_pobierania)
								.setCancelable(false)
								.setPositiveButton(R.string.text_dalej, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
										finishWithResult();
									}
								});
						builder.create().show();
					} else {
						Toast.makeText(getApplicationContext(), R.string.wycieczki_pobieranie_zakonczone, Toast.LENGTH_LONG).show();
						finishWithResult();
					}
					// No repost here, so polling ends once the outcome is shown.
					return;
				}

				long pobrano = c_Opcje.wycieczkiOpcje.wielkosc_pobrana;
				long calosc = c_Opcje.wycieczkiOpcje.wielkosc_do_pobrania;
				// Sizes in bytes are divided by 1000, e.g. 1500 of 3000 shows "1.5kB z 3.0kB" and
				// 50 percent; String.format uses the device locale, so the decimal mark may be a
				// comma.
				String s = "Pobrano: " + String.format("%.1fkB z %.1fkB", pobrano / 1000.0, calosc / 1000.0);
				statusText.setText(s);
				// Skipped while the total is still 0, which would divide by zero; 100 * pobrano is
				// computed in long.
				if (calosc > 0) progressBar.setProgress((int) (100 * pobrano / calosc));
				mHandler.postDelayed(pobierzRunnable, 250);
			} catch (Throwable r) {
				// An error in one poll is swallowed and the loop tries again 250 ms later.
				mHandler.postDelayed(pobierzRunnable, 250);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wycieczki_stan_pobierania);
		new c_Opcje(this.getApplicationContext());

		if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()) {
			Intent intent = new Intent(this.getApplicationContext(), c_act_odtwarzanie_widok.class);
			startActivity(intent);
		}

		activity = this;
		statusText = (TextView) findViewById(R.id.textStatusPobierania);
		statusText.setText("");
		progressBar = (ProgressBar) findViewById(R.id.progressBar_pobieraj);
		progressBar.setProgress(0);
		progressBar.setMax(100);

		Button przerwij = (Button) findViewById(R.id.przerwij_pobieranie);
		przerwij.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The abort flag is raised before the download is switched off; a throw
					// anywhere in this block is swallowed and skips the steps after it.
					c_Opcje.wycieczkiOpcje.przerwij_pobieranie = true;
					c_Opcje.wycieczkiOpcje.wylacz_pobieranie_wycieczki();
					Toast.makeText(getApplicationContext(), R.string.wycieczki_pobieranie_przerwane, Toast.LENGTH_LONG).show();
					finishWithResult();
				} catch (Throwable r) { }
			}
		});
	}

	void finishWithResult() {
		Intent intent = new Intent();
		// Result 1 with "wyjdz" "tak", used both when the download ends and after the stop button.
		intent.putExtra("wyjdz", "tak");
		intent.putExtra("funkcja", "nic");
		setResult(1, intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leaves the download running and returns to the portal (code 1111, no "wyjdz").
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent i = new Intent();
			i.putExtra("funkcja", "nic");
			setResult(1111, i);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops polling while hidden; onResume starts it again, so a download that ended meanwhile
		// is noticed on return.
		mHandler.removeCallbacks(pobierzRunnable);
		c_Opcje.gpsOpcje.stopGPSTymczasowo();
	}

	@Override
	protected void onResume() {
		super.onResume();
		c_Opcje.gpsOpcje.startGPSTymczasowo();
		mHandler.postDelayed(pobierzRunnable, 250);
	}
}
