/*
 * Robolectric tests that drive the main menu the way a user would. They tap its rows, follow each
 * intent it starts into the target screen, and check what that screen changes in the static
 * settings held by c_Opcje. kliknij lays out the menu's RecyclerView at a fixed size so that a row
 * exists as a view before it is clicked. zMenu builds a fresh menu, picks a row through
 * Ekrany.pozycja and starts the screen that row asks for. Activity results are handed on by hand
 * with receiveResult, in the order the real program passes them: list to menu, then menu to map.
 */
package dalvenor.kamap.menu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import dalvenor.kamap.ProgramTestowy;
import dalvenor.kamap.gps.GpsTrackerService;
import dalvenor.kamap.sciezka.Ekrany;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.kamap_pro.c_act_kamap;
import dalvenor.seemap.R;

@RunWith(RobolectricTestRunner.class)
public class MenuGlowneTest {

    Application app;

    @Before
    public void setUp() {
        // The application object is used to read strings and saved preferences, to grant
        // permissions and to see which services were started.
        app = RuntimeEnvironment.getApplication();
        ProgramTestowy.start();
    }

    /** Taps row pos of the menu as a user would, and returns what it started. */
    static ShadowActivity.IntentForResult kliknij(c_act_menuGlowne menu, int pos) {
        RecyclerView rv = menu.findViewById(R.id.socialImageMenu);
        // Scrolling alone binds no view holder. The measure and layout pass at a fixed 480x800
        // size places the scrolled-to row, so findViewHolderForAdapterPosition returns a holder
        // rather than null.
        rv.scrollToPosition(pos);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        rv.findViewHolderForAdapterPosition(pos).itemView.performClick();
        // getNextStartedActivityForResult removes the intent it returns, so each click is matched
        // only with the activity that this click started.
        return shadowOf(menu).getNextStartedActivityForResult();
    }

    /** The screen behind the main menu's row titled with string napis, started with the intent the menu gives. */
    public static <T extends Activity> ActivityController<T> zMenu(int napis, Class<T> klasa) {
        c_act_menuGlowne menu = Robolectric.buildActivity(c_act_menuGlowne.class).setup().get();
        Ekrany.pozycja(menu, napis);
        Intent i = shadowOf(menu).getNextStartedActivityForResult().intent;
        // Fails early if the row targets another screen, before that class is built with an intent
        // meant for a different one.
        assertEquals(klasa.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(klasa, i).setup();
    }

    /**
     * Returns the index of the first row whose text starts with the name followed by a space. For
     * example, "Test" matches "Test ..." but not "Testowa ...". If no row matches, it throws
     * AssertionError, which fails the calling test.
     */
    static int wiersz(ListView lista, String nazwa) {
        for (int i = 0; i < lista.getAdapter().getCount(); i++)
            if (lista.getAdapter().getItem(i).toString().startsWith(nazwa + " ")) return i;
        throw new AssertionError("no row " + nazwa);
    }

    @Test
    public void menuOtwieraEkranyKtorychNicInnegoNieOtwiera() {
        c_act_menuGlowne menu = Robolectric.buildActivity(c_act_menuGlowne.class).setup().get();
        Set<String> otwarte = new HashSet<>();
        int n = ((RecyclerView) menu.findViewById(R.id.socialImageMenu)).getAdapter().getItemCount();
        for (int i = 0; i < n; i++) {
            ShadowActivity.IntentForResult r = kliknij(menu, i);
            // Every row must use request code 1111, the same code the map screen uses to open the
            // menu.
            assertEquals(1111, r.requestCode);
            // The common package prefix is stripped to keep the expected names short. Being a set,
            // two rows that open the same screen count once.
            otwarte.add(r.intent.getComponent().getClassName().replace("dalvenor.kamap.", ""));
        }
        // Set equality requires that the rows together open exactly these twenty screens, no more
        // and none fewer.
        assertEquals(new HashSet<>(Arrays.asList("menu.c_act_spisMap", "menu.c_act_usunMapa",
                "pobieranie_map.c_act_pobierz_start",
                "pobieranie_map.c_act_pobierz_info", "spolecznosciowe.FacebookActivity", "spolecznosciowe.GooglePlusActivity",
                "menu.c_act_menuWycieczki", "menu.c_act_menuTrasy", "menu.c_act_menuSciezki", "sciezka.c_act_sciezka_nowa",
                "sciezka.c_act_punkty_otworz",
                "sciezka.c_act_punkty_przegladaj", "sciezka.c_act_punkty_skasuj", "menu.c_act_menuWymiana", "c_act_kompas",
                "c_act_kompas_kalibracja", "menu.c_MenuOpcje", "d3.D3Opcje", "d3.pobierz.c_act_pobierz_info", "c_act_info")), otwarte);
    }

    @Test
    public void wyborDrugiejMapyZMapyPrzezMenu() throws Exception {
        ProgramTestowy.zainstalujMape("Test");
        c_act_kamap mapa = Robolectric.buildActivity(c_act_kamap.class).setup().get();
        // The map's menu button is the real entry point. Its intent is later used to build the
        // menu, so the result chain is the same one the program uses.
        mapa.findViewById(R.id.button_menu).performClick();
        ShadowActivity.IntentForResult doMenu = shadowOf(mapa).getNextStartedActivityForResult();
        assertEquals(c_act_menuGlowne.class.getName(), doMenu.intent.getComponent().getClassName());
        assertEquals(1111, doMenu.requestCode);

        c_act_menuGlowne menu = Robolectric.buildActivity(c_act_menuGlowne.class, doMenu.intent).setup().get();
        Ekrany.pozycja(menu, R.string.menu_wybierz_mape);
        Intent doSpisu = shadowOf(menu).getNextStartedActivityForResult().intent;
        c_act_spisMap spis = Robolectric.buildActivity(c_act_spisMap.class, doSpisu).setup().get();
        ListView lista = spis.getListView();
        // The count is two: the built-in map plus the one installed by zainstalujMape.
        assertEquals("the bundled map and the installed one", 2, lista.getAdapter().getCount());

        shadowOf(lista).performItemClick(wiersz(lista, "Test"));
        // Choosing a row updates the selected map and the map position straight away, before any
        // result reaches the menu.
        assertEquals("Test", c_Opcje.wybranaMapa.nazwa);
        assertEquals(50.025, c_Opcje.mapaSzerokosc, 1e-9);
        assertEquals(19.05, c_Opcje.mapaDlugosc, 1e-9);

        // Robolectric does not deliver results between separately built activities. The list's
        // result is handed to the menu here, and the menu must then finish with result 1 and the
        // load-map request.
        shadowOf(menu).receiveResult(doSpisu, shadowOf(spis).getResultCode(), shadowOf(spis).getResultIntent());
        assertTrue(menu.isFinishing());
        assertEquals(1, shadowOf(menu).getResultCode());
        assertEquals("zaladuj_mape", shadowOf(menu).getResultIntent().getStringExtra("funkcja"));
        // The menu's result goes on to the map screen with the intent that started the menu, which
        // is what makes the map reload.
        shadowOf(mapa).receiveResult(doMenu.intent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());

        // the map screen has loaded the chosen map: its picture and its calibration
        assertEquals("Test", ((TextView) mapa.findViewById(R.id.button_mapa_napis)).getText().toString());
        assertEquals(160, c_act_kamap.mapa.powiekszenia[0].szer_obraz);
        // Each one-element array acts as an out parameter for the calibration methods.
        double[] x = new double[1], y = new double[1], sz = new double[1], dl = new double[1];
        c_Opcje.dane_kalibracji.licz_polozenie_na_rysunku(x, y, 50.01, 19.02);
        // The point lands in the upper-left part of the picture, given as fractions of its width
        // and height.
        assertTrue(x[0] > 0 && x[0] < 0.5 && y[0] > 0 && y[0] < 0.25);
        c_Opcje.dane_kalibracji.licz_polozenie_w_stopniach(x[0], y[0], sz, dl);
        // Converting back from picture coordinates must give the starting degrees within 0.005, so
        // both directions of the calibration agree.
        assertEquals(50.01, sz[0], 0.005);
        assertEquals(19.02, dl[0], 0.005);
    }

    @Test
    public void usuwanieMapy() throws Exception {
        File katalog = ProgramTestowy.zainstalujMape("Test");
        c_act_usunMapa usun = zMenu(R.string.menu_usun_mape, c_act_usunMapa.class).get();
        ListView lista = usun.getListView();
        // Tapping the built-in map is refused with a toast and closes the screen without asking
        // anything.
        shadowOf(lista).performItemClick(wiersz(lista, c_Opcje.bazowaMapa.nazwa));
        assertEquals(app.getString(R.string.mapa_skasuj_usun_podstawowa), ShadowToast.getTextOfLatestToast());
        assertTrue(usun.isFinishing());

        // A fresh screen is needed because the first one has finished.
        usun = zMenu(R.string.menu_usun_mape, c_act_usunMapa.class).get();
        lista = usun.getListView();
        shadowOf(lista).performItemClick(wiersz(lista, "Test"));
        assertFalse(usun.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the dialog's button, so the deletion has
        // happened before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(katalog, "Test.kmd").exists());
        assertFalse(new File(katalog, "Test.kmp").exists());
        assertFalse(katalog.exists());
        // Only the built-in map is left in the list of maps.
        assertEquals(1, c_Opcje.Mapy.size());
        // After a deletion the screen asks the map screen to load a map again.
        assertEquals("zaladuj_mape", shadowOf(usun).getResultIntent().getStringExtra("funkcja"));
    }

    @Test
    public void usuwanieMapyPoFiltrowaniuListy() throws Exception {
        File alfa = ProgramTestowy.zainstalujMape("Alfa");
        File beta = ProgramTestowy.zainstalujMape("Beta");
        c_act_usunMapa usun = zMenu(R.string.menu_usun_mape, c_act_usunMapa.class).get();
        ListView lista = usun.getListView();
        // the user types on the list: its text filter leaves only "Beta"
        lista.setFilterText("Beta");
        // The text filter is applied asynchronously. czekaj polls until the filtered list has only
        // one row.
        Ekrany.czekaj(() -> lista.getCount() == 1);
        // Position 0 now refers to the filtered list. The test checks that the map deleted is the
        // tapped row, not whatever sits at position 0 of the unfiltered list.
        shadowOf(lista).performItemClick(0);
        assertFalse("the tapped map is offered for deletion", usun.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(beta.exists());
        assertTrue("the map not tapped stays", new File(alfa, "Alfa.kmp").exists());
    }

    @Test
    public void ustawieniaZmieniajaOpcjeIPraceGps() {
        // Fine location is granted so that wlaczGPS can start reading positions.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // GPS is started without the service, so switching the handling mode later must start
        // GpsTrackerService.
        c_Opcje.gpsOpcje.gpsService = false;
        c_Opcje.gpsOpcje.wlaczGPS();
        ActivityController<c_MenuOpcje> ac = zMenu(R.string.menu_opcje, c_MenuOpcje.class);
        c_MenuOpcje opcje = ac.get();
        ListPreference czestosc = (ListPreference) opcje.findPreference("czestoscgps");
        assertEquals("0", czestosc.getValue());

        // The list value "2" becomes a reading interval of 10000 and is saved as the int 2.
        czestosc.setValue("2");
        assertEquals(10000, c_Opcje.gpsOpcje.czasOdczytuGPS);
        ((CheckBoxPreference) opcje.findPreference("skala")).setChecked(false);
        assertFalse(c_Opcje.rysuj_skale);
        ((ListPreference) opcje.findPreference("odleglosctrasy")).setValue("4");
        assertEquals(400, c_Opcje.gpsOpcje.odleglosc_do_sciezki);
        ((ListPreference) opcje.findPreference("sposobobslugigps")).setValue("1");
        assertTrue(c_Opcje.gpsOpcje.gpsService);
        assertEquals(GpsTrackerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Pausing the screen writes the options to the "preferencje" file under keys other than
        // the preference keys, for example czestoscgps is stored as czestosc_odczytu_gps.
        ac.pause();
        SharedPreferences zapisane = app.getSharedPreferences("preferencje", Context.MODE_PRIVATE);
        assertEquals(2, zapisane.getInt("czestosc_odczytu_gps", -1));
        assertFalse(zapisane.getBoolean("rysuj_skale", true));
        assertTrue(zapisane.getBoolean("gpsService", false));
    }
}
