/*
 * Shows a rotating compass dial with current speed, average speed and altitude taken from the
 * shared GPS options in c_Opcje. A heading is stored in mojestopnie_p, either by onSensorChanged
 * from the orientation sensor in magnetic mode or by czytajKompasRunnable from the GPS course. The
 * runnable copies it to mojestopnie, refreshes the text fields and invalidates kompasview, whose
 * onDraw draws the dial for that heading. The runnable reposts itself every czas_aktywacji ms from
 * onResume until onPause or onStop removes it. onResume and onPause also register and unregister
 * the sensor listener and start and stop temporary GPS as a pair.
 */
package dalvenor.kamap;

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

public class c_act_kompas extends AppCompatActivity implements SensorEventListener {

    SensorManager sensorManager;
    Sensor compassSensor;

    TableLayout tableLayout;

    /**
     * Custom view placed into the kompass frame in onCreate; as an inner class it draws with the
     * Paints below and repositions tableLayout and degreesText on every draw.
     */
    kompasview compassView;
    private TextView text_pr_srednia, text_pr_chwilowa, text_npm;
    TextView degreesText;
    TextView kruchuText;
    /**
     * Paints shared with kompasview, whose constructor sets their colours and styles. okrag and
     * okragz stroke the rim circles and kierunkit draws the N/E/S/W letters. kreski keeps the
     * default fill style, so it paints a translucent disc inside the rim.
     */
    public final Paint okrag = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint okragz = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint kierunkit = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint kreski = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Created during field initialisation on the UI thread, so the runnable it posts runs on the
     * main looper and may touch views.
     */
    private Handler mHandler_kompas = new Handler();
    /**
     * Polling period of czytajKompasRunnable in ms; onCreate replaces 500 with 1000, or with 20 in
     * magnetic mode so sensor headings appear quickly.
     */
    private int czas_aktywacji = 500;
    /**
     * Heading in degrees that is actually drawn; only czytajKompasRunnable writes it by copying
     * mojestopnie_p, so the dial changes at most once per polling period.
     */
    private float mojestopnie = 0;
    /**
     * Latest heading candidate: the whole-degree sensor azimuth in magnetic mode, otherwise the
     * GPS course, or 0 without a fix.
     */
    private float mojestopnie_p = 0;

    String labelNorth ="N";
    String labelSouth ="S";
    String labelEast ="E";
    String labelWest ="W";



    /**
     * Ends with result code 1 and extra wyjdz=tak; both the back key and the action bar Up button
     * use it.
     */
    void finishWithResult()
    {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("wyjdz", "tak");
        setResult(1, returnIntent);
        finish();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.kompas);

        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowHomeEnabled(true);

        // Constructed before any static c_Opcje member below is read; the instance itself is not
        // kept.
        new c_Opcje(getApplicationContext());

        // When playback is due, the playback view is started on top of this activity, which still
        // finishes its own setup below.
        if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac() == true)
        {
            Intent myIntent = new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class);
            startActivity(myIntent);
        }

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        compassSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

        tableLayout = (TableLayout) findViewById(R.id.tableLayout1);

        compassView = new kompasview(getApplicationContext());

        FrameLayout my_container= (FrameLayout) findViewById(R.id.kompass);

        my_container.addView(compassView);

        text_pr_srednia=(TextView) findViewById(R.id.text_pr_srednia);
        text_pr_chwilowa=(TextView) findViewById(R.id.text_pr_chwilowa);
        text_npm=(TextView) findViewById(R.id.text_npm);

        degreesText=(TextView)  findViewById(R.id.txtstopnie);
        kruchuText=(TextView)  findViewById(R.id.kruchu);
        // Must be set here, because onResume reads it to schedule the first tick.
        czas_aktywacji=1000;

        if (c_Opcje.kompasMagnetyczny)
        {
            czas_aktywacji=20;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_c_act_wymiana, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                finishWithResult();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops both heading sources, the sensor callbacks and the pending runnable tick, so no
        // redraw is scheduled while paused.
        sensorManager.unregisterListener(this);
        mHandler_kompas.removeCallbacks(czytajKompasRunnable);

        c_Opcje.gpsOpcje.stopGPSTymczasowo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // TYPE_ORIENTATION events carry the azimuth in degrees in values[0], which onSensorChanged
        // reads.
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_NORMAL);

        // Starts the polling chain; each run reposts itself, and onPause removes the pending post,
        // so a pause–resume cycle leaves one chain.
        mHandler_kompas.postDelayed(czytajKompasRunnable, czas_aktywacji);

        c_Opcje.gpsOpcje.startGPSTymczasowo();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Sensor readings are ignored unless magnetic mode is on; the azimuth is rounded, e.g.
        // 123.6 becomes 124.0, and is drawn only at the next runnable tick.
        if (c_Opcje.kompasMagnetyczny == true) {
            mojestopnie_p = ((float) Math.round(event.values[0]));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mHandler_kompas.removeCallbacks(czytajKompasRunnable);
    }

    public class kompasview extends View {

        int margin;

        public kompasview(Context context) {
            super(context);

            okrag.setColor(0xae003153);
            okrag.setStyle(Paint.Style.STROKE);
            okrag.setStrokeWidth(4);

            okragz.setColor(0x9e002143);
            okragz.setStyle(Paint.Style.STROKE);
            okragz.setStrokeWidth(2);

            kierunkit.setColor(Color.WHITE);
            kierunkit.setTypeface(Typeface.SANS_SERIF);
            kierunkit.setTypeface(Typeface.DEFAULT_BOLD);

            kreski.setColor(0x6e000a23);
            kreski.setTypeface(Typeface.DEFAULT_BOLD);
        }

        /**
         * Returns the screen point at distance promien from srodek along a compass bearing (0 is
         * up, growing clockwise). The bearing becomes a maths angle, 90 − s up to 90 and 450 − s
         * above, the same value modulo 360. E.g. bearing 180 gives 270°, so cos is 0 and sin is
         * −1, y = −promien, and the negated screen y lands promien pixels below the centre. Inputs
         * above 360, such as rotat + 270, still work through cos and sin.
         */
        private Point punktNaOkregu(Point srodek, double promien, double stopnie) {

            float x;
            float y;
            if (stopnie <= 90) {
                stopnie = 90 - stopnie;
            } else {
                stopnie = 90 + (360 - stopnie);
            }

            stopnie *= 0.017453292519943295;  // oblicza ilosc radianow
            x = (float) (promien * Math.cos(stopnie));
            y = (float) (promien * Math.sin(stopnie));

            return new Point((int) (x + srodek.x), (int) (-y + srodek.y));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            rysuj_kompas(mojestopnie, canvas);
        }

        @Override
        protected void onSizeChanged(int width, int yNew, int oldWidth, int yOld){
            tableLayout.getHeight();
        }


        /**
         * drawText puts the baseline at the given point, so shifting left and down by 0.4 of the
         * text size roughly centres one capital there; at text size 90 the shift is 36 pixels each
         * way.
         */
        public void pisz_text(String text,int x,int y,Paint paint, Canvas canvas)
        {
            float xSpace = (float) (paint.getTextSize() * 0.4);
            float ySpace = (float) (paint.getTextSize() * 0.4);

            canvas.drawText(text, x - xSpace, y	+ ySpace, paint);
        }

        /**
         * Draws the dial for heading stopnie and lays out the overlay views relative to it. rotat
         * = 360 − stopnie is the bearing where north is drawn, so the dial turns against the
         * heading: for heading 90, north sits at 270 (left) and east at 360 (top).
         */
        public void rysuj_kompas(double stopnie, Canvas canvas) {

            double rotat = 360.0 - stopnie;
            int promien=0;

            int width = canvas.getWidth();
            int height = canvas.getHeight();

            // The margin is 40% of the shorter side and the radius comes from the height left
            // over; e.g. on 1080×1920, margin = 432 and promien = 1488 / 2.7 = 551.
            if (width<height)  margin = (int) (width * 0.4);
            else margin = (int) (height * 0.4);

            promien = (int) ((height - margin) / 2.7);

            if (
                 (width<height))  // portret
            {
                // In portrait the radius is capped so that 2.4 radii fit the width: 551 × 2.4 =
                // 1322 ≥ 1080, so promien becomes 450.
                if ( ((int)(promien*2.4)) >= width)   promien= (int)(width/2.4);
            }

            final int szerWidoku = (int) (width*0.1);

            // Pushes the readings table below the dial, starting 30% of the radius above the
            // margin line: 1920 − 432 − 135 = 1353 pixels of top padding in the example.
            tableLayout.setPadding(szerWidoku/2,(int)(height - margin - promien*0.30),szerWidoku/2,0);
            tableLayout.setVisibility(View.VISIBLE);

            // The dial centre sits 1.4 radii above the margin line, 1920 − 432 − 630 = 858 in the
            // example.
            final Point LD = new Point(width/2, (int) (height - margin - promien * 1.4));
            final Path LD_okrag = new Path();
            LD_okrag.addCircle(LD.x, LD.y, promien, Path.Direction.CCW);

            // rysuje okrag wewnętrzny
            canvas.drawCircle(LD.x, LD.y, promien , kreski);

            // rysuje okrag właściwy
            canvas.drawCircle(LD.x, LD.y, promien, okrag);

            // rysuje okrag zewnętrzny
            canvas.drawCircle(LD.x, LD.y, promien +3, okragz);

            // Letter size scales with the radius (90 for radius 450), and the letters sit 1.2
            // letter heights inside the rim, at 450 − 108 = 342.
            kierunkit.setTextSize((int) (promien * 0.2));

            // promien, na ktorym stoja litery kierunkow
            int promienNapisow = (int) (promien - kierunkit.getTextSize() * 1.2);

            // rysowanie Polnocny
            Point wNorth = punktNaOkregu(LD, promienNapisow,  rotat);
            pisz_text(labelNorth,wNorth.x, wNorth.y, kierunkit,  canvas);

            // rysowanie Wschodni
            Point wEast = punktNaOkregu(LD, promienNapisow,  rotat + 90);
            pisz_text(labelEast,wEast.x, wEast.y, kierunkit,  canvas);

            // rysowanie Poludniowy
            Point wSouth = punktNaOkregu(LD, promienNapisow,  rotat + 180);
            pisz_text(labelSouth,wSouth.x, wSouth.y, kierunkit,  canvas);

            // rysowanie Zachodni
            Point wWest = punktNaOkregu(LD, promienNapisow,  rotat + 270);
            pisz_text(labelWest,wWest.x, wWest.y, kierunkit,  canvas);

            // The degree label is aligned with the centre's height; 360 − rotat gives back the
            // heading, cut to whole degrees by the int cast.
            degreesText.setPadding(10,LD.y,0,0);
            degreesText.bringToFront();
            degreesText.setVisibility(View.VISIBLE);
            degreesText.setText((0 + (int) (360.0 - rotat)) + "\u00b0");

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.LTGRAY);
            paint.setAntiAlias(true);

            Point center= new Point( LD.x, LD.y);

            // Ticks run from 95% to 88% of the radius; radius 450 gives ogon1 = 450 − 22 = 428 and
            // ogon2 = 450 − 54 = 396.
            int ogon1 = promien-(int)(promien*0.05);  // 5% promienia
            int ogon2 = promien-(int)(promien*0.12);  // 12% promienia

            // kreski co 90 stopni (kierunki nswe)
            rotat = 360.0 - stopnie;
            int j_d=4;
            // The four ticks start at rotat, so they line up with the letters and turn with them;
            // wSouth and wNorth are reused as the tick ends.
            for (int i = 0; i < j_d; i++) {
                wSouth= punktNaOkregu(center, ogon1,rotat);
                wNorth = punktNaOkregu(center,ogon2,rotat);
                canvas.drawLine(wSouth.x, wSouth.y, wNorth.x, wNorth.y,paint);

                rotat+=90;
            }
            // kreski co 30 stopni

            j_d=12;
            rotat = 360.0 - stopnie;
            // Twelve ticks every 30° from the same start, which covers the four cardinal bearings
            // again.
            for (int i = 0; i < j_d; i++) {
                wSouth= punktNaOkregu(center, ogon1,rotat);
                wNorth = punktNaOkregu(center,ogon2,rotat);
                canvas.drawLine(wSouth.x, wSouth.y, wNorth.x, wNorth.y,paint);

                rotat+=30;
            }
        }
    }

    public Runnable czytajKompasRunnable = new Runnable() {
        public void run() {

            // In GPS mode the heading is the course z_kat when the position is fixed, else 0,
            // which draws north at the top.
            if (c_Opcje.kompasMagnetyczny == false)
            {
                mojestopnie_p = 0;
                if (c_Opcje.gpsOpcje.gpsUstalonePolozenie()==true)
                {
                    mojestopnie_p = (float)c_Opcje.gpsOpcje.kat_predkosc.z_kat;
                }
            }

            // With a fix, speeds show one decimal and altitude none; without one, the average
            // speed is still shown while current speed and altitude show 0.
            if (c_Opcje.gpsOpcje.gpsUstalonePolozenie() == true) {

                text_pr_srednia.setText(String.format("%.1f",c_Opcje.gpsOpcje.kat_predkosc.srednia_predkosc()));
                text_pr_chwilowa.setText(String.format("%.1f",c_Opcje.gpsOpcje.kat_predkosc.z_predkosc));
                text_npm.setText(String.format("%.0f",c_Opcje.gpsOpcje.wysokosc));

            } else {
                if (!c_Opcje.gpsOpcje.gpsWlacz) {
                    text_pr_srednia.setText( String.format("%.1f", c_Opcje.gpsOpcje.kat_predkosc.srednia_predkosc()));
                    text_pr_chwilowa.setText( String.format("%.1f", (double) 0));
                    text_npm.setText( String.format("%.0f", (double) 0));
                } else {
                    text_pr_srednia.setText(String.format("%.1f", c_Opcje.gpsOpcje.kat_predkosc.srednia_predkosc()));
                    text_pr_chwilowa.setText( String.format("%.1f", (double) 0));
                    text_npm.setText( String.format("%.0f", (double) 0));
                }
            }

            mojestopnie = mojestopnie_p;

            // invalidate only schedules onDraw, which then reads the mojestopnie set above.
            mHandler_kompas.postDelayed(czytajKompasRunnable, czas_aktywacji);
            compassView.invalidate();
        }
    }; // end Runnable
}
