package dalvenor.kamap.spolecznosciowe;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The image helpers' rules: EXIF position and description round trips, and which files make the photo list. */
@RunWith(RobolectricTestRunner.class)
public class ZdjeciaTest {

    @org.junit.Before
    public void setUp() {
        Spolecznosciowe.nowyKatalogZdjec();
    }

    @Test
    public void pozycjaIOpisPrzezExif() throws Exception {
        // Traced: 52.5 becomes 52 degrees and 0.5 × 60 = 30 minutes with 0 seconds; the sign is
        // dropped, and the "s" reference restores it when read back.
        assertEquals("52/1,30/1,0/1000000", ImageUtils.decimalDegreesToExif(-52.5));
        assertEquals(-52.5, ImageUtils.exifToDecimalDegrees("s", "52/1,30/1,0/1000000"), 1e-12);
        assertEquals("Zak\\u0142opane", ImageUtils.unicodeToEscape("Zakłopane"));
        assertEquals("Zakłopane \\n", ImageUtils.escapeToUnicode("Zak\\u0142opane \\n"));

        File f = Spolecznosciowe.jpeg(new File(Constant.PHOTO_DIR, "szczyt.jpg"), 16, 16, 0x808080);
        Photo p = new Photo(f);
        p.setCoordinates(new double[] {-33.8568, -70.0123456});
        p.setDescription("Widok ze szczytu – Aconcagua");

        // A new Photo built from the path reads the values back from the file, not from p.
        Photo odczyt = new Photo(f.getPath());
        odczyt.loadCoordinates();
        // The tolerance allows for the rational EXIF encoding, which rounds the value.
        assertEquals(-33.8568, odczyt.szerokosc, 1e-7);
        assertEquals(-70.0123456, odczyt.dlugosc, 1e-7);
        assertEquals("Widok ze szczytu – Aconcagua", odczyt.getDescription());
    }

    @Test
    public void listaZdjecNajnowszePierwszeBezPustychIObcych() throws Exception {
        File stare = Spolecznosciowe.jpeg(new File(Constant.PHOTO_DIR, "stare.JPG"), 8, 8, 0x112233);
        File nowe = Spolecznosciowe.jpeg(new File(Constant.PHOTO_DIR, "nowe.jpeg"), 8, 8, 0x112233);
        stare.setLastModified(1_000_000_000L);
        nowe.setLastModified(2_000_000_000L);
        // An empty file with a .jpg name must be left out.
        Files.write(new File(Constant.PHOTO_DIR, "puste.jpg").toPath(), new byte[0]);
        Files.write(new File(Constant.PHOTO_DIR, "notatka.txt").toPath(), "x".getBytes());

        List<String> nazwy = new ArrayList<>();
        for (Photo p : ImageUtils.getPhotoListData()) nazwy.add(p.getName());
        assertEquals(List.of("nowe.jpeg", "stare.JPG"), nazwy);
    }
}
