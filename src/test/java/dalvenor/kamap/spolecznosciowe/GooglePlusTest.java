/*
 * Runs one end-to-end pass through GooglePlusActivity, opened with the intent the main menu starts
 * for it. After connecting, the screen shows a profile name, and publishing photos starts
 * GalleryActivity for a result. The test builds that gallery from the captured intent, checks two
 * photos, applies them, and passes the gallery's result code and intent back with receiveResult,
 * since Robolectric does not deliver results between activities on its own. The activity must then
 * start a multi-photo send intent, show a success dialog when that returns RESULT_OK, and on
 * sign-out bring back the sign-in button and hide the name.
 */
package dalvenor.kamap.spolecznosciowe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;

import dalvenor.kamap.ProgramTestowy;
import dalvenor.kamap.spolecznosciowe.gallery.GalleryActivity;
import dalvenor.seemap.R;

/** Google+ from the main menu: sign in, share two chosen photos through the Google+ app's intent, sign out. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlusTest {

    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ProgramTestowy.start();
        // Empties the photo folder so the gallery lists only the two photos created below.
        Spolecznosciowe.nowyKatalogZdjec();
    }

    @Test
    public void logowanieIUdostepnienieZdjec() throws Exception {
        File a = Spolecznosciowe.jpeg(new File(Constant.PHOTO_DIR, "a.jpg"), 8, 8, 0x111111);
        File b = Spolecznosciowe.jpeg(new File(Constant.PHOTO_DIR, "b.jpg"), 8, 8, 0x222222);
        // The intent comes from a tap on the main menu row, so this also checks that the menu
        // opens this screen; zMenuGlownego throws if no row does.
        ActivityController<GooglePlusActivity> ac = Robolectric.buildActivity(GooglePlusActivity.class,
                Spolecznosciowe.zMenuGlownego(GooglePlusActivity.class)).setup();
        GooglePlusActivity gp = ac.get();
        // The name shown and the hidden sign-in button confirm the signed-in state.
        shadowOf(Looper.getMainLooper()).idle(); // the client connects (onStart)
        TextView name = gp.findViewById(R.id.profileName);
        assertEquals("Kamap", name.getText().toString());
        assertEquals(View.GONE, gp.findViewById(R.id.signInButton).getVisibility());

        gp.findViewById(R.id.button_publikuj_zdjecia).performClick();
        // The gallery is only recorded as started, not run, so it is built by hand from this
        // intent.
        ShadowActivity.IntentForResult doGalerii = shadowOf(gp).getNextStartedActivityForResult();
        assertEquals(GalleryActivity.class.getName(), doGalerii.intent.getComponent().getClassName());
        GalleryActivity galeria = Robolectric.buildActivity(GalleryActivity.class, doGalerii.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Checks rows 0 and 1, that is both photos whatever their order.
        for (int i = 0; i < 2; i++)
            Spolecznosciowe.wiersz(galeria.findViewById(R.id.galleryRecyclerView), i)
                    .findViewById(R.id.galleryItemCheckBox).performClick();
        shadowOf(galeria).clickMenuItem(R.id.galleryApply);
        // Hands the gallery's result back as onActivityResult would, which starts the share step.
        shadowOf(gp).receiveResult(doGalerii.intent, shadowOf(galeria).getResultCode(), shadowOf(galeria).getResultIntent());

        ShadowActivity.IntentForResult udostepnij = shadowOf(gp).getNextStartedActivityForResult();
        // Request code 40 is the one the activity uses for the share; its result is later
        // delivered under the same intent.
        assertEquals(40, udostepnij.requestCode);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, udostepnij.intent.getAction());
        assertEquals("com.google.android.apps.plus", udostepnij.intent.getPackage());
        assertEquals("image/jpeg", udostepnij.intent.getType());
        assertEquals(app.getString(R.string.google_plus_photo_description), udostepnij.intent.getStringExtra(Intent.EXTRA_TEXT));
        // contains is used because the order of the two URIs is not asserted.
        ArrayList<Uri> strumienie = udostepnij.intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(strumienie.contains(Uri.fromFile(a)));
        assertTrue(strumienie.contains(Uri.fromFile(b)));

        // RESULT_OK with no data is enough to produce the success dialog.
        shadowOf(gp).receiveResult(udostepnij.intent, Activity.RESULT_OK, null);
        AlertDialog wynik = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.upload_success),
                ((TextView) wynik.findViewById(android.R.id.message)).getText().toString());

        gp.findViewById(R.id.signOutButton).performClick();
        assertEquals(View.VISIBLE, gp.findViewById(R.id.signInButton).getVisibility());
        // Signing out hides the profile name again.
        assertEquals(View.GONE, name.getVisibility());
    }
}
