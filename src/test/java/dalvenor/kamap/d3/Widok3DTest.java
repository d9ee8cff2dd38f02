/*
 * Robolectric tests of the 3D path. They cover downloading elevation data from a local StubServer
 * through the download screens and service, building the map's .kal elevation file from a
 * wysokosci.bin grid, and drawing single frames. siatka builds the grid, and most tests write it
 * into Kamap/maps before opening the view. otworzWidok3D follows the map screen's 3D button to
 * D3Activity and waits for its GL view. klatka drives the renderer's surface callbacks with a GL10
 * proxy that records every call as its name followed by its numeric arguments. Assertions then
 * count recorded draw calls. The static flags c_Opcje.widok3Daktywny and D3Activity.posMarkerValue
 * outlive the activities, so stop() resets them after each test.
 */
package dalvenor.kamap.d3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static dalvenor.kamap.pobieranie_map.PobieranieMapTest.czekaj;
import static dalvenor.kamap.pobieranie_map.PobieranieMapTest.otworz;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import dalvenor.kamap.ProgramTestowy;
import dalvenor.kamap.d3.pobierz.c_act_pobierz_lista_map;
import dalvenor.kamap.d3.pobierz.c_act_pobierz_stan_pobierania;
import dalvenor.kamap.d3.pobierz.c_act_pobierz_start;
import dalvenor.kamap.d3.pobierz.c_pobierz_Opcje;
import dalvenor.kamap.d3.pobierz.c_pobierz_serwis;
import dalvenor.kamap.pobieranie_map.PobieranieMapTest;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.kamap_pro.KamapTest;
import dalvenor.kamap_pro.c_act_kamap;
import dalvenor.seemap.R;
import stub.StubServer;

/** Dane wysokości z serwera zastępczego, plik wysokości mapy (.kal) i widok 3D z jedną klatką. */
@RunWith(RobolectricTestRunner.class)
public class Widok3DTest {

    /**
     * Holds the folder the stub server serves files from, and is removed after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    /**
     * Kamap/maps on external storage, where a downloaded wysokosci.bin must end up and where the
     * tests place the grid directly.
     */
    private File mapy;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        mapy = new File(Environment.getExternalStorageDirectory(), "Kamap/maps");
        mapy.mkdirs();
        ProgramTestowy.start(); // mapa dolaczona do programu (pl_mala)
        // Each test gets a new c_pobierz_Opcje in the static field, so download settings from an
        // earlier test do not carry over.
        c_Opcje.pobierz_Opcje_wysokosci = new c_pobierz_Opcje();
        // Registers 100000 blocks in every count for external storage, so free space queries made
        // before downloading or building files do not see an empty disk.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    @After
    public void stop() {
        c_Opcje.widok3Daktywny = false;
        D3Activity.posMarkerValue = "0";
    }

    /**
     * Siatka wysokości z zapasem wokół mapy dołączonej do programu (49.2-49.4 N, 19.8-20.1 E): 49.1-49.5 N,
     * 19.7-20.2 E co 0.002°,
     * wysokość rośnie o 4 m na kolumnę (na wschód) i o 2 m na wiersz (na południe).
     */
    static byte[] siatka() {
        // 250 columns of 0.002 degrees span 19.7 to 20.2 E, and 200 rows span 49.5 down to 49.1 N,
        // leaving margin around the bundled map.
        int kolumny = 250, wiersze = 200;
        // A 32-byte header (three doubles and two ints) is followed by one 2-byte height per cell:
        // 250 * 200 * 2 = 100000 bytes.
        ByteBuffer b = ByteBuffer.allocate(32 + kolumny * wiersze * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The header holds the north edge, the west edge, the step, and then the column and row
        // counts.
        b.putDouble(49.5).putDouble(19.7).putDouble(0.002).putInt(kolumny).putInt(wiersze);
        for (int k = 0; k < wiersze; k++)
            for (int j = 0; j < kolumny; j++) b.putShort((short) (300 + 4 * j + 2 * k));
        return b.array();
    }

    @Test
    public void daneWysokosciZSerweraLadujaWKataloguMap() throws Exception {
        // The stub server listens on the port of the kamap_lista_wysokosci address, so the
        // program's requests reach it.
        int port = Uri.parse(app.getString(R.string.kamap_lista_wysokosci)).getPort();
        StubServer serwer = new StubServer(tmp.newFolder("serwer"), port);
        try {
            // The served package folder; its wysokosci.bin is what the download must copy
            // unchanged.
            File pakiet = new File(serwer.folder, "wysokosci/polska");
            pakiet.mkdirs();
            Files.write(new File(pakiet, "wysokosci.bin").toPath(), siatka());

            // przycisk 3D ekranu mapy bez danych wysokosci otwiera ich pobieranie
            c_act_kamap ekran = PobieranieMapTest.ekranMapy();
            ekran.findViewById(R.id.button_3d).performClick();
            c_act_pobierz_start start = otworz(ekran, c_act_pobierz_start.class);
            start.findViewById(R.id.button_pobierz_liste).performClick();
            // lista sama zaczyna pobieranie pierwszego pakietu
            c_act_pobierz_lista_map lista = otworz(start, c_act_pobierz_lista_map.class);
            // The list screen starts c_pobierz_serwis, but Robolectric only records the start, so
            // the test builds the service and starts it itself.
            Intent serwis = shadowOf(app).getNextStartedService();
            assertEquals(c_pobierz_serwis.class.getName(), serwis.getComponent().getClassName());
            c_act_pobierz_stan_pobierania stan = otworz(lista, c_act_pobierz_stan_pobierania.class);
            Robolectric.buildService(c_pobierz_serwis.class, serwis).create().startCommand(0, 1);
            // czekaj polls until the progress screen finishes; every poll advances the main looper
            // by one second so the service's posted work runs.
            czekaj(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return stan.isFinishing();
            });
            assertEquals(app.getString(R.string.d3_pobierz_pobieranie_zakonczone_wysokosci), ShadowToast.getTextOfLatestToast());
            assertArrayEquals(siatka(), Files.readAllBytes(new File(mapy, "wysokosci.bin").toPath()));
            // Once the downloaded grid is in the maps folder, building the map's elevation file
            // must return 1.
            assertTrue(new c_wysokosci().utworz_plik_wysokosci(0.5f) == 1);
        } finally {
            serwer.stop();
        }
    }

    @Test
    public void plikWysokosciMapyBudowanyZSiatkiIOdczytany() throws Exception {
        Files.write(new File(mapy, "wysokosci.bin").toPath(), siatka());
        D3Activity widok = otworzWidok3D(PobieranieMapTest.ekranMapy());
        assertNotNull(widok.glView);

        // The .kal is named after the bundled map pl_mala and lies in that map's folder.
        File kal = new File(c_Opcje.wybranaMapa.sciezka, "pl_mala.kal");
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(kal.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // The header holds two ints for the point grid size, then two floats, the first being
        // 10000.
        int maxPx = b.getInt(), maxPy = b.getInt();
        assertTrue(maxPx >= 10 && maxPy >= 2);
        assertEquals(10000f, b.getFloat(), 0);
        b.getFloat();
        // pierwszy zapisany wiersz jest najbardziej na polnoc; w wierszu wysokosc rosnie o 4 m na kolumne
        short h00 = b.getShort(16), h01 = b.getShort(16 + 6), h10 = b.getShort(16 + 6 * maxPx);
        assertEquals(4, h01 - h00);
        assertEquals(2, h10 - h00);

        // Reading the file back fills arrays indexed as [x][y], with y counting from the south.
        c_wysokosci odczyt = new c_wysokosci();
        assertTrue(odczyt.czytaj_dane());
        assertEquals(maxPx, odczyt.max_px);
        // wiersze odczytane od poludnia: polnocny wiersz jest ostatni i nizszy
        assertTrue(odczyt.wysokosc[0][maxPy - 1] < odczyt.wysokosc[0][0]);
        assertTrue(odczyt.wysokosc[0][0] < odczyt.wysokosc[maxPx - 1][0]);
        assertTrue(odczyt.pol_x[0][0] < odczyt.pol_x[maxPx - 1][0]);
    }

    @Test
    public void widok3DRysujeKlatkeTerenuNiebaIZnacznika() throws Exception {
        Files.write(new File(mapy, "wysokosci.bin").toPath(), siatka());
        c_act_kamap ekran = PobieranieMapTest.ekranMapy();
        // trasa dwoch punktow i miejsce w srodku pokazanej mapy
        float x = c_Opcje.pozycja_m_x, y = c_Opcje.pozycja_m_y;
        c_Opcje.gpsOpcje.trasa.Dodaj(19.95, 49.3, 300, x, y, 1);
        c_Opcje.gpsOpcje.trasa.Dodaj(19.96, 49.31, 300, x + 0.01, y + 0.01, 2);
        c_Opcje.gpsOpcje.punkty.Dodaj("szczyt", "", 19.95, 49.3, x, y);
        List<String> wywolania = klatka(otworzWidok3D(ekran).glView.renderer);

        // niebo i teren: dwa pasy trojkatow z wierzcholkami, tekstura terenu przypieta przed rysowaniem
        long pasy = wywolania.stream().filter(w -> w.startsWith("glDrawArrays " + GL10.GL_TRIANGLE_STRIP + " 0 ")
                && !w.endsWith(" 0")).count();
        assertEquals(2, pasy);
        assertTrue(wywolania.contains("glMatrixMode " + GL10.GL_PROJECTION));
        // gluLookAt applies the camera through glMultMatrixf, so its presence shows that the
        // camera was set.
        assertTrue(wywolania.stream().anyMatch(w -> w.startsWith("glMultMatrixf")));  // kamera: gluLookAt
        // znacznik pozycji (choragiewka) na srodku mapy
        assertTrue(wywolania.contains("glDrawArrays " + GL10.GL_TRIANGLES + " 0 6"));
        // choragiewki poczatku i konca trasy; walce (boki i podstawa): trzy maszty i slupek miejsca
        assertEquals(2, wywolania.stream().filter(w -> w.equals("glDrawArrays " + GL10.GL_TRIANGLES + " 0 3")).count());
        // Eight indexed draws are expected: the sides and bases of the three masts and of the
        // place post.
        assertEquals(8, wywolania.stream().filter(w -> w.startsWith("glDrawElements")).count());
        assertTrue(c_Opcje.widok3Daktywny);
    }

    @Test
    public void opcje3DZMenuZapisaneIUzyteWWidoku() throws Exception {
        Files.write(new File(mapy, "wysokosci.bin").toPath(), siatka());
        D3Opcje opcje = dalvenor.kamap.sciezka.Ekrany.zMenuGlownego(R.string.menu_opcje_3d, D3Opcje.class);
        android.widget.ListView lista = opcje.findViewById(R.id.menu_3d);
        // List item 2 opens the MyPreferenceList settings screen, which is built from the intent
        // the click started.
        shadowOf(lista).performItemClick(2);
        org.robolectric.android.controller.ActivityController<MyPreferenceList> ustawienia = Robolectric.buildActivity(
                MyPreferenceList.class, shadowOf(opcje).getNextStartedActivity()).setup();
        ((android.preference.ListPreference) ustawienia.get().findPreference("wskpoz")).setValue("1");
        // The settings screen is paused and stopped as leaving it would, before the marker value
        // is reset to simulate a new process.
        ustawienia.pause().stop();
        D3Activity.posMarkerValue = "0"; // nowy proces: wartosc tylko z pliku d3v2.cfg

        // wskaznik pozycji "Walec" zamiast choragiewki
        List<String> wywolania = klatka(otworzWidok3D(PobieranieMapTest.ekranMapy()).glView.renderer);
        // Opening the view must restore "1" from the saved configuration, and the frame must then
        // draw indexed cylinders and no 6-vertex flag.
        assertEquals("1", D3Activity.posMarkerValue);
        assertTrue(wywolania.stream().anyMatch(w -> w.startsWith("glDrawElements")));
        assertFalse(wywolania.contains("glDrawArrays " + GL10.GL_TRIANGLES + " 0 6"));
    }

    @Test
    public void oddalanieZaOstatniPoziomMapyRysujeKlatki() throws Exception {
        Files.write(new File(mapy, "wysokosci.bin").toPath(), siatka());
        D3Activity widok = otworzWidok3D(PobieranieMapTest.ekranMapy());
        List<String> wywolania = klatka(widok.glView.renderer);
        // mapa dolaczona do programu ma 3 poziomy: minus z poziomu 1 na ostatni (2), potem jeszcze raz
        for (int i = 0; i < 2; i++) {
            widok.findViewById(R.id.button_glMinus).performClick();
            wywolania = klatka(widok.glView.renderer);
        }
        assertEquals(2, widok.glView.renderer.getZoomLevel());
        assertEquals(2, wywolania.stream().filter(w -> w.startsWith("glDrawArrays " + GL10.GL_TRIANGLE_STRIP + " 0 ")
                && !w.endsWith(" 0")).count());
    }

    @Test
    public void wyjscieZWidoku3DZamykaGoBezZabijaniaProgramu() throws Exception {
        Files.write(new File(mapy, "wysokosci.bin").toPath(), siatka());
        D3Activity widok = otworzWidok3D(PobieranieMapTest.ekranMapy());
        // Kept because releasing happens on the frame after back, not in onBackPressed itself.
        EngineRenderer renderer = widok.glView.renderer;
        klatka(renderer);
        widok.onBackPressed();
        // nastepna klatka zwalnia renderer i otwiera ekran zamykania, ktory po chwili sie konczy
        renderer.onDrawFrame((GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (p, m, a) -> null));
        ActivityClose zamykanie = otworz(widok, ActivityClose.class);
        czekaj(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return zamykanie.isFinishing();
        });
        // The closing screen must finish with result code 3333.
        assertEquals(3333, shadowOf(zamykanie).getResultCode());
    }

    @Test
    public void panoramaPrzezPolnocObracaSieKrotszaDroga() throws Exception {
        Files.write(new File(mapy, "wysokosci.bin").toPath(), siatka());
        SensorManager sm = KamapTest.czujniki();
        D3Activity widok = otworzWidok3D(PobieranieMapTest.ekranMapy());
        klatka(widok.glView.renderer);
        // Stored before the panorama button is clicked, so the button runs with the skipMessage
        // preference already checked.
        widok.getSharedPreferences(D3Activity.PREFS_NAME, Context.MODE_PRIVATE).edit().putString("skipMessage", "checked").commit();
        widok.findViewById(R.id.button_d3_panaorama).performClick();
        // Headings 350 and then 10 lie 20 degrees apart across north. Smoothing the short way ends
        // within 2 degrees of 0 or 360, while averaging through 180 would not.
        KamapTest.kierunek(sm, 350, 10);
        KamapTest.kierunek(sm, 10, 1);
        assertEquals(0, Math.min(widok.smoothedAzimuth, 360 - widok.smoothedAzimuth), 2.0);
    }

    /** Jedna klatka renderera z GL10 urzadzenia (zapisujacym wywolania); zwraca wywolania samej klatki. */
    static List<String> klatka(EngineRenderer renderer) {
        List<String> wywolania = new ArrayList<>();
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (p, m, a) -> {
            StringBuilder s = new StringBuilder(m.getName());
            // Non-numeric arguments add nothing after their space, so a flag draw is logged as
            // "glDrawArrays 4 0 6" (GL_TRIANGLES is 4).
            if (a != null) for (Object o : a) s.append(' ').append(o instanceof Number ? o : "");
            wywolania.add(s.toString());
            // Any glGetIntegerv query that passes an IntBuffer receives 2048 in slot 0.
            if (m.getName().equals("glGetIntegerv") && a[1] instanceof IntBuffer) ((IntBuffer) a[1]).put(0, 2048);
            // Each generated texture id is the current call count, so ids are nonzero and differ
            // between calls.
            if (m.getName().equals("glGenTextures")) ((int[]) a[1])[(int) a[2]] = wywolania.size();
            return null;
        });
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, 800, 480);
        // Calls from surface setup are dropped, so the list holds only the one frame's calls.
        wywolania.clear();
        renderer.onDrawFrame(gl);
        return wywolania;
    }

    /**
     * Przycisk 3D ekranu mapy: c_wysokosci_przygotuj buduje plik wysokosci mapy i otwiera D3Activity
     * (GPS wyłączony: kod 3330); czeka na widok GL.
     */
    private D3Activity otworzWidok3D(c_act_kamap ekran) throws Exception {
        ekran.findViewById(R.id.button_3d).performClick();
        ShadowActivity.IntentForResult[] doWidoku = new ShadowActivity.IntentForResult[1];
        // Polls until an activity started for a result is D3Activity. Earlier starts, such as
        // c_wysokosci_przygotuj, are consumed and skipped along the way.
        czekaj(() -> (doWidoku[0] = shadowOf(ekran).getNextStartedActivityForResult()) != null
                && doWidoku[0].intent.getComponent().getClassName().equals(D3Activity.class.getName()));
        // Request code 3330 is the one used when GPS is off, as the method comment says.
        assertEquals(3330, doWidoku[0].requestCode);
        D3Activity widok = Robolectric.buildActivity(D3Activity.class, doWidoku[0].intent).setup().get();
        czekaj(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Stops waiting once the GL view exists or the activity is finishing, so a failed
            // start does not hang the test.
            return widok.glView != null || widok.isFinishing();
        });
        return widok;
    }
}
