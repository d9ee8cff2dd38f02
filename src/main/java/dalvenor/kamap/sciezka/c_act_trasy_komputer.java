/*
 * Shows a trip computer for the current route: it copies the shared route's points into its own
 * path, wraps that path in a c_komputer, and shows the total and remaining distance with the
 * matching travel and remaining times. The speed used for the times is either the GPS average
 * (radio_srednia) or a set value kept in c_Opcje.predkosc_srednia, which the plus and minus
 * buttons step up and down. Every control change ends in updateSpeedDisplay, which syncs the
 * radios and then calls updateDistanceAndTime. onStart chooses the radio from the GPS state,
 * onResume restarts temporary GPS and refreshes, and onPause stops GPS and saves the radio and
 * checkbox states.
 */
package dalvenor.kamap.sciezka;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.text.DecimalFormat;
import java.util.Arrays;

import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

/**
 * Registers itself as the radio group's listener, so switching between GPS average and set speed
 * arrives in onCheckedChanged.
 */
public class c_act_trasy_komputer extends AppCompatActivity implements
		RadioGroup.OnCheckedChangeListener {

	// Zmienne obsługi kontrolek
	CheckBox reverseCheckBox;

	Button minusButton, plusButton;
	RadioGroup radioGroup;
	TextView avgSpeedText, totalDistanceText, remainingDistanceText,
			travelTimeText, remainingTimeText, avgSpeedLabel;

	/**
	 * Built in onCreate from references to the shared route's points, then reversed once; the
	 * reverse checkbox flips its order again on each toggle.
	 */
	c_sciezka route;

	/**
	 * Created in onCreate around route; updateDistanceAndTime calls licz_dlugosc and then reads
	 * cala_odleglosc and pozostala_odleglosc, dividing both by 1000.
	 */
	public c_komputer komputer = null;

	private RadioButton radio_srednia, radio_zadana;

	/**
	 * Builds a DecimalFormat pattern of `digits` zeros, so padNumber(7, 2) gives "07"; longer
	 * numbers keep all their digits, e.g. 123 gives "123".
	 */
	static String padNumber(int number, int digits) {
		assert digits > 0 : "Invalid number of digits";

		char[] pattern = new char[digits];
		Arrays.fill(pattern, '0');
		DecimalFormat df = new DecimalFormat(String.valueOf(pattern));
		return df.format(number);
	}

	/**
	 * Keeps one decimal by truncation: it adds 0.001, scales by 10, cuts to int and divides by 10,
	 * so 2.349 gives 23.5, then 23, then 2.3; zero or negative input gives 0.
	 */
	double roundSpeed(double speed) {
		int value = (int) ((speed + 0.001) * 10);
		if (value <= 0)
			value = 0;
		else if (value > 0 && value <= 100)
			value = (value * 10) / 10;
		else if (value > 10 && value <= 50)
			value = (int) (double) value;

		return value / 10.;
	}

	/**
	 * INVISIBLE rather than GONE keeps the buttons' layout space, so the screen does not shift
	 * when the mode changes.
	 */
	void setButtonsVisible(boolean visible) {
		int vis = visible ? View.VISIBLE : View.INVISIBLE;
		plusButton.setVisibility(vis);
		minusButton.setVisibility(vis);
	}

	/**
	 * Returns result code 1 with wyjdz=tak and funkcja=nic to the starting activity, then closes.
	 */
	void finishWithResult() {
		Intent i = new Intent();
		i.putExtra("wyjdz", "tak");
		i.putExtra("funkcja", "nic");

		setResult(1, i);
		finish();
	}

	/**
	 * With GPS off, the average radio is disabled and the set-speed radio is checked. If that
	 * check changes the selection, onCheckedChanged runs and calls this method again; on that
	 * second pass the radio is already checked, so the calls stop there.
	 */
	void updateSpeedDisplay() {
		if (c_Opcje.gpsOpcje.gpsWlacz == false) {
			radio_srednia.setEnabled(false);
			radio_zadana.setChecked(true);
		} else {
			radio_srednia.setEnabled(true);
		}
		if (radio_srednia.isChecked()) {
			avgSpeedText.setVisibility(View.VISIBLE);
			setButtonsVisible(false);

			// In average mode, the displayed value is the live GPS average, formatted to one
			// decimal.
			avgSpeedText.setText(String.format("%.1f", c_Opcje.gpsOpcje.kat_predkosc
					.srednia_predkosc()));
		} else {
			setButtonsVisible(true);

			avgSpeedText.setText(String.format("%.1f",
					c_Opcje.predkosc_srednia));
		}

		updateDistanceAndTime();
	}

	/**
	 * Derives both times as distance / speed. For example, a 12.5 total at speed 5 gives 2.5 h,
	 * which is 9000 s and shows as 2:30.
	 */
	void updateDistanceAndTime() {
		komputer.licz_dlugosc();
		double _dlugosc_trasy = komputer.cala_odleglosc / 1000.;
		totalDistanceText.setText(String.format("%.3f", _dlugosc_trasy));

		double _poz_odleglosc = komputer.pozostala_odleglosc / 1000.;
		remainingDistanceText.setText(String.format("%.3f", _poz_odleglosc));

		if (radio_srednia.isChecked()) {
			// In GPS mode, the live average is copied into the shared option, so later plus and
			// minus clicks start from that value.
			c_Opcje.predkosc_srednia = c_Opcje.gpsOpcje.kat_predkosc.srednia_predkosc();
		}

		// get current average speed value

		if (c_Opcje.predkosc_srednia < 0.001)
			c_Opcje.predkosc_srednia = 0.1;
		// Any speed below 0.001, including a negative one, was replaced by 0.1 just above, so the
		// divisions below never use a zero divisor.
		double _predkosc_srednia = c_Opcje.predkosc_srednia;

		// Compute time of the entire travel
		double _czas_trasy = _dlugosc_trasy / _predkosc_srednia;
		// Times above 9999 hours, such as a 1000 distance at the 0.1 floor, are shown as 0:00.
		if (_czas_trasy > 9999.)
			_czas_trasy = 0.0;

		// Compute the remaining time
		double _poz_czas = _poz_odleglosc / _predkosc_srednia;
		if (_poz_czas > 9999.)
			_poz_czas = 0.0;

		// Convert into hours and minutes and display the values
		int _hours;
		int _minutes;

		// Fractional hours become whole seconds and are split into hours and whole minutes;
		// leftover seconds are dropped, so 1.999 h gives 7196 s and shows as 1:59.
		int _czas_trasy_sekundy = (int) (_czas_trasy * 3600);
		_hours = _czas_trasy_sekundy / 3600;
		if (_hours > 0)
			_czas_trasy_sekundy -= _hours * 3600;
		_minutes = _czas_trasy_sekundy / 60;

		String _czas_trasy_tekst;
		_czas_trasy_tekst = Integer.toString(_hours) + ":"
				+ padNumber(_minutes, 2);

		travelTimeText.setText(_czas_trasy_tekst);

		int _poz_czas_sekundy = (int) (_poz_czas * 3600);
		_hours = _poz_czas_sekundy / 3600;
		if (_hours > 0)
			_poz_czas_sekundy -= _hours * 3600;
		_minutes = _poz_czas_sekundy / 60;

		String poz_czas_tekst;
		poz_czas_tekst = Integer.toString(_hours) + ":"
				+ padNumber(_minutes, 2);

		remainingTimeText.setText(poz_czas_tekst);

	}

	/**
	 * First sets the buttons for the newly checked radio; updateSpeedDisplay then recomputes the
	 * values for that mode.
	 */
	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int i) {
		if (i == R.id.radio_srednia) {
			avgSpeedText.setVisibility(View.VISIBLE);
			setButtonsVisible(false);
		} else {
			setButtonsVisible(true);
		}

		updateSpeedDisplay();
	}

	/**
	 * c_Opcje is constructed before any of its static fields are read. If a playback should run,
	 * the playback view is started on top of this screen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trasa_komputer);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);

		// Inicjuj opcje
		@SuppressWarnings("unused")
		c_Opcje opcje = new c_Opcje(getApplicationContext());

		if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac() == true) {
			Intent ene = new Intent(getApplicationContext(),
					c_act_odtwarzanie_widok.class);
			startActivity(ene);
		}

		// Read the current route
		route = new c_sciezka("road/", "eee", getApplicationContext());
		for (c_sciezka.punkt_sciezki p : c_Opcje.gpsOpcje.trasa.sciezka) {
			route.sciezka.add(p);
		}

		route.odwroc_sciezke();
		// Initialize the computer object
		komputer = new c_komputer(this.getApplicationContext(), route);

		// Connect the buttons
		minusButton = (Button) findViewById(R.id.Button_minus);
		minusButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// On minus button click - decrease the average speed

				double speed = c_Opcje.predkosc_srednia;
				// Rounds to one decimal, then steps down by 0.1 up to 10, by 1 up to 50 and by 5
				// above that; 12.34 gives 12.3 and then 11.3. Values under 0.1 become 0, which
				// updateDistanceAndTime later lifts to 0.1.
				speed = roundSpeed(speed);

				if (speed < 0.1)
					speed = 0;
				else if (speed <= 10)
					speed -= 0.1;
				else if (speed > 10 && speed <= 50)
					speed -= 1;
				else if (speed > 50)
					speed -= 5;

				// Store the new value
				c_Opcje.predkosc_srednia = speed;
				updateSpeedDisplay();
			}
		});

		plusButton = (Button) findViewById(R.id.Button_plus);
		plusButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// On plus button click - increase the average speed

				double speed = c_Opcje.predkosc_srednia;
				speed = roundSpeed(speed);
				// Rounds to one decimal, then steps up by 0.1 below 10, by 1 from 10 up to 50 and
				// by 5 from 50; 9.95 rounds to 9.9 and becomes 10.0, and 50 becomes 55.
				if (speed < 10)
					speed += 0.1;

				else if (speed >= 10 && speed < 50)
					speed += 1;
				else if (speed >= 50)
					speed += 5;

				c_Opcje.predkosc_srednia = speed;
				updateSpeedDisplay();
			}
		});

		// Connect the radios and add event listener
		radio_srednia = (RadioButton) findViewById(R.id.radio_srednia);
		radio_zadana = (RadioButton) findViewById(R.id.radio_zadana);
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup2);
		radioGroup.setOnCheckedChangeListener(this);

		reverseCheckBox = (CheckBox) findViewById(R.id.odwroc_trase);
		// Restores the saved reverse flag; when it is set, route is reversed a second time after
		// the reversal done above.
		reverseCheckBox.setChecked(c_Opcje.gpsOpcje.odwrocona_trasa);
		if (c_Opcje.gpsOpcje.odwrocona_trasa == true) {
			route.odwroc_sciezke();

		}
		// Either checkbox state reverses route once and stores the new flag. Any exception is
		// swallowed, and the display is still refreshed afterwards.
		reverseCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton kontrolka,
							boolean checked) {
						try {
							// Reverse or not
							if (checked) {
								c_Opcje.gpsOpcje.odwrocona_trasa = true;
								route.odwroc_sciezke();
							} else {
								c_Opcje.gpsOpcje.odwrocona_trasa = false;
								route.odwroc_sciezke();
							}
						} catch (Throwable ex) {
						}

						updateSpeedDisplay();
					}
				});

		// The text views are found here, at the end of onCreate; updateSpeedDisplay first runs
		// from onStart, after they exist.
		avgSpeedText = (TextView) findViewById(R.id.text_pr_srednia2);
		totalDistanceText = (TextView) findViewById(R.id.text_dl_trasy);
		remainingDistanceText = (TextView) findViewById(R.id.text_poz_odleglosc);
		travelTimeText = (TextView) findViewById(R.id.text_czas_trasy);
		remainingTimeText = (TextView) findViewById(R.id.text_poz_czas);
		avgSpeedLabel = (TextView) findViewById(R.id.text_pr_srednia2);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_c_act_slady, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes with the "tak" result before the default key handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			finishWithResult();
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The action bar's up arrow leaves through the same result as the back key.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finishWithResult();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Stops the temporary GPS and writes the radio and checkbox states to this activity's private
	 * preferences; commit writes them synchronously.
	 */
	@Override
	public void onPause() {
		super.onPause();
		c_Opcje.gpsOpcje.stopGPSTymczasowo();
		// Zapamiety ustawienia

		SharedPreferences savedValues = this.getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = savedValues.edit();
		editor.putBoolean("r1_checked", radio_srednia.isChecked());
		editor.putBoolean("r2_checked", radio_zadana.isChecked());
		editor.putBoolean("cb_checked", reverseCheckBox.isChecked());
		editor.commit();
	}

	/**
	 * Restarts the temporary GPS that onPause stopped and refreshes every value.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		c_Opcje.gpsOpcje.startGPSTymczasowo();

		updateSpeedDisplay();
	}

	/**
	 * Called after onCreate
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// With GPS off, only the set-speed mode is allowed. With GPS on, average mode is always
		// selected, which replaces the previous choice each time the screen starts.
		if (c_Opcje.gpsOpcje.gpsWlacz == false) {
			radio_srednia.setEnabled(false);
			radio_zadana.setChecked(true);
		} else {
			radio_srednia.setEnabled(true);
			radio_srednia.setChecked(true);
			radio_zadana.setChecked(false);
		}
		updateSpeedDisplay();
	}

}
