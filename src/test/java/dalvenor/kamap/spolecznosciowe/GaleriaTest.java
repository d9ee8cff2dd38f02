/*
 * Tests GalleryActivity on a photo folder that is rebuilt for each test with two JPEGs: hala,
 * which carries EXIF coordinates and a description, and the older las. setUp fills the shared
 * c_Opcje.galeryOpcje.photoList the way the map screen does, so each test can check an edit in
 * both that list entry and the file on disk. Two tests open the gallery with a photo index, as the
 * map does, and work the edit dialog, once across a recreate. The other two open it with no extras
 * and work the list: grid view, checkbox delete, and a file removed after the list was built.
 */
package dalvenor.kamap.spolecznosciowe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import dalvenor.kamap.ProgramTestowy;
import dalvenor.kamap.spolecznosciowe.gallery.GalleryActivity;
import dalvenor.kamap.spolecznosciowe.gallery.PhotoContainerFragment;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

/** The gallery as the map opens it (a tapped photo's index), and as a picker: rename, describe, grid, delete. */
@RunWith(RobolectricTestRunner.class)
public class GaleriaTest {

    Application app;
    /**
     * hala is the photo with coordinates and las the one without; both are kept so tests can check
     * whether each file still exists.
     */
    File hala, las;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ProgramTestowy.start();
        // The list built below then holds only the two files created here.
        Spolecznosciowe.nowyKatalogZdjec();
        las = Spolecznosciowe.jpeg(new File(Constant.PHOTO_DIR, "las.jpg"), 16, 16, 0x228B22);
        // las gets the older time and hala the newer one, so in the list sorted newest first hala
        // sits at index 0 and las at index 1; the index extra, row 1 and the deletion rely on this
        // order.
        las.setLastModified(1_000_000_000L);
        hala = Spolecznosciowe.jpeg(new File(Constant.PHOTO_DIR, "IMG_1.jpg"), 16, 16, 0x6699FF);
        Photo p = new Photo(hala);
        p.setCoordinates(new double[] {49.3, 19.95}); // the bundled map's centre
        p.setDescription("stary opis");
        // This is set after the EXIF writes, which change the file, so the newer time is the one
        // that sticks.
        hala.setLastModified(2_000_000_000L);
        c_Opcje.galeryOpcje.getPhotoList(); // what the map screen does at start
        // Guards the starting state the tests build on: entry 0 (hala) is marked as shown on the
        // map.
        assertTrue(c_Opcje.galeryOpcje.photoList.get(0).widoczny_na_mapie);
    }

    /** The map's tap on photo 0: GalleryActivity with "GalleryFragmentIndex" = 0. */
    ActivityController<GalleryActivity> zMapy() {
        // Index 0 selects hala, the newest photo.
        Intent intent = new Intent(app, GalleryActivity.class).putExtra("GalleryFragmentIndex", 0);
        ActivityController<GalleryActivity> ac = Robolectric.buildActivity(GalleryActivity.class, intent).setup();
        // Runs the work the activity posted during setup, such as fragment transactions, before
        // any test reads its views.
        shadowOf(Looper.getMainLooper()).idle();
        return ac;
    }

    /**
     * Only valid once galleryEdit has been clicked and the looper idled; before that
     * findFragmentByTag returns null and this call throws.
     */
    Dialog edycja(GalleryActivity g) {
        DialogFragment f = (DialogFragment) g.getSupportFragmentManager().findFragmentByTag(PhotoContainerFragment.PHOTO_EDIT_KEY);
        return f.getDialog();
    }

    @Test
    public void zmianaNazwyZostawiaZdjecieNaMapie() {
        GalleryActivity g = zMapy().get();
        // The title shows the file name without its extension.
        assertEquals("IMG_1", g.getSupportActionBar().getTitle());
        shadowOf(g).clickMenuItem(R.id.galleryEdit);
        // Lets the edit DialogFragment be added so its dialog exists.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = edycja(g);
        ((EditText) d.findViewById(R.id.photoName)).setText("Hala");
        ((EditText) d.findViewById(R.id.photoDescription)).setText("");
        d.findViewById(R.id.button_left).performClick();

        assertFalse(hala.exists());
        Photo po = c_Opcje.galeryOpcje.photoList.get(0);
        // The rename keeps the original .jpg extension and replaces the old file rather than
        // copying it.
        assertEquals(new File(Constant.PHOTO_DIR, "Hala.jpg").getPath(), po.getAbsolutePath());
        // A rename must not drop the photo's map marker or its coordinates.
        assertTrue("still drawn on the map", po.widoczny_na_mapie);
        assertEquals(49.3, po.szerokosc, 1e-6);
        // A fresh Photo reads the file itself, not the cached list entry.
        assertEquals("the cleared description reaches the file", "", new Photo(po.getAbsolutePath()).getDescription());
        assertEquals(app.getString(R.string.photo_edit_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void oknoEdycjiDzialaPoObrocieEkranu() {
        ActivityController<GalleryActivity> ac = zMapy();
        shadowOf(ac.get()).clickMenuItem(R.id.galleryEdit);
        shadowOf(Looper.getMainLooper()).idle();
        // recreate destroys the activity and builds a new one; the fragment manager restores the
        // dialog under the same tag, so it is looked up on the new instance.
        ac.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog d = edycja(ac.get());
        ((EditText) d.findViewById(R.id.photoDescription)).setText("Nowy opis");
        d.findViewById(R.id.button_left).performClick();
        // The edit made in the restored dialog must reach both the shared list and the file.
        assertEquals("Nowy opis", c_Opcje.galeryOpcje.photoList.get(0).getDescription());
        assertEquals("Nowy opis", new Photo(hala).getDescription());
        assertEquals(app.getString(R.string.photo_edit_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void siatkaIUsuwanieZaznaczonych() {
        // With no index extra the gallery opens in list mode.
        GalleryActivity g = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = g.findViewById(R.id.galleryRecyclerView);
        assertEquals(2, rv.getAdapter().getItemCount());
        shadowOf(g).clickMenuItem(R.id.gallerySetViewGrid);
        assertTrue(rv.getLayoutManager() instanceof GridLayoutManager);

        // Row 1 is las, the older photo.
        Spolecznosciowe.wiersz(rv, 1).findViewById(R.id.galleryItemCheckBox).performClick();
        shadowOf(g).clickMenuItem(R.id.galleryDeleteMultiple);
        // button_left on the confirmation dialog carries out the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_left).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(las.exists());
        assertTrue(hala.exists());
        assertEquals(1, rv.getAdapter().getItemCount());
        // The message is formatted with the counts 1 and 1 for the single checked photo.
        assertEquals(app.getString(R.string.multi_photo_delete_successful, 1, 1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void zdjecieUsunieteSpozaProgramuNieZamykaGalerii() {
        // The list in c_Opcje still holds las, but its file is now gone.
        assertTrue(las.delete()); // after the map loaded the list, e.g. by a file manager
        // Runs AsyncTasks on the calling thread, so an exception while loading a thumbnail is
        // thrown into the test instead of being lost on a background thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // a thumbnail's failure reaches the test
        GalleryActivity g = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = g.findViewById(R.id.galleryRecyclerView);
        // Laying out and binding the row of the missing file must not crash the activity.
        assertNotNull(Spolecznosciowe.wiersz(rv, 1));
        assertEquals(2, rv.getAdapter().getItemCount());
    }
}
