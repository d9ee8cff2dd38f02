package dalvenor.kamap.sciezka;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import dalvenor.kamap.menu.c_act_menuGlowne;
import dalvenor.kamap_pro.c_act_kamap;
import dalvenor.seemap.R;

/** Test support: walking the program's screens the way a user does (menu rows, started screens, results). */
public class Ekrany {

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The map screen, as the start (c_act_intro -> c_act_intro_reklama) opens it. */
    public static c_act_kamap mapa;

    public static c_act_kamap mapa() {
        mapa = Robolectric.buildActivity(c_act_kamap.class).setup().get();
        idle();
        return mapa;
    }

    /** Map screen -> its menu button -> the main menu. */
    public static Activity menuGlowne() {
        klik(mapa(), R.id.button_menu);
        return nastepny(mapa, c_act_menuGlowne.class);
    }

    /** Taps row p of a menu screen (RecyclerView socialImageMenu). */
    public static void wiersz(Activity menu, int p) {
        RecyclerView rv = menu.findViewById(R.id.socialImageMenu);
        wiersz0(rv);
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(p);
        assertNotNull("menu row " + p, h);
        h.itemView.performClick();
        idle();
    }

    /** Taps the menu row titled with string napis (rows are found by what the user reads). */
    public static void pozycja(Activity menu, int napis) {
        String szukany = menu.getString(napis);
        RecyclerView rv = menu.findViewById(R.id.socialImageMenu);
        for (int p = 0; p < rv.getAdapter().getItemCount(); p++) {
            wiersz0(rv);
            View v = rv.findViewHolderForAdapterPosition(p).itemView;
            if (zawiera(v, szukany)) {
                v.performClick();
                idle();
                return;
            }
        }
        fail("no menu row " + szukany);
    }

    /** Lays every row out (a tall view), as scrolling to it would. */
    static void wiersz0(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        idle();
    }

    static boolean zawiera(View v, String tekst) {
        if (v instanceof android.widget.TextView) return tekst.equals(((android.widget.TextView) v).getText().toString());
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                if (zawiera(((android.view.ViewGroup) v).getChildAt(i), tekst)) return true;
        return false;
    }

    /** The screen the given one has just started (for result), created and shown like Android does. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T nastepny(Activity z, Class<T> oczekiwany) {
        Intent i = shadowOf(z).getNextStartedActivityForResult().intent;
        assertEquals(oczekiwany.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(oczekiwany, i).setup().get();
    }

    /** Hands a finished screen's result back to the screen that started it. */
    public static void wynik(Activity z, Activity dziecko) {
        assertTrue(dziecko.isFinishing());
        shadowOf(z).receiveResult(dziecko.getIntent(), shadowOf(dziecko).getResultCode(), shadowOf(dziecko).getResultIntent());
        idle();
    }

    /** Map screen -> main menu -> the row titled napis -> the screen it opens. */
    public static <T extends Activity> T zMenuGlownego(int napis, Class<T> ekran) {
        Activity menu = menuGlowne();
        pozycja(menu, napis);
        return nastepny(menu, ekran);
    }

    public static void wybierz(Spinner s, String nazwa) {
        for (int i = 0; i < s.getCount(); i++)
            if (nazwa.equals(s.getItemAtPosition(i).toString())) {
                s.setSelection(i);
                idle();
                return;
            }
        fail(nazwa + " not listed");
    }

    public static void klik(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /** Presses the positive button of the alert dialog the screen has just shown. */
    public static void tak() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof AlertDialog);
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Waits for a screen's worker thread (or AsyncTask) to finish, keeping the main looper running. */
    public static void czekaj(java.util.function.BooleanSupplier gotowe) throws InterruptedException {
        for (int i = 0; i < 500 && !gotowe.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        idle();
        assertTrue("timed out", gotowe.getAsBoolean());
    }

    /** Kamap/<folder>/ on the primary storage, where the built-in map's files go. */
    public static File katalog(String folder) {
        return new File(android.os.Environment.getExternalStorageDirectory(), "Kamap/" + folder);
    }

    public static String wynikFunkcja(Activity a) {
        return shadowOf(a).getResultIntent().getStringExtra("funkcja");
    }

    public static String wynikWyjdz(Activity a) {
        return shadowOf(a).getResultIntent().getStringExtra("wyjdz");
    }

}
