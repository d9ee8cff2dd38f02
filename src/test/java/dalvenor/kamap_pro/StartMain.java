package dalvenor.kamap_pro;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (not part of the test suite): runs the program in Robolectric from
 * c_act_intro to the map screen and prints what the screen shows.
 *   mvn -q test -Dtest=StartMain -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartMain {

    @Test
    public void start() {
        StartTest.nowyProces();
        c_act_kamap ekran = StartTest.uruchom();
        StringBuilder s = new StringBuilder("\n=== " + ekran.getClass().getName() + " ===\n");
        c_Opcje.Mapa m = c_Opcje.wybranaMapa;
        s.append("Mapa: ").append(m.nazwa).append(" (").append(c_act_kamap.mapa.plik_mapy).append(")\n");
        s.append(String.format("Srodek: %.5f N, %.5f E; poziom %d z %d, obraz %dx%d px%n", c_Opcje.mapaSzerokosc,
                c_Opcje.mapaDlugosc, ekran.zoomLevel, c_act_kamap.mapa.l_przyblizen,
                c_act_kamap.mapa.powiekszenia[ekran.zoomLevel].szer_obraz, c_act_kamap.mapa.powiekszenia[ekran.zoomLevel].wys_obraz));
        s.append("Napisy na ekranie:");
        napisy(ekran.getWindow().getDecorView(), s);
        // the view's map bitmap, one character per 8x16 px: ' ' white . meadow ~ water # road ^ forest
        android.graphics.Bitmap b = ekran.mapView.mapBitmap;
        int[][] paleta = c_act_kamap.mapa.paleta;
        s.append("\nMapa na ekranie:\n");
        int pad = ekran.bitmapPadding; // the buffer's margin outside the screen
        for (int y = pad + 8; y < b.getHeight() - pad; y += 16) {
            for (int x = pad + 4; x < b.getWidth() - pad; x += 8) {
                int c = b.getPixel(x, y), najblizszy = 0;
                long min = Long.MAX_VALUE;
                for (int i = 0; i < 5; i++) {
                    long d = sq(paleta[i][0] - ((c >> 16) & 255)) + sq(paleta[i][1] - ((c >> 8) & 255)) + sq(paleta[i][2] - (c & 255));
                    if (d < min) { min = d; najblizszy = i; }
                }
                s.append(" .~#^".charAt(najblizszy));
            }
            s.append('\n');
        }
        System.out.println(s);
    }

    static long sq(long v) {
        return v * v;
    }

    static void napisy(View v, StringBuilder s) {
        if (!v.isShown())
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            s.append(" [").append(((TextView) v).getText()).append(']');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                napisy(((ViewGroup) v).getChildAt(i), s);
    }
}
