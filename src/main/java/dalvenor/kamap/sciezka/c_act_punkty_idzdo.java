/*
 * Shows a compass rose with an arrow pointing at a chosen waypoint, along with the distance to it
 * and the GPS accuracy. A Handler re-posts czytajKompasRunnable every czas_aktywacji ms. Each run
 * reads the position from c_Opcje.gpsOpcje, and also the heading when the magnetic compass is off,
 * computes the haversine distance and invalidates the kompasview. The view's onDraw rotates the
 * rose by the heading and aims the arrow with licz_kat_odchylenia. With the magnetic compass on,
 * onSensorChanged writes the heading into mojestopnie_p, which each tick copies into mojestopnie
 * for drawing.
 */
package dalvenor.kamap.sciezka;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class c_act_punkty_idzdo extends AppCompatActivity implements SensorEventListener {
	TableLayout tableLayout;
	kompasview widok;
	private TextView text_dokladnosc;
	private TextView text_odleglosc_do;
	SensorManager sensorManager;
	Sensor sensor;

	TextView degreesText;
	TextView auxText;
	public final Paint okrag = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint okragz = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint kierunkit = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint kreski = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint strzalka = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint strzalka_duza = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Handler mHandler_kompas = new Handler();

	/**
	 * Initial period only: onCreate replaces it with 100 ms for the magnetic compass or 1000 ms
	 * for GPS heading before onResume first posts the runnable.
	 */
	private int czas_aktywacji = 500;

	/**
	 * mojestopnie is the heading, in degrees clockwise from north, that onDraw uses. mojestopnie_p
	 * is the latest sensor or GPS reading, copied into mojestopnie once per timer tick.
	 */
	private float mojestopnie = 0f;
	private float mojestopnie_p = 0f;
	/**
	 * These start at the map centre set in onCreate and are replaced by GPS coordinates only while
	 * a fix is available.
	 */
	double myLatitude = 0;
	double myLongitude = 0;
	double accuracy = 0;

	String northLabel = "N";
	String southLabel = "S";
	String eastLabel = "E";
	String westLabel = "W";

	// azymut od punktu (x1, y1) do punktu (x2, y2); x - szerokość, y - długość
	public double licz_kat_odchylenia(double x1, double y1, double x2, double y2) {
		// Initial great-circle bearing from atan2(sin Δλ·cos φ2, cos φ1·sin φ2 − sin φ1·cos φ2·cos
		// Δλ), returned in degrees from −180 to 180. Example: for a destination one degree due
		// south, C1 = 0 and C2 = sin(−1°) < 0, so atan2 gives 180.
		double kat_h = 0;

		double az_rad; // Azymut w radianach
		double az; // Azymut w stopniach

		kat_h = Math.toRadians(y2 - y1);

		// Współrzędne w radianach
		double pLat1 = Math.toRadians(x1);
		double pLat2 = Math.toRadians(x2);

		double dE = kat_h;

		double C1 = Math.sin(kat_h) * Math.cos(pLat2);
		double C2 = Math.cos(pLat1) * Math.sin(pLat2) - Math.sin(pLat1) * Math.cos(pLat2) * Math.cos(dE);
		az_rad = Math.atan2(C1, C2);
		az = Math.toDegrees(az_rad);
		return az;
	}

	/**
	 * Haversine distance in metres on a sphere of radius 6371000 m. Example: two points one degree
	 * of latitude apart on one meridian give c = π/180 ≈ 0.017453, which is about 111195 m.
	 */
	public double licz_odleglosc(double lat1, double lng1, double lat2, double lng2) {
		double earthRadius = 6371000;
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double sindLat = Math.sin(dLat / 2);
		double sindLng = Math.sin(dLng / 2);
		double a = Math.pow(sindLat, 2) + Math.pow(sindLng, 2) * Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		double dist = earthRadius * c;
		return dist;
	}

	/**
	 * Runs on the thread of mHandler_kompas and re-posts itself every run, so it keeps ticking
	 * until onPause or onStop removes it.
	 */
	public Runnable czytajKompasRunnable = new Runnable() {
		@Override
		public void run() {

			// With GPS heading, having no fix gives a heading of 0, so the rose shows north at the
			// top.
			if (!c_Opcje.kompasMagnetyczny) {
				if (c_Opcje.gpsOpcje.gpsUstalonePolozenie()) mojestopnie_p = (float) c_Opcje.gpsOpcje.kat_predkosc.kat_kompas_rysuj;
				else mojestopnie_p = 0;
			}

			if (c_Opcje.gpsOpcje.gpsUstalonePolozenie()) {
				myLatitude = c_Opcje.gpsOpcje.sz_gpsOpcje;
				myLongitude = c_Opcje.gpsOpcje.dl_gpsOpcje;
				accuracy = c_Opcje.gpsOpcje.dokladnosc;
				text_dokladnosc.setText(Integer.toString((int) accuracy));
			} else {
				// Without a fix the last known position is kept and 999 is shown as the accuracy.
				accuracy = 999;
			}
			// Default target is one degree due south of the current position, so the arrow points
			// south. It is used when the go-to option is off or the stored index is not below the
			// list size.
			double destinationLatitude = myLatitude - 1;
			double destinationLongitude = myLongitude;

			if (c_Opcje.wyswietlaj_idz_do) if (c_Opcje.gpsOpcje.punkty.punkty.size() > c_Opcje.numer_punktu_idz_do) {
				c_punkty.waypoint wp = c_Opcje.gpsOpcje.punkty.punkty.get(c_Opcje.numer_punktu_idz_do);
				destinationLatitude = wp.szerokosc;
				destinationLongitude = wp.dlugosc;
			}

			// Written on every tick, so the fix and no-fix cases both end up showing the value
			// followed by " m".
			text_dokladnosc.setText((Integer.toString((int) accuracy)) + " m");

			double odleglosc = licz_odleglosc(myLatitude, myLongitude, destinationLatitude, destinationLongitude);

			// Above 9999 m the distance switches to kilometres with two decimals, so 12345 m shows
			// as 12.35 km. String.format uses the default locale, so the decimal separator may be
			// a comma.
			if (odleglosc > 9999)
				text_odleglosc_do.setText(String.format("%.2f km", (odleglosc / 1000)));
			else text_odleglosc_do.setText(String.format("%.0f m", odleglosc));

			// Copied only here, so heading changes reach the drawing at the timer rate rather than
			// the sensor rate.
			mojestopnie = mojestopnie_p;
			mHandler_kompas.postDelayed(czytajKompasRunnable, czas_aktywacji);

			widok.invalidate();
		}// run
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.geocaching_ido_kompas);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);

		// Constructed with the application context before any static c_Opcje field below is read;
		// the instance itself is discarded.
		new c_Opcje(getApplicationContext());

		// jeśli odtwarzać trasę
		if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()) {
			// When the check returns true, c_act_odtwarzanie_widok is started on top, and the rest
			// of this setup still completes.
			Intent nowe_okno = new Intent(getApplicationContext(),c_act_odtwarzanie_widok.class);
			startActivity(nowe_okno);
		}

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// For TYPE_ORIENTATION, values[0] carries the azimuth in degrees; onResume registers for
		// the same default sensor type.
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

		tableLayout = (TableLayout) findViewById(R.id.tableLayout1);

		widok = new kompasview(getApplicationContext());
		((FrameLayout) findViewById(R.id.kompass)).addView(widok);

		text_odleglosc_do = (TextView) findViewById(R.id.text_odleglosc_do);
		text_dokladnosc = (TextView) findViewById(R.id.text_dokladnosc);

		degreesText = (TextView) findViewById(R.id.txtstopnie);
		auxText = (TextView) findViewById(R.id.kruchu);

		if (c_Opcje.kompasMagnetyczny) czas_aktywacji = 100;
		else czas_aktywacji = 1000;

		// The start position is the map centre until the runnable receives the first GPS fix.
		myLatitude = c_Opcje.mapaSzerokosc;
		myLongitude = c_Opcje.mapaDlugosc;

	}

	/**
	 * Draws the rose, ticks, cardinal labels and target arrow. On each draw it also lays out the
	 * activity's tableLayout and degreesText from its own size. Its constructor configures the
	 * outer activity's Paint fields.
	 */
	public class kompasview extends View {
		int radius;

		public kompasview(Context context) {
			super(context);
			okrag.setColor(0xAE003153);
			okrag.setStyle(Paint.Style.STROKE);
			okrag.setStrokeWidth(4);
			okragz.setColor(0x9E002143);
			okragz.setStyle(Paint.Style.STROKE);
			okragz.setStrokeWidth(2);
			kierunkit.setColor(Color.WHITE);
			kierunkit.setTypeface(Typeface.SANS_SERIF);
			kierunkit.setTypeface(Typeface.DEFAULT_BOLD);
			kreski.setColor(0x6E000A23);
			kreski.setTypeface(Typeface.DEFAULT_BOLD);
			strzalka.setColor(Color.WHITE);
			strzalka.setStyle(Paint.Style.STROKE);
			strzalka.setStrokeWidth(5);
			strzalka_duza.setColor(Color.WHITE);
			strzalka_duza.setStyle(Paint.Style.STROKE);
			strzalka_duza.setStrokeWidth(4);
		}

		/**
		 * Maps a compass azimuth to screen coordinates. y becomes the math angle (90 − az, or 450
		 * − az above 90, equal modulo 360), and the sine is negated because screen y grows
		 * downward. Example: az 90 gives angle 0, a point r pixels right of c; az 180 gives 270, a
		 * point r pixels below c.
		 */
		private Point punktNaOkregu(Point c, double r, double az_deg) {
			double y;
			if (az_deg <= 90) y = 90 - az_deg;
			else y = 90 + (360 - az_deg);

			float x = (float) (r * Math.cos(y * Math.PI / 180));
			float y1 = (float) (r * Math.sin(y * Math.PI / 180));
			return new Point((int) (x + c.x), (int) (-y1 + c.y));
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			rysuj_kompas(mojestopnie, canvas);
		}

		@Override
		protected void onSizeChanged(int h, int w, int oldh, int oldw) {
			h = tableLayout.getHeight();
		}

		/**
		 * Shifts the anchor left and down by 0.4 of the text size so a short label sits roughly
		 * centred on (x, y), rather than having its baseline start there.
		 */
		public void pisz_text(String text, int x, int y, Paint text_styl, Canvas canvas) {
			float posx = (float) (x - text_styl.getTextSize() * 0.4);
			float posy = (float) (y + text_styl.getTextSize() * 0.4);
			canvas.drawText(text, posx, posy, text_styl);
		}

		public void rysuj_kompas(double az_deg, Canvas canvas) {
			// Inverting the heading turns the rose against the device: facing east (90) puts N at
			// azimuth 270, on the left.
			az_deg = 360 - az_deg;
			int width = canvas.getWidth();
			int height = canvas.getHeight();
			if (width < height) radius = (int) (width * 0.40);
			else radius = (int) (height * 0.40);

			// Example for a 1000×1600 canvas: radius = 400 and rr = 1200/2.7 = 444. Because
			// 444·2.4 ≥ 1000, rr is clamped to 1000/2.4 = 416. The centre y is then (int)(1200 −
			// 582.4) = 617, and tableLayout's top padding is (int)(1200 − 124.8) = 1075.
			int rr = (int) ((height - radius) / 2.7);

			if (width < height) if ((int) (rr * 2.4) >= width) rr = (int) (width / 2.4);

			// Puts the table below the rose with 5% side padding; it is recomputed on every draw,
			// so it follows the canvas size.
			tableLayout.setPadding((int) (width * 0.1) / 2, (int) ((height - radius) - 0.3 * rr), (int) (width * 0.1) / 2, 0);
			tableLayout.setVisibility(View.VISIBLE);

			Point centre = new Point(width / 2, (int) ((height - radius) - 1.4 * rr));

			Path p = new Path();
			p.addCircle(centre.x, centre.y, rr, Path.Direction.CCW);

			canvas.drawCircle(centre.x, centre.y, rr, kreski);
			canvas.drawCircle(centre.x, centre.y, rr, okrag);

			Point point;

			canvas.drawCircle(centre.x, centre.y, rr + 3, okragz);

			double poprawka = 0;

			// Label size and inset both scale with rr, so the labels sit 1.2 text heights inside
			// the rim.
			kierunkit.setTextSize((int) (0.2 * rr));

			double offset = kierunkit.getTextSize() * 1.2;

			double label_rr = (int) (rr - offset);

			point = punktNaOkregu(centre, label_rr, az_deg);
			pisz_text(northLabel, point.x, point.y, kierunkit, canvas);

			point = punktNaOkregu(centre, label_rr, az_deg + 90 + poprawka);

			pisz_text(eastLabel, point.x, point.y, kierunkit, canvas);

			point = punktNaOkregu(centre, label_rr, az_deg + 180 + poprawka);

			pisz_text(southLabel, point.x, point.y, kierunkit, canvas);

			point = punktNaOkregu(centre, label_rr, az_deg + 270 + poprawka);

			pisz_text(westLabel, point.x, point.y, kierunkit, canvas);

			degreesText.setPadding(10, centre.y, 0, 0);
			degreesText.bringToFront();
			degreesText.setVisibility(View.VISIBLE);
			// 360 − az_deg undoes the inversion above, so the text shows the heading itself,
			// truncated to whole degrees.
			degreesText.setText(((int) (360 - az_deg)) + "°");

			int a = 0;
			double b = az_deg;
			Paint pp = new Paint(Paint.ANTI_ALIAS_FLAG);
			pp.setColor(Color.LTGRAY);
			pp.setAntiAlias(true);
			Point j_point = new Point(centre.x, centre.y);
			Point i_point;

			// Ticks run from 95% to 88% of rr. The first loop marks the four cardinal directions
			// and the second marks every 30 degrees, both rotated with the rose.
			int start_rr = rr - (int) (rr * 0.05);
			int end_rr = rr - (int) (rr * 0.12);

			for (a = 0; a < 4; a++) {
				point = punktNaOkregu(j_point, start_rr, b);
				i_point = punktNaOkregu(j_point, end_rr, b);
				canvas.drawLine(point.x, point.y, i_point.x, i_point.y, pp);
				b = b + 90;
			}
			a = 0;
			b = az_deg;
			for (a = 0; a < 12; a++) {
				point = punktNaOkregu(j_point, start_rr, b);
				i_point = punktNaOkregu(j_point, end_rr, b);
				canvas.drawLine(point.x, point.y, i_point.x, i_point.y, pp);
				b = b + 30;
			}

			// poznaczam punkt do którego ma dojsc
			double destinationLatitude = myLatitude - 1;
			// Same target rule as in czytajKompasRunnable, applied to the current position.
			double destinationLongitude = myLongitude;

			if (c_Opcje.wyswietlaj_idz_do) if (c_Opcje.gpsOpcje.punkty.punkty.size() > c_Opcje.numer_punktu_idz_do) {
				c_punkty.waypoint wp = c_Opcje.gpsOpcje.punkty.punkty.get(c_Opcje.numer_punktu_idz_do);
				destinationLatitude = wp.szerokosc;
				destinationLongitude = wp.dlugosc;
			}

			double poprawka_kat = licz_kat_odchylenia(myLatitude, myLongitude, destinationLatitude, destinationLongitude);
			// Adding the bearing to the inverted heading gives bearing − heading modulo 360, the
			// target's direction relative to where the device points. Example: bearing 180 while
			// facing 90 gives 270 + 180 = 450, which draws to the right.
			double kat_kierunek = az_deg + poprawka_kat;

			double dlugosc_strzalki = (int) (0.8 * rr);
			Point koniec_strzalki = punktNaOkregu(j_point, dlugosc_strzalki, kat_kierunek);
			// One pixel short of the tip along the same line; both head strokes start here.
			Point poczatek_strzalki = punktNaOkregu(j_point, dlugosc_strzalki - 1, kat_kierunek);
			canvas.drawLine(j_point.x, j_point.y, koniec_strzalki.x, koniec_strzalki.y, strzalka_duza);

			// grot
			double grot_dlugosc = 0.7 * dlugosc_strzalki;
			double kat_roz_grot = 15;
			Point grot_1 = punktNaOkregu(j_point, (int) grot_dlugosc, kat_kierunek - kat_roz_grot);
			Point grot_2 = punktNaOkregu(j_point, (int) grot_dlugosc, kat_kierunek + kat_roz_grot);

			canvas.drawLine(poczatek_strzalki.x, poczatek_strzalki.y, grot_1.x, grot_1.y, strzalka_duza);
			canvas.drawLine(poczatek_strzalki.x, poczatek_strzalki.y, grot_2.x, grot_2.y, strzalka_duza);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		// Used only in magnetic mode; the rounded azimuth waits in mojestopnie_p until the next
		// timer tick.
		if (c_Opcje.kompasMagnetyczny) mojestopnie_p = Math.round(event.values[0]);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The sensor registration, timer and temporary GPS started here are all undone together in
		// onPause.
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_NORMAL);
		mHandler_kompas.postDelayed(czytajKompasRunnable, czas_aktywacji);

		c_Opcje.gpsOpcje.startGPSTymczasowo();

	}

	@Override
	protected void onPause() {
		super.onPause();
		sensorManager.unregisterListener(this);
		mHandler_kompas.removeCallbacks(czytajKompasRunnable);

		c_Opcje.gpsOpcje.stopGPSTymczasowo();

	}

	@Override
	protected void onStop() {
		super.onStop();

		// Removing a callback that is not queued has no effect, so repeating it after onPause
		// changes nothing.
		mHandler_kompas.removeCallbacks(czytajKompasRunnable);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_c_act_punkty, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and Up both return result code 1 with wyjdz = tak before finishing; super.onKeyDown
		// still runs afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent dane_wyjdz = new Intent();
			dane_wyjdz.putExtra("wyjdz", "tak");
			setResult(1, dane_wyjdz);
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				Intent dane_wyjdz = new Intent();
				dane_wyjdz.putExtra("wyjdz", "tak");
				setResult(1, dane_wyjdz);
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

}
