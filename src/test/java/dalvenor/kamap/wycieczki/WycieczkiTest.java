/*
 * Robolectric tests that drive the trips section of the app the way a user would. Each test opens
 * the trips menu from the main menu, taps its rows, and then builds every screen or service the
 * app asked for from the intent it recorded, passing results back with receiveResult. A stub
 * server on the port taken from the app's URL strings serves trip zips made by zipWycieczki and
 * the portal pages. strona reads a page over HTTP and hands its HTML to the web screen's
 * JavaScript interface, as the WebView would. The tests share the static state in c_Opcje, and
 * czekaj waits for background work by polling while it advances the main looper.
 */
package dalvenor.kamap.wycieczki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import dalvenor.kamap.menu.c_act_menuGlowne;
import dalvenor.kamap.menu.c_act_menuWycieczki;
import dalvenor.kamap.sciezka.c_sciezka;
import dalvenor.kamap.wycieczki.galeria.c_act_wycieczki_galeria;
import dalvenor.kamap.wycieczki.lista_wycieczek.GalleryActivity;
import dalvenor.kamap.wycieczki.wysli_odbierz.c_act_wycieczki_stan_pobierania;
import dalvenor.kamap.wycieczki.wysli_odbierz.c_act_wycieczki_stan_wysylania;
import dalvenor.kamap.wycieczki.wysli_odbierz.c_wycieczki_pobierz_serwis;
import dalvenor.kamap.wycieczki.wysli_odbierz.c_wycieczki_wyslij_serwis;
import dalvenor.kamap.ProgramTestowy;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;
import stub.StubServer;

/**
 * The trips jobs from the trips menu, against the stub server on the port the app's URL strings name,
 * with trip zips made here.
 */
@RunWith(RobolectricTestRunner.class)
public class WycieczkiTest {

    /**
     * JUnit gives each test a fresh folder for the server's files and the trip zips, and deletes
     * it after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Created in start and stopped in stop, so each test gets its own server on the same port.
     */
    private StubServer serwer;
    /**
     * Kamap folder on external storage; the assertions look for the app's trips, download and send
     * subfolders inside it.
     */
    private File kamap;

    /**
     * Runs before each test: ProgramTestowy.start first, then the server, the storage folders and
     * one trip zip on the server.
     */
    @Before
    public void start() throws Exception {
        ProgramTestowy.start();
        // The port comes from the search URL, so the server listens wherever the app's URL strings
        // point; Uri.getPort returns -1 if that URL names no port.
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.kamap_wycieczki_wyszukaj)).getPort();
        // Files under serwer.folder are what the server serves, and uploads land there too
        // (wycieczki/w1.zip in the upload test).
        serwer = new StubServer(tmp.newFolder("serwer"), port);
        File karta = Environment.getExternalStorageDirectory();
        kamap = new File(karta, "Kamap");
        kamap.mkdirs();
        // The device's storage is case-insensitive: there /kamap (searched for files) and /Kamap are one folder.
        Files.createSymbolicLink(new File(karta, "kamap").toPath(), Paths.get("Kamap"));
        // Every test starts with one trip on the server, id bedkowska, positioned at 50.17/19.76.
        zipWycieczki(new File(serwer.folder, "wycieczki/bedkowska.zip"), "Dolina Będkowska", 50.17, 19.76);
    }

    /**
     * Stopping the server frees the port for the next test's server.
     */
    @After
    public void stop() {
        serwer.stop();
    }

    /**
     * Search, open a trip, download it, and check that it is unpacked under trips/ while the map
     * download flag stays set.
     */
    @Test
    public void wyszukanaWycieczkaPobieraSieDoKataloguTrips() throws Exception {
        c_act_menuWycieczki menu = menuWycieczek();
        // Set to true here so that the last assertion can show the trip service leaves this flag
        // alone.
        c_Opcje.pobierz_Opcje.serwis_dziala = true; // a map download running meanwhile
        // Row 0 of the trips menu asks for the portal web screen with request code 1123.
        c_act_wycieczki_web web = otworzPozycje(menu, 0, 1123, c_act_wycieczki_web.class);

        // Loads the screen's own start URL, which is the search result list.
        String lista = strona(web, web.webView.getUrl());
        assertTrue(lista, lista.contains("Dolina Będkowska"));
        strona(web, serwer.url() + "/wycieczki/wycieczka?id=bedkowska");
        // Opening the download link is what makes the app start a download.
        strona(web, serwer.url() + "/wycieczki/pobierz?id=bedkowska");
        // Not logged in: the terms come first.
        Dialog regulamin = ShadowDialog.getLatestDialog();
        ((Button) regulamin.findViewById(R.id.button_right)).performClick();

        // The web screen starts the download status screen for a result; that screen is built by
        // hand from the recorded intent.
        ShadowActivity.IntentForResult stan = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(c_act_wycieczki_stan_pobierania.class.getName(), stan.intent.getComponent().getClassName());
        c_act_wycieczki_stan_pobierania ekran = Robolectric.buildActivity(c_act_wycieczki_stan_pobierania.class, stan.intent).setup().get();
        // Built only after the status screen exists, from the service intent the app recorded.
        ServiceController<c_wycieczki_pobierz_serwis> serwis = uruchomSerwis(c_wycieczki_pobierz_serwis.class);
        // The status screen finishes when the download is done, so its isFinishing is the signal
        // to wait for.
        czekaj(ekran::isFinishing);
        serwis.destroy();

        assertEquals(ekran.getString(R.string.wycieczki_pobieranie_zakonczone), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(kamap, "trips/bedkowska/info.xml").isFile());
        assertTrue(new File(kamap, "trips/bedkowska/photo/widok.jpg").isFile());
        // zdjecie_przyklad.jpg is not in the zip (only info.xml, photo/widok.jpg and
        // path/trasa.kml are), so the app puts it there itself.
        assertTrue(new File(kamap, "trips/bedkowska/zdjecie_przyklad.jpg").isFile());
        // The temporary download folder must be gone once the trip is unpacked.
        assertFalse(new File(kamap, "download/trips").exists());
        // The trip service resets the trip flag, not the map download's.
        assertFalse(c_Opcje.wycieczkiOpcje.serwis_dziala);
        assertTrue(c_Opcje.pobierz_Opcje.serwis_dziala);
    }

    /**
     * Log in through the portal, check the stored login code, skip an already present trip, then
     * log out.
     */
    @Test
    public void logowanieWPortaluOtwieraMojeWycieczkiIPobieraBezRegulaminu() throws Exception {
        c_act_menuWycieczki menu = menuWycieczek();
        // Row 3 opens "my trips" with request code 1111.
        c_act_wycieczki_web web = otworzPozycje(menu, 3, 1111, c_act_wycieczki_web.class);
        // Logged out, "my trips" shows the login hint.
        assertEquals(web.getString(R.string.dalej),
                ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.button_right)).getText().toString());

        // The login URL carries the user data as query parameters, which the app reads from the
        // page it loads.
        strona(web, web.getString(R.string.kamap_wycieczki_logowanie) + "?login=jan&imie=Jan&nazwisko=Nowak");
        c_wycieczkiOpcje.c_uzytkownik u = c_Opcje.wycieczkiOpcje.uzytkownik;
        assertTrue(u.zalogowany);
        assertEquals("jan", u.login);
        assertEquals("Nowak", u.nazwisko);
        // The login code is 12 characters long and is also kept in the "preferencje" preferences
        // under Wycieczki_skrut.
        assertEquals(12, u.skrut.length());
        assertEquals(u.skrut, RuntimeEnvironment.getApplication().getSharedPreferences("preferencje", 0).getString("Wycieczki_skrut", ""));

        // Logged in, the session data carry the login code, and a trip already here is not fetched again.
        new File(kamap, "trips/bedkowska").mkdirs();
        web = otworzPozycje(menu, 3, 1111, c_act_wycieczki_web.class);
        // The code sits between ampersands, so it is a whole parameter and not the end of the URL.
        assertTrue(web.webView.getUrl(), web.webView.getUrl().contains("&userCode=" + u.skrut + "&"));
        String moje = strona(web, web.webView.getUrl());
        // The stub server answers "my trips" with this text when it has no trips for the user.
        assertTrue(moje, moje.contains("Brak wycieczek"));
        strona(web, serwer.url() + "/wycieczki/pobierz?id=bedkowska");
        assertEquals("Wycieczka została już pobrana wcześniej", ShadowToast.getTextOfLatestToast());
        // No status screen is requested for a trip that is already present.
        assertNull(shadowOf(web).getNextStartedActivityForResult());

        strona(web, serwer.url() + "/wycieczki/wyloguj?userCode=" + u.skrut);
        assertFalse(u.zalogowany);
        // With the default "x", an empty result shows the key was written as empty rather than
        // removed.
        assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("preferencje", 0).getString("Wycieczki_skrut", "x"));
    }

    /**
     * Saved trips list: sort by name, delete one by checkbox, open the other in the gallery.
     */
    @Test
    public void zapisaneWycieczkiSortujaSieUsuwajaIOtwieraja() throws Exception {
        zapiszWycieczke("bedkowska", "Dolina Będkowska", 50.17, 19.76);
        zapiszWycieczke("ojcow", "Ojców", 50.21, 19.83);
        c_act_menuWycieczki menu = menuWycieczek();
        // Row 1 opens the saved trips list with request code 20.
        GalleryActivity lista = otworzPozycje(menu, 1, 20, GalleryActivity.class);
        RecyclerView rv = lista.findViewById(R.id.galleryRecyclerView);
        assertEquals(2, rv.getAdapter().getItemCount());

        // Sorting by name puts "Dolina Będkowska" before "Ojców" in photoList.
        shadowOf(lista).clickMenuItem(R.id.gallerySortName);
        assertEquals("Dolina Będkowska", c_Opcje.wycieczkiOpcje.photoList.get(0).wycieczka.nazwa);
        // Let the list apply the sort before its rows are touched.
        idle(0);
        idle(100);
        // After the sort, position 1 is Ojców; only its checkbox is ticked.
        rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.galleryItemCheckBox).performClick();
        shadowOf(lista).clickMenuItem(R.id.galleryDeleteMultiple);
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.button_left)).performClick();
        // The expected message is the app's string filled with 1 and 1.
        assertEquals(lista.getString(R.string.wycieczki_lista_usun_potwierdzenie_usuniecia, 1, 1), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(kamap, "trips/ojcow").exists());
        idle(0);
        // After the looper runs, the adapter drops the deleted row.
        assertEquals(1, rv.getAdapter().getItemCount());

        // Tapping the remaining row starts the gallery with request code 1111 and marks that trip
        // as the one being viewed.
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowActivity.IntentForResult g = shadowOf(lista).getNextStartedActivityForResult();
        assertEquals(1111, g.requestCode);
        assertEquals(c_act_wycieczki_galeria.class.getName(), g.intent.getComponent().getClassName());
        assertEquals("Dolina Będkowska", c_Opcje.wycieczkiOpcje.wycieczkaOgladana.nazwa);
    }

    /**
     * Gallery of a saved trip, then "show" returns to the map at the first point inside the
     * current map.
     */
    @Test
    public void galeriaPokazujePunktyIWracaNaMapeDoWidocznegoPunktu() throws Exception {
        zapiszWycieczke("bedkowska", "Dolina Będkowska", 50.17, 19.76);
        // The current map covers only the photo's neighbourhood.
        c_Opcje.wybranaMapa.szerokosc_minimalna = 50.15;
        c_Opcje.wybranaMapa.szerokosc_maksymalna = 50.20;
        c_Opcje.wybranaMapa.dlugosc_minimalna = 19.75;
        c_Opcje.wybranaMapa.dlugosc_maksymalna = 19.80;
        c_act_menuWycieczki menu = menuWycieczek();
        GalleryActivity lista = otworzPozycje(menu, 1, 20, GalleryActivity.class);
        ((RecyclerView) lista.findViewById(R.id.galleryRecyclerView)).findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowActivity.IntentForResult g = shadowOf(lista).getNextStartedActivityForResult();
        c_act_wycieczki_galeria galeria = Robolectric.buildActivity(c_act_wycieczki_galeria.class, g.intent).setup().get();

        ViewPager pager = galeria.findViewById(R.id.viewpager);
        // Two pages: the trip has one photo and one waypoint.
        assertEquals(2, pager.getAdapter().getCount());
        PagerSlidingTabStrip zakladki = galeria.findViewById(R.id.tabs);
        // The photos button shows the tab strip.
        galeria.findViewById(R.id.button_zdjecia).performClick();
        assertEquals(View.VISIBLE, zakladki.getVisibility());
        // The track's length, not the longitude, is shown.
        assertTrue(galeria.to_html(c_Opcje.wycieczkiOpcje.wycieczkaOgladana).contains("<b>Długość:</b> 12"));

        // In the description the first visible point counts: the photo at 50.18/19.77, not the tower outside.
        galeria.findViewById(R.id.button_opis).performClick();
        // "Show" finishes the gallery with funkcja=pokaz_punkt and centres the map on the chosen
        // point.
        galeria.findViewById(R.id.button_pokaz).performClick();
        czekaj(galeria::isFinishing);
        assertEquals("pokaz_punkt", shadowOf(galeria).getResultIntent().getStringExtra("funkcja"));
        // 50.17 + 0.01 in double arithmetic may not be exactly 50.18, hence the 1e-9 tolerance.
        assertEquals(50.18, c_Opcje.mapaSzerokosc, 1e-9);
        assertEquals(19.77, c_Opcje.mapaDlugosc, 1e-9);
        assertTrue(c_Opcje.wycieczkiOpcje.wycieczka.punkty.get(0).widocznyNaMapie);
        assertFalse(c_Opcje.wycieczkiOpcje.wycieczka.punkty.get(1).widocznyNaMapie);
    }

    /**
     * A point tapped on the map, passed to the gallery by its index, opens on that point's page.
     */
    @Test
    public void dotknietyNaMapiePunktOtwieraSieWGalerii() throws Exception {
        zapiszWycieczke("bedkowska", "Dolina Będkowska", 50.17, 19.76);
        // Reads the saved trips; after one zapiszWycieczke there is a single entry at index 0.
        c_Opcje.wycieczkiOpcje.wyszukajListeZapisanych();
        c_wycieczkiOpcje.c_wycieczka w = c_Opcje.wycieczkiOpcje.zapisaneWycieczki.get(0);
        c_Opcje.wycieczkiOpcje.wycieczka = w;
        // Cleared so that the gallery is started with only wycieczka set.
        c_Opcje.wycieczkiOpcje.wycieczkaOgladana = null;
        // The map's tap handler names the point by its place in wycieczka.punkty (wpt first, as read).
        assertEquals("Wieża", w.punkty.get(0).nazwa);
        // Map centred on the photo.
        c_Opcje.mapaSzerokosc = 50.18;
        c_Opcje.mapaDlugosc = 19.77;

        Intent i = new Intent(RuntimeEnvironment.getApplication(), c_act_wycieczki_galeria.class);
        // "punkt" is an index into wycieczka.punkty; 0 is Wieża here.
        i.putExtra("punkt", 0);
        c_act_wycieczki_galeria galeria = Robolectric.buildActivity(c_act_wycieczki_galeria.class, i).setup().get();

        ViewPager pager = galeria.findViewById(R.id.viewpager);
        assertEquals("Wieża", pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString());
        // Photo "Widok" is page 0, so the waypoint Wieża lands on page 1.
        assertEquals(1, pager.getCurrentItem()); // the gallery puts photos first
        assertEquals(View.VISIBLE, pager.getVisibility());
    }

    /**
     * Build a trip from a saved track and points file, upload it, check the zip on the server and
     * open the uploaded trip's page.
     */
    @Test
    public void utworzonaWycieczkaWysylaSieIOtwieraSieJejStrona() throws Exception {
        c_act_menuWycieczki menu = menuWycieczek();
        c_sciezka slad = c_Opcje.gpsOpcje.sciezka;
        // Dodaj takes the longitude first (19.76), then the latitude (50.17); two points make a
        // track worth saving.
        slad.Dodaj(19.76, 50.17, 300, 0, 0, 0);
        slad.Dodaj(19.77, 50.18, 320, 0, 0, 0);
        assertTrue(slad.ZapiszJakoGPX("Będkowice"));
        // One waypoint saved as the points file "Punkty doliny".
        c_Opcje.gpsOpcje.punkty.Dodaj("Brama", "Skała", 19.76, 50.17, 0, 0);
        assertTrue(c_Opcje.gpsOpcje.punkty.ZapiszJakoGPX("Punkty doliny"));
        // Row 2 opens the trip creation screen with request code 1111.
        c_act_wycieczki_utworz hub = otworzPozycje(menu, 2, 1111, c_act_wycieczki_utworz.class);

        hub.findViewById(R.id.Button_opis).performClick();
        c_act_wycieczki_utworz_dodaj_opis opis = nastepny(hub, c_act_wycieczki_utworz_dodaj_opis.class);
        ((EditText) opis.findViewById(R.id.EditText_nazwa)).setText("Po dolinie & z <dziećmi>");
        ((EditText) opis.findViewById(R.id.EditText_opis)).setText("Spacer");
        opis.findViewById(R.id.rbrowerowa).performClick();
        // Called directly with position 2 of the tag list, which the upload check expects to be
        // "górska".
        opis.onItemClick((ListView) opis.findViewById(R.id.my_list), null, 2, 2); // "górska"
        opis.findViewById(R.id.Button_ok).performClick();
        oddaj(opis, hub);
        // The type comes from the radio button, not from the tag picked in the list.
        assertEquals("rowerowa", c_Opcje.wycieczkiOpcje.wycieczkaTworzona.typ);

        hub.findViewById(R.id.Button_sciezka).performClick();
        c_act_wycieczki_utworz_dodaj_sciezke sciezka = nastepny(hub, c_act_wycieczki_utworz_dodaj_sciezke.class);
        ((Spinner) sciezka.findViewById(R.id.spinner)).setSelection(sciezka.adapter.getPosition("Będkowice"));
        // A Spinner reports a new selection through a posted message, so the looper runs before
        // "Dalej".
        idle(100);
        sciezka.findViewById(R.id.Button_dalej).performClick();
        oddaj(sciezka, hub);
        // Kind 1 is a GPX track; the KML choice in the next test gives 0.
        assertEquals(1, (int) c_Opcje.wycieczkiOpcje.wycieczkaTworzona.rodzajSciezki);
        assertTrue(c_Opcje.wycieczkiOpcje.wycieczkaTworzona.plikSciezki.endsWith("/paths/Będkowice.gpx"));

        hub.findViewById(R.id.Button_punkty).performClick();
        c_act_wycieczki_utworz_dodaj_punkty punkty = nastepny(hub, c_act_wycieczki_utworz_dodaj_punkty.class);
        // The points list is searched by name; only "Punkty doliny" is clicked.
        for (int p = 0; p < punkty.models.size(); p++) {
            if (punkty.models.get(p).getName().equals("Punkty doliny")) punkty.onItemClick(null, null, p, p);
        }
        punkty.findViewById(R.id.Button_dalej).performClick();
        oddaj(punkty, hub);
        assertEquals(1, c_Opcje.wycieczkiOpcje.wycieczkaTworzona.plikiPunktow.size());

        hub.findViewById(R.id.Button_wyslij).performClick();
        c_act_wycieczki_stan_wysylania stan = nastepny(hub, c_act_wycieczki_stan_wysylania.class);
        // Started only after the status screen exists, from the service intent the app recorded.
        ServiceController<c_wycieczki_wyslij_serwis> serwis = uruchomSerwis(c_wycieczki_wyslij_serwis.class);
        czekaj(stan::isFinishing);
        oddaj(stan, hub);
        // Passing the status screen's result alone does not finish the creation screen.
        assertFalse(hub.isFinishing()); // the status screen's "wyjdz" is not passed up
        serwis.destroy();
        idle(0);

        // The creation screen finishes, with code 1122, only after the service is destroyed and
        // the looper runs.
        assertTrue(hub.isFinishing());
        assertEquals(1122, shadowOf(hub).getResultCode());
        // The stub server stores the first upload as w1.zip.
        File wyslana = new File(serwer.folder, "wycieczki/w1.zip");
        try (ZipFile z = new ZipFile(wyslana)) {
            String info = new String(z.getInputStream(z.getEntry("trip/info.xml")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(info, info.contains("<name>Po dolinie &amp; z &lt;dziećmi&gt;</name>"));
            assertTrue(info, info.contains("<tag>górska</tag>"));
            // Zip entry names lose spaces and diacritics: "Będkowice" becomes Bedkowice.gpx and
            // "Punkty doliny" becomes Punktydoliny.gpx.
            assertNotNull(z.getEntry("trip/path/Bedkowice.gpx"));
            assertNotNull(z.getEntry("trip/waypoints/Punktydoliny.gpx"));
        }
        // The send folder used to build the upload is removed afterwards.
        assertFalse(new File(kamap, "send").exists());

        // Result 1122 handed to the menu makes it open the portal at the uploaded trip's address.
        oddaj(hub, menu);
        c_act_wycieczki_web web = nastepny(menu, c_act_wycieczki_web.class);
        assertEquals(serwer.url() + "/wycieczki/wycieczka?id=w1", c_Opcje.wycieczkiOpcje.adresWyslanejWycieczki);
        assertTrue(strona(web, web.webView.getUrl()).contains("Po dolinie"));
    }

    /**
     * A chosen track survives the screen being hidden and shown again, and choosing KML clears it.
     */
    @Test
    public void wybranaSciezkaZostajePoPowrocieNaEkranIOdpadaPoZmianieNaTypBezPlikow() throws Exception {
        c_sciezka slad = c_Opcje.gpsOpcje.sciezka;
        slad.Dodaj(19.76, 50.17, 300, 0, 0, 0);
        slad.Dodaj(19.77, 50.18, 320, 0, 0, 0);
        // Two saved tracks, so position 1 is a real change from the default selection.
        assertTrue(slad.ZapiszJakoGPX("Alfa"));
        assertTrue(slad.ZapiszJakoGPX("Beta"));
        c_act_wycieczki_utworz hub = otworzPozycje(menuWycieczek(), 2, 1111, c_act_wycieczki_utworz.class);
        hub.findViewById(R.id.Button_sciezka).performClick();
        ActivityController<c_act_wycieczki_utworz_dodaj_sciezke> ekran = Robolectric.buildActivity(
                c_act_wycieczki_utworz_dodaj_sciezke.class, shadowOf(hub).getNextStartedActivityForResult().intent).setup();
        idle(100);
        // The name at position 1 is read from the adapter, because the test does not assume the
        // list order.
        String druga = ekran.get().adapter.getItem(1);
        ((Spinner) ekran.get().findViewById(R.id.spinner)).setSelection(1);
        // Runs the full hide and show lifecycle on the same instance; the selection must survive
        // it.
        ekran.pause().stop().restart().start().resume(); // the screen is briefly hidden
        idle(100);
        ekran.get().findViewById(R.id.Button_dalej).performClick();
        oddaj(ekran.get(), hub);
        assertTrue(c_Opcje.wycieczkiOpcje.wycieczkaTworzona.plikSciezki.endsWith("/paths/" + druga + ".gpx"));

        // KML has no tracks: the chosen GPX track does not stay in the trip.
        hub.findViewById(R.id.Button_sciezka).performClick();
        c_act_wycieczki_utworz_dodaj_sciezke sciezka = nastepny(hub, c_act_wycieczki_utworz_dodaj_sciezke.class);
        // With KML chosen, the track kind becomes 0 and the file name becomes empty.
        sciezka.findViewById(R.id.kml).performClick();
        idle(100);
        sciezka.findViewById(R.id.Button_dalej).performClick();
        // Read right after the click, without passing a result back, since the screen writes
        // straight into c_Opcje.
        assertEquals(0, (int) c_Opcje.wycieczkiOpcje.wycieczkaTworzona.rodzajSciezki);
        assertEquals("", c_Opcje.wycieczkiOpcje.wycieczkaTworzona.plikSciezki);
    }

    /**
     * A chosen points file comes back selected when the track screen is opened again.
     */
    @Test
    public void wybranyPlikPunktowWracaPoPonownymOtwarciu() throws Exception {
        c_Opcje.gpsOpcje.punkty.Dodaj("Brama", "Skała", 19.76, 50.17, 0, 0);
        assertTrue(c_Opcje.gpsOpcje.punkty.ZapiszJakoGPX("Punkty doliny"));
        c_act_wycieczki_utworz hub = otworzPozycje(menuWycieczek(), 2, 1111, c_act_wycieczki_utworz.class);
        hub.findViewById(R.id.Button_sciezka).performClick();
        c_act_wycieczki_utworz_dodaj_sciezke sciezka = nastepny(hub, c_act_wycieczki_utworz_dodaj_sciezke.class);
        // This radio button switches the spinner to the points files.
        sciezka.findViewById(R.id.rbpunkty).performClick();
        ((Spinner) sciezka.findViewById(R.id.spinner)).setSelection(sciezka.adapter.getPosition("Punkty doliny"));
        idle(100);
        sciezka.findViewById(R.id.Button_dalej).performClick();
        oddaj(sciezka, hub);

        hub.findViewById(R.id.Button_sciezka).performClick();
        sciezka = nastepny(hub, c_act_wycieczki_utworz_dodaj_sciezke.class);
        idle(100);
        // The reopened screen restores both the radio choice and the spinner choice.
        assertTrue(((RadioButton) sciezka.findViewById(R.id.rbpunkty)).isChecked());
        assertEquals("Punkty doliny", ((Spinner) sciezka.findViewById(R.id.spinner)).getSelectedItem());
    }

    /**
     * Without a network, the portal rows only show a hint and start nothing.
     */
    @Test
    public void bezPolaczeniaWejsciaDoPortaluPokazujaPodpowiedz() {
        c_act_menuWycieczki menu = menuWycieczek();
        ConnectivityManager cm = (ConnectivityManager) menu.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow reports no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        idle(0);
        RecyclerView pozycje = menu.findViewById(R.id.socialImageMenu);
        // Rows 0, 2 and 3 need the portal; row 1, the saved trips, is left out.
        for (int p : new int[]{0, 2, 3}) {
            // Clears earlier toasts, so each check sees only this row's toast.
            ShadowToast.reset();
            pozycje.findViewHolderForAdapterPosition(p).itemView.performClick();
            assertEquals(menu.getString(R.string.wycieczki_serwis_polaczenie), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(menu).getNextStartedActivityForResult());
        }
    }

    // ---------------------------------------------------------------------------------------------

    /** A trip zip as the portal serves it: info.xml, a photo and a track, no folder entries. */
    static void zipWycieczki(File zip, String nazwa, double lat, double lon) throws Exception {
        // Entries carry folder paths in their names, so the zip has no folder entries of its own.
        zip.getParentFile().mkdirs();
        // nazwa goes into the XML as given; the photo is placed at lat+0.01/lon+0.01, so
        // 50.17/19.76 gives 50.18/19.77, and the tower is fixed at 50.30/19.90.
        String info = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<trip><name>" + nazwa + "</name>"
                + "<description>Opis <b>wycieczki</b></description><rating>4.5</rating><difficulty>łatwa</difficulty>"
                + "<creationdate>2015-05-01</creationdate><author>Jan</author><titlephoto>photo/widok.jpg</titlephoto>"
                + "<type>piesza</type><tags><tag>leśna</tag></tags>"
                + "<path><file>path/trasa.kml</file><length>12.5</length></path>"
                + "<position lat=\"" + lat + "\" lon=\"" + lon + "\"/>"
                + "<wpt lat=\"50.30\" lon=\"19.90\"><name>Wieża</name><desc>Widokowa</desc></wpt>"
                + "<foto lat=\"" + (lat + 0.01) + "\" lon=\"" + (lon + 0.01) + "\"><name>Widok</name><file>photo/widok.jpg</file></foto></trip>";
        // The track runs beyond the tower, off the small map the gallery test uses.
        String kml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml><Document><Placemark><LineString>"
                + "<coordinates>19.90,50.30,300 19.91,50.31,310</coordinates></LineString></Placemark></Document></kml>";
        byte[] jpg;
        // Uses the app's own sample photo as the image bytes.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("zdjecie_przyklad.jpg")) {
            jpg = in.readAllBytes();
        }
        // try-with-resources closes the stream, which writes the zip's central directory.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            wpis(z, "info.xml", info.getBytes(StandardCharsets.UTF_8));
            wpis(z, "photo/widok.jpg", jpg);
            wpis(z, "path/trasa.kml", kml.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Writes one complete entry; callers add entries one after another on the same stream.
     */
    private static void wpis(ZipOutputStream z, String nazwa, byte[] dane) throws Exception {
        z.putNextEntry(new ZipEntry(nazwa));
        z.write(dane);
        z.closeEntry();
    }

    /** A saved trip, unpacked by the app from a zip like the downloaded ones. */
    private void zapiszWycieczke(String id, String nazwa, double lat, double lon) throws Exception {
        // The zip sits in the temp root, outside the folder the server serves.
        File zip = new File(tmp.getRoot(), id + ".zip");
        zipWycieczki(zip, nazwa, lat, lon);
        // wypakujKopiuj returns whether the unpack and copy worked; the test fails here if it did
        // not.
        assertTrue(c_Opcje.wycieczkiOpcje.wypakujKopiuj(zip.getPath()));
    }

    /** The trips menu, opened from the main menu (which the map screen opens) as the system would. */
    private c_act_menuWycieczki menuWycieczek() {
        // Rows of the main menu are tapped in turn until one asks for the trips menu.
        c_act_menuGlowne glowne = Robolectric.buildActivity(c_act_menuGlowne.class).setup().get();
        RecyclerView rv = glowne.findViewById(R.id.socialImageMenu);
        for (int p = 0; p < rv.getAdapter().getItemCount(); p++) {
            // findViewHolderForAdapterPosition returns null for rows that are not laid out, so
            // each row is scrolled to and laid out at 480x800 first.
            rv.scrollToPosition(p);
            rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 480, 800);
            rv.findViewHolderForAdapterPosition(p).itemView.performClick();
            ShadowActivity.IntentForResult i = shadowOf(glowne).getNextStartedActivityForResult();
            // Also takes the next plain started activity, so a row that opens another screen
            // leaves nothing in that queue.
            shadowOf(glowne).getNextStartedActivity();
            if (i != null && c_act_menuWycieczki.class.getName().equals(i.intent.getComponent().getClassName())) {
                c_act_menuWycieczki menu = Robolectric.buildActivity(c_act_menuWycieczki.class, i.intent).setup().get();
                // Lets the menu finish posted work before it is returned.
                idle(0);
                return menu;
            }
        }
        // Reached only if no row of the main menu starts the trips menu.
        throw new AssertionError("the main menu does not open the trips menu");
    }

    /** Taps row `pozycja` of the trips menu and starts the screen it asks for, as the system would. */
    private <T extends Activity> T otworzPozycje(c_act_menuWycieczki menu, int pozycja, int kod, Class<T> klasa) {
        // Runs pending work first, so the menu's rows exist before one is tapped.
        idle(0);
        RecyclerView lista = menu.findViewById(R.id.socialImageMenu);
        lista.findViewHolderForAdapterPosition(pozycja).itemView.performClick();
        ShadowActivity.IntentForResult i = shadowOf(menu).getNextStartedActivityForResult();
        // The request code is checked too, because oddaj and the screens rely on it.
        assertEquals(kod, i.requestCode);
        assertEquals(klasa.getName(), i.intent.getComponent().getClassName());
        // setup runs create, start and resume on the screen, as the system would.
        T a = Robolectric.buildActivity(klasa, i.intent).setup().get();
        idle(100);
        return a;
    }

    /** Starts the screen `z` asked for, as the system would. */
    private <T extends Activity> T nastepny(Activity z, Class<T> klasa) {
        // Fails with a NullPointerException if `z` asked for nothing.
        ShadowActivity.IntentForResult i = shadowOf(z).getNextStartedActivityForResult();
        assertEquals(klasa.getName(), i.intent.getComponent().getClassName());
        T a = Robolectric.buildActivity(klasa, i.intent).setup().get();
        idle(100);
        return a;
    }

    /** Hands the finished `dziecko`'s result to `rodzic`. */
    private void oddaj(Activity dziecko, Activity rodzic) {
        // Only a finished screen has delivered its result.
        assertTrue(dziecko.isFinishing());
        ShadowActivity sd = shadowOf(dziecko);
        // receiveResult finds the request code by matching this intent against the ones `rodzic`
        // started, so its component must be the child's class.
        Intent zadanie = new Intent(rodzic, dziecko.getClass());
        shadowOf(rodzic).receiveResult(zadanie, sd.getResultCode(), sd.getResultIntent());
        idle(0);
    }

    /** The service the app asked the system to start, created and started as the system would. */
    private <S extends Service> ServiceController<S> uruchomSerwis(Class<S> klasa) {
        // Takes the next service start the app recorded on the application.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(klasa.getName(), i.getComponent().getClassName());
        // The command is delivered with flags 0 and start id 1.
        return Robolectric.buildService(klasa, i).create().startCommand(0, 1);
    }

    /** The page the portal screen shows at `url`, as its JavaScript hands it over. */
    private String strona(c_act_wycieczki_web web, String url) throws Exception {
        // Reloads only when the URL changes, so the page the screen already shows is kept.
        if (!url.equals(web.webView.getUrl())) web.webView.loadUrl(url);
        // Robolectric's WebView does not fetch pages, so the page is read from the server over
        // HTTP here.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(b);
        }
        String html = b.toString(StandardCharsets.UTF_8);
        ((c_act_wycieczki_web.MyJavaScriptInterface) shadowOf(web.webView).getJavascriptInterface("HtmlViewer")).showHTML(html);
        idle(0);
        return html;
    }

    /**
     * Polls up to 1000 times, each a 10 ms sleep plus 50 ms of looper time, and then fails if the
     * condition is still false.
     */
    private static void czekaj(BooleanSupplier warunek) throws InterruptedException {
        for (int i = 0; i < 1000 && !warunek.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(50);
        }
        assertTrue(warunek.getAsBoolean());
    }

    /**
     * Advances the main looper's clock by `ms` and runs every task that falls due; 0 runs only
     * what is due now.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
