/*
 * Shows a seven-entry list menu for the route held in c_Opcje.gpsOpcje.trasa and dispatches each
 * tap by position to a child activity, a confirmation dialog or a direct exit. Child activities
 * start with request code 1111, and onActivityResult passes their 'wyjdz'/'funkcja' extras on to
 * this menu's caller with result 1. edytuj_trase is the one exit that names an action,
 * 'edycja_trasy', and runs both from the menu and after a new route is created. GPS is stopped in
 * onPause and restarted in onResume through the shared gpsOpcje object.
 */
package dalvenor.kamap.menu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dalvenor.kamap.dialog.c_dialog;
import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap.sciezka.c_act_trasy_komputer;
import dalvenor.kamap.sciezka.c_act_trasy_otworz;
import dalvenor.kamap.sciezka.c_act_trasy_skasuj;
import dalvenor.kamap.sciezka.c_act_trasy_zapisz;
import dalvenor.kamap.sciezka.c_sciezka;
import androidx.recyclerview.widget.DividerItemDecoration;
import dalvenor.kamap.spolecznosciowe.SocialMenuAdapter;
import dalvenor.kamap.spolecznosciowe.SocialMenuItem;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class c_act_menuTrasy extends AppCompatActivity  implements SocialMenuAdapter.OnItemClickListener {

	c_act_menuTrasy activity;

	/**
	 * The positive branch replaces the route with a fresh c_sciezka over "road/" and "droga1",
	 * runs skasujTemp, sets brakPlikuTemp, calls NowaSciezka and resets odwrocona_trasa, then
	 * leaves through edytuj_trase so the caller is asked for route editing. Cancelling closes with
	 * 'nic'.
	 */
	private void dialog_nowa_sciezka() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.trasa_ostrzezenie).setCancelable(false)
				.setPositiveButton(R.string.utworz, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						c_Opcje.gpsOpcje.trasa = new c_sciezka("road/", "droga1", getApplicationContext());
						c_Opcje.gpsOpcje.trasa.skasujTemp();
						c_Opcje.gpsOpcje.trasa.brakPlikuTemp = true;
						c_Opcje.gpsOpcje.trasa.NowaSciezka();
						c_Opcje.gpsOpcje.odwrocona_trasa = false;
						edytuj_trase();
					}
				});
		builder.setNegativeButton(R.string.anuluj, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				returnToCaller();
			}
		});
		AlertDialog alert11 = builder.create();
		alert11.show();
		;
	}

	/**
	 * Continuing runs the same route reset as dialog_nowa_sciezka and leaves this menu open; only
	 * cancelling finishes, through returnToCaller.
	 */
	private void dialog_zakoncz_wyswietlanie() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.trasa_ostrzezenie_zakoncz_wyswietlac).setCancelable(false)
				.setPositiveButton(R.string.dalej, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						c_Opcje.gpsOpcje.trasa = new c_sciezka("road/", "droga1", getApplicationContext());
						c_Opcje.gpsOpcje.trasa.skasujTemp();
						c_Opcje.gpsOpcje.trasa.brakPlikuTemp = true;
						c_Opcje.gpsOpcje.trasa.NowaSciezka();
						c_Opcje.gpsOpcje.odwrocona_trasa = false;
					}
				});
		builder.setNegativeButton(R.string.anuluj, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				returnToCaller();
			}
		});
		AlertDialog alert11 = builder.create();
		alert11.show();
		;
	}

	void returnToCaller() {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("wyjdz", "tak");
		resultIntent.putExtra("funkcja", "nic");
		setResult(1, resultIntent);
		finish();
	}

	// ################################
	// nie zmieniamy niczego, wychodzimy
	// ################################
	void finishCancelled() {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("funkcja", "nic");
		setResult(1111, resultIntent);
		finish();
	}

	/**
	 * Finishes with result code 1111, not the 1 that returnToCaller uses, and carries 'wyjdz' =
	 * 'tak' with 'funkcja' = 'edycja_trasy'.
	 */
	public void edytuj_trase() {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("wyjdz", "tak");
		resultIntent.putExtra("funkcja", "edycja_trasy");
		setResult(1111, resultIntent);
		finish();
	}

	public void komputer_trasy() {
		Intent intent = new Intent(this.getApplicationContext(), c_act_trasy_komputer.class);
		startActivityForResult(intent, 1111);
	}

	public void nowa_trasa() {
		dialog_nowa_sciezka();
	}

	/**
	 * Same forwarding as the track menu. Example: a child returns wyjdz=tak and
	 * funkcja=edycja_trasy, so the caller receives result 1 with those two values. A missing
	 * 'wyjdz' or any other value keeps the menu open.
	 */
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1111) {
			try {
				String wyjdz = data.getStringExtra("wyjdz");
				if ((wyjdz != null) && (wyjdz.compareTo("tak") == 0)) {
					Intent resultIntent = new Intent();
					resultIntent.putExtra("wyjdz", "tak");
					String funkcja = data.getStringExtra("funkcja");
					if (funkcja != null)
						resultIntent.putExtra("funkcja", funkcja);
					else
						resultIntent.putExtra("funkcja", "nic");
					setResult(1, resultIntent);
					finish();
				}
			} catch (Throwable tr) {
				// A null data Intent throws in getStringExtra and lands here, so the menu still
				// closes with result 1 and 'nic'.
				Intent resultIntent = new Intent();
				resultIntent.putExtra("wyjdz", "tak");
				resultIntent.putExtra("funkcja", "nic");
				setResult(1, resultIntent);
				finish();
			}
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.social_activity);
		activity = this;

		ActionBar actionBar = getSupportActionBar();
		// getSupportActionBar returns null when the theme has no action bar; the check then skips
		// only the Up button setup.
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}

		new c_Opcje(getApplicationContext());

		if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()) {
			Intent intent = new Intent(this.getApplicationContext(), c_act_odtwarzanie_widok.class);
			startActivity(intent);
		}

		// The array indexes 0 to 6 are the positions onItemClick switches on. Unlike the track
		// menu, no second list depends on recording.
		SocialMenuItem items[] = {

				new SocialMenuItem(getString(R.string.trasa_otworz_istniejaca), getString(R.string.trasa_otworz_istniejaca_opis)),
				new SocialMenuItem(getString(R.string.trasa_komputer), getString(R.string.trasa_komputer_opis)),
				new SocialMenuItem(getString(R.string.trasa_nowa_trasa), getString(R.string.trasa_nowa_trasa_opis)),
				new SocialMenuItem(getString(R.string.trasa_zapisz_do_pliku), getString(R.string.trasa_zapisz_do_pliku_opis)),
				new SocialMenuItem(getString(R.string.trasa_skasuj_menu), getString(R.string.trasa_skasuj_menu_opis)),
				new SocialMenuItem(getString(R.string.trasa_edytuj), getString(R.string.trasa_dodawaj_i_usuwaj_punkty)),
                new SocialMenuItem(getString(R.string.trasa_zakoncz_wyswietlanie), getString(R.string.trasa_zakoncz_wyswietlanie_opis))

		};

		SocialMenuAdapter adapter = new SocialMenuAdapter(items);
		adapter.setOnItemClickListener(this);

		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.socialImageMenu);
		recyclerView.setHasFixedSize(true);
		recyclerView.setAdapter(adapter);
		recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

			// Shown 500 ms after creation and only while pokazInfoMenuTrasy is true. Clearing the
			// flag before the dialog keeps this Runnable from showing the hint again while the
			// flag stays false.
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					if (c_Opcje.pokazInfoMenuTrasy==false) return;
					c_Opcje.pokazInfoMenuTrasy=false;
					c_dialog.dialogInformacyjnyTytulNiePokazuj(activity,getString(R.string.podpowiedz_tytul), getString(R.string.podpowiedz_InfoMenuTrasy), "pokazInfoMenuTrasy");
				}
			};
			new Handler().postDelayed(runnable, 500L);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_c_act_menu, menu);
		return true;
	}

	@Override
	public void onItemClick(View view, int position) {

		switch (position) {
			case 0:
				otworz_trase();
				break;
			case 1:
				komputer_trasy();
				break;
			case 2:
				nowa_trasa();
				break;
			case 3:
				zapisz_trase();
				break;
			case 4:
				skasuj_trase();
				break;
			case 5:
				edytuj_trase();
				break;
            case 6:
                zakoncz_wyswietlanie();
                break;
		}
	}

	/**
	 * Back reports 1111 with 'nic', as finishCancelled does, then still passes the event to the
	 * superclass.
	 */
	public boolean onKeyDown(int keycode, KeyEvent e) {
		switch (keycode) {
			case KeyEvent.KEYCODE_BACK:
				Intent resultIntent = new Intent();
				resultIntent.putExtra("funkcja", "nic");
				setResult(1111, resultIntent);
				finish();
				break;
		}

		return super.onKeyDown(keycode, e);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finishCancelled();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void onPause() {
		super.onPause();
		// Pairs with onResume, which restarts GPS when the menu is back in the foreground.
		c_Opcje.gpsOpcje.stopGPSTymczasowo();

	}

	protected void onResume() {
		super.onResume();
		c_Opcje.gpsOpcje.startGPSTymczasowo();
	}

	public void otworz_trase() {
		Intent intent = new Intent(this.getApplicationContext(), c_act_trasy_otworz.class);
		startActivityForResult(intent, 1111);
	}

	public void skasuj_trase() {
		Intent intent = new Intent(this.getApplicationContext(), c_act_trasy_skasuj.class);
		startActivityForResult(intent, 1111);
	}

    /**
     * Always asks first, whether or not recording is on, unlike the track menu's version.
     */
    public void zakoncz_wyswietlanie() {
        dialog_zakoncz_wyswietlanie();
    }

	/**
	 * Saving needs a non-null route with at least one element in its sciezka list; otherwise the
	 * track menu's no-track message is shown and the menu stays open.
	 */
	public void zapisz_trase() {
		if (c_Opcje.gpsOpcje.trasa != null && c_Opcje.gpsOpcje.trasa.sciezka.size() > 0) {
			Intent intent = new Intent(this.getApplicationContext(), c_act_trasy_zapisz.class);
			startActivityForResult(intent, 1111);
		} else
			Toast.makeText(getApplicationContext(), R.string.sciezka_brak_sciezki, Toast.LENGTH_SHORT).show();
	}

}
