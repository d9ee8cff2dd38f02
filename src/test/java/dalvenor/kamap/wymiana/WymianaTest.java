/*
 * Tests the exchange screens against a StubServer that each test starts in its own temporary
 * folder and sets as the proxy before ProgramTestowy.start() resets the program's state. Each test
 * writes a GPX file with the program's own writer, then opens the exchange entry of the main menu:
 * row 0 leads to the sending screen, row 1 to the receiving one. A transfer counts as finished
 * once the screen's progressDialog exists and is no longer showing. Results are read from the
 * latest dialog, the latest toast, the server's folder or the saved file.
 */
package dalvenor.kamap.wymiana;

import static dalvenor.kamap.sciezka.Ekrany.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import dalvenor.kamap.ProgramTestowy;
import dalvenor.kamap.menu.c_act_menuWymiana;
import dalvenor.kamap_pro.rejestraca.c_szyfruj;
import dalvenor.kamap.sciezka.c_sciezka;
import dalvenor.seemap.R;
import stub.StubServer;

/** File exchange from the main menu's exchange entry, through the stub server on a free 127.0.0.1 port. */
@RunWith(RobolectricTestRunner.class)
public class WymianaTest {

    static final int MENU_WYMIANA = R.string.menu_wymiana;

    /**
     * A fresh directory per test for the server's storage, removed afterwards, so one test's
     * uploads never show up in another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer serwer;

    @Before
    public void start() throws Exception {
        // Uploads land under this folder, in "wymiana/<code>/", which is where the tests read them
        // back.
        serwer = new StubServer(tmp.newFolder("serwer"));
        serwer.useAsProxy();
        ProgramTestowy.start();
    }

    @After
    public void stop() {
        // Stops the server after every test, so each test starts its own.
        serwer.stop();
    }

    @Test
    public void wyslanaTrasaDostajeKodASerwerJaPrzechowuje() throws Exception {
        // With the default selection this road file is what gets sent; the server stores it as
        // "r_" plus the name in lower case without spaces, so "Moja trasa" becomes
        // "r_mojatrasa.gpx".
        File trasa = zapiszGpx("road/", "Moja trasa");
        c_act_menuWymiana menu = zMenuGlownego(MENU_WYMIANA, c_act_menuWymiana.class);
        wiersz(menu, 0);
        c_act_wymiana_wyslij ekran = nastepny(menu, c_act_wymiana_wyslij.class);
        idle();

        klik(ekran, R.id.Button_wyslij);
        // The dialog must first be created and then dismissed, so a check made before the upload
        // starts cannot pass.
        czekaj(() -> ekran.progressDialog != null && !ekran.progressDialog.isShowing());

        TextView tekst = ShadowDialog.getLatestDialog().findViewById(R.id.TextView_wiadomosc);
        // The code is the message's second paragraph, after a blank line: for "...\n\nABCD" the
        // split gives "ABCD".
        String kod = tekst.getText().toString().split("\n\n")[1];
        assertEquals(4, kod.length());
        // The server's copy must be byte for byte the file that was written.
        assertArrayEquals(Files.readAllBytes(trasa.toPath()),
                Files.readAllBytes(new File(serwer.folder, "wymiana/" + kod + "/r_mojatrasa.gpx").toPath()));
    }

    @Test
    public void typBezPlikowNiczegoNieWysyla() throws Exception {
        zapiszGpx("road/", "Moja trasa");
        c_act_menuWymiana menu = zMenuGlownego(MENU_WYMIANA, c_act_menuWymiana.class);
        wiersz(menu, 0);
        c_act_wymiana_wyslij ekran = nastepny(menu, c_act_wymiana_wyslij.class);
        idle();
        // Only a road file exists, so after switching the type there is nothing of that type to
        // send.
        klik(ekran, R.id.rbsciezki); // no tracks saved
        idle();

        klik(ekran, R.id.Button_wyslij);
        assertNull(ekran.progressDialog); // no upload starts without a file
        assertEquals(ekran.getString(R.string.wysylanie_blad), ShadowToast.getTextOfLatestToast());
        // The exchange folder was never created, so no request reached the server.
        assertFalse(new File(serwer.folder, "wymiana").exists());
    }

    @Test
    public void nieudanaWymianaZwalniaObrotEkranu() throws Exception {
        zapiszGpx("road/", "Moja trasa");
        // Stopping the stub's HTTP listener with no delay makes every request fail to connect,
        // while the proxy setting stays in place.
        serwer.http.stop(0); // no connection
        c_act_menuWymiana menu = zMenuGlownego(MENU_WYMIANA, c_act_menuWymiana.class);
        wiersz(menu, 0);
        c_act_wymiana_wyslij wyslij = nastepny(menu, c_act_wymiana_wyslij.class);
        idle();
        klik(wyslij, R.id.Button_wyslij);
        czekaj(() -> wyslij.progressDialog != null && !wyslij.progressDialog.isShowing());
        assertEquals(wyslij.getString(R.string.wysylanie_blad), ShadowToast.getTextOfLatestToast());
        // After the failed transfer the requested orientation must be UNSPECIFIED again, so the
        // screen is free to rotate.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, wyslij.getRequestedOrientation());

        // A well-formed four-letter code makes the screen send a request, which fails at the
        // connection and gives the general error, not the code error.
        c_act_wymiana_pobierz pobierz = ekranOdbierania();
        ((EditText) pobierz.findViewById(R.id.edit_kod)).setText("ABCD");
        pobierz(pobierz);
        assertEquals(pobierz.getString(R.string.odbieranie_blad_pobierania_ogolny), ShadowToast.getTextOfLatestToast());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, pobierz.getRequestedOrientation());
    }

    @Test
    public void odebranyPlikTrafiaDoFolderuPodPodanaNazwaISieOtwiera() throws Exception {
        // Uploaded as type "p" through the helper below, as another user would have sent it.
        File slad = zapiszGpx("paths/", "Slad");
        String kod = wyslijNaSerwer(slad, "p");
        c_act_wymiana_pobierz ekran = ekranOdbierania();
        EditText pole = ekran.findViewById(R.id.edit_kod);

        pole.setText("ZZZ1"); // no code has a '1'
        pobierz(ekran);
        // A well-formed code that the server has never issued gives the code error, not the
        // general one.
        assertEquals(ekran.getString(R.string.odbieranie_blad_pobierania_kod), ShadowToast.getTextOfLatestToast());

        // The code is typed with a space in the middle, e.g. "AB CD", and the download still goes
        // through.
        pole.setText(kod.substring(0, 2) + " " + kod.substring(2));
        pobierz(ekran);
        assertEquals(ekran.getString(R.string.odbieranie_pobrany_typ) + " śladu typu gpx",
                ((TextView) ekran.findViewById(R.id.textView_typ)).getText().toString());
        EditText nazwa = ekran.findViewById(R.id.edit_nazwa_pliku);
        // The proposed name is the stored name without its extension, in lower case: "Slad" comes
        // back as "slad".
        assertEquals("slad", nazwa.getText().toString());
        klik(ekran, R.id.button_pobierz); // "Slad.gpx" is there already
        assertEquals(ekran.getString(R.string.odbieranie_blad_nazwa_istnieje), ShadowToast.getTextOfLatestToast());

        // Spaces are dropped and case is kept: "Slad z wycieczki" is saved as "Sladzwycieczki.gpx"
        // in the paths folder.
        nazwa.setText("Slad z wycieczki");
        klik(ekran, R.id.button_pobierz);
        File odebrany = new File(katalog("paths"), "Sladzwycieczki.gpx");
        assertArrayEquals(Files.readAllBytes(slad.toPath()), Files.readAllBytes(odebrany.toPath()));
        c_sciezka otwarta = new c_sciezka("paths/", "test", ekran);
        // The received file must open with the program's own GPX reader and give back both points
        // written by zapiszGpx.
        assertTrue(otwarta.OtworzPlikGPXNiezaleznie(odebrany.getPath()));
        assertEquals(2, otwarta.sciezka.size());
        // After a successful save the screen closes itself.
        assertTrue(ekran.isFinishing());
    }

    @Test
    public void pustyLubKrotkiKodOdrzucaEkranBezZapytania() throws Exception {
        c_act_wymiana_pobierz ekran = ekranOdbierania();
        // Both the empty string and "A B C" are refused before any request is made.
        for (String kod : new String[]{"", "A B C"}) {
            // Clears the previous iteration's toast, so the assertion sees only the toast from
            // this click.
            ShadowToast.reset();
            ((EditText) ekran.findViewById(R.id.edit_kod)).setText(kod);
            klik(ekran, R.id.button_pobierz);
            assertEquals(ekran.getString(R.string.odbieranie_popraw_kod), ShadowToast.getTextOfLatestToast());
            assertNull(ekran.progressDialog);
        }
    }

    /** A two-point track written by the program's own GPX writer into Kamap/<folder>. */
    private static File zapiszGpx(String folder, String nazwa) {
        // Built on the application context, since no screen is open yet.
        c_sciezka s = new c_sciezka(folder, "test", RuntimeEnvironment.getApplication());
        s.Dodaj(19.94, 50.06, 220, 0, 0, 0);
        s.Dodaj(19.95, 50.07, 230, 0, 0, 0);
        // Saving has to succeed, or the path returned below would point at a missing file.
        assertTrue(s.ZapiszJakoGPX(nazwa));
        return new File(katalog(folder), nazwa + ".gpx");
    }

    private static c_act_wymiana_pobierz ekranOdbierania() {
        c_act_menuWymiana menu = zMenuGlownego(MENU_WYMIANA, c_act_menuWymiana.class);
        // Row 1 of the exchange menu opens the receiving screen.
        wiersz(menu, 1);
        return nastepny(menu, c_act_wymiana_pobierz.class);
    }

    /** Another user's upload, through the app's own transport. */
    private static String wyslijNaSerwer(File plik, String typ) {
        c_Httpwyslij h = new c_Httpwyslij();
        // The Sum parameter is the MD5 from c_szyfruj of a fixed prefix, the type letter and the
        // lower-case file name.
        String sum = new c_szyfruj(RuntimeEnvironment.getApplication()).KR_szyfr
                .Md5Str("SUM_SALT_PLACEHOLDER" + typ + plik.getName().toLowerCase());
        h.uploadFile(plik.getPath(), "http://files.example/upload.php?Typ=" + typ + "&Sum=" + sum);
        // A successful answer has the form "200;<code>", and the response is used as the failure
        // message.
        assertTrue(h.response, h.success && h.response.startsWith("200;"));
        // Drops the "200;" prefix: "200;ABCD" gives "ABCD".
        return h.response.substring(4);
    }

    private static void pobierz(c_act_wymiana_pobierz ekran) throws InterruptedException {
        // Clears the dialog from an earlier download, so the wait below cannot pass straight away
        // on an old dialog that is already closed.
        ekran.progressDialog = null;
        klik(ekran, R.id.button_pobierz);
        czekaj(() -> ekran.progressDialog != null && !ekran.progressDialog.isShowing());
    }
}
