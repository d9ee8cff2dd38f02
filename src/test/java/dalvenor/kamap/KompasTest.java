/*
 * Robolectric tests of the compass screen with both heading sources, and of the calibration
 * screen's sensor registration. setUp adds a shadow orientation sensor to the SensorManager, so
 * the screens can register for it and the test can push events by hand. In GPS mode the test
 * simulates locations on the LocationManager instead. The gps package is instrumented so that its
 * currentTimeMillis follows Robolectric's clock, which turns the idleFor spacing into real elapsed
 * time between readings. stopnie idles the looper and then draws the compass view before it reads
 * the degrees label.
 */
package dalvenor.kamap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

import dalvenor.kamap.menu.MenuGlowneTest;
import dalvenor.kamap_pro.c_Opcje;

@RunWith(RobolectricTestRunner.class)
// the GPS classes read System.currentTimeMillis(); instrumented, they read the test's clock
@Config(instrumentedPackages = "dalvenor.kamap.gps")
public class KompasTest {

    /**
     * Taken from the test application in setUp; its shadow adds sensors, delivers events and
     * reports which listeners are registered.
     */
    SensorManager sm;
    Sensor orientacja;

    @Before
    public void setUp() {
        ProgramTestowy.start();
        sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // An orientation sensor must be present for the magnetic compass to find one, and the same
        // object is the source of every event sent below.
        orientacja = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sm).addSensor(orientacja);
    }

    static String stopnie(c_act_kompas a, long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // Drawing onto an offscreen 480x800 bitmap runs the view's draw code without a real
        // screen; the degrees label is read after this pass and the idle time.
        a.compassView.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        return a.degreesText.getText().toString();
    }

    @Test
    public void kompasMagnetycznyZCzujnika() {
        // A static flag, set before the screen opens, that selects the orientation sensor as the
        // heading source.
        c_Opcje.kompasMagnetyczny = true;
        ActivityController<c_act_kompas> ac = MenuGlowneTest.zMenu(dalvenor.seemap.R.string.menu_kompas, c_act_kompas.class);
        c_act_kompas a = ac.get();
        assertTrue(shadowOf(sm).hasListener(a));

        // The first value is the azimuth. The label shows whole degrees, so 90.4 must read 90 and
        // 271 must read 271.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientacja)
                .setValues(new float[]{90.4f, 0, 0}).setTimestamp(1).build());
        assertEquals("90\u00b0", stopnie(a, 20));
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientacja)
                .setValues(new float[]{271f, 0, 0}).setTimestamp(2).build());
        assertEquals("271\u00b0", stopnie(a, 20));

        // Back must return code 1 with "wyjdz" set to "tak". The pause that follows must remove
        // the sensor listener, so the compass only listens while it is on screen.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(a).getResultCode());
        assertEquals("tak", shadowOf(a).getResultIntent().getStringExtra("wyjdz"));
        ac.pause();
        assertFalse(shadowOf(sm).hasListener(a));
    }

    @Test
    public void kompasZKursuGps() {
        // Grants fine location to the test application before GPS is switched on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        c_Opcje.kompasMagnetyczny = false;
        // With gpsService false, readings are taken inside the program rather than by
        // GpsTrackerService.
        c_Opcje.gpsOpcje.gpsService = false;
        c_Opcje.gpsOpcje.wlaczGPS();
        c_act_kompas a = MenuGlowneTest.zMenu(dalvenor.seemap.R.string.menu_kompas, c_act_kompas.class).get();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // due east along 50 N, 10 s apart
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(50);
            // Latitude stays at 50 while longitude grows by 0.001 every 10 s, so the course is due
            // east, 90 degrees, with a constant altitude of 321 m.
            l.setLongitude(19 + 0.001 * i);
            l.setAltitude(321);
            shadowOf(lm).simulateLocation(l);
        }
        assertEquals("90\u00b0", stopnie(a, 1000));
        // Formatting with the default locale matches however the screen itself renders 321 m with
        // no decimals.
        assertEquals(String.format("%.0f", 321.0), ((android.widget.TextView) a.findViewById(dalvenor.seemap.R.id.text_npm)).getText().toString());
    }

    @Test
    public void kalibracjaSluchaCzujnikaTylkoNaEkranie() {
        // Opens the calibration screen from the main menu. It must hold a sensor listener while
        // shown, return code 1 on back, and drop the listener on pause.
        ActivityController<c_act_kompas_kalibracja> ac = MenuGlowneTest.zMenu(dalvenor.seemap.R.string.menu_kompas_kalibracja, c_act_kompas_kalibracja.class);
        assertTrue(shadowOf(sm).hasListener(ac.get()));
        ac.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(ac.get()).getResultCode());
        ac.pause();
        assertFalse(shadowOf(sm).hasListener(ac.get()));
    }
}
