/*
 * Shows a live trip summary and an altitude profile for the track held in
 * c_Opcje.gpsOpcje.sciezka. While the activity is resumed, a Handler re-runs aktualizujRunnable
 * every refreshInterval milliseconds. Each run fills the text fields through wypisz_dane and
 * wypelnij_tabele, using a c_komputer built over the same track, then invalidates wykresview.
 * wykresview.onDraw averages the track altitudes into one value per pixel column and draws the
 * line in the top quarter of the canvas. It then stores the extremes and the axis position in the
 * outer fields and calls updateAltitudeLabels to show them. GPS is paused in onPause and restarted
 * in onResume.
 */
package dalvenor.kamap.sciezka;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class c_act_sciezka_komputer extends AppCompatActivity{
	
	/**
	 * Highest altitude found by the last chart draw, with the lowest on the next line; both are
	 * set to 0 when the track has no points.
	 */
	int maxAltitude;
	int minAltitude;
	int chartWidth;
	int chartHeight;
	/**
	 * Y position of the chart's horizontal axis, a quarter of the canvas height;
	 * updateAltitudeLabels uses it to place the lower label.
	 */
	int chartBaseline;
	TextView minAltitudeText;
	TextView minAltitudeText2;
	TextView maxAltitudeText;
	TextView maxAltitudeText2;
	/**
	 * Delay in milliseconds between refreshes of the figures and the chart.
	 */
	int refreshInterval = 2000;
	LinearLayout chartContainer;
	public c_komputer komputer = null;
	int[] profile;
	TextView currentSpeedText;
	TextView averageSpeedText;
	TextView trackLengthText;
	TextView travelTimeText;
	TextView maxSpeedText;
	TextView totalClimbText;
	wykresview chartView;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.sciezka_komputer);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		
		@SuppressWarnings("unused")
		c_Opcje opcje =  new c_Opcje(getApplicationContext());
		
		// In playback mode the playback view is opened on top, and creation of this screen still
		// continues.
		if(c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()){
			Intent o = new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class);
			startActivity(o);
		}
		
		// The trip computer reads the global current track; its distance, times, top speed and
		// climb fill the table.
		komputer = new c_komputer(getApplicationContext(), c_Opcje.gpsOpcje.sciezka);
	
	    currentSpeedText = (TextView) findViewById(R.id.text_pr_chwilowa);
		averageSpeedText = (TextView) findViewById(R.id.text_pr_srednia);
		trackLengthText = (TextView) findViewById(R.id.text_dl_sciezki);
		travelTimeText = (TextView) findViewById(R.id.text_czas_podrozy);
		maxSpeedText = (TextView) findViewById(R.id.text_max_predkosc);
		totalClimbText = (TextView) findViewById(R.id.text_suma_przewyzszen);
		this.maxAltitudeText2 = (TextView) findViewById(R.id.tvmax2);
		this.maxAltitudeText = (TextView) findViewById(R.id.tvmax);
		this.minAltitudeText2 = (TextView) findViewById(R.id.tvmin2);
		this.minAltitudeText = (TextView) findViewById(R.id.tvmin);
		this.chartContainer = (LinearLayout) this.findViewById(R.id.widok12a);
		
		this.chartView = new wykresview(this.getApplicationContext());
		LinearLayout layoutWykres = (LinearLayout) this.findViewById(R.id.LinearLayout_wykres);
		layoutWykres.addView(this.chartView);
		
		DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		mHandler_aktualizuj.postDelayed(aktualizujRunnable, refreshInterval);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_c_act_slady, menu);
		return true;
	}
	
    /**
     * Wyjście z aktywności z ofiarowaniem wyniku.
     */
    void closeWithResult(){
		// The caller receives result code 1 with wyjdz set to tak and funkcja set to nic, and then
		// the activity finishes.
		Intent resultIntent = new Intent();
		String wyjdz="tak";
		resultIntent.putExtra("wyjdz", wyjdz);
    	resultIntent.putExtra("funkcja", "nic");
		setResult(1, resultIntent);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		 // The action bar's up arrow closes the screen through closeWithResult rather than by
		 // default navigation.
		 if (id == android.R.id.home) {
			 closeWithResult();
			 return true;
	     }
		 
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops the periodic refresh while the screen is hidden, so no figures or chart are
		// updated in the background.
		mHandler_aktualizuj.removeCallbacks(aktualizujRunnable);
		
		// Zatrzymuj gps
		c_Opcje.gpsOpcje.stopGPSTymczasowo();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mHandler_aktualizuj.postDelayed(aktualizujRunnable, refreshInterval);
		c_Opcje.gpsOpcje.startGPSTymczasowo();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Fills the table at once, so it is not empty until the first delayed refresh.
		wypisz_dane();
	}
	
	private Handler mHandler_aktualizuj = new Handler();
	
	/**
	 * Each run refreshes the figures, asks for a chart redraw and schedules itself again, so the
	 * loop lasts until onPause removes it.
	 */
	public Runnable aktualizujRunnable = new Runnable() {
		public void run() {
			wypisz_dane();
			c_act_sciezka_komputer.this.chartView.invalidate();
			mHandler_aktualizuj.postDelayed(aktualizujRunnable, refreshInterval);
		}
	};
	
	/**
	 * Zero-pads num to at least iloscCyfr digits through a DecimalFormat pattern of that many
	 * zeros: 5 with 2 digits gives 05, while 123 gives 123.
	 */
	static String formatDigits(int num, int iloscCyfr) {
		assert iloscCyfr > 0 : "Invalid number of digits";
		char[] zera = new char[iloscCyfr];
		Arrays.fill(zera, '0');
		DecimalFormat df = new DecimalFormat(String.valueOf(zera));
		return df.format(num);
	}

	/**
	 * Wypełnianie tabeli.
	 */
	public void wypelnij_tabele() {
      this.currentSpeedText.setText(String.format("%.1f", c_Opcje.gpsOpcje.kat_predkosc.z_predkosc));
      // licz_dlugosc is called before cala_odleglosc and the other totals are read.
      this.komputer.licz_dlugosc();
      // The total distance is divided by 1000 and shown with three decimals.
      double currentLength = this.komputer.cala_odleglosc / 1000.0;
      this.trackLengthText.setText(String.format("%.3f",currentLength));
      // Elapsed time in seconds: the difference of the end and start times, divided by 1000.
      double currentTime = (this.komputer.czas_koncza - this.komputer.czas_poczatku) / 1000.0;
      final double cSec = currentTime;
      double currentSpeed = 0.0;
      // With no elapsed time the average stays 0 and the time becomes 1 second, so the clock shows
      // 0:00; otherwise average = length / hours, so 12 over 5400 s gives 12 / 1.5 = 8.00.
      if (cSec <= 0) {
      	currentTime = 1.0;
      } else {
          currentSpeed = (currentLength / (currentTime / 3600.0));
      }
      // Hours and minutes come from whole seconds, and leftover seconds are dropped: 5430 s gives
      // h = 1 and m = (5430 - 3600) / 60 = 30, shown as 1:30.
      int result = (int) currentTime;
      int h = result / 3600;
      int m = result;
      if (h > 0) {
          m -= (h * 3600);
      }
      m /= 60;
      String t;
      t = Integer.toString(h);
      t += ":";
      t += formatDigits(m, 2);
      this.travelTimeText.setText(t);
      this.averageSpeedText.setText(String.format("%.2f", currentSpeed));
      this.maxSpeedText.setText(String.format("%.1f",this.komputer.predkosc_max));
      this.totalClimbText.setText(Integer.toString((int)this.komputer.suma_przewyzszen));
   }

	public void wypisz_dane() {
		// Nothing is shown without a current track, and swallowing any error lets the runnable
		// still reschedule itself.
		try {
			if (c_Opcje.gpsOpcje.sciezka != null) {
				wypelnij_tabele();
			}
		} catch (Throwable e) {
			// Błędy odświeżania są pomijane
		}
	}
	
	/* ************** Wysokości ********************** */
	/* ***** Funkcja rysuj_wysokosci *******************/
	
	class wykresview extends View{
	    public wykresview(Context context) {
	        super(context);
	    }
	    @Override
	    protected void onDraw(Canvas canvas) {
	    	super.onDraw(canvas);
	    	c_sciezka rec = c_Opcje.gpsOpcje.sciezka;
	    	if (rec == null) {
	    		return;
	    	}
	    	rysuj_wysokosci(rec,canvas);

	    }

		/**
		 * Reads the points from the global track's list, averages them into columns, draws the
		 * axes and the profile line, then updates the outer fields and labels.
		 */
		public void rysuj_wysokosci(c_sciezka rec, Canvas canvas) {
			// Get chart dimensions.
			c_sciezka.punkt_sciezki punkt;
			// 80 pixels of width are left out of the chart, and the axis sits at a quarter of the
			// height, so the profile uses only the top quarter.
			int w = c_act_sciezka_komputer.this.chartWidth = canvas.getWidth()-80;
			int h = c_act_sciezka_komputer.this.chartHeight = canvas.getHeight();
			final int chartTopMargin = c_act_sciezka_komputer.this.chartBaseline = (h / 4);

			// Compute profile shape
			final int[] trackAltitudes = new int[w]; // Track elevations
			c_act_sciezka_komputer.this.profile = new int[w];

			Paint blackPaint = new Paint(Color.BLACK);
			
			// Rysuj oś pionową
			canvas.drawLine(0, 0, 0, chartTopMargin - 1, blackPaint);
			
			// Rysuj oś poziomą
			canvas.drawLine(0, chartTopMargin - 1, w - 1, chartTopMargin - 1,
					blackPaint);
			
			final double pointMiara;
			final int chartColumns = w;
			ArrayList<c_sciezka.punkt_sciezki> trackPoints = c_Opcje.gpsOpcje.sciezka.sciezka;
			final int total = trackPoints.size();
			
			// Number of track points per chart column.
			if (w > total) {
				pointMiara = 1;
			} else {
				// For example, 1000 points over 400 columns give 2.5; with more columns than
				// points, each point gets its own column.
				pointMiara = (double) total / (double) w;
			}
			int maxh = -1000;
			int minh = 1000000;
	        int targetPoint = 0;
	        int samples = 0;
			int height;
			int i_wew = 0;
			double current0 = 0.0;
			// Długość idzie od punktów w sciezce. Wysokość po skali
				for (int i = trackPoints.size() - 1; i >= 0; i--) {
					punkt = trackPoints.get(i);
					height = punkt.wysokosc;
					// Oblicz maksymalną i minimalną
					if (height > maxh)
						maxh = height;
					if (height < minh)
						minh = height;
					i_wew += height;
					samples++;
					// Average altitudes for one chart column.
					current0 += 1;
					// Subtracting pointMiara keeps the fraction, so 2.5 gives columns of 3 and 2
					// points in turn; once every column is filled, later points only affect min
					// and max.
					if (current0 >= pointMiara) {
						if (targetPoint < chartColumns) {
							trackAltitudes[targetPoint] = i_wew/samples;
							targetPoint++;
							current0 -= pointMiara;
							i_wew = 0;
							samples = 0;
						}
					}

				}
			
			// Equal extremes, as with a single altitude, would make the scale divide by zero.
			if (maxh == minh) 
				++maxh;
			
			// Set chart scale
			final double scale = (double) (chartTopMargin - 1)
					/ (double) (maxh - minh);
			int x = Integer.MAX_VALUE;
			int y = 0;
	        boolean drawing = false;
	        int prevX = 0;
	    	int prevY = 0;
	    	Paint wysokoscPaint = new Paint(Color.BLUE);
		    wysokoscPaint.setStyle(Paint.Style.STROKE);
		    wysokoscPaint.setStrokeWidth(2);
	    	wysokoscPaint.setColor(Color.BLUE);
			
			// Height above the axis is (altitude - min) * scale: with the axis at 99, min 200 and
			// max 299 the scale is 1, so 250 is drawn at y = 99 - 50 = 49. Drawing column i at x =
			// targetPoint - i puts the list's first points on the left.
			for (int i = (targetPoint-1); i >= 0; i--) {
			
	    		int curr = trackAltitudes[i];
	    		x = i;
	            curr -= minh;
	            y = (int)(((double)curr * scale));
	           
	            // The first column starts the line at its own point, so the first drawLine has
	            // zero length.
	            if (!drawing) {
	                prevX = (targetPoint - i);
	                prevY = chartTopMargin-1-y;
	                drawing = true;
	            }
	            canvas.drawLine(prevX, prevY ,(targetPoint - x), chartTopMargin-1-y, wysokoscPaint);
	            prevX = (targetPoint - x);
	            prevY = chartTopMargin-1-y;
			}
			// An empty track leaves the starting extremes of -1000 and 1000000 in maxh and minh,
			// so 0 is shown for both instead.
			if (trackPoints.size() == 0) {
				c_act_sciezka_komputer.this.minAltitude = 0;
				c_act_sciezka_komputer.this.maxAltitude = 0;
			} else {
				c_act_sciezka_komputer.this.maxAltitude = maxh;
				c_act_sciezka_komputer.this.minAltitude = minh;
			}
			
			c_act_sciezka_komputer.this.updateAltitudeLabels();
		}
	}
	/**
	 * Sets the lower second label's top padding to 50 pixels less than the axis position, and
	 * shows the numbers found by the last draw.
	 */
	public void updateAltitudeLabels() {
		this.minAltitudeText2.setPadding(0, this.chartBaseline - 50, 0, 0);
		this.maxAltitudeText.setText(Integer.toString(this.maxAltitude));
		this.minAltitudeText.setText(Integer.toString(this.minAltitude));
	}

}
