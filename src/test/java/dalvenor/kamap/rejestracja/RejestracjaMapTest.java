/*
 * Checks that the map registration screen rejects a wrong activation key. The screen shows the
 * chosen map's name and a code, answers a made-up key with the wrong-key toast, stays open, and
 * leaves the map's description file byte for byte unchanged. setUp runs ProgramTestowy.start()
 * before each test. The test then relies on c_Opcje.wybranaMapa naming a map whose description
 * file exists.
 */
package dalvenor.kamap.rejestracja;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import dalvenor.kamap.ProgramTestowy;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

@RunWith(RobolectricTestRunner.class)
public class RejestracjaMapTest {

    @Before
    public void setUp() {
        ProgramTestowy.start();
    }

    /** The screen c_act_kamap opens (explicit intent, no extras) refuses a key that does not activate the map. */
    @Test
    public void zlyKluczNieAktywujeMapy() throws Exception {
        // sciezka is joined to plik_opisu by plain concatenation, with no separator added between
        // them.
        File kmd = new File(c_Opcje.wybranaMapa.sciezka + c_Opcje.wybranaMapa.plik_opisu);
        // The snapshot is taken before the screen is built, so a write during setup or during the
        // failed activation would show in the final comparison.
        byte[] przed = Files.readAllBytes(kmd.toPath());
        c_rejestracjaMap ekran = Robolectric.buildActivity(c_rejestracjaMap.class,
                new Intent(RuntimeEnvironment.getApplication(), c_rejestracjaMap.class)).setup().get();
        assertEquals("Mapa przykładowa", ((TextView) ekran.findViewById(R.id.text_rejestracja_mapa)).getText().toString());
        // The code must be one hex digit, a literal m, then ten hex digits: twelve characters in
        // all.
        assertTrue(((TextView) ekran.findViewById(R.id.text_rejestracja_kod)).getText().toString().matches("[0-9a-f]m[0-9a-f]{10}"));

        ((EditText) ekran.findViewById(R.id.edit_rejestracja_klucz)).setText("1234-5678");
        ekran.findViewById(R.id.button_rejestracja_aktywuj).performClick();

        // The latest toast is matched against the string resource, so the check follows the text
        // and not a layout.
        assertEquals(ekran.getString(R.string.rejestracja_zly_klucz), ShadowToast.getTextOfLatestToast());
        // A wrong key must not close the screen.
        assertFalse(ekran.isFinishing());
        assertArrayEquals(przed, Files.readAllBytes(kmd.toPath())); // no key left on the klucz_aktywacyjny line
        // A fresh c_szyfruj built on the screen keeps the check off any object the screen itself
        // holds. aktywacja() must report that the map is not activated.
        assertFalse(new dalvenor.kamap_pro.rejestraca.c_szyfruj(ekran).KR_szyfr.aktywacja());
    }
}
