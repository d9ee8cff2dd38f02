/*
 * Tests for reading the selected map's info.gpx into places and trips, and for the screens that
 * list, search, describe and navigate to them. setUp writes the gpx file, UTF-16BE description
 * files and a little-endian binary trail into the selected map's directory. It then reloads the
 * places through c_Opcje.zaladuj_miejsca and centres the map. The Ekrany helpers (mapa, klik,
 * nastepny, wynik, idle, czekaj, tak) drive the screens. The tests rely on miejsca_lista holding
 * Krupowki, Giewont and then the Dolinki trip, in that order.
 */
package dalvenor.kamap.miejsca;

import static dalvenor.kamap.sciezka.Ekrany.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import dalvenor.kamap.ProgramTestowy;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

/**
 * Places and trips of the selected map (info.gpx beside it), from the map screen's info button.
 */
@RunWith(RobolectricTestRunner.class)
public class MiejscaTest {

    File katalog;

    @Before
    public void setUp() throws Exception {
        ProgramTestowy.start();
        // Files go into the selected map's own directory, because that is where zaladuj_miejsca
        // looks for info.gpx.
        katalog = new File(c_Opcje.wybranaMapa.sciezka);
        // two places inside the built-in map, one far outside it, and a trip whose trkseg is its last child
        zapisz("info.gpx", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><gpx version=\"1.0\">"
                + "<wpt lat=\"49.2960\" lon=\"19.9530\"><name>Krupowki</name><type>1</type><desc>opisy\\krupowki.kmo</desc>"
                + "<desc_short>deptak</desc_short><subtype>handel</subtype><subtype>spacer</subtype></wpt>"
                + "<wpt lat=\"49.2506\" lon=\"19.9339\"><name>Giewont</name><type>5</type><desc>opisy/giewont.kmo</desc></wpt>"
                + "<wpt lat=\"64.1\" lon=\"-21.9\"><name>Reykjavik</name><type>0</type></wpt>"
                + "<trk><name>Dolinki</name><type>2</type><desc>opisy/dolinki.kmo</desc><src>szlaki/dolinki.bin</src>"
                + "<length>12500</length><trkseg><trkpt lat=\"49.30\" lon=\"19.85\"/><trkpt lat=\"49.32\" lon=\"19.83\"/></trkseg></trk>"
                + "</gpx>").getBytes("UTF-8"));
        // descriptions: UTF-16 big-endian HTML fragments
        zapisz("opisy/krupowki.kmo", "<p>Deptak w Zakopanem</p>".getBytes("UTF-16BE"));
        // The non-ASCII letters check that the UTF-16 text survives the conversion to HTML, as
        // asserted in opisMiejscaIPokazNaMapie.
        zapisz("opisy/giewont.kmo", "<p>Śpiący rycerz</p>".getBytes("UTF-16BE"));
        zapisz("opisy/dolinki.kmo", "<p>Szlak dolinkami</p>".getBytes("UTF-16BE"));
        // trail: little-endian lat, lon, alt doubles
        ByteBuffer b = ByteBuffer.allocate(3 * 24).order(ByteOrder.LITTLE_ENDIAN);
        double[][] szlak = {{49.30, 19.85, 900}, {49.31, 19.84, 950}, {49.32, 19.83, 1000}};
        for (double[] p : szlak) b.putDouble(p[0]).putDouble(p[1]).putDouble(p[2]);
        zapisz("szlaki/dolinki.bin", b.array());
        // Must run after every file is written, since loading reads info.gpx from disk.
        c_Opcje.zaladuj_miejsca();
        centrum();
    }

    /** The map centred on Krupowki street. */
    static void centrum() {
        // The centre sits next to Krupowki (49.2960, 19.9530), so ordering by distance puts it
        // first and Giewont second.
        c_Opcje.mapaSzerokosc = 49.2955;
        c_Opcje.mapaDlugosc = 19.9525;
    }

    void zapisz(String nazwa, byte[] dane) throws Exception {
        File f = new File(katalog, nazwa);
        // Creates the opisy and szlaki subdirectories that the relative paths name.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(dane);
        }
    }

    @Test
    public void odczytInfoGpx() {
        c_miejsca m = c_Opcje.miejsca;
        assertTrue(m.dostepne);
        // Reykjavik lies outside the map, so three of the four gpx entries remain.
        assertEquals("the place outside the map is left out", 3, m.miejsca_lista.size());
        c_miejsca.c_miejsce wycieczka = m.miejsca_lista.get(2);
        assertEquals(1, wycieczka.typ);
        assertEquals("szlaki/dolinki.bin", wycieczka.plik_trasy);
        assertEquals(12500, wycieczka.dlugosc_w_metrach);
        // Two points means the trkseg's trkpts were read, not the three points of the binary
        // trail.
        assertEquals("the trkseg at the end of the trk is read", 2, wycieczka.l_szer.size());
        // The backslash in Krupowki's desc is read back as a forward slash.
        assertEquals("opisy/krupowki.kmo", m.miejsca_lista.get(0).plik_opisu);
        // 12500 metres is shown as whole kilometres plus the remainder, "12km 500m". Below 1000
        // only metres are shown.
        assertEquals("12km 500m", wycieczka.formatuj_odleglosc(12500));
        assertEquals("999m", wycieczka.formatuj_odleglosc(999));
    }

    static String wiersz(ListView lista, int i) {
        // Rows are Model objects, and getName gives the label such as "Miejsce: Krupowki".
        return ((Model) lista.getAdapter().getItem(i)).getName();
    }

    /** Map screen -> its info button -> the list of places. */
    static c_act_miesca_lista_miejsc lista() {
        mapa();
        // The centre is set again after the map screen is built, so distance ordering is measured
        // from Krupowki.
        centrum();
        klik(mapa, R.id.button_info);
        return nastepny(mapa, c_act_miesca_lista_miejsc.class);
    }

    @Test
    public void listaPoOdleglosciISzukanie() {
        c_act_miesca_lista_miejsc ekran = lista();
        ListView lista = ekran.findViewById(R.id.my_list);
        assertEquals(3, lista.getAdapter().getCount());
        assertEquals("nearest first", "Miejsce: Krupowki", wiersz(lista, 0));
        assertEquals("Miejsce: Giewont", wiersz(lista, 1));
        assertEquals("Wycieczka: Dolinki", wiersz(lista, 2));

        klik(ekran, R.id.button_wyszukaj);
        Dialog szukaj = ShadowDialog.getLatestDialog();
        ((EditText) szukaj.findViewById(R.id.editText_nazwa)).setText("giew");
        szukaj.findViewById(R.id.button_szukaj_nazwa).performClick();
        idle();
        assertEquals(1, lista.getAdapter().getCount());
        assertEquals("Miejsce: Giewont", wiersz(lista, 0));

        // nothing found: the full list is shown again and rows match what a tap opens
        klik(ekran, R.id.button_wyszukaj);
        szukaj = ShadowDialog.getLatestDialog();
        ((EditText) szukaj.findViewById(R.id.editText_nazwa)).setText("xyz");
        szukaj.findViewById(R.id.button_szukaj_nazwa).performClick();
        idle();
        assertEquals(3, lista.getAdapter().getCount());
        // After an empty search, row 1 must select miejsca_lista entry 1, so list rows and stored
        // entries still line up.
        shadowOf(lista).performItemClick(1);
        assertSame(c_Opcje.miejsca.miejsca_lista.get(1), c_Opcje.miejsca.wybrane_miejsce);
    }

    @Test
    public void sortowanieWgNazwy() {
        c_act_miesca_lista_miejsc ekran = lista();
        klik(ekran, R.id.button_wyszukaj);
        Dialog szukaj = ShadowDialog.getLatestDialog();
        szukaj.findViewById(R.id.rb_nazwa).performClick();
        // The name option sorts alphabetically: Dolinki, Giewont, Krupowki.
        szukaj.findViewById(R.id.button_szukaj_nazwa).performClick(); // empty name: every entry
        idle();
        ListView lista = ekran.findViewById(R.id.my_list);
        assertEquals("Wycieczka: Dolinki", wiersz(lista, 0));
        assertEquals("Miejsce: Giewont", wiersz(lista, 1));
        assertEquals("Miejsce: Krupowki", wiersz(lista, 2));
    }

    @Test
    public void opisMiejscaIPokazNaMapie() throws Exception {
        c_act_miesca_lista_miejsc ekran = lista();
        // Row 1 is Giewont under distance ordering.
        shadowOf((ListView) ekran.findViewById(R.id.my_list)).performItemClick(1);
        c_act_miesca_opis_miesca opis = nastepny(ekran, c_act_miesca_opis_miesca.class);
        File html = new File(katalog, "opisy/giewont.html");
        String strona = new String(Files.readAllBytes(html.toPath()));
        assertTrue(strona, strona.contains("<p>Śpiący rycerz</p>"));
        assertEquals("file://" + html.getPath(), shadowOf((android.webkit.WebView) opis.findViewById(R.id.webView1)).getLastLoadedUrl());
        // The show-on-map button moves the map centre to the place's coordinates before any result
        // is returned.
        klik(opis, R.id.button_pokaz_kamap);
        assertEquals(49.2506, c_Opcje.mapaSzerokosc, 1e-9);
        assertEquals(19.9339, c_Opcje.mapaDlugosc, 1e-9);
        // The description's result goes to the list, which then returns "pokaz_punkt" with the
        // exit flag. The map screen finally receives it without losing the centre.
        wynik(ekran, opis);
        assertEquals("pokaz_punkt", wynikFunkcja(ekran));
        assertEquals("tak", wynikWyjdz(ekran));
        wynik(mapa, ekran);
        assertEquals("the map is centred on the place", 49.2506, c_Opcje.mapaSzerokosc, 1e-9);
    }

    @Test
    public void wycieczkaJakoTrasa() throws Exception {
        // The trip is selected directly, so the description screen is built without going through
        // the list.
        c_Opcje.miejsca.wybrane_miejsce = c_Opcje.miejsca.miejsca_lista.get(2);
        final Activity opis = Robolectric.buildActivity(c_act_miesca_opis_miesca.class).setup().get();
        klik(opis, R.id.button_nawiguj);
        tak();
        // The route is built after the confirmation, so czekaj polls until the screen finishes.
        czekaj(() -> opis.isFinishing());
        // Three points come from the binary trail file, not from the gpx trkseg's two.
        assertEquals(3, c_Opcje.gpsOpcje.trasa.sciezka.size());
        assertEquals("the map opens at the trip's first point", 49.30, c_Opcje.mapaSzerokosc, 1e-9);
        assertEquals(19.85, c_Opcje.mapaDlugosc, 1e-9);
        assertEquals("pokaz_punkt", wynikFunkcja(opis));
    }

    @Test
    public void bezWybranegoMiejscaZamyka() {
        // With no selected place, the description screen finishes during setup.
        c_Opcje.miejsca.wybrane_miejsce = null;
        Activity opis = Robolectric.buildActivity(c_act_miesca_opis_miesca.class).setup().get();
        assertTrue(opis.isFinishing());
    }
}
