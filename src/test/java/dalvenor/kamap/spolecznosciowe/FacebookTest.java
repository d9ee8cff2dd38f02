/*
 * Robolectric tests of the Facebook screen reached from the main menu. Each test logs in through
 * zalogowany, which also checks that publishing asks for a login first. Network calls go over
 * HTTPS to a StubServer on port 443. setUp makes its certificate trusted by replacing the default
 * SSLSocketFactory, and tearDown stops the server and restores the factory saved when the test
 * object was built. Uploaded photos are checked on the server's disk through
 * GraphHandler.photosFolder, and shared tracks through ShareApi.sharesFolder. The last test covers
 * RouteActivity on its own.
 */
package dalvenor.kamap.spolecznosciowe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.facebook.share.ShareApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import dalvenor.kamap.ProgramTestowy;
import dalvenor.kamap.spolecznosciowe.gallery.GalleryActivity;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;
import stub.GraphHandler;
import stub.StubServer;

/** Facebook from the main menu: log in, upload chosen photos to the graph stand-in, share a recorded track. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

    Application app;
    StubServer server;
    /**
     * Captured when JUnit builds the test object, before setUp replaces the default, so tearDown
     * can restore it.
     */
    SSLSocketFactory zaufane = HttpsURLConnection.getDefaultSSLSocketFactory();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ProgramTestowy.start();
        Spolecznosciowe.nowyKatalogZdjec();
        // Each test starts logged out, which the first toast check in zalogowany needs.
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
        // https://graph.facebook.example -> the stub server on port 443 (test hosts file), with its own certificate
        char[] haslo = "stubstub".toCharArray();
        // The same key store feeds the server's key managers and the client's trust managers, so
        // connections accept the server's certificate from that store.
        KeyStore klucze = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/graph.p12")) {
            klucze.load(in, haslo);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(klucze, haslo);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(klucze);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // The program's HttpsURLConnection calls pick up this default factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // The server keeps its files in a folder in the app's cache dir.
        server = new StubServer(new File(app.getCacheDir(), "stub"), 443, tls);
    }

    @After
    public void tearDown() {
        server.stop();
        HttpsURLConnection.setDefaultSSLSocketFactory(zaufane);
    }

    FacebookActivity zalogowany() {
        // The activity is built with the intent that the main menu would send.
        FacebookActivity fb = Robolectric.buildActivity(FacebookActivity.class,
                Spolecznosciowe.zMenuGlownego(FacebookActivity.class)).setup().get();
        fb.findViewById(R.id.button_publikuj_zdjecia).performClick();
        // Before login, publishing only shows the please_log_in toast.
        assertEquals(app.getString(R.string.please_log_in), ShadowToast.getTextOfLatestToast());

        fb.findViewById(R.id.facebookLoginButton).performClick();
        TextView name = fb.findViewById(R.id.profileName);
        assertEquals(View.VISIBLE, name.getVisibility());
        // The profile name comes back from the server after the login click.
        assertEquals("Kamap", name.getText().toString());
        return fb;
    }

    @Test
    public void zdjeciaIdaNaSerwerPrzezUsluge() throws Exception {
        // A small JPEG fixture in the photo directory, the only photo the gallery will show.
        Spolecznosciowe.jpeg(new File(Constant.PHOTO_DIR, "las.jpg"), 32, 24, 0x228B22);
        FacebookActivity fb = zalogowany();

        // the first tap only asks for publish_actions, the second opens the gallery
        fb.findViewById(R.id.button_publikuj_zdjecia).performClick();
        // null shows that this first tap started no activity.
        assertNull(shadowOf(fb).getNextStartedActivityForResult());
        assertTrue(AccessToken.getCurrentAccessToken().getPermissions().contains("publish_actions"));
        fb.findViewById(R.id.button_publikuj_zdjecia).performClick();
        ShadowActivity.IntentForResult doGalerii = shadowOf(fb).getNextStartedActivityForResult();
        // Request code 20 is what receiveResult pairs with the gallery's answer below.
        assertEquals(20, doGalerii.requestCode);
        assertEquals(GalleryActivity.class.getName(), doGalerii.intent.getComponent().getClassName());

        GalleryActivity galeria = Robolectric.buildActivity(GalleryActivity.class, doGalerii.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Ticks the first photo in the gallery list.
        Spolecznosciowe.wiersz(galeria.findViewById(R.id.galleryRecyclerView), 0)
                .findViewById(R.id.galleryItemCheckBox).performClick();
        // galleryApply finishes the gallery with its result, which is then handed to the Facebook
        // screen.
        shadowOf(galeria).clickMenuItem(R.id.galleryApply);
        assertTrue(galeria.isFinishing());
        shadowOf(fb).receiveResult(doGalerii.intent, shadowOf(galeria).getResultCode(), shadowOf(galeria).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        // The privacy choice dialog is found by its fragment tag.
        DialogFragment dialog = (DialogFragment) fb.getSupportFragmentManager().findFragmentByTag(FacebookActivity.PHOTO_SHARE_KEY);
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        ((RadioButton) alert.findViewById(R.id.friendsScope)).setChecked(true);
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The positive button starts PhotoUploadService. Robolectric only records started
        // services, so the test builds the service and runs its intent itself.
        Intent usluga = shadowOf(app).getNextStartedService();
        assertEquals(PhotoUploadService.class.getName(), usluga.getComponent().getClassName());
        IntentServiceController<PhotoUploadService> wysylanie = Robolectric.buildIntentService(PhotoUploadService.class, usluga).create().handleIntent();
        Notification powiadomienie = shadowOf(wysylanie.get()).getLastForegroundNotification();
        // On Android 8 and later, a foreground notification needs a channel registered with the
        // NotificationManager.
        assertNotNull("the upload notification has its channel (Android 8+)",
                app.getSystemService(NotificationManager.class).getNotificationChannel(powiadomienie.getChannelId()));
        wysylanie.destroy();
        // Destroying the service and idling lets the success toast and the result screen appear.
        shadowOf(Looper.getMainLooper()).idle();

        // The server stores the first upload in folder "1".
        File wyslane = new File(GraphHandler.photosFolder(server), "1");
        assertArrayEquals(Files.readAllBytes(new File(Constant.PHOTO_DIR, "las.jpg").toPath()),
                Files.readAllBytes(new File(wyslane, "las.jpg").toPath()));
        Properties pola = new Properties();
        try (InputStreamReader r = new InputStreamReader(new FileInputStream(new File(wyslane, "fields.properties")), StandardCharsets.UTF_8)) {
            pola.load(r);
        }
        assertEquals("{\"value\": \"ALL_FRIENDS\"}", pola.getProperty("privacy"));
        assertEquals("", pola.getProperty("caption"));
        // The upload must carry the token of the current login.
        assertEquals(AccessToken.getCurrentAccessToken().getToken(), pola.getProperty("token"));
        assertEquals(app.getString(R.string.photo_upload_success, 1, 1, "Facebook"), ShadowToast.getTextOfLatestToast());
        Intent wynik = shadowOf(app).getNextStartedActivity();
        assertEquals(UploadResultActivity.class.getName(), wynik.getComponent().getClassName());
    }

    @Test
    public void sladJestUdostepnianyZeStatystykami() throws Exception {
        // Two points 20 minutes apart, which gives the 1200.0 s duration checked below, and 0.01
        // deg apart in latitude.
        File gpx = new File(Environment.getExternalStorageDirectory(), "Kamap/paths/spacer.gpx");
        gpx.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(gpx)) {
            out.write(("<?xml version=\"1.0\"?><gpx><trk><trkseg>"
                    + "<trkpt lat=\"49.30\" lon=\"19.90\"><ele>900</ele><time>2020-06-01T10:00:00Z</time></trkpt>"
                    + "<trkpt lat=\"49.31\" lon=\"19.90\"><ele>950</ele><time>2020-06-01T10:20:00Z</time></trkpt>"
                    + "</trkseg></trk></gpx>").getBytes(StandardCharsets.UTF_8));
        }
        FacebookActivity fb = zalogowany();
        fb.findViewById(R.id.button_publikuj_slady).performClick(); // asks for publish_actions
        // The second tap opens the route picker with request code 50.
        fb.findViewById(R.id.button_publikuj_slady).performClick();
        ShadowActivity.IntentForResult doTras = shadowOf(fb).getNextStartedActivityForResult();
        assertEquals(50, doTras.requestCode);

        RouteActivity wybor = Robolectric.buildActivity(RouteActivity.class, doTras.intent).setup().get();
        ((RadioButton) wybor.findViewById(R.id.rbsciezki)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        wybor.findViewById(R.id.selectButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(wybor).getResultCode());
        // The picker returns the chosen file's path under the SelectedRoute extra.
        assertEquals(gpx.getPath(), shadowOf(wybor).getResultIntent().getStringExtra("SelectedRoute"));
        // Handing the result to the Facebook screen triggers the share, which writes one file into
        // the shares folder.
        shadowOf(fb).receiveResult(doTras.intent, Activity.RESULT_OK, shadowOf(wybor).getResultIntent());

        assertEquals(app.getString(R.string.upload_success), ShadowToast.getTextOfLatestToast());
        File[] udostepnione = ShareApi.sharesFolder().listFiles();
        assertEquals(1, udostepnione.length);
        String tresc = new String(Files.readAllBytes(udostepnione[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(tresc, tresc.contains("action=fitness.walk"));
        // The duration is 10:00 to 10:20, that is 1200 s, and the second point appears as metric
        // [1] with latitude 49.31.
        assertTrue(tresc, tresc.contains("fitness:duration:value=1200.0"));
        assertTrue(tresc, tresc.contains("fitness:metrics[1]:location:latitude=49.31"));
        assertTrue(tresc, tresc.contains("og:title=Trasa 1"));
    }

    @Test
    public void wyborTrasyBezPlikowNieOddajePoprzedniejSciezki() throws Exception {
        File gpx = new File(Environment.getExternalStorageDirectory(), "Kamap/road/droga.gpx");
        gpx.getParentFile().mkdirs();
        // Only a route file exists, and nothing is in the paths directory.
        Files.write(gpx.toPath(), "<gpx/>".getBytes(StandardCharsets.UTF_8));
        RouteActivity wybor = Robolectric.buildActivity(RouteActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // routes have a GPX file; tracks have none, so nothing may be returned for them
        ((RadioButton) wybor.findViewById(R.id.rbsciezki)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        wybor.findViewById(R.id.selectButton).performClick();
        // The picker must cancel rather than return the route file or a previous selection.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(wybor).getResultCode());
    }
}
