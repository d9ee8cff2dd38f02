/*
 * Drives c_act_kamap under Robolectric with location permissions granted, program state reset by
 * ProgramTestowy.start(), and the screen built, set up and visible. The main looper is paused, so
 * each step advances it with idle(ms), which also moves the clock that the instrumented GPS and
 * map classes read. Menu answers are faked by catching the intent sent to c_act_menuGlowne and
 * returning an Intent with "wyjdz" and "funkcja". GPS fixes go in through the shadow
 * LocationManager and compass readings through the shadow SensorManager. Expected positions are
 * recomputed with the calibration in the static c_Opcje, which is shared with the screen.
 */
package dalvenor.kamap_pro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

import dalvenor.kamap.ProgramTestowy;
import dalvenor.kamap.d3.rotationvectorcompass.MagAccelListener;
import dalvenor.kamap.menu.c_MenuOpcje;
import dalvenor.kamap.menu.c_act_menuGlowne;
import dalvenor.kamap.sciezka.Ekrany;
import dalvenor.seemap.R;

/** The map screen's own jobs: what it does with the menus' results, moving and zooming, following the GPS. */
@RunWith(RobolectricTestRunner.class)
// the GPS and map classes read System.currentTimeMillis(); instrumented, they read the test's clock
@Config(instrumentedPackages = {"dalvenor.kamap.gps", "dalvenor.kamap_pro"})
public class KamapTest {

    // Kept so that tests can pause, stop, restart or destroy the same screen.
    ActivityController<c_act_kamap> ac;
    c_act_kamap mapa;

    @Before
    public void setUp() {
        // Granted before the screen is built, so its location requests find the permissions
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ProgramTestowy.start();
        ac = Robolectric.buildActivity(c_act_kamap.class).setup().visible();
        mapa = ac.get();
        // Runs whatever setup posted to the paused main looper.
        idle(0);
    }

    static void idle(long ms) {
        // Runs every task due within ms and moves the looper's clock forward by that much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Opens the main menu with the menu button and hands back what a screen under it answered. */
    void wynikMenu(String wyjdz, String funkcja) {
        mapa.findViewById(R.id.button_menu).performClick();
        // The menu is opened for a result; the test takes that intent instead of starting the
        // menu.
        Intent doMenu = shadowOf(mapa).getNextStartedActivityForResult().intent;
        assertEquals(c_act_menuGlowne.class.getName(), doMenu.getComponent().getClassName());
        // Delivers the menu's answer with result code 1; "funkcja" selects the action the map
        // carries out.
        shadowOf(mapa).receiveResult(doMenu, 1, new Intent().putExtra("wyjdz", wyjdz).putExtra("funkcja", funkcja));
    }

    @Test
    public void mapaWykonujeWynikiMenu() {
        double[] x = new double[1], y = new double[1];
        c_Opcje.mapaSzerokosc = 49.25;
        c_Opcje.mapaDlugosc = 19.9;
        // "pokaz_punkt" centres the map on c_Opcje.mapaSzerokosc and mapaDlugosc.
        wynikMenu("tak", "pokaz_punkt");
        // The calibration turns latitude 49.25 and longitude 19.9 into image coordinates; the
        // screen's mapX and mapY must match them.
        c_Opcje.dane_kalibracji.licz_polozenie_na_rysunku(x, y, 49.25, 19.9);
        assertEquals(x[0], mapa.mapX, 1e-9);
        assertEquals(y[0], mapa.mapY, 1e-9);

        wynikMenu("tak", "nic");
        assertFalse(mapa.routeEditing);
        // "nic" leaves route editing off, while "edycja_trasy" turns it on and shows the pencil
        // button.
        wynikMenu("tak", "edycja_trasy");
        assertTrue(mapa.routeEditing);
        assertEquals(View.VISIBLE, mapa.findViewById(R.id.button_olowek).getVisibility());

        c_Opcje.gpsOpcje.punkty.DodajZapisz("A", "", 19.9, 49.25, x[0], y[0]);
        wynikMenu("tak", "nowy_punkt");
        // Gives the screen a second to raise its question after "nowy_punkt".
        idle(1000);
        assertNotNull("asks whether to save the points", ShadowDialog.getLatestDialog());
        assertEquals(mapa.getString(R.string.punkt_czy_zapisac),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.TextView_wiadomosc)).getText().toString());
    }

    @Test
    public void przesuwanieIPowiekszanie() {
        // Draws the map view once into an off-screen bitmap before any button is pressed.
        mapa.mapView.draw(new Canvas(Bitmap.createBitmap(mapa.mapView.getWidth(), mapa.mapView.getHeight(), Bitmap.Config.RGB_565)));
        int poziom = mapa.zoomLevel;
        // The minus button moves to the next level index, and plus moves back. Level 0 is the most
        // detailed, 480 px wide in the bundled map.
        mapa.findViewById(R.id.button_minus).performClick();
        assertEquals(poziom + 1, mapa.zoomLevel);
        mapa.findViewById(R.id.button_plus).performClick();
        assertEquals(poziom, mapa.zoomLevel);

        double x0 = mapa.mapX, y0 = mapa.mapY, dl0 = c_Opcje.mapaDlugosc;
        long t = SystemClock.uptimeMillis();
        mapa.controlView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
        mapa.controlView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
        // A 100 px drag to the left along y = 200, from down to up within 100 ms.
        mapa.controlView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 200, 0));
        // dragging left by 100 px shows the map 100 px further east
        assertEquals(x0 + 100.0 / c_act_kamap.mapa.powiekszenia[poziom].szer_obraz, mapa.mapX, 1.0 / 400);
        // mapX is measured in image widths, so the move is 100 / szer_obraz: at a 480 px level
        // that is about 0.208, checked to within 1/400. The vertical position stays where it was.
        assertEquals(y0, mapa.mapY, 1.0 / 400);
        // The centre's longitude grows, because the map moved east.
        assertTrue(c_Opcje.mapaDlugosc > dl0);
    }

    /** The GPS button, then four readings 10 s apart going north-east. */
    void jazdaZGps() {
        c_Opcje.gpsOpcje.gpsService = false;
        mapa.findViewById(R.id.button_gps).performClick();
        assertTrue(c_Opcje.gpsOpcje.gpsWlacz);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Four fixes at 10 s intervals. Fix i lies at 49.25 + 0.001·i, 19.9 + 0.001·i, so the last
        // one is 49.253, 19.903, at 400 m.
        for (int i = 0; i < 4; i++) {
            idle(10000);
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(49.25 + 0.001 * i);
            l.setLongitude(19.9 + 0.001 * i);
            l.setAltitude(400);
            shadowOf(lm).simulateLocation(l);
        }
        // Lets the screen handle the last fix.
        idle(2000);
    }

    @Test
    public void mapaIdzieZaGps() {
        jazdaZGps();
        double[] x = new double[1], y = new double[1];
        // The map must be centred exactly on the last fix.
        c_Opcje.dane_kalibracji.licz_polozenie_na_rysunku(x, y, 49.253, 19.903);
        assertEquals(x[0], mapa.mapX, 1e-9);
        assertEquals(y[0], mapa.mapY, 1e-9);
        double v = c_Opcje.gpsOpcje.kat_predkosc.z_predkosc;
        // Each step is about 111 m north and 73 m east, so about 133 m in 10 s, which is 13.3 m/s
        // or roughly 47.7 km/h.
        assertEquals(47.7, v, 1.0);
        // The label shows the same speed with one decimal, formatted in the default locale.
        assertEquals(String.format("%.1f", v), ((TextView) mapa.findViewById(R.id.text_predkosc_wartosc)).getText().toString());
        assertEquals("400", ((TextView) mapa.findViewById(R.id.text_wysokosc_wartosc)).getText().toString());
        // A course toward the north-east gives the arrow a positive angle.
        assertTrue("the arrow turns toward the heading", mapa.arrowAngle > 0);
    }

    /** The settings screen's "paneleinf" box, from the map's menu; the map shows the result on its return. */
    void panele(boolean wlaczone) {
        mapa.findViewById(R.id.button_menu).performClick();
        // The map is paused and stopped as if the menu covered it; restarting it below runs the
        // path a return from the settings takes.
        ac.pause().stop();
        android.app.Activity menu = Ekrany.nastepny(mapa, c_act_menuGlowne.class);
        Ekrany.pozycja(menu, R.string.menu_opcje);
        // The settings screen is built from the intent that the menu's "opcje" row started.
        ActivityController<c_MenuOpcje> opcje = Robolectric.buildActivity(c_MenuOpcje.class,
                shadowOf(menu).getNextStartedActivityForResult().intent).setup();
        ((CheckBoxPreference) opcje.get().findPreference("paneleinf")).setChecked(wlaczone);
        opcje.pause().stop();
        // On its return the map reads the changed setting and shows or hides the panels.
        ac.restart().start().resume();
    }

    @Test
    public void panelInformacyjneWylaczaIWlaczaUstawienie() {
        assertEquals(View.VISIBLE, mapa.findViewById(R.id.linearLayout_predkosc).getVisibility());
        panele(false);
        assertEquals(View.GONE, mapa.findViewById(R.id.linearLayout_predkosc).getVisibility());
        assertEquals(View.GONE, mapa.findViewById(R.id.linearLayout_wysokosc).getVisibility());

        // A fresh program state and a new map screen still hide the panel, so the setting was
        // saved and read back.
        ProgramTestowy.start(); // a restart reads the saved settings
        ac = Robolectric.buildActivity(c_act_kamap.class).setup().visible();
        mapa = ac.get();
        assertEquals(View.GONE, mapa.findViewById(R.id.linearLayout_predkosc).getVisibility());
        panele(true);
        assertEquals(View.VISIBLE, mapa.findViewById(R.id.linearLayout_predkosc).getVisibility());
        assertEquals(View.VISIBLE, mapa.findViewById(R.id.linearLayout_wysokosc).getVisibility());
    }

    @Test
    public void kompasBezMagnetometruZostawiaKierunekZGps() {
        // the compass is on in the settings, but the device has no magnetometer
        c_Opcje.kompasWlacz = true;
        // Map rotation is on as well, so the GPS course also turns the map.
        c_Opcje.ObracajMape = true;
        jazdaZGps();
        // The expected heading is the GPS course as drawn plus the calibration's map deviation.
        double kierunek = c_Opcje.gpsOpcje.kat_predkosc.kat_kompas_rysuj + c_Opcje.dane_kalibracji.kat_odchylenie_mapy;
        // The course is well away from zero, so keeping it is told apart from a reset to north.
        assertTrue(c_Opcje.gpsOpcje.kat_predkosc.kat_kompas_rysuj > 10);
        assertEquals("the arrow keeps the GPS course", kierunek, mapa.arrowAngle, 3.0);
        mapa.mapView.draw(new Canvas(Bitmap.createBitmap(mapa.mapView.getWidth(), mapa.mapView.getHeight(), Bitmap.Config.RGB_565)));
        // The map turns by the negative of the heading, so the course points up.
        assertEquals("the map turns with the GPS course", -kierunek, mapa.kat_obrotu_mapy, 1.0);
    }

    @Test
    public void mapaRysujeSiePoNieudanymPrzydzialeBitmapy() {
        int zapas = mapa.bitmapPadding;
        // A negative padding equal to the view's width stops one run of grafikaRunnable from
        // making the map bitmap.
        mapa.bitmapPadding = -mapa.mapView.getWidth(); // the map bitmap cannot be made once
        mapa.grafikaRunnable.run();
        // The padding is restored before the screen's retry runs.
        mapa.bitmapPadding = zapas;
        idle(2000); // the retry
        Bitmap ekran = Bitmap.createBitmap(mapa.mapView.getWidth(), mapa.mapView.getHeight(), Bitmap.Config.ARGB_8888);
        mapa.mapView.draw(new Canvas(ekran));
        // A new ARGB_8888 bitmap is all zeros, so a non-zero centre pixel means the map was drawn
        // into it.
        assertNotEquals("the map is drawn again", 0, ekran.getPixel(ekran.getWidth() / 2, ekran.getHeight() / 2));
    }

    @Test
    public void kolejnePrzesuniecieIdzieDoNowegoCelu() {
        // The second move is requested after the first has reached 0.4; it must reach 0.6 and not
        // stay on the old target.
        for (double cel : new double[] {0.4, 0.6}) {
            mapa.przesun_powieksz(cel, cel);
            idle(1000);
            assertEquals(cel, mapa.mapX, 1e-9);
            assertEquals(cel, mapa.mapY, 1e-9);
        }
    }

    @Test
    public void odbiornikiMapyZwalnianePoZamknieciu() {
        // Closes the screen through its whole lifecycle.
        ac.pause().stop().destroy();
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            assertFalse(w.getBroadcastReceiver().getClass().getName().startsWith(c_act_kamap.class.getName()));
    }

    /** The device lies flat with its top toward the heading (degrees from north): n readings of the field. */
    public static void kierunek(SensorManager sm, double stopnie, int n) {
        // One reading with gravity along +z lies the device flat, face up. Then the level part of
        // the field, 20 units, is turned by the heading: 0° gives (0, 20), north toward the top,
        // and 90° gives (-20, 0), north to the left. The vertical part is -40. Timestamps grow
        // with each reading.
        double r = Math.toRadians(stopnie);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{0, 0, 9.81f}).setTimestamp(1).build());
        for (int i = 0; i < n; i++)
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD))
                    .setValues(new float[]{(float) (-20 * Math.sin(r)), (float) (20 * Math.cos(r)), -40}).setTimestamp(2 + i).build());
    }

    /** An accelerometer and a magnetometer on the device. */
    public static SensorManager czujniki() {
        // Both sensors are added, so getDefaultSensor returns them when the compass registers
        // after the GPS button.
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        return sm;
    }

    @Test
    public void mapaObracaSieZKompasem() {
        SensorManager sm = czujniki();
        Sensor akcelerometr = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometr = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // "obracaj" on the settings screen (main menu -> settings); the GPS button then re-reads the compass
        mapa.findViewById(R.id.button_menu).performClick();
        android.app.Activity menu = Ekrany.nastepny(mapa, c_act_menuGlowne.class);
        Ekrany.pozycja(menu, R.string.menu_opcje);
        c_MenuOpcje opcje = Ekrany.nastepny(menu, c_MenuOpcje.class);
        ((CheckBoxPreference) opcje.findPreference("obracaj")).setChecked(true);
        c_Opcje.kompasWlacz = true;
        c_Opcje.gpsOpcje.gpsService = false;
        mapa.findViewById(R.id.button_gps).performClick();
        assertTrue(c_Opcje.gpsOpcje.gpsWlacz);
        SensorEventListener kompas = null;
        // The compass is the listener of type MagAccelListener, and it must be registered for both
        // sensors.
        for (SensorEventListener l : shadowOf(sm).getListeners())
            if (l instanceof MagAccelListener) kompas = l;
        assertTrue(shadowOf(sm).hasListener(kompas, akcelerometr));
        assertTrue(shadowOf(sm).hasListener(kompas, magnetometr));

        // the device lies flat with its top to the east: north (the field's level part) is on its left, -x
        kierunek(sm, 90, 10);
        // Lets the screen take in the ten readings before the map is drawn.
        idle(2000);
        mapa.mapView.draw(new Canvas(Bitmap.createBitmap(mapa.mapView.getWidth(), mapa.mapView.getHeight(), Bitmap.Config.RGB_565)));
        double odchylenie = c_Opcje.dane_kalibracji.kat_odchylenie_mapy;
        // Heading 90 plus the calibration deviation turns the map by the negative of that angle.
        assertEquals(-(90 + odchylenie), mapa.kat_obrotu_mapy, 1.0);
        assertEquals("the arrow shows the same heading", 90 + odchylenie, mapa.arrowAngle, 1.0);

        // from 350 to 10 degrees the smoothed heading passes north, not south
        kierunek(sm, 350, 10);
        kierunek(sm, 10, 1);
        // min(a, 360 - a) treats 359 and 1 alike, so any value within 2° of north passes, and one
        // near 180 fails.
        assertEquals(0, Math.min(mapa.azymut, 360 - mapa.azymut), 2.0);
    }
}
