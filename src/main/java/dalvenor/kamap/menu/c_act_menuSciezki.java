/*
 * Shows a seven-entry list menu for the track held in c_Opcje.gpsOpcje.sciezka and turns each tap
 * into a dialog, a toast or a child activity. onItemClick maps list positions to the action
 * methods. Child activities start with request code 1111, and onActivityResult forwards their
 * 'wyjdz'/'funkcja' extras to this menu's own caller. Every exit reports an Intent with a
 * 'funkcja' extra: result 1 with 'wyjdz' = 'tak', or 1111 with 'nic' for back and Up. GPS is
 * stopped in onPause and restarted in onResume through the shared gpsOpcje object.
 */
package dalvenor.kamap.menu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dalvenor.kamap.dialog.c_dialog;
import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap.sciezka.c_act_sciezka_komputer;
import dalvenor.kamap.sciezka.c_act_sciezka_otworz;
import dalvenor.kamap.sciezka.c_act_sciezka_skasuj;
import dalvenor.kamap.sciezka.c_act_sciezka_zapisz;
import dalvenor.kamap.sciezka.c_sciezka;
import androidx.recyclerview.widget.DividerItemDecoration;
import dalvenor.kamap.spolecznosciowe.SocialMenuAdapter;
import dalvenor.kamap.spolecznosciowe.SocialMenuItem;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class c_act_menuSciezki extends AppCompatActivity  implements SocialMenuAdapter.OnItemClickListener {
	/**
	 * Set in onCreate so the delayed hint Runnable and the custom dialog in rejestruj_sciezke pass
	 * the activity itself rather than their anonymous inner instance.
	 */
	c_act_menuSciezki activity;

	/**
	 * setCancelable(false) leaves the two buttons as the only way out, and both end in
	 * returnToCaller, so this menu closes either way.
	 */
	private void dialog_nowa_sciezka() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sciezka_ostrzezenie).setCancelable(false)
				.setPositiveButton(R.string.utworz, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Replaces the shared track with a fresh c_sciezka over "paths/" and
						// "sciezka1", then runs skasujTemp, sets brakPlikuTemp and calls
						// NowaSciezka in that order before closing; later readers of
						// gpsOpcje.sciezka see only the new object.
						c_Opcje.gpsOpcje.sciezka = new c_sciezka("paths/", "sciezka1", getApplicationContext());
						c_Opcje.gpsOpcje.sciezka.skasujTemp();
						c_Opcje.gpsOpcje.sciezka.brakPlikuTemp = true;
						c_Opcje.gpsOpcje.sciezka.NowaSciezka();
						returnToCaller();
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
	 * Same reset as dialog_nowa_sciezka, plus setting the recording start time and duration to 0.0
	 * and rejestruj_prezentuj to false; reached only when recording is off, see
	 * zakoncz_wyswietlanie.
	 */
	private void dialog_zakoncz_wyswietlanie() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sciezka_ostrzezenie_zakoncz_wyswietlac).setCancelable(false)
				.setPositiveButton(R.string.dalej, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						c_Opcje.gpsOpcje.sciezka = new c_sciezka("paths/", "sciezka1", getApplicationContext());
						c_Opcje.gpsOpcje.sciezka.skasujTemp();
						c_Opcje.gpsOpcje.sciezka.brakPlikuTemp = true;
						c_Opcje.gpsOpcje.sciezka.NowaSciezka();
						c_Opcje.gpsOpcje.rejestruj_sciezke_czas_poczatek = 0.0;
						c_Opcje.gpsOpcje.rejestruj_sciezke_dlugosc_czasu = 0.0;
						c_Opcje.gpsOpcje.rejestruj_prezentuj = false;
						returnToCaller();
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
	 * Same result shape that onActivityResult forwards from child activities, so the caller
	 * handles a direct exit and a forwarded one alike.
	 */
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
		// Result 1111 without a 'wyjdz' extra, unlike returnToCaller; onKeyDown builds the same
		// Intent for the back key.
		Intent resultIntent = new Intent();
		resultIntent.putExtra("funkcja", "nic");
		setResult(1111, resultIntent);
		finish();
	}

	public void komputer_sciezki() {
		Intent intent = new Intent(this.getApplicationContext(), c_act_sciezka_komputer.class);
		startActivityForResult(intent, 1111);
	}

	public void nowa_sciezka() {
		dialog_nowa_sciezka();
	}

	/**
	 * Only a child Intent with 'wyjdz' = 'tak' closes this menu; it then finishes with result 1,
	 * copying 'funkcja' or putting 'nic' when it is absent. Example: the child returns wyjdz=tak
	 * and no funkcja, so the caller gets wyjdz=tak, funkcja=nic. Any other 'wyjdz' leaves the menu
	 * open.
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
				// A null data Intent makes getStringExtra throw, so a child closed without a
				// result still ends this menu with result 1 and 'nic'.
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

		// Show the Up button in the action bar.
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);

		// The new object is not kept, so the call matters only for what the constructor does
		// before c_Opcje's static members are read below.
		new c_Opcje(getApplicationContext());

		// When the check is true the playback view starts on top, without a result, and this menu
		// is still built beneath it.
		if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()) {
			Intent intent = new Intent(this.getApplicationContext(), c_act_odtwarzanie_widok.class);
			startActivity(intent);
		}

		// The two lists differ only in the first entry's title, picked by whether recording is on.
		// Both keep the same order, so onItemClick's positions 0 to 6 fit either.
		SocialMenuItem items[] = {

				new SocialMenuItem(getResources().getString(R.string.sciezka_rejestruj), getResources().getString(R.string.sciezka_rejestruj_o)),
				new SocialMenuItem(getString(R.string.sciezka_nowa), getString(R.string.sciezka_nowa_opis)),
				new SocialMenuItem(getString(R.string.sciezka_komputer), getString(R.string.sciezka_komputer_opis)),
				new SocialMenuItem(getString(R.string.sciezka_otworz), getString(R.string.sciezka_otworz_opis)),
				new SocialMenuItem(getString(R.string.sciezka_zapisz), getString(R.string.sciezka_zapisz_opis)),
				new SocialMenuItem(getString(R.string.sciezka_skasuj_menu), getString(R.string.sciezka_skasuj_menu_opis)),
				new SocialMenuItem(getString(R.string.sciezka_zakoncz_wyswietlanie), getString(R.string.sciezka_zakoncz_wyswietlanie_opis))
				};

		SocialMenuItem items_rejestracja_on[] = {

				new SocialMenuItem(getResources().getString(R.string.sciezka_rejestruj_zakoncz), getResources().getString(R.string.sciezka_rejestruj_o)),
				new SocialMenuItem(getString(R.string.sciezka_nowa), getString(R.string.sciezka_nowa_opis)),
				new SocialMenuItem(getString(R.string.sciezka_komputer), getString(R.string.sciezka_komputer_opis)),
				new SocialMenuItem(getString(R.string.sciezka_otworz), getString(R.string.sciezka_otworz_opis)),
				new SocialMenuItem(getString(R.string.sciezka_zapisz), getString(R.string.sciezka_zapisz_opis)),
				new SocialMenuItem(getString(R.string.sciezka_skasuj_menu), getString(R.string.sciezka_skasuj_menu_opis)),
				new SocialMenuItem(getString(R.string.sciezka_zakoncz_wyswietlanie), getString(R.string.sciezka_zakoncz_wyswietlanie_opis))
		};

		SocialMenuItem items_out[] ;
		if (!c_Opcje.gpsOpcje.rejestruj_sciezke) items_out = items;else items_out = items_rejestracja_on;

		SocialMenuAdapter adapter = new SocialMenuAdapter(items_out);
		adapter.setOnItemClickListener(this);

		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.socialImageMenu);
		recyclerView.setHasFixedSize(true);
		recyclerView.setAdapter(adapter);
		recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		// Runs 500 ms after onCreate; clearing pokazInfoMenuSladu before the dialog means this
		// Runnable shows the hint only while the flag is true, and the flag's name is passed to
		// c_dialog as the fourth argument.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (c_Opcje.pokazInfoMenuSladu == false) return;
				c_Opcje.pokazInfoMenuSladu = false;
				c_dialog.dialogInformacyjnyTytulNiePokazuj(activity,getString(R.string.podpowiedz_tytul), getString(R.string.podpowiedz_InfoMenuSladu), "pokazInfoMenuSladu");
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

		// Positions follow the item array order; reordering the arrays or these cases shifts every
		// action.
		switch (position) {
			case 0:
				rejestruj_sciezke();
				break;
			case 1:
				nowa_sciezka();
				break;
			case 2:
				komputer_sciezki();
				break;
			case 3:
				otworz_sciezke();
				break;
			case 4:
				zapisz_sciezke();
				break;
			case 5:
				skasuj_sciezke();
				break;
			case 6:
				zakoncz_wyswietlanie();
				break;
		}
	}


	/**
	 * Back reports 1111 with 'nic', as finishCancelled does, and still passes the event to the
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
		// Pairs with onResume: GPS is stopped whenever this activity leaves the foreground and
		// restarted when it returns.
		c_Opcje.gpsOpcje.stopGPSTymczasowo();
	}

	protected void onResume() {
		super.onResume();
		c_Opcje.gpsOpcje.startGPSTymczasowo();
	}

	public void otworz_sciezke() {
		Intent intent = new Intent(this.getApplicationContext(), c_act_sciezka_otworz.class);
		startActivityForResult(intent, 1111);
	}

	/**
	 * Calls gpsOpcje.rejestruj_sciezke() first and then reads the rejestruj_sciezke flag: true
	 * shows the start toast, false with a non-empty track offers saving, and false with a null or
	 * empty track does nothing.
	 */
	public void rejestruj_sciezke() {
		c_Opcje.gpsOpcje.rejestruj_sciezke();
		if (c_Opcje.gpsOpcje.rejestruj_sciezke) {
			Toast.makeText(getApplicationContext(), R.string.sciezka_rozpoczeto_rejestrowanie, Toast.LENGTH_SHORT).show();
		} else {
			// zapytaj czy użytkownik chce zapisać ścieżkę
			if (c_Opcje.gpsOpcje.sciezka != null && c_Opcje.gpsOpcje.sciezka.sciezka.size() > 0) {
				// Cancelable, so dismissing it with back keeps the menu open without saving or
				// closing.
				final Dialog dialog = new Dialog(activity,R.style.KZAlertDialogTheme);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color_dialog_becgroud)));
				dialog.setContentView(R.layout.dialog_2b);
				dialog.setCancelable(true);

				LinearLayout mLinearLayout_temat = (LinearLayout) dialog.findViewById(R.id.LinearLayout_temat);
				TextView mTextView_wiadomosc = (TextView) dialog.findViewById(R.id.TextView_wiadomosc);
				mTextView_wiadomosc.setText(R.string.sciezka_czy_zapisac);
				ImageView mImageView_icon = (ImageView) dialog.findViewById(R.id.ImageView_icon);

				Button button_left  = (Button) dialog.findViewById(R.id.button_left);
				button_left.setText(R.string.zapisz);
				button_left.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The non-empty check is repeated before the save activity starts with
						// request 1111; its result returns through onActivityResult.
						if (c_Opcje.gpsOpcje.sciezka != null && c_Opcje.gpsOpcje.sciezka.sciezka.size() > 0) {
							Intent intent = new Intent(getApplicationContext(), c_act_sciezka_zapisz.class);
							startActivityForResult(intent, 1111);
							dialog.cancel();
						} else {
							Toast.makeText(getApplicationContext(), R.string.sciezka_brak_sciezki, Toast.LENGTH_LONG).show();
						}
					}
				});

				Button button_right  = (Button) dialog.findViewById(R.id.button_right);
				button_right.setText(R.string.text_anuluj);
				button_right.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
						returnToCaller();
					}
				});
				dialog.show();
				mImageView_icon.setVisibility(View.GONE);
				mLinearLayout_temat.setVisibility(View.GONE);
			}
		}
	}

	public void skasuj_sciezke() {
		Intent intent = new Intent(this.getApplicationContext(), c_act_sciezka_skasuj.class);
		startActivityForResult(intent, 1111);
	}

	/**
	 * While recording is on, a toast refuses; otherwise dialog_zakoncz_wyswietlanie asks for
	 * confirmation.
	 */
	public void zakoncz_wyswietlanie() {
		if (!c_Opcje.gpsOpcje.rejestruj_sciezke)
			dialog_zakoncz_wyswietlanie();
		else
			Toast.makeText(getApplicationContext(), (R.string.sciezka_zakoncz_wyswietlanie_rejestracja), Toast.LENGTH_LONG).show();

	}

	/**
	 * Saving needs a non-null track with at least one element in its sciezka list; otherwise a
	 * short toast appears and the menu stays open.
	 */
	public void zapisz_sciezke() {
		if (c_Opcje.gpsOpcje.sciezka != null && c_Opcje.gpsOpcje.sciezka.sciezka.size() > 0) {
			Intent intent = new Intent(this.getApplicationContext(), c_act_sciezka_zapisz.class);
			startActivityForResult(intent, 1111);
		} else
			Toast.makeText(getApplicationContext(), R.string.sciezka_brak_sciezki, Toast.LENGTH_SHORT).show();
	}

}
