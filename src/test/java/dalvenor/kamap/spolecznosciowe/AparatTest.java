/*
 * Robolectric test of the camera flow on the map screen c_act_kamap. The camera button must start
 * an image-capture intent with an output URI from the app's FileProvider. The screen is recreated
 * while the camera app is out. The test then writes a JPEG where it was asked to and answers
 * RESULT_OK. After that, the photo must be in c_Opcje.galeryOpcje.photoList with the last GPS
 * position, carry those coordinates in its EXIF, and open in GalleryActivity when tapped on the
 * map. setUp gives each run a new photo directory.
 */
package dalvenor.kamap.spolecznosciowe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import dalvenor.kamap.ProgramTestowy;
import dalvenor.kamap.spolecznosciowe.gallery.GalleryActivity;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.kamap_pro.c_act_kamap;
import dalvenor.seemap.R;

/** The camera button of the map screen: the camera app's answer becomes a geotagged photo on the map, and a tap on it opens it in the gallery. */
@RunWith(RobolectricTestRunner.class)
public class AparatTest {

    /**
     * Kept from setUp for the package name in the URI authority check.
     */
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ProgramTestowy.start();
        Spolecznosciowe.nowyKatalogZdjec();
    }

    @Test
    public void zdjecieZAparatuTrafiaNaMapeIPrzezObrotEkranu() throws Exception {
        // The screen is made visible so its map views are laid out and have the size that the tap
        // at the end relies on.
        ActivityController<c_act_kamap> ac = Robolectric.buildActivity(c_act_kamap.class).setup().visible();
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location("gps");
        fix.setLatitude(49.3);
        fix.setLongitude(19.95);
        // The position is put straight into gpsOpcje, and the photo must take it up.
        c_Opcje.gpsOpcje.location = fix;

        ac.get().findViewById(R.id.button_aparat).performClick();
        // The intent for the result is kept so the answer can be sent back after the recreate.
        ShadowActivity.IntentForResult aparat = shadowOf(ac.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, aparat.intent.getAction());
        Uri cel = aparat.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        ac.recreate(); // the camera app may outlive the map screen
        shadowOf(Looper.getMainLooper()).idle();

        // the camera app writes the picture where it was asked to, then answers OK
        File jpg = Spolecznosciowe.jpeg(File.createTempFile("aparat", ".jpg"), 16, 12, 0xFFCC00);
        assertEquals(app.getPackageName() + CameraModule.AUTHORITY_SUFFIX, cel.getAuthority());
        assertEquals("zdjecia", cel.getPathSegments().get(0)); // FileProvider's name for Constant.PHOTO_DIR
        // The JPEG is copied to PHOTO_DIR under the URI's last segment, the file the FileProvider
        // URI points to.
        Files.copy(jpg.toPath(), new File(Constant.PHOTO_DIR, cel.getLastPathSegment()).toPath());
        // The result goes to the recreated instance from ac.get(), which must still know about the
        // pending photo.
        shadowOf(ac.get()).receiveResult(aparat.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();

        Photo p = c_Opcje.galeryOpcje.photoList.get(0);
        assertEquals(Constant.PHOTO_DIR.getPath(), new File(p.getAbsolutePath()).getParent());
        assertEquals(49.3, p.szerokosc, 1e-6);
        assertEquals(19.95, p.dlugosc, 1e-6);
        assertTrue(p.widoczny_na_mapie);
        // A new Photo built from the path reads the EXIF back, proving the coordinates were
        // written into the file and not only kept in memory.
        double[] exif = new Photo(p.getAbsolutePath()).getCoordinates();
        assertEquals(49.3, exif[0], 1e-6);

        // the photo was taken at the map's centre: its icon stands just right of and above it
        c_act_kamap mapa = ac.get();
        View widok = ((FrameLayout) mapa.findViewById(R.id.WidokMapa)).getChildAt(0);
        View sterowanie = ((FrameLayout) mapa.findViewById(R.id.Sterowanie)).getChildAt(0);
        widok.draw(new Canvas(Bitmap.createBitmap(widok.getWidth(), widok.getHeight(), Bitmap.Config.RGB_565)));
        // Screen y grows downward, so minus 4 is above the centre, where the icon stands.
        int x = widok.getWidth() / 2 + 4, y = widok.getHeight() / 2 - 4;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap on the control layer over the
        // map.
        sterowanie.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        sterowanie.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Intent galeria = shadowOf(mapa).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), galeria.getComponent().getClassName());
        // Index 0 is the photo's place in photoList.
        assertEquals(0, galeria.getIntExtra("GalleryFragmentIndex", -1));
    }
}
