/*
 * Tests downloading map packages from a StubServer listening on the port taken from the map-list
 * address string, through the real screens. The path runs from the start screen to the package
 * list, the confirmation, the download service and the progress screen, then to installation and a
 * reload on the map screen. start() moves a map installed by the test into the server folder and
 * pads its .kmp file with 100000 zero bytes so the download arrives in many chunks. It also writes
 * a properties file and a second package from another publisher. ekranMapy, otworz and czekaj are
 * public static helpers, and czekaj polls while idling the main looper.
 */
package dalvenor.kamap.pobieranie_map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import dalvenor.kamap.ProgramTestowy;
import dalvenor.kamap.gps.c_gpsOpcje;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.kamap_pro.c_act_kamap;
import dalvenor.seemap.c_act_intro;
import dalvenor.seemap.c_act_intro_reklama;
import dalvenor.seemap.R;
import stub.StubServer;

/** Pobieranie map z serwera zastępczego na porcie, który podają adresy list (R.string.kamap_lista_map). */
@RunWith(RobolectricTestRunner.class)
public class PobieranieMapTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer serwer;
    private Application app;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The server listens on the port named in the app's own list address, so requests reach
        // it.
        int port = Uri.parse(app.getString(R.string.kamap_lista_map)).getPort();
        serwer = new StubServer(tmp.newFolder("serwer"), port);
        // pakiet mapy na serwerze: mapa zrobiona przez test, i pakiet KompasMAP
        File mapa = ProgramTestowy.zainstalujMape("testowa");
        File pakiet = new File(serwer.folder, "mapy/testowa");
        pakiet.mkdirs();
        // Moving the files leaves the map only on the server. The emptied directory is deleted
        // next.
        for (File f : mapa.listFiles()) Files.move(f.toPath(), new File(pakiet, f.getName()).toPath());
        mapa.delete();
        // plik "mapy" na tyle duzy, by pobieranie szlo wieloma kawalkami
        try (FileOutputStream o = new FileOutputStream(new File(pakiet, "testowa.kmp"), true)) {
            o.write(new byte[100000]);
        }
        Files.write(new File(pakiet, "pakiet.properties").toPath(),
                "Name=Testowa\nVersion=2\nPublisher=Galileos\nnumery=AB-1234\n".getBytes());
        new File(serwer.folder, "mapy/kompas").mkdirs();
        Files.write(new File(serwer.folder, "mapy/kompas/k.kmd").toPath(), "<mapa/>".getBytes());
        Files.write(new File(serwer.folder, "mapy/kompas/pakiet.properties").toPath(), "Publisher=Compass\n".getBytes());
        // The program's state is set up only after the test map has left the install location.
        ProgramTestowy.start();
        // A fresh options object keeps package lists and sizes from earlier tests out of this one.
        c_Opcje.pobierz_Opcje = new c_pobierz_Opcje();
        // Code that asks external storage for its size gets these fixed block counts.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    @After
    public void stop() {
        // Stopping the server frees the port for the next test.
        serwer.stop();
    }

    @Test
    public void zEkranuMapyListaPobranieZPostepemInstalacjaIMapaZaladowana() throws Exception {
        c_act_kamap ekran = ekranMapy();
        // tylko mapa wbudowana: po 1,5 s ekran mapy proponuje pobranie mapy
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        // button_left accepts the offer and opens the download start screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_left).performClick();
        c_act_pobierz_start start = otworz(ekran, c_act_pobierz_start.class);
        start.findViewById(R.id.button_pobierz_Galileos).performClick();
        c_act_pobierz_lista_map lista = otworz(start, c_act_pobierz_lista_map.class);

        // przycisk map Galileos pomija pakiety KompasMAP
        ListView lv = lista.getListView();
        assertEquals(1, lv.getAdapter().getCount());
        lista.onListItemClick(lv, null, 0, 0);
        Dialog potwierdz = ShadowDialog.getLatestDialog();
        // The confirmation shows name, version and publisher as read from pakiet.properties.
        assertTrue(((TextView) potwierdz.findViewById(R.id.TextView_wiadomosc)).getText().toString().contains("Testowa 2 Galileos"));
        potwierdz.findViewById(R.id.button_left).performClick();

        Intent serwisIntent = shadowOf(app).getNextStartedService();
        assertEquals(c_pobierz_serwis.class.getName(), serwisIntent.getComponent().getClassName());
        c_act_pobierz_stan_pobierania stan = otworz(lista, c_act_pobierz_stan_pobierania.class);
        // Robolectric only records the start request, so the service is created and started here
        // by hand.
        Robolectric.buildService(c_pobierz_serwis.class, serwisIntent).create().startCommand(0, 1);

        czekaj(() -> {
            // Each poll advances one second of main-looper time, letting progress and the
            // finishing step run.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            return stan.isFinishing();
        });
        long kawalki = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> c_pobierz_serwis.ACTION_NEW_DATA.equals(i.getAction())).count();
        // The padded file is what makes more than 100 progress broadcasts.
        assertTrue("postęp: " + kawalki, kawalki > 100);
        assertEquals(app.getString(R.string.pobierz_pobieranie_zakonczone), ShadowToast.getTextOfLatestToast());
        assertEquals(c_Opcje.pobierz_Opcje.wielkosc_do_pobrania, c_Opcje.pobierz_Opcje.wielkosc_pobrana);

        File zainstalowana = new File(Environment.getExternalStorageDirectory(), "Kamap/maps/testowa");
        assertEquals(new File(serwer.folder, "mapy/testowa/testowa.kmp").length(), new File(zainstalowana, "testowa.kmp").length());
        // The temporary download folder is removed once the map is installed.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Kamap/download/testowa").exists());
        Intent przeladuj = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.toxy.Reload_MAP".equals(i.getAction())).findFirst().get();
        assertEquals("/testowa.kmd", przeladuj.getStringExtra("kmd"));
        assertTrue(c_Opcje.Mapy.stream().anyMatch(m -> m.plik_opisu.equals("testowa.kmd")));
        // ekran mapy odebral com.toxy.Reload_MAP i zaladowal nowa mape
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("testowa.kmd", c_Opcje.wybranaMapa.plik_opisu);
        assertEquals(zainstalowana.getPath() + "/testowa.kmp", c_act_kamap.mapa.plik_mapy);
    }

    @Test
    public void plikInnejWielkosciNizNaLisciePrzerywaPobieranie() throws Exception {
        c_act_pobierz_start stare = Robolectric.buildActivity(c_act_pobierz_start.class).setup().get();
        stare.findViewById(R.id.button_pobierz_liste_stare).performClick();
        otworz(stare, c_act_pobierz_lista_map.class);
        // lista starych map jest pusta
        assertEquals(0, c_Opcje.pobierz_Opcje.packages.size());

        c_act_pobierz_start start = Robolectric.buildActivity(c_act_pobierz_start.class).setup().get();
        start.findViewById(R.id.button_pobierz_Galileos).performClick();
        c_act_pobierz_lista_map lista = otworz(start, c_act_pobierz_lista_map.class);
        // plik na serwerze zmienil sie po pobraniu listy
        Files.write(new File(serwer.folder, "mapy/testowa/testowa.klb").toPath(), new byte[10]);
        lista.onListItemClick(lista.getListView(), null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_left).performClick();
        Intent serwisIntent = shadowOf(app).getNextStartedService();
        c_act_pobierz_stan_pobierania stan = otworz(lista, c_act_pobierz_stan_pobierania.class);
        Robolectric.buildService(c_pobierz_serwis.class, serwisIntent).create().startCommand(0, 1);
        czekaj(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            return stan.isFinishing();
        });
        assertEquals(app.getString(R.string.pobierz_pobieranie_przerwane), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Kamap/maps/testowa").exists());
        assertFalse(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.toxy.Reload_MAP".equals(i.getAction())));
    }

    @Test
    public void szukanieMapyPoNumerzeSeryjnym() throws Exception {
        // Host rejestracja.example wpisany w kod: plik hosts testow (jdk.net.hosts.file w pom.xml) kieruje go na
        // 127.0.0.1, gdzie na porcie 80 odpowiada serwer zastepczy z tym samym katalogiem.
        StubServer rejestracja = new StubServer(serwer.folder, 80);
        try {
        // Znaleziony numer: lista z pakietem tego numeru.
        otworz(szukaj("AB-1234"), c_act_pobierz_lista_map.class);
        assertEquals(1, c_Opcje.pobierz_Opcje.packages.size());
        assertEquals("Testowa", c_Opcje.pobierz_Opcje.packages.get(0).Name);

        // Nieznany numer: komunikat programu.
        c_act_pobierz_start start = szukaj("XY-9999");
        czekaj(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.pobierz_blad_pobrania_szukaj_nieprawidlowy_numer), ShadowToast.getTextOfLatestToast());
        // After an unknown number the start screen stays open.
        assertFalse(start.isFinishing());

        // Serwer nieosiagalny: ogolny komunikat programu.
        rejestracja.stop();
        // Clearing the toasts makes the next czekaj wait for a new toast rather than the previous
        // one.
        ShadowToast.reset();
        szukaj("AB-1234");
        czekaj(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.pobierz_blad_pobrania_szukaj_ogolny), ShadowToast.getTextOfLatestToast());
        } finally {
            // Stopping in finally frees port 80 even when an assertion above fails.
            rejestracja.stop();
        }
    }

    @Test
    public void informacjeOMapachZMenuGlownegoPokazujaOdnosnikDoZasiegow() {
        c_act_pobierz_info info = dalvenor.kamap.sciezka.Ekrany.zMenuGlownego(R.string.menu_mapy_info, c_act_pobierz_info.class);
        TextView mapy = info.findViewById(R.id.text_link_mapy);
        android.text.style.URLSpan[] odnosniki = ((android.text.Spanned) mapy.getText()).getSpans(0, mapy.length(), android.text.style.URLSpan.class);
        // Visible text and the first link's address are checked together in one string.
        assertEquals("mapy http://www.mapstore.example/zakup/zasiegi_map.html", mapy.getText() + " " + odnosniki[0].getURL());
    }

    /** Nowy proces programu od c_act_intro do ekranu mapy; zadania AsyncTask wykonuja sie od razu. */
    public static c_act_kamap ekranMapy() {
        // Static fields outlive activities in the test JVM, so they are reset to the values a new
        // process would start with.
        c_Opcje.obiekt_pierwsze_uruchomienie = true;
        c_Opcje.wybranaMapa = null;
        c_Opcje.zamknij = false;
        c_Opcje.trwa_odtwarzanie = 0;
        c_Opcje.plik_mapy_tmp = " ";
        c_gpsOpcje.gps = null;
        c_act_kamap.mapa = null;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // AsyncTask work runs on the calling thread, so loading finishes before the next step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        c_act_intro intro = Robolectric.buildActivity(c_act_intro.class).setup().get();
        // Idling lets the intro screen start its next screen.
        shadowOf(Looper.getMainLooper()).idle();
        c_act_intro_reklama reklama = Robolectric.buildActivity(c_act_intro_reklama.class,
                shadowOf(intro).getNextStartedActivity()).setup().get();
        // Two seconds of main-looper time let the intro_reklama screen move on to the map screen.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        c_act_kamap ekran = Robolectric.buildActivity(c_act_kamap.class, shadowOf(reklama).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return ekran;
    }

    /**
     * Opens the serial-number dialog, types the number and taps search. It returns the start
     * screen, which stays open while the lookup runs.
     */
    private c_act_pobierz_start szukaj(String numer) {
        c_act_pobierz_start start = Robolectric.buildActivity(c_act_pobierz_start.class).setup().get();
        start.findViewById(R.id.button_pobierz_liste_numer_seryjny).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText_sn)).setText(numer);
        dialog.findViewById(R.id.button_szukaj_mape).performClick();
        return start;
    }

    /** Czeka, az program otworzy ekran tej klasy, i tworzy go z intencji programu. */
    public static <T extends android.app.Activity> T otworz(android.app.Activity skad, Class<T> klasa) throws Exception {
        // A one-element array lets the lambda store the intent it removed from the queue.
        Intent[] nastepna = new Intent[1];
        // getNextStartedActivity removes the intent, so it must be kept the first time it appears.
        czekaj(() -> (nastepna[0] = shadowOf(skad).getNextStartedActivity()) != null);
        assertEquals(klasa.getName(), nastepna[0].getComponent().getClassName());
        return Robolectric.buildActivity(klasa, nastepna[0]).setup().get();
    }

    public static void czekaj(BooleanSupplier warunek) throws InterruptedException {
        // The condition is checked once before any sleep, so a condition that already holds
        // returns at once.
        boolean spelniony = warunek.getAsBoolean();
        // Up to 500 rounds of 10 ms, about five seconds, with main-looper idling each round so
        // that posted callbacks run. If the condition never holds, the final assert fails.
        for (int i = 0; i < 500 && !spelniony; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            spelniony = warunek.getAsBoolean();
        }
        assertTrue(spelniony);
    }
}
