/*
 * Robolectric tests that open the info and map legend screens the way the program does, then check
 * what they show and the result they return. The info test opens the info screen from the main
 * menu and clicks each link label. Each started intent is then built into the web screen by hand,
 * because the shadow only records started activities and does not launch them. The legend test
 * builds the map screen twice, before and after a legenda.png is written into the selected map's
 * folder, and expects the legend button to appear only on the second build.
 */
package dalvenor.kamap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import dalvenor.kamap.menu.MenuGlowneTest;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.kamap_pro.c_act_kamap;
import dalvenor.seemap.R;

@RunWith(RobolectricTestRunner.class)
public class InfoLegendaTest {

    @Before
    public void setUp() {
        // Resets the static c_Opcje state and rebuilds it from the application, so every test
        // starts with the bundled map selected and nothing left over from an earlier test.
        ProgramTestowy.start();
    }

    @Test
    public void informacjeIStronyWww() {
        c_act_info info = MenuGlowneTest.zMenu(R.string.menu_info, c_act_info.class).get();
        assertEquals("1.0", ((TextView) info.findViewById(R.id.text_wersja)).getText().toString());
        assertEquals("1", ((TextView) info.findViewById(R.id.text_kompilaca)).getText().toString());

        // Each pair is a view id name, looked up at run time with getIdentifier, and the address
        // the web screen must load after that label is clicked.
        String[][] linki = {{"textlicencja", "http://www.shop.example/zakup/compass/licencja_program.html"},
                {"textinstrukcja_m", "http://www.shop.example/zakup/compass/instrukcja_programu.html"}};
        for (String[] link : linki) {
            info.findViewById(info.getResources().getIdentifier(link[0], "id", info.getPackageName())).performClick();
            Intent i = shadowOf(info).getNextStartedActivity();
            assertEquals(c_act_www.class.getName(), i.getComponent().getClassName());
            c_act_www www = Robolectric.buildActivity(c_act_www.class, i).setup().get();
            // Idling the main looper lets posted work run, so the WebView has been asked to load
            // before its last loaded URL is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            assertEquals(link[1], shadowOf((WebView) www.findViewById(R.id.webview_k)).getLastLoadedUrl());
            www.findViewById(R.id.button_zamknij).performClick();
            assertTrue(www.isFinishing());
        }

        // Back on the info screen must set result code 1 and a "funkcja" extra of "nic".
        info.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(info).getResultCode());
        assertEquals("nic", shadowOf(info).getResultIntent().getStringExtra("funkcja"));
    }

    @Test
    public void legendaMapy() throws Exception {
        // ProgramTestowy.start has set wybranaMapa; its folder receives the legend picture and the
        // generated legenda.html.
        File katalog = new File(c_Opcje.wybranaMapa.sciezka);
        c_act_kamap bez = Robolectric.buildActivity(c_act_kamap.class).setup().get();
        assertEquals("no legenda.png, no legend button", View.GONE,
                bez.findViewById(R.id.linearLayout_button_legenda).getVisibility());

        // Three bytes are enough, because the test checks only the file's presence and the page
        // that references it, not the image content.
        Files.write(new File(katalog, "legenda.png").toPath(), new byte[]{1, 2, 3});
        c_act_kamap mapa = Robolectric.buildActivity(c_act_kamap.class).setup().get();
        mapa.findViewById(R.id.button_legenda).performClick();
        ShadowActivity.IntentForResult r = shadowOf(mapa).getNextStartedActivityForResult();
        assertEquals(c_act_legenda.class.getName(), r.intent.getComponent().getClassName());
        c_act_legenda a = Robolectric.buildActivity(c_act_legenda.class, r.intent).setup().get();
        File html = new File(katalog, "legenda.html");
        // Opening the legend writes legenda.html beside the picture and refers to it by a relative
        // path, so the WebView loads the page as a file URL inside the map folder.
        assertTrue(new String(Files.readAllBytes(html.toPath())).contains("<img src='./legenda.png"));
        assertEquals("file:///" + c_Opcje.wybranaMapa.sciezka + "/legenda.html",
                shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl());

        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("nie", shadowOf(a).getResultIntent().getStringExtra("wyjdz"));
    }
}
