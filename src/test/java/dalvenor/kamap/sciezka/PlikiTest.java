/*
 * Round-trips the track, route and waypoint formats through c_sciezka and c_punkty. Each test
 * writes a file with the program's writer, checks the text, then opens the file into a new object
 * and checks its points. Files land under Kamap/<folder>/ on primary storage, through
 * Ekrany.katalog. setUp runs ProgramTestowy.start() and switches the default time zone, and
 * tearDown restores the saved zone so later tests in the same JVM keep their own. The last test
 * drives c_komputer from the map centre held in c_Opcje.
 */
package dalvenor.kamap.sciezka;

import static dalvenor.kamap.sciezka.Ekrany.katalog;
import static org.junit.Assert.*;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;

import dalvenor.kamap.ProgramTestowy;
import dalvenor.kamap_pro.c_Opcje;

/** The track, route and waypoint file formats (write, read back) and the trip computer's distances. */
@RunWith(RobolectricTestRunner.class)
public class PlikiTest {

    Context ctx;
    /**
     * Default zone captured in setUp and put back by tearDown.
     */
    TimeZone strefa;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        ProgramTestowy.start();
        strefa = TimeZone.getDefault();
        // a zone away from UTC, so local time written as UTC shows
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Warsaw"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(strefa);
    }

    /**
     * Reads the whole file as UTF-8 so the XML text can be matched exactly.
     */
    static String tekst(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /**
     * Builds three points, each 0.01 deg further in both latitude and longitude, with altitudes
     * 210/220/230 m and timestamps 10 000 ms apart. The two zero arguments stay zero for every
     * point.
     */
    c_sciezka trzyPunkty(String folder, String nazwa) {
        c_sciezka s = new c_sciezka(folder, nazwa, ctx);
        s.Dodaj(19.0, 50.0, 210, 0, 0, 1700000000000.0);
        s.Dodaj(19.01, 50.01, 220, 0, 0, 1700000010000.0);
        s.Dodaj(19.02, 50.02, 230, 0, 0, 1700000020000.0);
        return s;
    }

    @Test
    public void sladGpxZapisIOdczytZCzasemUtc() throws Exception {
        // The writer takes a bare name; the read path below shows it adds .gpx and uses the paths
        // folder.
        assertTrue(trzyPunkty("paths/", "a").ZapiszJakoGPX("slad"));
        String gpx = tekst(new File(katalog("paths"), "slad.gpx"));
        assertTrue(gpx.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><gpx version=\"1.0\""));
        // 1700000000000 ms is 2023-11-14 22:13:20 UTC
        assertTrue(gpx, gpx.contains("<trkpt lat=\"50.0\" lon=\"19.0\"> <ele>210</ele><time>2023-11-14T22:13:20Z</time></trkpt>"));
        assertTrue(gpx.endsWith("</trkseg></trk></gpx>"));

        c_sciezka b = new c_sciezka("paths/", "b", ctx);
        assertTrue(b.OtworzIstniejacyPlikGPX(new File(katalog("paths"), "slad.gpx").getPath()));
        // the reader hands the points newest first; the open screens turn them back
        assertEquals(3, b.sciezka.size());
        // With three points, the one written last comes back at index 0 and the one written first
        // at index 2.
        assertEquals(50.02, b.sciezka.get(0).szerokosc, 1e-9);
        assertEquals(19.0, b.sciezka.get(2).dlugosc, 1e-9);
        assertEquals(210, b.sciezka.get(2).wysokosc);
        // The time comes back exactly, so the Z time in the file is read as UTC. A reading as
        // local Warsaw time would be off by an hour.
        assertEquals(1700000000000.0, b.sciezka.get(2).czas_rejestracji, 0);
    }

    @Test
    public void trasaKmlZapisIOdczyt() throws Exception {
        assertTrue(trzyPunkty("road/", "a").ZapiszJakoKML("droga"));
        File f = new File(katalog("road"), "droga.kml");
        String kml = tekst(f);
        assertTrue(kml.contains("<kml xmlns=\"http://earth.google.com/kml/2.2\">"));
        // Each coordinate is written as longitude,latitude,altitude with an integer altitude, and
        // each tuple is preceded by a space.
        assertTrue(kml.endsWith("<coordinates> 19.0,50.0,210 19.01,50.01,220 19.02,50.02,230</coordinates></LineString></Placemark></Document></kml>"));
        c_sciezka b = new c_sciezka("road/", "b", ctx);
        assertTrue(b.OtworzIstniejacyPlikKML(f.getPath()));
        assertEquals(3, b.sciezka.size());
        // KML reading also reverses the order: the first point written (50.0) sits at index 2,
        // while the middle point stays at index 1.
        assertEquals(50.0, b.sciezka.get(2).szerokosc, 1e-9);
        assertEquals(220, b.sciezka.get(1).wysokosc);
    }

    @Test
    public void trasaKmlZWysokosciamiUlamkowymiOdczyt() throws Exception {
        // altitudes with decimals, as many other tools write them
        File f = new File(katalog("road"), "obca.kml");
        // Creates the road folder, since no writer has run in this test.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), ("<kml><Document><Placemark><LineString><coordinates>"
                + "19.0,50.0,210.5 19.01,50.01,220.7</coordinates></LineString></Placemark></Document></kml>").getBytes("UTF-8"));
        c_sciezka b = new c_sciezka("road/", "b", ctx);
        assertTrue(b.OtworzIstniejacyPlikKML(f.getPath()));
        assertEquals(2, b.sciezka.size());
        // Index 0 holds the last tuple, 220.7, read as 220. Fractional altitudes are therefore
        // truncated, not rounded to 221.
        assertEquals(220, b.sciezka.get(0).wysokosc);
    }

    @Test
    public void plikTymczasowyPrzepisanyZPamieciMaWszystkiePunkty() {
        // Writes the whole in-memory track to the temp file under the name droga_tmp.
        trzyPunkty("road/", "droga_tmp").ZapisTempZPamieci();
        c_sciezka b = new c_sciezka("road/", "droga_tmp", ctx);
        assertTrue(b.wczytajTempDoPamieci());
        // Undoes the newest-first order, leaving index 0 as the first point written and index 2 as
        // the last.
        b.odwroc_sciezke();
        assertEquals("the first point is kept", 3, b.sciezka.size());
        assertEquals(50.0, b.sciezka.get(0).szerokosc, 1e-9);
        assertEquals(1700000020000.0, b.sciezka.get(2).czas_rejestracji, 0);
    }

    @Test
    public void punktyKmlZapisIOdczyt() throws Exception {
        // This is the shared list that screens use. The read-back count of 2 relies on it holding
        // only these two points.
        c_punkty p = c_Opcje.gpsOpcje.punkty;
        p.DodajZapisz("Rynek", "centrum", 19.94, 50.05, 0, 0);
        p.DodajZapisz("Wawel", "zamek", 19.935, 50.054, 0, 0);
        assertTrue(p.ZapiszJako("krakow"));
        File f = new File(katalog("waypoints"), "krakow.kml");
        assertTrue(tekst(f).contains("Wawel"));

        // A separate c_punkty keeps the shared list out of the comparison. Waypoints come back in
        // written order, unlike track points.
        c_punkty b = new c_punkty("waypoints/", "punkty", ctx);
        assertTrue(b.OtworzIstniejacyPlikKML(f.getPath()));
        assertEquals(2, b.punkty.size());
        assertEquals("Wawel", b.punkty.get(1).nazwa);
        assertEquals("zamek", b.punkty.get(1).opis);
        assertEquals(50.054, b.punkty.get(1).szerokosc, 1e-9);
        assertEquals(19.935, b.punkty.get(1).dlugosc, 1e-9);
    }

    @Test
    public void komputerOdlegloscOdTrasyIPozostalaDroga() {
        c_sciezka s = trzyPunkty("road/", "a");
        // c_komputer takes the map centre from c_Opcje, so the test moves it by setting those
        // fields.
        c_komputer k = new c_komputer(ctx, s);
        // the map centre at the route's corner point 50.0 N 19.01 E, off the first leg
        c_Opcje.mapaSzerokosc = 50.0;
        c_Opcje.mapaDlugosc = 19.01;
        // wsp_st comes from the loaded map's calibration, so the expected value follows whichever
        // map is selected.
        double w = c_Opcje.dane_kalibracji.wsp_st;
        // distance of the point from the line of the leg, longitudes scaled by wsp_st, 111300 m a degree
        double oczekiwana = 0.01 * w / Math.sqrt(1 + w * w) * 111300;
        assertEquals(oczekiwana, k.licz_odleglosc_punkt_trasa(), 1.0);

        // centred on the middle point: the route is two equal legs and half is left
        c_Opcje.mapaSzerokosc = 50.01;
        c_Opcje.mapaDlugosc = 19.01;
        // Must run after the centre moves. It fills the total and remaining distances and the
        // start and end times checked below.
        k.licz_dlugosc();
        // Both legs have the same 0.01/0.01 deltas, so one leg measured by the calibration's own
        // formula serves for both. From the middle point, one leg is left.
        double noga = c_Opcje.dane_kalibracji.licz_odleglosc_metry(50.0, 19.0, 50.01, 19.01);
        assertEquals(2 * noga, k.cala_odleglosc, 1e-6);
        assertEquals(noga, k.pozostala_odleglosc, 1e-6);
        // The start and end times are the first and last points' timestamps.
        assertEquals(1700000000000.0, k.czas_poczatku, 0);
        assertEquals(1700000020000.0, k.czas_koncza, 0);
    }
}
