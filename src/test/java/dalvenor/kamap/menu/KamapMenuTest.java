package dalvenor.kamap.menu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import dalvenor.kamap.ProgramTestowy;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.kamap_pro.c_act_kamap;
import dalvenor.seemap.R;

/** The map screen opens the main menu and acts on what it hands back. */
@RunWith(RobolectricTestRunner.class)
public class KamapMenuTest {

    @Before
    public void setUp() {
        ProgramTestowy.start();
    }

    @Test
    public void mapaLadujeMapeWybranaWMenu() throws Exception {
        ProgramTestowy.zainstalujMape("Test");
        c_act_kamap mapa = Robolectric.buildActivity(c_act_kamap.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        mapa.findViewById(R.id.button_menu).performClick();
        ShadowActivity.IntentForResult doMenu = shadowOf(mapa).getNextStartedActivityForResult();
        assertEquals(c_act_menuGlowne.class.getName(), doMenu.intent.getComponent().getClassName());
        assertEquals(1111, doMenu.requestCode);

        c_act_menuGlowne menu = Robolectric.buildActivity(c_act_menuGlowne.class, doMenu.intent).setup().get();
        Intent doSpisu = MenuGlowneTest.kliknij(menu, 0).intent;
        c_act_spisMap spis = Robolectric.buildActivity(c_act_spisMap.class, doSpisu).setup().get();
        ListView lista = spis.getListView();
        shadowOf(lista).performItemClick(MenuGlowneTest.wiersz(lista, "Test"));
        shadowOf(menu).receiveResult(doSpisu, shadowOf(spis).getResultCode(), shadowOf(spis).getResultIntent());
        shadowOf(mapa).receiveResult(doMenu.intent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());

        assertEquals("Test", ((TextView) mapa.findViewById(R.id.button_mapa_napis)).getText().toString());
        assertEquals(160, c_act_kamap.mapa.powiekszenia[0].szer_obraz);
    }
}
