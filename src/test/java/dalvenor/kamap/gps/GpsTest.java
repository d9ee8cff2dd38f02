/*
 * Robolectric tests of GPS handling. They cover c_gpsOpcje both in the program and through
 * GpsTrackerService, the speed and heading math of c_kat_predkosc, and map calibration in
 * c_gps.c_kalibracja. Simulated locations are sent through the shadow LocationManager 10 s apart
 * by idling the main looper, and the gps package is instrumented so its currentTimeMillis follows
 * that clock. Calibration tests write .klb files into the app's files folder. Each file is a
 * sequence of 32-byte records of four little-endian doubles: x and y as fractions of the map
 * width, then latitude and longitude. The files are loaded in the same order a map load uses.
 */
package dalvenor.kamap.gps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;

import dalvenor.kamap.ProgramTestowy;
import dalvenor.kamap.c_gps;
import dalvenor.kamap_pro.c_Opcje;

@RunWith(RobolectricTestRunner.class)
// the GPS classes read System.currentTimeMillis(); instrumented, they read the test's clock
@Config(instrumentedPackages = "dalvenor.kamap.gps")
public class GpsTest {

    Application app;
    LocationManager lm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ProgramTestowy.start();
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    static Location fix(double sz, double dl, double wys) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(sz);
        l.setLongitude(dl);
        l.setAltitude(wys);
        l.setAccuracy(5);
        // Under Robolectric this time follows the looper clock, so successive readings carry the
        // 10 s spacing.
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** Fixes 10 s apart going north-east; returns after the last one has been delivered. */
    void jedz(double... przesuniecia) {
        double sz = 50.0, dl = 19.0;
        for (double d : przesuniecia) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            sz += d;
            dl += d;
            shadowOf(lm).simulateLocation(fix(sz, dl, 250));
            // Idling after each location lets the listeners run before the clock moves on to the
            // next reading.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void gpsWProgramiePodajePolozeniePredkoscIKierunek() {
        c_Opcje.gpsOpcje.gpsService = false;
        c_Opcje.gpsOpcje.wlaczGPS();
        // Four readings end at 50.003 N 19.003 E, after three equal steps north-east.
        jedz(0, 0.001, 0.001, 0.001);

        c_gpsOpcje g = c_Opcje.gpsOpcje;
        assertEquals(50.003, g.sz_gpsOpcje, 1e-9);
        assertEquals(19.003, g.dl_gpsOpcje, 1e-9);
        assertEquals(250, g.wysokosc, 1e-9);
        assertTrue(g.gpsUstalonePolozenie());
        assertNotNull("the satellite list is read on every fix", g.list);
        // 0.001 deg N + 0.001 deg E at 50 N is about 132 m in 10 s: 47.6 km/h, heading ~33 deg
        // (east is shortened by cos 50).
        assertEquals(47.6, g.kat_predkosc.z_predkosc, 0.2);
        // The heading is atan(0.001 * cos 50 / 0.001) = atan(0.643), which is about 32.7 degrees
        // from north.
        assertEquals(32.7, g.kat_predkosc.z_kat, 0.2);

        // After GPS is switched off, one more step to 50.004 must leave the stored position at
        // 50.003.
        g.wylaczGPS();
        jedz(0.001);
        assertEquals("no fix is taken after GPS is off", 50.003, g.sz_gpsOpcje, 1e-9);
    }

    @Test
    public void sladPrzyjmujeOdczytyPoPierwszym() {
        c_Opcje.gpsOpcje.gpsService = false;
        c_Opcje.gpsOpcje.wlaczGPS();
        // Recording starts before any reading arrives. Eight readings must leave 7 path entries,
        // so the first reading is not stored.
        c_Opcje.gpsOpcje.rejestruj_sciezke();
        // 8 fixes 10 s apart, about 13 m each: walking pace along a straight line
        jedz(0, 0.0001, 0.0001, 0.0001, 0.0001, 0.0001, 0.0001, 0.0001);
        assertEquals(7, c_Opcje.gpsOpcje.sciezka.sciezka.size());
    }

    @Test
    public void sledzenieWTle() {
        // settings' "sposobobslugigps" = 1 is c_gpsOpcje.gpsService = true
        c_Opcje.gpsOpcje.gpsService = true;
        c_Opcje.gpsOpcje.wlaczGPS();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(GpsTrackerService.class.getName(), start.getComponent().getClassName());

        ServiceController<GpsTrackerService> sc = Robolectric.buildService(GpsTrackerService.class, start).create().startCommand(0, 1);
        // The service reads locations from its own static LocationManager, so simulated locations
        // must go to that one.
        lm = GpsTrackerService.mLocationManager;
        assertNotNull(shadowOf(sc.get()).getLastForegroundNotification());
        NotificationManager nm = (NotificationManager) sc.get().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("my_channel_01"));

        jedz(0, 0.001);
        // jedz(0, 0.001) ends at 50.001, which arrives through the service.
        assertEquals(50.001, c_Opcje.gpsOpcje.sz_gpsOpcje, 1e-9);

        c_Opcje.gpsOpcje.wylaczGPS();
        assertEquals(GpsTrackerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        sc.destroy();
        // After stop and destroy, a reading at 50.005 must not change the stored 50.001.
        jedz(0.005);
        assertEquals(50.001, c_Opcje.gpsOpcje.sz_gpsOpcje, 1e-9);
    }

    @Test
    public void predkoscIKatZeWspolrzednych() {
        c_kat_predkosc k = new c_kat_predkosc();
        // one degree of latitude with R = 6369628.75 m
        assertEquals(111171.0, k.licz_odleglosc(50, 19, 51, 19), 1.0);
        // With a longitude scale of 1, degrees count equally both ways. Arguments run latitude,
        // longitude, so (0,0) to (-1,1) is south-east, 135. The same point gives -1.
        k.lonScale = 1;
        assertEquals(45, k.licz_kat(0, 0, 1, 1), 1e-6);
        assertEquals(135, k.licz_kat(0, 0, -1, 1), 1e-6);
        assertEquals(225, k.licz_kat(0, 0, -1, -1), 1e-6);
        assertEquals(315, k.licz_kat(0, 0, 1, -1), 1e-6);
        assertEquals(-1, k.licz_kat(0, 0, 0, 0), 1e-6);
        // across north: 350 and 10 give 3.33 with weight 2/3 on the second
        assertEquals(3.33, k.sredni_kat(350, 10, 0.666666), 0.01);
        assertEquals(356.67, k.sredni_kat(10, 350, 0.666666), 0.01);
        // 0.64 matches cos 50 degrees (0.643), the factor that shortens east-west distances at
        // that latitude.
        assertEquals(0.64, k.licz_wsp(50, 19), 0.01);
    }

    @Test
    public void wspolrzedneMapyIStopnie() throws Exception {
        c_gps.c_kalibracja k = merkator();

        double[] x = new double[1], y = new double[1], sz = new double[1], dl = new double[1];
        // 19.03 E is 30% across; 50.01285 N is 0.2 widths up in Mercator
        k.licz_polozenie_na_rysunku(x, y, 50.01285403342529, 19.03);
        assertEquals(0.3, x[0], 1e-3);
        assertEquals(0.2, y[0], 1e-3);
        // The inverse of the same mapping: x = 0.8 gives 19.0 + 0.08 = 19.08 E.
        k.licz_polozenie_w_stopniach(0.8, 0.4, sz, dl);
        assertEquals(50.025704629495436, sz[0], 1e-4);
        assertEquals(19.08, dl[0], 1e-4);
        // 1 km north is 1 km
        assertEquals(1000, k.licz_odleglosc_metry(50.0, 19.0, 50.0 + 1000 / 111195.0, 19.0), 10);
    }

    @Test
    public void kalibracjaZPonad200Punktami() throws Exception {
        // the same Mercator map as above, calibrated with 250 scattered points
        double szerokoscMapy = c_gps.MercatorProjection.lonToX(19.1) - c_gps.MercatorProjection.lonToX(19.0);
        ByteBuffer b = ByteBuffer.allocate(250 * 32).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 250; i++) {
            // 37 and 91 share no factor with 250, so over 250 points x takes each of 0 to 249 /
            // 249 exactly once, and y spreads over 0 to 0.5.
            double x = (i * 37 % 250) / 249.0, y = (i * 91 % 250) / 498.0;
            // Latitude is taken from Mercator y at y map widths above 50.0, which gives the same
            // square-pixel map as merkator().
            b.putDouble(x).putDouble(y).putDouble(c_gps.MercatorProjection.yToLat(
                    c_gps.MercatorProjection.latToY(50.0) + y * szerokoscMapy)).putDouble(19.0 + 0.1 * x);
        }
        c_gps.c_kalibracja k = kalibracja("gesta.klb", b);

        double[] sz = new double[1], dl = new double[1];
        k.licz_polozenie_w_stopniach(0.8, 0.4, sz, dl);
        assertEquals(50.025704629495436, sz[0], 1e-4);
        assertEquals(19.08, dl[0], 1e-4);
    }

    @Test
    public void pasekSkaliZaokraglaDo1_2_5() throws Exception {
        c_gps.c_kalibracja k = merkator();

        double[] pasek = new double[1], metry = new double[1];
        // the whole map width, about 7 km, gives a 5 km bar
        k.skaluj(1.0, pasek, metry, 50.01, 19.02);
        assertEquals(5000, metry[0], 0);
        // naMetr is the bar length per metre; a bar of 1.5 metres' length must round down to 1 m
        // and return exactly naMetr.
        double naMetr = pasek[0] / 5000;
        // at high zoom a bar of 1.5 m gives 1 m
        k.skaluj(1.5 * naMetr, pasek, metry, 50.01, 19.02);
        assertEquals(1, metry[0], 0);
        assertEquals(naMetr, pasek[0], 1e-12);
    }

    // a 160x80 map drawn in Mercator: 19.0-19.1 E wide, 50.0-50.03213 N high (square pixels)
    c_gps.c_kalibracja merkator() throws Exception {
        ByteBuffer b = ByteBuffer.allocate(4 * 32).order(ByteOrder.LITTLE_ENDIAN);
        // 50.03212863860755 N lies half a map width above 50.0 N in Mercator y, matching y = 0.5
        // and square pixels.
        double[][] punkty = {{0, 0, 50.0, 19.0}, {1, 0, 50.0, 19.1}, {0, 0.5, 50.03212863860755, 19.0}, {1, 0.5, 50.03212863860755, 19.1}};
        for (double[] p : punkty)
            for (double d : p) b.putDouble(d);
        return kalibracja("merkator.klb", b);
    }

    // read and set up as a map load does
    c_gps.c_kalibracja kalibracja(String nazwa, ByteBuffer b) throws Exception {
        File klb = new File(app.getFilesDir(), nazwa);
        Files.write(klb.toPath(), b.array());
        // c_kalibracja is an inner class, so it needs a c_gps instance to be built.
        c_gps.c_kalibracja k = new c_gps().new c_kalibracja();
        k.czytaj_punkty_kalibracji(klb.getPath());
        // Coefficients are computed after the points are read, in the same order a map load uses.
        k.licz_wsp_st();
        return k;
    }
}
