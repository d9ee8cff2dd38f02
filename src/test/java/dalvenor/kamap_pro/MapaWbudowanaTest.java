/*
 * Checks that once ProgramTestowy.start() has built c_Opcje, the bundled map is the first entry of
 * c_Opcje.Mapy and the one selected, with its files copied into the app's files directory and the
 * initial centre in the middle of its bounds. A second test opens the copied .kmp with c_mapa_data
 * and checks its header, zoom levels, palette and the pixels of one decoded tile.
 */
package dalvenor.kamap_pro;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import dalvenor.kamap.ProgramTestowy;
import dalvenor.kamap.c_mapa_data;
import dalvenor.kamap.c_mapa_powiekszenie;

/** The bundled map (assets pl_mala.*): c_Opcje finds and selects it, c_mapa_data reads it. */
@RunWith(RobolectricTestRunner.class)
public class MapaWbudowanaTest {

    @Before
    public void setUp() {
        ProgramTestowy.start(); // new c_Opcje(application) in a fresh process state
    }

    @Test
    public void opcjeZnajdujaMapeWbudowana() {
        c_Opcje.Mapa m = c_Opcje.Mapy.get(0);
        // The bundled map is both the selected map and the base map.
        assertSame(m, c_Opcje.wybranaMapa);
        assertSame(m, c_Opcje.bazowaMapa);
        assertEquals("Mapa przykładowa", m.nazwa); // windows-1250 in the .kmd
        assertEquals("pl_mala.kmp", m.plik_mapy);
        assertEquals("pl_mala.klb", m.plik_kalibracji);
        assertEquals("pl_mala.kmd", m.plik_opisu);
        assertEquals(RuntimeEnvironment.getApplication().getFilesDir().getPath() + "/", m.sciezka);
        assertEquals(49.2, m.szerokosc_minimalna, 0);
        assertEquals(20.1, m.dlugosc_maksymalna, 0);
        assertEquals(50, m.skala);
        assertNull(m.klucz_aktywacyjny);
        assertEquals(5147577, new File(m.sciezka + m.plik_mapy).length()); // copied without ".mp3"
        // With a maximum longitude of 20.1, a centre of 19.95 puts the minimum at 19.8; likewise
        // latitude 49.3 with a minimum of 49.2 puts the maximum at 49.4.
        assertEquals(19.95, c_Opcje.mapaDlugosc, 1e-9); // centre of the bounds
        assertEquals(49.3, c_Opcje.mapaSzerokosc, 1e-9);
        assertNotNull(c_Opcje.dane_kalibracji);
    }

    @Test
    public void mapaDataCzytaNaglowekPoziomyIKwadrat() throws Exception {
        c_mapa_data mapa = new c_mapa_data();
        mapa.plik_mapy = c_Opcje.wybranaMapa.sciezka + c_Opcje.wybranaMapa.plik_mapy;
        // wczytaj_mape returns 1 once the file has been read.
        assertEquals(1, mapa.wczytaj_mape());
        assertEquals(4711, mapa.identyfikator);
        assertEquals(3, mapa.l_przyblizen);
        // Palette entry 3, (200, 60, 40), is the same colour as the road pixel checked below,
        // 0xFFC83C28.
        assertArrayEquals(new int[] {200, 60, 40}, mapa.paleta[3]);

        c_mapa_powiekszenie p0 = mapa.powiekszenia[0], p2 = mapa.powiekszenia[2];
        // Tiles are 80 px: 480 × 320 splits into 6 columns and 4 rows. At level 2, 120 px needs 2
        // columns, the second one partly filled.
        assertEquals(480, p0.szer_obraz);
        assertEquals(320, p0.wys_obraz);
        assertEquals(6, p0.l_kol);
        assertEquals(4, p0.l_wier);
        assertEquals(120, p2.szer_obraz);
        assertEquals(2, p2.l_kol);
        assertEquals(1, p2.l_wier);

        // tile column 1, row 1 of the most detailed level: meadow, a road and water
        int[] px = new int[80 * 80];
        // The buffer is read as px[x + y·80], so px[10 + 16·80] is the pixel at x = 10, y = 16.
        assertEquals(1, mapa.zwroc_kwadrat_tablica(1, 1, 0, px, 80, 0));
        assertEquals(0xFFC8E6B4, px[0]);
        assertEquals(0xFFC83C28, px[10 + 16 * 80]);
        assertEquals(0xFF78AAE6, px[60 + 72 * 80]);
        // past the grid: white
        assertEquals(1, mapa.zwroc_kwadrat_tablica(6, 0, 0, px, 80, 0));
        assertEquals(0xFFFFFFFF, px[0]);
    }
}
