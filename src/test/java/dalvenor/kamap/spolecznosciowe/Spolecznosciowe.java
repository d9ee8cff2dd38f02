package dalvenor.kamap.spolecznosciowe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import dalvenor.kamap.menu.c_act_menuGlowne;
import dalvenor.seemap.R;

/** Test support for this part: photos on the card, rows of lists tapped as a user would. */
class Spolecznosciowe {

    /** A real JPEG of w x h pixels in one colour. */
    static File jpeg(File f, int w, int h, int rgb) throws IOException {
        f.getParentFile().mkdirs();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        ImageIO.write(img, "jpg", f);
        return f;
    }

    /**
     * An empty photo folder on this test's card: Constant.PHOTO_DIR was set once per run, on the
     * card of the first test that loaded it, and each test gets a card of its own.
     */
    static void nowyKatalogZdjec() {
        Constant.PHOTO_DIR = new File(Environment.getExternalStorageDirectory(), "Kamap/photos");
        File[] pliki = Constant.PHOTO_DIR.listFiles();
        if (pliki != null) for (File f : pliki) f.delete();
    }

    /** Lays the list out and returns the row at pos. */
    static View wiersz(RecyclerView rv, int pos) {
        rv.scrollToPosition(pos);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** The intent the main menu starts for the row that opens screen cls. */
    static Intent zMenuGlownego(Class<? extends Activity> cls) {
        c_act_menuGlowne menu = Robolectric.buildActivity(c_act_menuGlowne.class).setup().get();
        RecyclerView rv = menu.findViewById(R.id.socialImageMenu);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            wiersz(rv, i).performClick();
            ShadowActivity.IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
            shadowOf(menu).getNextStartedActivity();
            if (started != null && cls.getName().equals(started.intent.getComponent().getClassName())) return started.intent;
        }
        throw new AssertionError("the main menu does not open " + cls.getName());
    }
}
