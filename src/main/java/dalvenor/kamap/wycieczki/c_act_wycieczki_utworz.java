/*
 * Hub screen for one trip being created: four buttons open child screens with request codes, every
 * child's return refreshes a four-line summary, and Send checks the name and the connection before
 * starting the upload and opening its status screen. All trip data lives in static c_Opcje fields,
 * which the child screens also read and change. Cancel, the Up arrow and Back all leave with the
 * same result.
 */
package dalvenor.kamap.wycieczki;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;

import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap.spolecznosciowe.InternetUtils;
import dalvenor.kamap.spolecznosciowe.gallery.GalleryActivity;
import dalvenor.kamap.wycieczki.wysli_odbierz.c_act_wycieczki_stan_wysylania;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

/**
 * Creating a trip: a fresh wycieczkaTworzona is filled by the description, track and point screens
 * and the photo gallery, then sent by the upload service. When the service reports the trip as sent
 * (com.toxy.SEND_END), the screen closes with 1122 and funkcja "wycieczka", so the caller opens the
 * page of the sent trip. Children's "wyjdz" answers are not passed up.
 */
public class c_act_wycieczki_utworz extends AppCompatActivity {

	/**
	 * Request codes; only ZDJECIA's answer is read, the others just trigger a refresh.
	 */
	static final int OPIS = 1, SCIEZKA = 2, PUNKTY = 3, ZDJECIA = 4, WYSYLANIE = 5;

	TextView opisText;

	BroadcastReceiver koniecWysylania = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any other wynik_wysylania value, or none, leaves the screen open.
			if ("wyslane".equals(intent.getStringExtra("wynik_wysylania"))) {
				Intent i = new Intent();
				i.putExtra("funkcja", "wycieczka");
				c_act_wycieczki_utworz.this.setResult(1122, i);
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wycieczki_utworz);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);

		// Built before any static c_Opcje member is used below; the instance itself is not kept.
		new c_Opcje(getApplicationContext());
		if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()) {
			startActivity(new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class));
		}

		// Each visit starts a new trip; the form's draft starts over with it.
		if (savedInstanceState == null || c_Opcje.wycieczkiOpcje.wycieczkaTworzona == null) {
			// When the activity is recreated and the trip still exists, the draft is kept, so
			// entries survive e.g. a rotation.
			c_Opcje.wycieczkiOpcje.wycieczkaTworzona = c_Opcje.wycieczkiOpcje.new c_wycieczka();
			c_Opcje.wycieczkiOpcje.wycieczkaTMP = c_Opcje.wycieczkiOpcje.new c_wycieczka();
		}

		opisText = (TextView) findViewById(R.id.textOpisWycieczki);
		przycisk(R.id.Button_opis, c_act_wycieczki_utworz_dodaj_opis.class, OPIS);
		przycisk(R.id.Button_sciezka, c_act_wycieczki_utworz_dodaj_sciezke.class, SCIEZKA);
		przycisk(R.id.Button_punkty, c_act_wycieczki_utworz_dodaj_punkty.class, PUNKTY);
		przycisk(R.id.Button_zdjecia, GalleryActivity.class, ZDJECIA);
		((Button) findViewById(R.id.Button_wyslij)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wyslij();
			}
		});
		((Button) findViewById(R.id.Button_anuluj)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelAndFinish();
			}
		});
		registerReceiver(koniecWysylania, new IntentFilter("com.toxy.SEND_END"));
		pokazStan();
	}

	/**
	 * Wires a button to open ekran with kod as request code; the child's answer comes back through
	 * onActivityResult.
	 */
	void przycisk(int id, final Class<?> ekran, final int kod) {
		((Button) findViewById(id)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(getApplicationContext(), ekran), kod);
			}
		});
	}

	void wyslij() {
		// A name shorter than two characters is rejected, e.g. "A" fails and "Ab" passes; nazwa
		// must not be null here.
		if (c_Opcje.wycieczkiOpcje.wycieczkaTworzona.nazwa.length() < 2) {
			Toast.makeText(getApplicationContext(), R.string.wycieczki_utworz_wycieczke_poprawny_nazwa, Toast.LENGTH_LONG).show();
			return;
		}
		if (!InternetUtils.isOnline(this)) {
			Toast.makeText(getApplicationContext(), R.string.wycieczki_serwis_polaczenie, Toast.LENGTH_LONG).show();
			return;
		}
		// Runs only after both checks pass; the status screen's answer only refreshes the summary,
		// and closing on success is left to koniecWysylania.
		c_Opcje.wycieczkiOpcje.wlacz_wysylanie();
		startActivityForResult(new Intent(getApplicationContext(), c_act_wycieczki_stan_wysylania.class), WYSYLANIE);
	}

	void pokazStan() {
		c_wycieczkiOpcje.c_wycieczka w = c_Opcje.wycieczkiOpcje.wycieczkaTworzona;
		// A set track shows only its file name, an empty path shows "-", and points and photos
		// show their counts.
		String s = getString(R.string.wycieczki_utworz_nazwa) + " " + w.nazwa
				+ "\n" + getString(R.string.wycieczki_utworz_sciezka) + " " + (w.plikSciezki.length() > 0 ? new File(w.plikSciezki).getName() : "-")
				+ "\n" + getString(R.string.wycieczki_utworz_punkty) + " " + w.plikiPunktow.size()
				+ "\n" + getString(R.string.wycieczki_utworz_zdjecia) + " " + w.plikiZdjec.size();
		opisText.setText(s);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ZDJECIA && resultCode == RESULT_OK && data != null) {
			ArrayList<Parcelable> wybrane = data.getParcelableArrayListExtra("SelectedPhotos");
			// Cleared before the null check, so an OK answer without "SelectedPhotos" empties the
			// photo list; each element must be a File and is stored by absolute path.
			c_Opcje.wycieczkiOpcje.wycieczkaTworzona.plikiZdjec.clear();
			if (wybrane != null) for (Parcelable p : wybrane) {
				c_Opcje.wycieczkiOpcje.wycieczkaTworzona.plikiZdjec.add(((File) p).getAbsolutePath());
			}
		}
		pokazStan();
	}

	void cancelAndFinish() {
		Intent i = new Intent();
		i.putExtra("wyjdz", "nie");
		i.putExtra("funkcja", "nic");
		// Result code 1 with "wyjdz" "nie" and "funkcja" "nic", shared by Cancel, Up and Back.
		setResult(1, i);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			cancelAndFinish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed so the default finish, which would return no result data, does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancelAndFinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		c_Opcje.gpsOpcje.startGPSTymczasowo();
	}

	@Override
	protected void onPause() {
		// GPS runs temporarily only while the screen is in front, and is stopped before
		// super.onPause.
		c_Opcje.gpsOpcje.stopGPSTymczasowo();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate; a receiver left registered past onDestroy is
		// reported as leaked.
		unregisterReceiver(koniecWysylania);
		super.onDestroy();
	}
}
