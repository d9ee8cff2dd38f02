/*
 * Form for adding a waypoint, prefilled with the map-centre coordinates and the first free name of
 * the form pN; Intent extras override both. On OK it validates the name and coordinates and
 * derives the drawing position from calibration data. It then adds and saves the waypoint in
 * c_Opcje.gpsOpcje.punkty and finishes with funkcja = nowy_punkt. Cancel, Back and Up finish with
 * wyjdz = nie and funkcja = nic, and every exit uses result code 1.
 */
package dalvenor.kamap.sciezka;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class c_act_punkty_nowy extends AppCompatActivity {
	String waypointName;
	EditText nameEdit;
	EditText longitudeEdit;
	EditText latitudeEdit;

	/**
	 * False for an empty name or one equal to any stored waypoint name. A Throwable during the
	 * scan, such as from a null list, is swallowed and leaves the result true.
	 */
	boolean isNameFree(String fileName) {
		boolean valid = true;

		if (fileName.length() < 1) valid = false;

		if (valid) try {
			for (c_punkty.waypoint wp : c_Opcje.gpsOpcje.punkty.punkty) {
				if (fileName.equals(wp.nazwa)) {
					valid = false;
				}
			}
		} catch (Throwable e) {
		}
		return valid;
	}

	void cancelAndReturn() {
		Intent data = new Intent();
		data.putExtra("wyjdz", "nie");
		data.putExtra("funkcja", "nic");
		setResult(1, data);
		finish();
	}

	void returnNewWaypoint() {
		Intent data = new Intent();
		data.putExtra("wyjdz", "tak");
		data.putExtra("funkcja", "nowy_punkt");
		setResult(1, data);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.punkty_nowy);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);

		// Constructed with the application context before any static c_Opcje field below is read;
		// the instance is discarded.
		new c_Opcje(getApplicationContext());

		if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()) {
			Intent nowe_okno = new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class);
			startActivity(nowe_okno);
		}

		Double latitude = 0.0;
		Double longitude = 0.0;

		nameEdit = (EditText) findViewById(R.id.entry);
		longitudeEdit = (EditText) findViewById(R.id.dlugosc);
		latitudeEdit = (EditText) findViewById(R.id.szerokosc);

		longitudeEdit.setText(c_Opcje.zwroc_polozenie_string(c_Opcje.mapaDlugosc));
		latitudeEdit.setText(c_Opcje.zwroc_polozenie_string(c_Opcje.mapaSzerokosc));

		// pierwsza wolna nazwa w postaci p1, p2, ...
		try {
			// Cleared first so the field stays empty if the scan below throws.
			nameEdit.setText("");

			boolean ok = true;
			String nazwa = "p" + 1;
			int i = 1;

			// Tries p1, p2, … until no stored waypoint has that name; with p1 and p2 taken, the
			// field gets p3. The whole list is scanned for each candidate.
			do {
				ok = true;
				for (c_punkty.waypoint p : c_Opcje.gpsOpcje.punkty.punkty) {
					if (nazwa.equals(p.nazwa)) ok = false;
				}
				if (!ok) {
					i++;
					nazwa = "p" + i;
				}
			} while (!ok);

			nameEdit.setText(nazwa);
		} catch (Throwable e) {
		}

		Bundle extras = getIntent().getExtras();
		// Bundle.getDouble returns 0.0 for a missing key, so extras without coordinates fill both
		// fields with 0.0.
		if (extras != null) {
			longitude = extras.getDouble("dlugosc");
			latitude = extras.getDouble("szerokosc");
			waypointName = extras.getString("nazwa");
		}

		if (extras != null) {
			nameEdit.setText(waypointName);
			longitudeEdit.setText(longitude.toString());
			latitudeEdit.setText(latitude.toString());
		}

		// dodaje punkt
		Button dodaj = (Button) findViewById(R.id.ok);
		dodaj.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Double sz = 0.0;
				Double dl = 0.0;

				double px[] = new double[1];
				double py[] = new double[1];

				try {
					waypointName = nameEdit.getText().toString();
					String dlugosc = longitudeEdit.getText().toString();
					// Commas become dots, so an entry such as 50,25 is passed on as 50.25.
					dlugosc = dlugosc.replace(',', '.');

					String szerokosc = latitudeEdit.getText().toString();
					szerokosc = szerokosc.replace(',', '.');

					sz = c_Opcje.zwroc_polozenie_double(szerokosc);
					dl = c_Opcje.zwroc_polozenie_double(dlugosc);

					// Both coordinates must be above 0, latitude at most 90 and longitude below
					// 180, and the name must be free.
					if (isNameFree(waypointName) && (sz > 0) && (dl > 0) && (sz <= 90) && (dl < 180)) {
						// One-element arrays act as output holders, and their first elements are
						// stored with the waypoint.
						c_Opcje.dane_kalibracji.licz_polozenie_na_rysunku(px, py, sz, dl);
						// The store is created on demand when no list exists yet.
						if (c_Opcje.gpsOpcje.punkty == null) c_Opcje.gpsOpcje.punkty = new c_punkty("waypoints/", "punkty", getApplicationContext());
						// The argument order is name, empty string, longitude, latitude, then
						// drawing x and y; longitude comes before latitude.
						c_Opcje.gpsOpcje.punkty.DodajZapisz(waypointName, "", dl, sz, px[0], py[0]);

						Toast.makeText(getApplicationContext(), R.string.punkt_zapisany, Toast.LENGTH_SHORT).show();

						returnNewWaypoint();
					} else {
						Toast.makeText(getApplicationContext(), R.string.punkt_nieprawidlowa_nazwa, Toast.LENGTH_SHORT).show();
					}
				} catch (Throwable e) {
					// Any failure while parsing or saving shows the same invalid-name message as a
					// failed check.
					Toast.makeText(getApplicationContext(), R.string.punkt_nieprawidlowa_nazwa, Toast.LENGTH_SHORT).show();
				}
			}
		});

		// anuluj
		Button anuluj = (Button) findViewById(R.id.anuluj);
		anuluj.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancelAndReturn();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_c_act_punkty, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// super.onKeyDown still runs after cancelAndReturn.
			cancelAndReturn();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				cancelAndReturn();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Temporary GPS runs while the form is in the foreground and is stopped again in onPause.
		c_Opcje.gpsOpcje.startGPSTymczasowo();
	}

	@Override
	protected void onPause() {
		super.onPause();
		c_Opcje.gpsOpcje.stopGPSTymczasowo();
	}
}
