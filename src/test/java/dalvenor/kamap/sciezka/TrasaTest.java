/*
 * Robolectric tests of the route screens: building a route on the map, saving, opening and
 * deleting route files under the road directory, the route computer, and the sound warning when a
 * fix is off the route. Route points live in the shared c_Opcje.gpsOpcje.trasa, which trasa()
 * fills with three points. Warnings are observed through ShadowMediaPlayer. odtwarzacze registers
 * the warning sounds and collects every player created after it, gpsPoTrasie turns on guidance and
 * GPS, and fix sends one location. tearDown clears the static create listener so one test's list
 * does not keep growing in the next.
 */
package dalvenor.kamap.sciezka;

import static dalvenor.kamap.sciezka.Ekrany.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import dalvenor.kamap.ProgramTestowy;
import dalvenor.kamap.menu.c_act_menuTrasy;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

/** Route jobs, each from the main menu's "route" row through c_act_menuTrasy. */
@RunWith(RobolectricTestRunner.class)
public class TrasaTest {

    /**
     * Label of the main menu's route row, used with zMenuGlownego and pozycja.
     */
    static final int MENU_TRASA = R.string.menu_trasa;

    @Before
    public void setUp() {
        // The grant comes before the start so the GPS tests can receive fixes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ProgramTestowy.start();
    }

    @After
    public void tearDown() {
        // setCreateListener is static on the shadow, so the listener from odtwarzacze would
        // otherwise outlive its test.
        ShadowMediaPlayer.setCreateListener(null);
    }

    /** Route 50.00,19.00 -> 50.01,19.01 -> 50.02,19.02 in the shared route object. */
    static void trasa() {
        // DodajZapisz takes longitude first, then latitude, as the lon,lat order in the KML check
        // of zapiszTraseJakoKml shows. Each point steps 0.01 deg in both and has altitude 250.
        for (int i = 0; i < 3; i++) c_Opcje.gpsOpcje.trasa.DodajZapisz(19.0 + 0.01 * i, 50.0 + 0.01 * i, 250, 0, 0, 0);
    }

    @Test
    public void nowaTrasaEdycjaNaMapieIPytanieOZapis() throws Exception {
        trasa();
        Activity glowne = menuGlowne();
        pozycja(glowne, MENU_TRASA);
        c_act_menuTrasy menu = nastepny(glowne, c_act_menuTrasy.class);
        // Row 2 starts a new route, and tak confirms clearing the old points.
        wiersz(menu, 2);
        tak();
        assertEquals(0, c_Opcje.gpsOpcje.trasa.sciezka.size());
        assertEquals("edycja_trasy", wynikFunkcja(menu));
        // The menu's result goes to the main menu, then the main menu's result goes to the map
        // screen, which switches to route editing.
        wynik(glowne, menu);
        wynik(mapa, glowne);
        // the map is in route editing: taps add points, the end button asks to save
        assertEquals(View.VISIBLE, mapa.findViewById(R.id.button_komiec).getVisibility());
        mapa.dodaj_punk_trasy(100, 100);
        mapa.dodaj_punk_trasy(200, 150);
        mapa.dodaj_punk_trasy(300, 120);
        klik(mapa, R.id.button_komiec);
        // the route's temp file holds every point, the first one too
        c_sciezka tmp = new c_sciezka("road/", "droga1", RuntimeEnvironment.getApplication());
        assertTrue(tmp.wczytajTempDoPamieci());
        assertEquals(3, tmp.sciezka.size());
        // The left button accepts the save question and opens the save screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_left).performClick();
        idle();
        c_act_trasy_zapisz zapisz = nastepny(mapa, c_act_trasy_zapisz.class);
        // The default file name is the current date as yyyyMMdd. It is built the same way here, so
        // the check holds on any day.
        assertEquals(new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date()),
                ((EditText) zapisz.findViewById(R.id.entry)).getText().toString());
    }

    @Test
    public void zapiszTraseJakoKml() throws Exception {
        trasa();
        c_act_menuTrasy menu = zMenuGlownego(MENU_TRASA, c_act_menuTrasy.class);
        wiersz(menu, 3);
        final c_act_trasy_zapisz zapisz = nastepny(menu, c_act_trasy_zapisz.class);
        // KML is chosen before the name, so the file is written as na_szczyt.kml.
        klik(zapisz, R.id.kml);
        ((EditText) zapisz.findViewById(R.id.entry)).setText("na_szczyt");
        klik(zapisz, R.id.zapisz_sciezka);
        czekaj(() -> zapisz.isFinishing());
        String kml = new String(Files.readAllBytes(new File(katalog("road"), "na_szczyt.kml").toPath()), "UTF-8");
        // The writer puts each point as lon,lat,alt after a space, including a space right after
        // the opening tag.
        assertTrue(kml, kml.contains("<coordinates> 19.0,50.0,250 19.01,50.01,250 19.02,50.02,250</coordinates>"));
        assertEquals("tak", wynikWyjdz(zapisz));
    }

    @Test
    public void zlaNazwaPlikuNieZapisuje() {
        trasa();
        c_act_menuTrasy menu = zMenuGlownego(MENU_TRASA, c_act_menuTrasy.class);
        wiersz(menu, 3);
        c_act_trasy_zapisz zapisz = nastepny(menu, c_act_trasy_zapisz.class);
        ((EditText) zapisz.findViewById(R.id.entry)).setText("na szczyt.gpx");
        klik(zapisz, R.id.zapisz_sciezka);
        assertFalse(zapisz.isFinishing());
        String[] pliki = katalog("road").list();
        // list() returns null when the road directory was never created.
        assertTrue(pliki == null || pliki.length == 0);
    }

    @Test
    public void otworzTraseKml() throws Exception {
        c_sciezka s = new c_sciezka("road/", "droga_test", RuntimeEnvironment.getApplication());
        for (int i = 0; i < 3; i++) s.Dodaj(19.0 + 0.01 * i, 50.0 + 0.01 * i, 250 + i, 0, 0, 0);
        // The KML fixture has altitudes 250, 251 and 252, so the last point's 252 can be traced
        // through the load.
        assertTrue(s.ZapiszJakoKML("petla"));
        // The reversed flag is set first, so the test can show that opening a route clears it.
        c_Opcje.gpsOpcje.odwrocona_trasa = true;

        c_act_menuTrasy menu = zMenuGlownego(MENU_TRASA, c_act_menuTrasy.class);
        wiersz(menu, 0);
        final c_act_trasy_otworz otworz = nastepny(menu, c_act_trasy_otworz.class);
        // KML is chosen before the pick, so the spinner lists the KML files.
        klik(otworz, R.id.kml);
        wybierz((Spinner) otworz.findViewById(R.id.spinner), "petla");
        klik(otworz, R.id.otworz);
        czekaj(() -> otworz.isFinishing());
        c_sciezka t = c_Opcje.gpsOpcje.trasa;
        assertEquals(3, t.sciezka.size());
        // The points keep file order: the first point has latitude 50.0, the last has longitude
        // 19.02 and altitude 252.
        assertEquals(50.0, t.sciezka.get(0).szerokosc, 1e-9);
        assertEquals(19.02, t.sciezka.get(2).dlugosc, 1e-9);
        assertEquals(252, t.sciezka.get(2).wysokosc);
        assertFalse(c_Opcje.gpsOpcje.odwrocona_trasa);
    }

    @Test
    public void skasujPlikTrasy() {
        c_sciezka s = new c_sciezka("road/", "droga_test", RuntimeEnvironment.getApplication());
        s.Dodaj(19.0, 50.0, 250, 0, 0, 0);
        // A one-point GPX fixture in road, the file the delete screen must remove.
        assertTrue(s.ZapiszJakoGPX("do_usuniecia"));
        c_act_menuTrasy menu = zMenuGlownego(MENU_TRASA, c_act_menuTrasy.class);
        // Row 4 opens the route delete screen, and tak confirms it.
        wiersz(menu, 4);
        c_act_trasy_skasuj skasuj = nastepny(menu, c_act_trasy_skasuj.class);
        wybierz((Spinner) skasuj.findViewById(R.id.spinner), "do_usuniecia");
        klik(skasuj, R.id.otworz);
        tak();
        assertFalse(new File(katalog("road"), "do_usuniecia.gpx").exists());
    }

    @Test
    public void komputerTrasyDlugoscIPozostalyCzas() {
        trasa();
        c_act_menuTrasy menu = zMenuGlownego(MENU_TRASA, c_act_menuTrasy.class);
        // the map is centred on the route's middle point
        c_Opcje.mapaSzerokosc = 50.01;
        c_Opcje.mapaDlugosc = 19.01;
        // The average speed the computer uses to turn distances into times.
        c_Opcje.predkosc_srednia = 4.0;
        wiersz(menu, 1);
        Activity komputer = nastepny(menu, c_act_trasy_komputer.class);
        // liczba reads a text field as a number, so distances can be compared with a tolerance.
        double cala = liczba(komputer, R.id.text_dl_trasy);
        double pozostalo = liczba(komputer, R.id.text_poz_odleglosc);
        // 0.01 deg N + 0.01 deg E at 50 N: about 1.35 km a leg
        assertEquals(2.7, cala, 0.05);
        assertEquals("half the route is left", cala / 2, pozostalo, 0.01);
        // at 4 km/h: the whole route and the half left, in h:mm
        assertEquals(czas(cala / 4), ((TextView) komputer.findViewById(R.id.text_czas_trasy)).getText().toString());
        assertEquals(czas(pozostalo / 4), ((TextView) komputer.findViewById(R.id.text_poz_czas)).getText().toString());
    }

    static String czas(double godziny) {
        // Minutes are cut, not rounded, to match the screen. For example, 2.7 km / 4 = 0.675 h =
        // 40.5 min becomes 40, which gives "0:40".
        int min = (int) (godziny * 60);
        return min / 60 + ":" + String.format("%02d", min % 60);
    }

    static double liczba(Activity a, int id) {
        // The comma is turned into a dot so parseDouble accepts a locale's decimal comma.
        return Double.parseDouble(((TextView) a.findViewById(id)).getText().toString().replace(',', '.'));
    }

    /** The players the program creates from now on; the six warning sounds are known to the media shadow. */
    static List<MediaPlayer> odtwarzacze() {
        final List<MediaPlayer> lista = new ArrayList<>();
        // Each sound gets a media info with a 250 ms duration and no preparation delay, so the
        // shadow player can take these data sources.
        for (int id : new int[] {R.raw.d1, R.raw.d2, R.raw.d3, R.raw.dc1, R.raw.dc2, R.raw.dc3})
            ShadowMediaPlayer.addMediaInfo(dzwiek(id), new ShadowMediaPlayer.MediaInfo(250, 0));
        // Every player the program creates from now on is added to the list, so a test can count
        // the warnings played.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> lista.add(mp));
        return lista;
    }

    static DataSource dzwiek(int id) {
        // This is the android.resource URI form that the data source check in
        // ostrzezenieDzwiekiemPoZejsciuZTrasy compares against.
        return DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + id);
    }

    /** Route guidance switched on in the settings (preference "nawiguj", read at start), GPS on, a route loaded. */
    LocationManager gpsPoTrasie() {
        // The preference is committed before the second start because it is read at start. This
        // start overrides the one in setUp.
        RuntimeEnvironment.getApplication().getSharedPreferences("preferencje", 0).edit().putBoolean("nawiguj", true).commit();
        ProgramTestowy.start();
        // The route is filled after the restart, so it is in place when the fixes arrive.
        trasa();
        c_Opcje.gpsOpcje.gpsService = false;
        c_Opcje.gpsOpcje.wlaczGPS();
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void ostrzezenieDzwiekiemPoZejsciuZTrasy() {
        List<MediaPlayer> grane = odtwarzacze();
        fix(gpsPoTrasie(), 50.01, 19.03); // about 1.4 km east of the route
        // A single off-route fix creates exactly one player.
        assertEquals(1, grane.size());
        ShadowMediaPlayer odtwarzacz = shadowOf(grane.get(0));
        // settings dzwiek = 1, glosnosc = 1 pick d2
        assertEquals(dzwiek(R.raw.d2), odtwarzacz.getDataSource());
        // STARTED shows that the sound really plays, not only that the player was created.
        assertEquals(ShadowMediaPlayer.State.STARTED, odtwarzacz.getState());
    }

    @Test
    public void naTrasieBezOstrzezenia() {
        List<MediaPlayer> grane = odtwarzacze();
        fix(gpsPoTrasie(), 50.0105, 19.0095); // about 10 m off the route
        assertEquals(0, grane.size());
    }

    @Test
    public void tuzZaKoncemTrasyBezOstrzezenia() {
        List<MediaPlayer> grane = odtwarzacze();
        // No warning for a point just past the route's last point.
        fix(gpsPoTrasie(), 50.0201, 19.0201); // about 13 m past the route's last point
        assertEquals(0, grane.size());
    }

    static void fix(LocationManager lm, double sz, double dl) {
        // Looper time moves on 11 s before each fix. Only position is set here, with no altitude.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(sz);
        l.setLongitude(dl);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
        idle();
    }
}
