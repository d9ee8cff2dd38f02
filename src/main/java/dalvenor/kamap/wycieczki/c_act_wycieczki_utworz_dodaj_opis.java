/*
 * Shows a form for editing a trip's name, description, difficulty, kind and tags, and keeps it in
 * step with the shared scratch trip c_Opcje.wycieczkiOpcje.wycieczkaTMP. populateForm copies that
 * trip into the widgets when the screen is created or restored, and fillTrip copies the widgets
 * back when OK is pressed or state is saved. The checked kind radio decides which string array
 * from c_Opcje.wycieczkiOpcje fills the checkable tag list. getModel rebuilds the single models
 * list, which selection reading, selection restoring and item clicks all share. A valid OK copies
 * the trip into wycieczkaTworzona and returns code 1123, while cancel, Up and Back return code 1.
 */
package dalvenor.kamap.wycieczki;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class c_act_wycieczki_utworz_dodaj_opis extends AppCompatActivity implements AdapterView.OnItemClickListener {
	c_act_wycieczki_utworz_dodaj_opis instance;

	//Zmienne roboczne
	EditText nameEdit;
	EditText descriptionEdit;
	RadioButton walkRadio;
	RadioButton bikeRadio;
	RadioButton skiRadio;
	RadioButton otherRadio;
	/**
	 * Only slots 0 to 2 are assigned in onCreate, and fillTrip and populateForm read only those
	 * three.
	 */
	RadioButton[] difficultyRadios = new RadioButton[5];
	ListView listView;
	ArrayAdapter<c_wycieczki_Model> adapter;
	/**
	 * getModel refills this same list in place, so the adapter, pobierz_zaznaczone,
	 * przywroc_zaznaczone and onItemClick all work on the same model objects.
	 */
	ArrayList<c_wycieczki_Model> models = new ArrayList<c_wycieczki_Model>();
	private Menu menu;

	public String nazwa = "";
	public String opis = "";
	public int trudnosc = 1;
	public String typ = "";
	public ArrayList<String> tagi = new ArrayList<String>();

	//dodanie modelu, ktory jest
	//wyswietlany w liste
	private List<c_wycieczki_Model> getModel(String[] dataArray) {
		// Clearing and recreating the models with selected=false drops every tick, so switching
		// the kind starts the list unticked.
		models.clear();
		for (String name : dataArray) {
			models.add(new c_wycieczki_Model(name, false));
		}
		return models;
	}

	//Wez informacje o tym, co zostalo zaznaczone
	//Informacja ta zwracana jest w postaci listy, ktora
	//do tej listy zawiera tylko te pozycje, ktore zostaly
	//zaznaczone	
	private ArrayList<String> pobierz_zaznaczone() {
		ArrayList<String> wynik = new ArrayList<String>();

		// If the loop throws, the tags collected so far are returned, which may be an empty list.
		try {
			//Teraz przegladaj cala liste
			for (c_wycieczki_Model elem : models) {
				//To, co zostalo zaznaczone
				//przekopiuj do nowej listy
				if (elem.isSelected()) {
					wynik.add(elem.getName());
				}
			}
		} catch (Throwable et) {
			//Jakies przerwanie programu
		}

		return wynik;
	}

	//Przywroc zaznaczenie pozycji na podstawie
	//tagow wycieczki
	private void przywroc_zaznaczone(c_wycieczkiOpcje.c_wycieczka wycieczka) {
		try {
			// Tags are matched by exact name against the current list, and a tag with no match is
			// ignored; for trip tags ["a","x"] over list ["a","b"], only "a" is ticked.
			for (String nazwa_punktu : wycieczka.tagi) {
				//To czy dany znacznik zostal zaznaczony
				//okreslane jest na podstawie nazwy pozycji
				for (c_wycieczki_Model elem : models) {
					if (elem.getName().equals(nazwa_punktu)) {
						elem.setSelected(true);
					}
				}

			}
		} catch (Throwable et) {
			//Jakies przerwanie programu
		}
	}

	/**
	 * Difficulty and kind are written only when one of their radios is checked, so otherwise the
	 * trip keeps its old values. Tags are always replaced by a new list.
	 */
	void fillTrip(c_wycieczkiOpcje.c_wycieczka trip) {
		trip.nazwa = nameEdit.getText().toString();
		trip.opis = descriptionEdit.getText().toString();
		if (difficultyRadios[0].isChecked()) trip.trudnosc = "\u0142atwa";
		if (difficultyRadios[1].isChecked()) trip.trudnosc = "\u015brednia";
		if (difficultyRadios[2].isChecked()) trip.trudnosc = "trudna";
		if (walkRadio.isChecked()) trip.typ = c_Opcje.wycieczkiOpcje.tripKinds[0];
		if (bikeRadio.isChecked()) trip.typ = c_Opcje.wycieczkiOpcje.tripKinds[1];
		if (skiRadio.isChecked()) trip.typ = c_Opcje.wycieczkiOpcje.tripKinds[2];
		if (otherRadio.isChecked()) trip.typ = c_Opcje.wycieczkiOpcje.tripKinds[3];
		trip.tagi = pobierz_zaznaczone();
	}

	/**
	 * Mapping is walk to tagNames, bike to trailTypes, ski to routeTypes and other to travelMeans.
	 * With no kind checked it returns early and leaves the old adapter and models untouched.
	 */
	void updateAdapter() {
		if (walkRadio.isChecked()) {
			adapter = new c_wycieczki_Adapter(this, getModel(c_Opcje.wycieczkiOpcje.tagNames));
		} else if (bikeRadio.isChecked()) {
			adapter = new c_wycieczki_Adapter(this, getModel(c_Opcje.wycieczkiOpcje.trailTypes));
		} else if (skiRadio.isChecked()) {
			adapter = new c_wycieczki_Adapter(this, getModel(c_Opcje.wycieczkiOpcje.routeTypes));
		} else if (otherRadio.isChecked()) {
			adapter = new c_wycieczki_Adapter(this, getModel(c_Opcje.wycieczkiOpcje.travelMeans));
		} else return;
		listView.setAdapter(adapter);
	}

	/**
	 * An unmatched difficulty or kind leaves those radios as they were. A matched kind calls
	 * updateAdapter, which resets the ticks, so przywroc_zaznaczone has to run afterwards or the
	 * restored tags would be wiped.
	 */
	void populateForm(c_wycieczkiOpcje.c_wycieczka trip) {
		nameEdit.setText(trip.nazwa);
		descriptionEdit.setText(trip.opis);
		if (trip.trudnosc.equals("\u0142atwa")) {
			difficultyRadios[0].setChecked(true);
		}
		if (trip.trudnosc.equals("\u015brednia")) {
			difficultyRadios[1].setChecked(true);
		}
		if (trip.trudnosc.equals("trudna")) {
			difficultyRadios[2].setChecked(true);
		}
		if (trip.typ.equals(c_Opcje.wycieczkiOpcje.tripKinds[0])) {
			walkRadio.setChecked(true);
			bikeRadio.setChecked(false);
			skiRadio.setChecked(false);
			otherRadio.setChecked(false);
			updateAdapter();
		} else if (trip.typ.equals(c_Opcje.wycieczkiOpcje.tripKinds[1])) {
			walkRadio.setChecked(false);
			bikeRadio.setChecked(true);
			skiRadio.setChecked(false);
			otherRadio.setChecked(false);
			updateAdapter();
		} else if (trip.typ.equals(c_Opcje.wycieczkiOpcje.tripKinds[2])) {
			walkRadio.setChecked(false);
			bikeRadio.setChecked(false);
			skiRadio.setChecked(true);
			otherRadio.setChecked(false);
			updateAdapter();
		} else if (trip.typ.equals(c_Opcje.wycieczkiOpcje.tripKinds[3])) {
			walkRadio.setChecked(false);
			bikeRadio.setChecked(false);
			skiRadio.setChecked(false);
			otherRadio.setChecked(true);
			updateAdapter();
		}

		przywroc_zaznaczone(trip);
	}

	/**
	 * The caller can tell acceptance from cancel by code 1123 with wyjdz=tak, against code 1 with
	 * wyjdz=nie from finishCancel.
	 */
	void finishOk() {
		final Intent i = new Intent();
		i.putExtra("wyjdz", "tak");
		i.putExtra("funkcja", "nic");
		setResult(1123, i);
		finish();
	}

	/**
	 * Checks run in order and stop at the first failure, showing one toast. For example, name "A"
	 * (length 1) fails before the description is looked at. Passing needs at least 2 characters in
	 * name and description and at least one tag.
	 */
	boolean isValid(c_wycieczkiOpcje.c_wycieczka trip) {
		int info = 0;
		if (trip.nazwa.length() < 2) {
			info = R.string.wycieczki_utworz_wycieczke_poprawny_nazwa;
			Toast.makeText(getApplicationContext(),
					info, Toast.LENGTH_LONG).show();
			return false;
		}
		if (trip.opis.length() < 2) {
			info = R.string.wycieczki_utworz_wycieczke_poprawny_opis;
			Toast.makeText(getApplicationContext(),
					info, Toast.LENGTH_LONG).show();
			return false;
		}

		if (trip.tagi.isEmpty()) {
			info = R.string.wycieczki_utworz_wycieczke_poprawny_tagi;
			Toast.makeText(getApplicationContext(),
					info, Toast.LENGTH_LONG).show();
			return false;
		}

		return true;
	}

	void finishCancel() {
		final Intent i = new Intent();
		i.putExtra("wyjdz", "nie");
		i.putExtra("funkcja", "nic");
		setResult(1, i);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.wycieczki_utworz_dodaj_opis);

		ActionBar firstActionBar = getSupportActionBar();
		firstActionBar.setDisplayHomeAsUpEnabled(true);
		firstActionBar.setDisplayShowHomeEnabled(true);


		instance = this;

		// Runs before any c_Opcje static data is read further down in onCreate.
		new c_Opcje(getApplicationContext());

		//Jezeli ustawiono, ze chcemy
		//odtwarzac, to wyswietl ekran
		// When playback is enabled the playback view is started on top; this screen still finishes
		// its setup.
		if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()) {
			Intent i = new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class);

			startActivity(i);
		}

		nameEdit = (EditText) findViewById(R.id.EditText_nazwa);
		descriptionEdit = (EditText) findViewById(R.id.EditText_opis);
		walkRadio = (RadioButton) findViewById(R.id.rbpiesza);
		bikeRadio = (RadioButton) findViewById(R.id.rbrowerowa);
		skiRadio = (RadioButton) findViewById(R.id.rbnarciarska);
		otherRadio = (RadioButton) findViewById(R.id.rbinna);
		// Walk is checked by default to match the tagNames list built below, which is the same
		// array updateAdapter uses for walk.
		walkRadio.setChecked(true);
		walkRadio.setOnClickListener(walkClickListener);
		bikeRadio.setOnClickListener(bikeClickListener);
		skiRadio.setOnClickListener(skiClickListener);
		otherRadio.setOnClickListener(otherClickListener);

		walkRadio.setText(c_Opcje.wycieczkiOpcje.tripKinds[0]);
		bikeRadio.setText(c_Opcje.wycieczkiOpcje.tripKinds[1]);
		skiRadio.setText(c_Opcje.wycieczkiOpcje.tripKinds[2]);
		otherRadio.setText(c_Opcje.wycieczkiOpcje.tripKinds[3]);

		difficultyRadios[0] = (RadioButton) findViewById(R.id.rb1);
		difficultyRadios[1] = (RadioButton) findViewById(R.id.rb2);
		difficultyRadios[2] = (RadioButton) findViewById(R.id.rb3);
		// Defaults to the first difficulty, and populateForm may change this later.
		difficultyRadios[0].setChecked(true);


		listView = (ListView) findViewById(R.id.my_list);
		// Builds the initial walk list, which populateForm at the end may replace for the trip's
		// kind.
		final List<c_wycieczki_Model> listItems = getModel(c_Opcje.wycieczkiOpcje.tagNames);
		adapter = new c_wycieczki_Adapter(this, listItems);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		//Umozliwia przewijanie listy
		listView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Disallow the touch request for parent scroll on touch of child view
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});

		//Ustal funkcje przyciskow
		Button button_ok = (Button) findViewById(R.id.Button_ok);
		button_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The scratch trip is filled before validation, so rejected input is still kept in
				// wycieczkaTMP. Only a passing trip is copied field by field into
				// wycieczkaTworzona.
				fillTrip(c_Opcje.wycieczkiOpcje.wycieczkaTMP);
				if (isValid(c_Opcje.wycieczkiOpcje.wycieczkaTMP)) {
					c_Opcje.wycieczkiOpcje.wycieczkaTworzona.nazwa = c_Opcje.wycieczkiOpcje.wycieczkaTMP.nazwa;
					c_Opcje.wycieczkiOpcje.wycieczkaTworzona.opis = c_Opcje.wycieczkiOpcje.wycieczkaTMP.opis;
					c_Opcje.wycieczkiOpcje.wycieczkaTworzona.trudnosc = c_Opcje.wycieczkiOpcje.wycieczkaTMP.trudnosc;
					c_Opcje.wycieczkiOpcje.wycieczkaTworzona.typ = c_Opcje.wycieczkiOpcje.wycieczkaTMP.typ;
					// Tags are copied into wycieczkaTworzona's own list, not shared by reference,
					// so a later fillTrip on wycieczkaTMP does not alter the accepted tags.
					c_Opcje.wycieczkiOpcje.wycieczkaTworzona.tagi.clear();
					for (String tag :
							c_Opcje.wycieczkiOpcje.wycieczkaTMP.tagi) {
						c_Opcje.wycieczkiOpcje.wycieczkaTworzona.tagi.add(tag);
					}
					finishOk();
				}

			}
		});


		Button button_cancel = (Button) findViewById(R.id.Button_anuluj);
		button_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finishCancel();
			}
		});

		// Runs last because it needs every widget found, and it overrides the defaults set above
		// with the scratch trip's values.
		populateForm(c_Opcje.wycieczkiOpcje.wycieczkaTMP);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_c_act_wycieczki, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The action bar Up arrow behaves like cancel.
			case android.R.id.home:
				finishCancel();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	//Klawisz wstecz anuluje edycje opisu
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 // The result is set by finishCancel before the event still goes on to the superclass.
		 if (keyCode == KeyEvent.KEYCODE_BACK) {
			 
			 finishCancel();
		 }
	    
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			//Przelacz zaznaczenie kliknietej pozycji
			if (models.get(position).isSelected()) {
				models.get(position).setSelected(false);
			} else {
				models.get(position).setSelected(true);
			}

		} catch (Throwable et) {
		}
	}

	@Override
	protected void onResume() {
		// Temporary GPS runs only while the screen is in the foreground, matched by the stop in
		// onPause.
		c_Opcje.gpsOpcje.startGPSTymczasowo();

		super.onResume();
	}

	@Override
	protected void onPause() {
		c_Opcje.gpsOpcje.stopGPSTymczasowo();
		super.onPause();
	}

	//Zapisz stan
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Form state goes into the shared scratch trip, not into the Bundle, and
		// onRestoreInstanceState reads it back through populateForm.
		fillTrip(c_Opcje.wycieczkiOpcje.wycieczkaTMP);
	}

	//Pobierz pobrany stan
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Reapplies the scratch trip after the system has restored widget state, which also
		// rebuilds the tag list for the saved kind.
		populateForm(c_Opcje.wycieczkiOpcje.wycieczkaTMP);
	}

	//Kontrolowanie wygladu GUI
	View.OnClickListener walkClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			walkRadio.setChecked(true);
			bikeRadio.setChecked(false);
			skiRadio.setChecked(false);
			otherRadio.setChecked(false);
			updateAdapter();
		}
	};
	View.OnClickListener bikeClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			walkRadio.setChecked(false);
			bikeRadio.setChecked(true);
			skiRadio.setChecked(false);
			otherRadio.setChecked(false);
			updateAdapter();
		}
	};
	View.OnClickListener skiClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			walkRadio.setChecked(false);
			bikeRadio.setChecked(false);
			skiRadio.setChecked(true);
			otherRadio.setChecked(false);
			updateAdapter();
		}
	};
	View.OnClickListener otherClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			walkRadio.setChecked(false);
			bikeRadio.setChecked(false);
			skiRadio.setChecked(false);
			otherRadio.setChecked(true);
			updateAdapter();
		}
	};

}
