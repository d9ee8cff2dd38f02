/*
 * Replays a cold start: nowyProces clears the static state, and uruchom builds c_act_intro with
 * its copy task run at once. Each next screen is then built from the intent that the previous one
 * started, with its class checked and the looper run in between. Finally the map view is drawn
 * once. The test checks that the bundled map is shown with its tiles decoded and that, 20 s later,
 * the registration screen is requested with code 133. StartMain reuses both helpers.
 */
package dalvenor.kamap_pro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.TimeUnit;

import dalvenor.kamap.gps.c_gpsOpcje;
import dalvenor.kamap.rejestracja.c_rejestracjaMap;
import dalvenor.seemap.c_act_intro;
import dalvenor.seemap.c_act_intro_reklama;

/** The program's start: c_act_intro -> c_act_intro_reklama -> c_act_kamap showing the bundled map. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        nowyProces();
    }

    /** Static state as in a new process (c_Opcje is built by c_act_intro). */
    static void nowyProces() {
        // Each of these fields would otherwise keep its value from an earlier test in the same
        // JVM.
        c_Opcje.obiekt_pierwsze_uruchomienie = true;
        c_Opcje.wybranaMapa = null;
        c_Opcje.zamknij = false;
        c_Opcje.trwa_odtwarzanie = 0;
        c_Opcje.plik_mapy_tmp = " ";
        c_gpsOpcje.gps = null;
        c_act_kamap.mapa = null;
    }

    /** Launches c_act_intro and follows the screens it starts until the map screen is up and drawn. */
    static c_act_kamap uruchom() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the copy task runs in onResume
        c_act_intro intro = Robolectric.buildActivity(c_act_intro.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle(); // onPostExecute
        Intent doReklamy = shadowOf(intro).getNextStartedActivity();
        assertEquals(c_act_intro_reklama.class.getName(), doReklamy.getComponent().getClassName());
        c_act_intro_reklama reklama = Robolectric.buildActivity(c_act_intro_reklama.class, doReklamy).setup().get();
        // The intro screen moves on to the map after two seconds on the looper's clock.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        Intent doMapy = shadowOf(reklama).getNextStartedActivity();
        assertEquals(c_act_kamap.class.getName(), doMapy.getComponent().getClassName());
        c_act_kamap ekran = Robolectric.buildActivity(c_act_kamap.class, doMapy).setup().get();
        shadowOf(Looper.getMainLooper()).idle(); // layout: WidokMapa.onSizeChanged -> Start
        // Draws the view once, so the map bitmap the test samples has been drawn.
        ekran.mapView.draw(new Canvas(Bitmap.createBitmap(ekran.mapView.getWidth(), ekran.mapView.getHeight(), Bitmap.Config.ARGB_8888)));
        return ekran;
    }

    @Test
    public void introOtwieraEkranMapyZMapaWbudowana() {
        c_act_kamap ekran = uruchom();
        assertFalse(ekran.isFinishing());
        assertEquals("Mapa przykładowa", ekran.buttonMapaNapis.getText().toString());
        assertEquals(ekran.getFilesDir().getPath() + "/pl_mala.kmp", c_act_kamap.mapa.plik_mapy);
        assertEquals(3, c_act_kamap.mapa.powiekszenia.length);
        // the map tiles were decoded into the view's bitmap: the meadow colour (palette 1) shows
        Bitmap b = ekran.mapView.mapBitmap;
        int lakowe = 0;
        // Samples every fourth pixel in both directions and counts those within 8 of (200, 230,
        // 180), the meadow colour 0xFFC8E6B4.
        for (int y = 0; y < b.getHeight(); y += 4)
            for (int x = 0; x < b.getWidth(); x += 4) {
                int c = b.getPixel(x, y);
                if (Math.abs(Color.red(c) - 200) < 8 && Math.abs(Color.green(c) - 230) < 8 && Math.abs(Color.blue(c) - 180) < 8)
                    lakowe++;
            }
        assertTrue("pikseli mapy: " + lakowe, lakowe > 100);

        // the built-in map is not activated: 20 s later the registration screen is requested
        shadowOf(ekran.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Runs 20 s of the screen's delayed work.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        ShadowActivity.IntentForResult rejestracja = shadowOf(ekran).getNextStartedActivityForResult();
        assertEquals(c_rejestracjaMap.class.getName(), rejestracja.intent.getComponent().getClassName());
        // Checks that the registration screen is requested with request code 133.
        assertEquals(133, rejestracja.requestCode);
    }
}
