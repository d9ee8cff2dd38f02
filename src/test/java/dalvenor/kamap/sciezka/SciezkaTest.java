/*
 * Robolectric tests drive the track screens the way a user would: each test opens the track menu
 * from the main menu with the Ekrany helpers, taps its rows and buttons, then checks the shared
 * track in c_Opcje.gpsOpcje.sciezka and the GPX files under the paths directory. GPS fixes go
 * through the shadow LocationManager after the main looper's clock is moved on, so the GPS classes
 * see real time gaps between fixes. zapiszSlad writes fixture tracks with the program's own
 * writer, so the tests that open files read the format the program itself produces. Every test
 * depends on setUp granting fine location and starting the program first.
 */
package dalvenor.kamap.sciezka;

import static dalvenor.kamap.sciezka.Ekrany.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import dalvenor.kamap.ProgramTestowy;
import dalvenor.kamap.menu.c_act_menuSciezki;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

/** Track jobs, each from the main menu's "track" row through c_act_menuSciezki. */
@RunWith(RobolectricTestRunner.class)
// the GPS classes read System.currentTimeMillis(); instrumented, they read the test's clock
@Config(instrumentedPackages = "dalvenor.kamap.gps")
public class SciezkaTest {

    /**
     * Label of the main menu's track row, handed to zMenuGlownego to reach c_act_menuSciezki.
     */
    static final int MENU_SLAD = R.string.menu_slad;

    @Before
    public void setUp() {
        // The grant comes before the program starts, so the location calls made later by wlaczGPS
        // are permitted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ProgramTestowy.start();
    }

    /** A track of the test's own making, saved as paths/<nazwa>.gpx by the program's writer. */
    static File zapiszSlad(String nazwa, double... szerokosci) {
        // A separate c_sciezka object writes the fixture, so the shared track in c_Opcje.gpsOpcje
        // is left as each test sets it.
        c_sciezka s = new c_sciezka("paths/", "sciezka_test", RuntimeEnvironment.getApplication());
        long t = 1700000000000L;
        // Every point has longitude 19.0 and altitude 300. Because t += 10000 runs before each
        // call, the first point gets t + 10000 and the second gets 1700000020000, the time that
        // otworzGpxZastepujeSlad checks.
        for (double sz : szerokosci) s.Dodaj(19.0, sz, 300, 0, 0, t += 10000);
        // ZapiszJakoGPX reports failure with false, and the assert stops the test before it goes
        // on without a file.
        assertTrue(s.ZapiszJakoGPX(nazwa));
        return new File(katalog("paths"), nazwa + ".gpx");
    }

    @Test
    public void rejestracjaPrzyOdczytachGpsIZapisPoZakonczeniu() throws Exception {
        c_act_menuSciezki menu = zMenuGlownego(MENU_SLAD, c_act_menuSciezki.class);
        c_Opcje.gpsOpcje.gpsService = false;
        c_Opcje.gpsOpcje.wlaczGPS();

        // Row 0 switches recording: this tap starts it and the second tap below stops it.
        wiersz(menu, 0);
        assertTrue(c_Opcje.gpsOpcje.rejestruj_sciezke);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // 7 fixes 10 s apart; c_gpsOpcje keeps a fix only if its speed is plausible, which the
        // first can't show
        for (int i = 0; i < 7; i++) fix(lm, 50.0 + 0.001 * (i + 1), 300 + i);
        // The count is read before the stop, so it can be compared with the number of points
        // written to the file.
        int zapisane = c_Opcje.gpsOpcje.sciezka.sciezka.size();
        assertEquals(6, zapisane);

        // stop: the menu asks whether to save, "zapisz" opens the save screen
        wiersz(menu, 0);
        assertFalse(c_Opcje.gpsOpcje.rejestruj_sciezke);
        // The save question is the newest dialog, and its left button is the answer that opens the
        // save screen.
        Dialog pytanie = ShadowDialog.getLatestDialog();
        pytanie.findViewById(R.id.button_left).performClick();
        // idle runs the work that the click posted, so nastepny can find the save screen that was
        // started.
        idle();
        final c_act_sciezka_zapisz zapisz = nastepny(menu, c_act_sciezka_zapisz.class);
        ((EditText) zapisz.findViewById(R.id.entry)).setText("spacer");
        klik(zapisz, R.id.zapisz_sciezka);
        // The save finishes in the background, so czekaj polls until the screen finishes before
        // the file is read.
        czekaj(() -> zapisz.isFinishing());

        String gpx = new String(Files.readAllBytes(new File(katalog("paths"), "spacer.gpx").toPath()), "UTF-8");
        // Splitting on "<trkpt " gives one more piece than there are points, hence the minus one.
        assertEquals(zapisane, gpx.split("<trkpt ").length - 1);
        // This is the fix with i = 3: latitude 50.0 + 0.001 * 4 = 50.004 and altitude 300 + 3 =
        // 303.
        assertTrue(gpx, gpx.contains("lat=\"50.004\" lon=\"19.0\"> <ele>303</ele>"));
        assertEquals("tak", wynikWyjdz(zapisz));
        // wynik hands the save screen's result back to the menu, which then closes itself.
        wynik(menu, zapisz);
        assertTrue("a save closes the track menu", menu.isFinishing());
    }

    static void fix(LocationManager lm, double sz, double wys) {
        // Each fix comes 10 s of looper time after the last one. Because the GPS package is
        // instrumented, its clock moves too. Steps of 0.001 deg of latitude, about 111 m, in 10 s
        // give about 11 m/s, a speed the program accepts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(sz);
        l.setLongitude(19.0);
        l.setAltitude(wys);
        l.setAccuracy(5);
        // The fix is stamped with the advanced clock, so its time agrees with the time the GPS
        // classes read.
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
        // idle delivers the location callbacks before the caller checks the track.
        idle();
    }

    @Test
    public void otworzGpxZastepujeSlad() throws Exception {
        zapiszSlad("wycieczka", 50.01, 50.02, 50.03);
        c_act_menuSciezki menu = zMenuGlownego(MENU_SLAD, c_act_menuSciezki.class);
        c_Opcje.gpsOpcje.gpsService = false;
        c_Opcje.gpsOpcje.wlaczGPS();
        // Row 3 opens the screen that loads a track file.
        wiersz(menu, 3);
        final c_act_sciezka_otworz otworz = nastepny(menu, c_act_sciezka_otworz.class);
        wybierz((Spinner) otworz.findViewById(R.id.spinner), "wycieczka");
        klik(otworz, R.id.otworz);
        // The open finishes on a worker thread, so the checks wait until the screen is finishing.
        czekaj(() -> otworz.isFinishing());

        c_sciezka s = c_Opcje.gpsOpcje.sciezka;
        assertEquals(3, s.sciezka.size());
        // The loaded points keep their file order, altitude and time. The second point's time
        // 1700000020000 comes from zapiszSlad's 10 s steps.
        assertEquals("file order kept", 50.01, s.sciezka.get(0).szerokosc, 1e-9);
        assertEquals(50.03, s.sciezka.get(2).szerokosc, 1e-9);
        assertEquals(300, s.sciezka.get(1).wysokosc);
        assertEquals(1700000020000.0, s.sciezka.get(1).czas_rejestracji, 0);
        assertEquals("nie", wynikWyjdz(otworz));
        // the open stops and restarts GPS on its worker thread: fixes still arrive
        fix((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE), 50.04, 300);
        // The new fix reaches sz_gpsOpcje, which shows the location listener works again after the
        // restart.
        assertEquals(50.04, c_Opcje.gpsOpcje.sz_gpsOpcje, 1e-9);
    }

    @Test
    public void otworzPoZmianieNaPustyFormatZostawiaSlad() throws Exception {
        zapiszSlad("wycieczka", 50.01, 50.02);
        c_sciezka slad = c_Opcje.gpsOpcje.sciezka;
        // DodajZapisz also writes the point to the track's temp file, whose survival the last
        // assert checks.
        slad.DodajZapisz(19.0, 50.0, 300, 0, 0, 1);
        c_act_menuSciezki menu = zMenuGlownego(MENU_SLAD, c_act_menuSciezki.class);
        wiersz(menu, 3);
        c_act_sciezka_otworz otworz = nastepny(menu, c_act_sciezka_otworz.class);
        wybierz((Spinner) otworz.findViewById(R.id.spinner), "wycieczka");
        // Only a GPX fixture exists, so after switching to KML there is no file to open and the
        // tap must change nothing.
        klik(otworz, R.id.kml);
        klik(otworz, R.id.otworz);
        // assertSame proves the shared track object was not replaced.
        assertSame(slad, c_Opcje.gpsOpcje.sciezka);
        assertTrue("the unsaved track's temp file stays", slad.zobaczCzyJestPlikTemp());
    }

    @Test
    public void skasujPlikSladu() throws Exception {
        File f = zapiszSlad("stary", 50.01, 50.02);
        // A second file shows that the delete removes only the chosen one.
        File zostaje = zapiszSlad("nowy", 50.01, 50.02);
        c_act_menuSciezki menu = zMenuGlownego(MENU_SLAD, c_act_menuSciezki.class);
        wiersz(menu, 5);
        c_act_sciezka_skasuj skasuj = nastepny(menu, c_act_sciezka_skasuj.class);
        Spinner lista = skasuj.findViewById(R.id.spinner);
        assertEquals(2, lista.getCount());
        wybierz(lista, "stary");
        klik(skasuj, R.id.otworz);
        // tak confirms the delete question.
        tak();
        assertFalse(f.exists());
        assertTrue(zostaje.exists());
        assertEquals("the list is read again", 1, lista.getCount());
    }

    @Test
    public void nowySladUsuwaPunkty() {
        // One point, so that the reset to an empty track can be seen.
        c_Opcje.gpsOpcje.sciezka.DodajZapisz(19.0, 50.0, 300, 0, 0, 1);
        c_act_menuSciezki menu = zMenuGlownego(MENU_SLAD, c_act_menuSciezki.class);
        // Row 1 starts a new track, and tak confirms throwing away the current points.
        wiersz(menu, 1);
        tak();
        assertEquals(0, c_Opcje.gpsOpcje.sciezka.sciezka.size());
        assertTrue(menu.isFinishing());
        assertEquals("tak", wynikWyjdz(menu));
    }

    @Test
    public void ekranPlikuSladuTworzyNowySladLubNicNieZmienia() {
        // The track-file row of the main menu opens c_act_sciezka_nowa directly. anuluj keeps this
        // point and utworz clears it.
        c_Opcje.gpsOpcje.sciezka.DodajZapisz(19.0, 50.0, 300, 0, 0, 1);
        c_act_sciezka_nowa nowa = zMenuGlownego(R.string.menu_plik_sladu, c_act_sciezka_nowa.class);
        klik(nowa, R.id.anuluj);
        assertTrue(nowa.isFinishing());
        assertEquals(1, c_Opcje.gpsOpcje.sciezka.sciezka.size());

        nowa = zMenuGlownego(R.string.menu_plik_sladu, c_act_sciezka_nowa.class);
        klik(nowa, R.id.utworz);
        assertTrue(nowa.isFinishing());
        assertEquals(0, c_Opcje.gpsOpcje.sciezka.sciezka.size());
    }

    @Test
    public void komputerSladuPokazujeDlugoscICzas() {
        long t = 1700000000000L;
        // 3 points 0.01 deg apart along a meridian: 2 x 1.11 km
        for (int i = 0; i < 3; i++) c_Opcje.gpsOpcje.sciezka.Dodaj(19.0, 50.0 + 0.01 * i, 300, 0, 0, t + 600000 * i);
        c_act_menuSciezki menu = zMenuGlownego(MENU_SLAD, c_act_menuSciezki.class);
        wiersz(menu, 2);
        Activity komputer = nastepny(menu, c_act_sciezka_komputer.class);
        // Looper time passes so the work the screen posts can fill its text fields before they are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        String dlugosc = ((TextView) komputer.findViewById(R.id.text_dl_sciezki)).getText().toString();
        // The comma is turned into a dot to allow for a locale's decimal separator. Two legs of
        // about 1.11 km each give about 2.22 km.
        assertTrue(dlugosc, dlugosc.replace(',', '.').startsWith("2.22"));
        assertEquals("0:20", ((TextView) komputer.findViewById(R.id.text_czas_podrozy)).getText().toString());
    }
}
