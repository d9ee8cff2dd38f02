/*
 * Exercises waypoint jobs end to end by driving screens through Ekrany. The jobs run from the map
 * screen's new-point button and the save question it raises, through the main menu's open, browse
 * and delete rows, to the go-to compass. Each test starts from ProgramTestowy.start() and works on
 * the shared list c_Opcje.gpsOpcje.punkty, with files in the Kamap/waypoints folder. Screens
 * opened for result are created with nastepny. Their results go back with wynik, child first, so
 * each parent sees its child's result before passing its own up.
 */
package dalvenor.kamap.sciezka;

import static dalvenor.kamap.sciezka.Ekrany.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import dalvenor.kamap.ProgramTestowy;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

/**
 * Waypoint jobs from the map screen: its "new point" button (then its save question), and the main menu
 * "open", "browse" and "delete" rows.
 */
@RunWith(RobolectricTestRunner.class)
public class PunktyTest {

    /**
     * Rows are found by these title strings, not by position, so the tests survive a reordered
     * menu.
     */
    static final int MENU_OTWORZ = R.string.menu_punkty_otworz, MENU_PRZEGLADAJ = R.string.menu_punkty_przegladaj,
            MENU_SKASUJ = R.string.menu_punkty_skasuj;

    @Before
    public void setUp() {
        ProgramTestowy.start();
    }

    /**
     * The shared list that the waypoint screens read and change.
     */
    static c_punkty punkty() {
        return c_Opcje.gpsOpcje.punkty;
    }

    /** A waypoint GPX file of the test's own making, each wpt ending with its desc (no whitespace), as the program writes it. */
    // the "open points" screen from the main menu: choose the file, open, the screen closes
    static void otworzPlik(String nazwa) throws Exception {
        // The screen is reached through the map and the main menu, as a user reaches it. Its
        // spinner lists each file by its bare name, without the extension.
        c_act_punkty_otworz otworz = zMenuGlownego(MENU_OTWORZ, c_act_punkty_otworz.class);
        wybierz((Spinner) otworz.findViewById(R.id.spinner), nazwa);
        klik(otworz, R.id.otworz);
        // czekaj polls up to 500 times at 10 ms, running the looper in between, until the screen
        // closes.
        czekaj(() -> otworz.isFinishing());
    }

    /**
     * Writes two points, with the ampersand in the first desc escaped, so reading must unescape
     * it.
     */
    static File plikGpx(String nazwa) throws Exception {
        File f = new File(katalog("waypoints"), nazwa + ".gpx");
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><gpx version=\"1.0\" xmlns=\"http://www.topografix.com/GPX/1/0\">"
                    + "<wpt lat=\"50.05\" lon=\"19.94\"><name>Rynek</name><desc>centrum &amp; sukiennice</desc></wpt>"
                    + "<wpt lat=\"50.054\" lon=\"19.935\"><name>Wawel</name><desc>zamek</desc></wpt></gpx>").getBytes("UTF-8"));
        }
        return f;
    }

    @Test
    public void nowyPunktZMapyIZapisDoGpx() throws Exception {
        // p1 is taken in advance, so the new-point screen must offer the next name, p2.
        punkty().DodajZapisz("p1", "", 19.0, 50.0, 0, 0);
        klik(mapa(), R.id.button_nowy_pukt);
        c_act_punkty_nowy nowy = nastepny(mapa, c_act_punkty_nowy.class);
        assertEquals("the first free name", "p2", ((EditText) nowy.findViewById(R.id.entry)).getText().toString());
        ((EditText) nowy.findViewById(R.id.szerokosc)).setText("49.2506");
        ((EditText) nowy.findViewById(R.id.dlugosc)).setText("19.9339");
        klik(nowy, R.id.ok);
        // Index 1, because p1 sits at 0. The point is already in the list before the result is
        // handed back.
        c_punkty.waypoint w = punkty().punkty.get(1);
        assertEquals("p2", w.nazwa);
        assertEquals(49.2506, w.szerokosc, 1e-6);
        assertEquals(19.9339, w.dlugosc, 1e-6);
        // The funkcja extra tells the map screen what happened. Once wynik hands it back, the save
        // question follows.
        assertEquals("nowy_punkt", wynikFunkcja(nowy));

        // the map asks (after 1 s) whether to save the points, and opens the save screen
        wynik(mapa, nowy);
        // 1100 ms covers the 1 s delay before the question shows. button_left is the answer that
        // opens the save screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_left).performClick();
        idle();
        final c_act_punkty_zapisz zapisz = nastepny(mapa, c_act_punkty_zapisz.class);
        ((EditText) zapisz.findViewById(R.id.entry)).setText("tatry");
        klik(zapisz, R.id.ok);
        czekaj(() -> zapisz.isFinishing());
        String gpx = new String(Files.readAllBytes(new File(katalog("waypoints"), "tatry.gpx").toPath()), "UTF-8");
        // An empty description is still written as an empty desc element.
        assertTrue(gpx, gpx.contains("<wpt lat=\"49.2506\" lon=\"19.9339\"><name>p2</name><desc></desc></wpt>"));
        // Saving remembers the file name in c_Opcje.nazwa_pliku_waypoint.
        assertEquals("the name is offered next time", "tatry", c_Opcje.nazwa_pliku_waypoint);
    }

    @Test
    public void nowyPunktOZajetejNazwieOdrzucony() {
        punkty().DodajZapisz("p1", "", 19.0, 50.0, 0, 0);
        // Built directly, not from the map, since only the name check is under test.
        c_act_punkty_nowy nowy = Robolectric.buildActivity(c_act_punkty_nowy.class).setup().get();
        ((EditText) nowy.findViewById(R.id.entry)).setText("p1");
        klik(nowy, R.id.ok);
        // The duplicate name adds nothing and keeps the screen open.
        assertEquals(1, punkty().punkty.size());
        assertFalse(nowy.isFinishing());
    }

    @Test
    public void zapisGpxZnakiSpecjalne() throws Exception {
        punkty().DodajZapisz("Rynek", "centrum & <sukiennice>", 19.94, 50.05, 0, 0);
        assertTrue(punkty().ZapiszJakoGPX("krakow"));
        String gpx = new String(Files.readAllBytes(new File(katalog("waypoints"), "krakow.gpx").toPath()), "UTF-8");
        // &, < and > in a description are written as entities.
        assertTrue(gpx, gpx.contains("<desc>centrum &amp; &lt;sukiennice&gt;</desc>"));
    }

    @Test
    public void otworzPunktyGpxZOpisami() throws Exception {
        plikGpx("krakow");
        otworzPlik("krakow");
        assertEquals(2, punkty().punkty.size());
        assertEquals("Rynek", punkty().punkty.get(0).nazwa);
        // The &amp; entity comes back as a plain &.
        assertEquals("the last child (desc) is read", "centrum & sukiennice", punkty().punkty.get(0).opis);
        assertEquals("zamek", punkty().punkty.get(1).opis);
        assertEquals(50.054, punkty().punkty.get(1).szerokosc, 1e-9);
    }

    @Test
    public void otworzPunktyGpxBezNazwy() throws Exception {
        // GPX lets a wpt go without a name
        File f = new File(katalog("waypoints"), "bez_nazwy.gpx");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), ("<gpx version=\"1.0\">"
                + "<wpt lat=\"50.05\" lon=\"19.94\"><desc>centrum</desc></wpt>"
                + "<wpt lat=\"50.054\" lon=\"19.935\"><name>Wawel</name></wpt></gpx>").getBytes("UTF-8"));
        otworzPlik("bez_nazwy");
        // A wpt without a name is still loaded, and the point after it keeps its own name.
        assertEquals(2, punkty().punkty.size());
        assertEquals("centrum", punkty().punkty.get(0).opis);
        assertEquals("Wawel", punkty().punkty.get(1).nazwa);
    }

    @Test
    public void skasujPlikPunktow() throws Exception {
        File f = plikGpx("stare");
        c_act_punkty_skasuj skasuj = zMenuGlownego(MENU_SKASUJ, c_act_punkty_skasuj.class);
        wybierz((Spinner) skasuj.findViewById(R.id.spinner), "stare");
        klik(skasuj, R.id.otworz);
        // Confirms the delete question the screen raises.
        tak();
        assertFalse(f.exists());
    }

    @Test
    public void skasujPoZmianieNaPustyFormatZostawiaPlik() throws Exception {
        File f = plikGpx("stare");
        c_act_punkty_skasuj skasuj = zMenuGlownego(MENU_SKASUJ, c_act_punkty_skasuj.class);
        wybierz((Spinner) skasuj.findViewById(R.id.spinner), "stare");
        // Switches the listing to KML; no KML files exist, so nothing is chosen for deletion.
        klik(skasuj, R.id.kml);
        klik(skasuj, R.id.otworz);
        tak();
        assertTrue("no kml file is listed, so the gpx file stays", f.exists());
    }

    @Test
    public void przegladajPokazPunktNaMapie() {
        punkty().DodajZapisz("Rynek", "", 19.94, 50.05, 0, 0);
        punkty().DodajZapisz("Wawel", "", 19.935, 50.054, 0, 0);
        // Opened step by step, since glowne is needed later to pass the result on to the map.
        Activity glowne = menuGlowne();
        pozycja(glowne, MENU_PRZEGLADAJ);
        c_act_punkty_przegladaj przegladaj = nastepny(glowne, c_act_punkty_przegladaj.class);
        wybierz((Spinner) przegladaj.findViewById(R.id.spinner), "Wawel");
        // pokaz moves the map centre in c_Opcje at once, before any result goes back.
        klik(przegladaj, R.id.pokaz);
        assertEquals(50.054, c_Opcje.mapaSzerokosc, 1e-9);
        assertEquals(19.935, c_Opcje.mapaDlugosc, 1e-9);
        // Results go back child first: from the browse screen to the main menu, then from the main
        // menu to the map. The map's handling must not move the centre off the point.
        wynik(glowne, przegladaj);
        assertEquals("the map screen is told to show the point", "pokaz_punkt", wynikFunkcja(glowne));
        wynik(mapa, glowne);
        assertEquals("the map stays on the point", 50.054, c_Opcje.mapaSzerokosc, 1e-9);
    }

    @Test
    public void idzDoPunktuZKompasem() {
        punkty().DodajZapisz("Rynek", "", 19.94, 50.05, 0, 0);
        punkty().DodajZapisz("Szczyt", "", 19.94, 50.15, 0, 0);
        c_act_punkty_przegladaj przegladaj = zMenuGlownego(MENU_PRZEGLADAJ, c_act_punkty_przegladaj.class);
        // The centre is put on Rynek, and the magnetic compass option is turned off.
        c_Opcje.mapaSzerokosc = 50.05;
        c_Opcje.mapaDlugosc = 19.94;
        c_Opcje.kompasMagnetyczny = false;
        wybierz((Spinner) przegladaj.findViewById(R.id.spinner), "Szczyt");
        klik(przegladaj, R.id.idzDo);
        assertTrue(c_Opcje.wyswietlaj_idz_do);
        // The index of Szczyt in the list, 1, because Rynek is at 0.
        assertEquals(1, c_Opcje.numer_punktu_idz_do);
        Activity kompas = nastepny(przegladaj, c_act_punkty_idzdo.class);
        // Two seconds of looper time let the compass screen run its scheduled work. A decimal
        // comma is then turned into a point, so the locale's separator doesn't affect the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // 0.1 deg north of the map centre (no GPS fix): 11.12 km
        assertEquals("11.12 km", ((TextView) kompas.findViewById(R.id.text_odleglosc_do)).getText().toString().replace(',', '.'));
    }
}
