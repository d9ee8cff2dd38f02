/*
 * Exercises c_Opcje.wycieczkiOpcje, taken after ProgramTestowy.start(). c_wycieczka.czytaj_z_pliku
 * parses info.xml files written by pisz, and przygotujDoWyslania builds a zip that is unpacked
 * again and its info.xml re-read with DOM. ZipUtil.unzip and wypakujKopiuj run on zips built by
 * zip(). Two creation screens are driven through Robolectric, and their state is read from
 * wycieczkaTMP and wycieczkaTworzona. The TemporaryFolder rule gives each test its own files.
 */
package dalvenor.kamap.wycieczki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.widget.RadioButton;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.w3c.dom.Document;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import dalvenor.kamap.ProgramTestowy;
import dalvenor.kamap_pro.c_Opcje;

/** The trip format: info.xml as read and as written for sending, the zips, and the creating screens' state. */
@RunWith(RobolectricTestRunner.class)
public class WycieczkiFormatTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private c_wycieczkiOpcje opcje;

    @Before
    public void start() {
        ProgramTestowy.start();
        opcje = c_Opcje.wycieczkiOpcje;
    }

    @Test
    public void infoXmlCzytaSieZPunktamiZdjeciamiITrasa() throws Exception {
        File dir = tmp.newFolder("trip");
        // Placeholder one-byte files; what matters is that widok.jpg and trasa.kml exist while
        // brak.jpg does not.
        Files.write(new File(dir, "widok.jpg").toPath(), new byte[]{1});
        Files.write(new File(dir, "trasa.kml").toPath(), new byte[]{1});
        // Besides the trip there are five entries, and only two are kept: the named wpt and the
        // foto whose file exists. The foto with a missing file, the one with an unreadable lat and
        // the wpt without a name are dropped, whereas the next test shows a wpt with an unreadable
        // lat rejects the whole file.
        File info = pisz(dir, "<trip><Name> Dolina </Name><rating>4.5</rating><type>rowerowa</type>"
                + "<tags><tag>leśna</tag></tags><path><file>trasa.kml</file><length>12.5</length></path>"
                + "<position lat=\"50.17\" lon=\"19.76\"/></trip>"
                + "<wpt lat=\"50.2\" lon=\"19.8\"><name>Wieża</name><desc>Widokowa</desc></wpt>"
                + "<foto lat=\"50.1\" lon=\"19.7\"><name>Widok</name><file>widok.jpg</file></foto>"
                + "<foto lat=\"50.1\" lon=\"19.7\"><name>Bez pliku</name><file>brak.jpg</file></foto>"
                + "<foto lat=\"x\" lon=\"19.7\"><name>Zła</name><file>widok.jpg</file></foto>"
                + "<wpt lat=\"50.2\" lon=\"19.8\"><desc>bez nazwy</desc></wpt>");
        c_wycieczkiOpcje.c_wycieczka w = opcje.new c_wycieczka();

        assertTrue(w.czytaj_z_pliku(info.getPath()));
        assertEquals(" Dolina ", w.nazwa); // the element name is matched case-insensitively, the text kept
        assertEquals(4.5, w.ocena, 0);
        // The list already starts with "miejska", and the file's tag is appended after it.
        assertEquals(Arrays.asList("miejska", "leśna"), w.tagi);
        // The trip folder is stored with a trailing slash.
        assertEquals(dir.getPath() + "/", w.sciezkaWycieczki);
        // The title photo is this fixed name inside the trip folder, not taken from the XML.
        assertEquals(dir.getPath() + "/zdjecie_przyklad.jpg", w.zdjecieTytulowe);
        // The path counts as available because trasa.kml exists.
        assertTrue(w.sciezkaDostepna);
        assertEquals(12.5, w.dlugoscSciezki, 0);
        assertEquals(2, w.punkty.size());
        assertEquals("Wieża", w.punkty.get(0).nazwa);
        // Type 0 marks a wpt point and type 1 a foto point.
        assertEquals(0, w.punkty.get(0).typ);
        assertEquals(dir.getPath() + "/widok.jpg", w.punkty.get(1).plikZdjecia);
        assertEquals(1, w.punkty.get(1).typ);
    }

    @Test
    public void infoXmlBezPolozeniaNazwyLubZBlednymPunktemJestOdrzucany() throws Exception {
        String poz = "<position lat=\"50.17\" lon=\"19.76\"/>";
        // In order: no position, an empty name, a latitude of 0, a wpt with an unreadable lat, and
        // no trip element at all.
        String[] zle = {
                "<trip><name>A</name></trip>",
                "<trip><name></name>" + poz + "</trip>",
                "<trip><name>A</name><position lat=\"0\" lon=\"19.76\"/></trip>",
                "<trip><name>A</name>" + poz + "</trip><wpt lat=\"?\" lon=\"19\"><name>P</name></wpt>",
                "<notrip/>"};
        for (String xml : zle) {
            File dir = tmp.newFolder();
            assertFalse(xml, opcje.new c_wycieczka().czytaj_z_pliku(pisz(dir, xml).getPath()));
        }
        // A missing file yields false rather than an exception.
        assertFalse(opcje.new c_wycieczka().czytaj_z_pliku(new File(tmp.getRoot(), "brak/info.xml").getPath()));
    }

    @Test
    public void wycieczkaDoWyslaniaPakujeSieIRozpakowujeZTymSamymOpisem() throws Exception {
        // The name holds a space and a non-ASCII letter; it is stored in the zip as
        // "Mojpunkt.gpx".
        File punkty = tmp.newFile("Mój punkt.gpx");
        Files.write(punkty.toPath(), "<gpx/>".getBytes(StandardCharsets.UTF_8));
        c_wycieczkiOpcje.c_wycieczka w = opcje.new c_wycieczka();
        // XML special characters and quotes must round-trip through the written info.xml.
        w.nazwa = "A & B <c>";
        w.opis = "Opis \"z\" cudzysłowem";
        w.trudnosc = "średnia";
        w.typ = "inna";
        w.tagi.add("po rzece");
        w.plikiPunktow.add(punkty.getPath());

        assertTrue(w.przygotujDoWyslania());
        File cel = tmp.newFolder("rozpakowana");
        // The target path needs its trailing slash because unzip is given a folder prefix.
        assertTrue(opcje.new ZipUtil().unzip(w.plikZip, cel.getPath() + "/"));

        Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(cel, "trip/info.xml"));
        assertEquals("A & B <c>", tekst(d, "name"));
        assertEquals("Opis \"z\" cudzysłowem", tekst(d, "description"));
        assertEquals("średnia", tekst(d, "difficulty"));
        assertEquals("inna", tekst(d, "type"));
        // Two tags: the one already in the list plus "po rzece" at index 1.
        assertEquals(2, d.getElementsByTagName("tag").getLength());
        assertEquals("po rzece", d.getElementsByTagName("tag").item(1).getTextContent());
        assertArrayEquals(Files.readAllBytes(punkty.toPath()),
                Files.readAllBytes(new File(cel, "trip/waypoints/Mojpunkt.gpx").toPath()));

        // Removes the Kamap/send staging folder on external storage.
        w.czyscPoWyslaniu();
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Kamap/send").exists());
    }

    @Test
    public void rozpakowanieTworzyFolderyIPomijaWpisySpozaKatalogu() throws Exception {
        // Two of the entries climb out of the target with "..".
        File zip = zip("trip/a/b.txt", "../poza.txt", "trip/../../poza2.txt");
        // The target sits inside x, so the checks on its parent stay within the temporary folder.
        File cel = tmp.newFolder("x", "cel");

        // unzip still returns true when it skips the escaping entries.
        assertTrue(opcje.new ZipUtil().unzip(zip.getPath(), cel.getPath() + "/"));
        // trip/a is created even though the zip has no folder entries, and the file holds its own
        // entry name.
        assertEquals("trip/a/b.txt", new String(Files.readAllBytes(new File(cel, "trip/a/b.txt").toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(cel.getParentFile(), "poza.txt").exists());
        assertFalse(new File(cel.getParentFile(), "poza2.txt").exists());
    }

    @Test
    public void nieudaneRozpakowaniePobranejWycieczkiUsuwaJejFolder() throws Exception {
        byte[] calosc = Files.readAllBytes(zip("trip/info.xml").toPath());
        File uciety = new File(tmp.getRoot(), "uciety.zip");
        // The first 40 bytes of a valid zip make a truncated archive.
        Files.write(uciety.toPath(), Arrays.copyOf(calosc, 40));

        assertFalse(opcje.wypakujKopiuj(uciety.getPath()));
        // The folder named after the zip file is removed when unpacking fails.
        assertFalse(new File(opcje.katalogWycieczek, "uciety").exists());
        assertTrue(opcje.wypakujKopiuj(zip("trip/info.xml").getPath()));
        // A good zip is unpacked under a folder named after the zip's base name, here "w".
        assertTrue(new File(opcje.katalogWycieczek, "w/trip/info.xml").exists());
    }

    @Test
    public void ponownieOtwartyOpisZachowujeRodzajWycieczki() {
        c_act_wycieczki_utworz hub = Robolectric.buildActivity(c_act_wycieczki_utworz.class).setup().get();
        // Set after the hub's setup, so the describe screen must read the current state when it
        // opens.
        c_Opcje.wycieczkiOpcje.wycieczkaTMP.typ = "rowerowa";
        c_Opcje.wycieczkiOpcje.wycieczkaTMP.tagi.clear();
        c_Opcje.wycieczkiOpcje.wycieczkaTMP.tagi.add("szosowa");
        hub.findViewById(dalvenor.seemap.R.id.Button_opis).performClick();
        ShadowActivity.IntentForResult i = shadowOf(hub).getNextStartedActivityForResult();
        c_act_wycieczki_utworz_dodaj_opis opis = Robolectric.buildActivity(c_act_wycieczki_utworz_dodaj_opis.class, i.intent).setup().get();

        assertTrue(((RadioButton) opis.findViewById(dalvenor.seemap.R.id.rbrowerowa)).isChecked());
        assertFalse(((RadioButton) opis.findViewById(dalvenor.seemap.R.id.rbpiesza)).isChecked());
        // Opening the screen must not reset the type.
        assertEquals("rowerowa", c_Opcje.wycieczkiOpcje.wycieczkaTMP.typ);
        assertEquals(11, opis.models.size()); // the bike tag list
        assertTrue(opis.models.get(6).isSelected()); // "szosowa"
    }

    @Test
    public void sciezkaBezPlikuNieZostajeWWycieczce() {
        c_act_wycieczki_utworz hub = Robolectric.buildActivity(c_act_wycieczki_utworz.class).setup().get();
        // Runs twice, so the result must not depend on the first pass.
        for (int n = 0; n < 2; n++) {
            hub.findViewById(dalvenor.seemap.R.id.Button_sciezka).performClick();
            ShadowActivity.IntentForResult i = shadowOf(hub).getNextStartedActivityForResult();
            c_act_wycieczki_utworz_dodaj_sciezke s = Robolectric.buildActivity(c_act_wycieczki_utworz_dodaj_sciezke.class, i.intent).setup().get();
            // Lets the screen's delayed main-looper work run before Next is pressed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Next is pressed without choosing any path file.
            s.findViewById(dalvenor.seemap.R.id.Button_dalej).performClick();
            assertTrue(s.isFinishing());
        }
        // Kind 0 and an empty file name mean no path is kept in the trip.
        assertEquals(0, (int) c_Opcje.wycieczkiOpcje.wycieczkaTworzona.rodzajSciezki);
        assertEquals("", c_Opcje.wycieczkiOpcje.wycieczkaTworzona.plikSciezki);
    }

    // ---------------------------------------------------------------------------------------------

    private static File pisz(File dir, String xml) throws Exception {
        // info.xml holds trip, wpt and foto as siblings, so they are wrapped in a dane root to
        // make the file well-formed XML.
        File f = new File(dir, "info.xml");
        Files.write(f.toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?><dane>" + xml + "</dane>").getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** A zip named "w.zip" holding the given entries (no folder entries), each containing its own name. */
    private File zip(String... wpisy) throws Exception {
        // Always named w.zip, so a second call overwrites the first; the archive is built in
        // memory and then written in one go.
        File f = new File(tmp.getRoot(), "w.zip");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            for (String w : wpisy) {
                z.putNextEntry(new ZipEntry(w));
                z.write(w.getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
        }
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(b.toByteArray());
        }
        return f;
    }

    private static String tekst(Document d, String element) {
        // Returns the first matching element's text; throws if the element is missing.
        return d.getElementsByTagName(element).item(0).getTextContent();
    }
}
