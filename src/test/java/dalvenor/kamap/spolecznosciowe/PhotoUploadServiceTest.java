/*
 * Runs PhotoUploadService against a local StubServer whose path handlers count requests in
 * zadania. A LocalBroadcastManager receiver records every "Progress" broadcast in postep as "photo
 * number:success". wysylka builds the service intent for N freshly generated photos. One test runs
 * the service on the test thread to check retry counting and the final toasts. Two tests run
 * onHandleIntent on a thread of their own and hold the first request open with latches, so that
 * Stop can be pressed on UploadResultActivity while a photo is in flight, the second time across a
 * recreate. They then check that no more requests arrive and that the screen shows the stopped
 * state.
 */
package dalvenor.kamap.spolecznosciowe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import dalvenor.kamap.ProgramTestowy;
import dalvenor.kamap.spolecznosciowe.rest.ConnectionParameters;
import dalvenor.seemap.R;
import stub.StubServer;

/** The upload's rules: up to 10 tries a photo, the first that does not throw counts; "Stop" ends the loop. */
@RunWith(RobolectricTestRunner.class)
public class PhotoUploadServiceTest {

    Application app;
    StubServer server;
    /**
     * Incremented on the stub server's handler threads and read by the test thread, hence atomic.
     */
    final AtomicInteger zadania = new AtomicInteger();
    /**
     * Filled by the broadcast receiver and read by the test after the worker finishes, so access
     * is synchronized.
     */
    final List<String> postep = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ProgramTestowy.start();
        Spolecznosciowe.nowyKatalogZdjec();
        // The stub keeps its files in the app cache and is stopped in tearDown, so each test gets
        // a fresh server.
        server = new StubServer(new File(app.getCacheDir(), "stub"));
        // Registered before any service runs, so no progress broadcast is missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The defaults 0 and false show up in the record if a broadcast lacks either
                // extra.
                postep.add(intent.getIntExtra("SuccessfulPhotoNumber", 0) + ":" + intent.getBooleanExtra("SuccessfulPhotoUpload", false));
            }
        }, new IntentFilter("Progress"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Creates z0.jpg to z(n-1).jpg in the photo folder, each sent as a "source" file part with
     * caption "opis i". The service name passed in ServiceParameters is the last argument of the
     * success and stopped messages asserted below.
     */
    Intent wysylka(String sciezka, int zdjec) throws Exception {
        FileParameters[] pliki = new FileParameters[zdjec];
        for (int i = 0; i < zdjec; i++) {
            File f = Spolecznosciowe.jpeg(new File(Constant.PHOTO_DIR, "z" + i + ".jpg"), 8, 8, 0x3366CC);
            pliki[i] = new FileParameters(f, "source", Collections.singletonList(new Pair<>("caption", "opis " + i)));
        }
        return new Intent(app, PhotoUploadService.class)
                .putExtra("ConnectionParams", new ConnectionParameters(server.url(), sciezka, "token-testowy"))
                .putExtra("ServiceParams", new ServiceParameters(7, "Facebook"))
                .putExtra("FileParams", pliki);
    }

    @Test
    public void dziesiecProbNaZdjeciePierwszaUdanaKonczy() throws Exception {
        // fails twice, then takes the first photo; every later request fails
        server.http.createContext("/proby/me/photos", ex -> {
            StubServer.body(ex);
            StubServer.send(ex, zadania.incrementAndGet() == 3 ? 200 : 500, "{}");
        });
        // handleIntent runs onHandleIntent on the test thread, so the whole upload is done before
        // the asserts.
        Robolectric.buildIntentService(PhotoUploadService.class, wysylka("/proby/me/photos", 2))
                .create().handleIntent().destroy();
        // Delivers the toasts and broadcasts the service posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("3 tries for the first photo, 10 for the second", 13, zadania.get());
        assertEquals(List.of("1:true", "2:false"), postep);
        // The error toast names photo 2, the one that used up its tries.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.photo_upload_error, 2)));
        assertEquals(app.getString(R.string.photo_upload_success, 1, 2, "Facebook"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopZEkranuPostepuKonczyWysylanie() throws Exception {
        // pierwsze signals that the first request has reached the server, and dalej holds back
        // that request's reply until Stop has been pressed.
        CountDownLatch pierwsze = new CountDownLatch(1), dalej = new CountDownLatch(1);
        server.http.createContext("/wolno/me/photos", ex -> {
            StubServer.body(ex);
            // Only the first request blocks and later ones are answered at once, so if Stop failed
            // the count would reach 3.
            if (zadania.incrementAndGet() == 1) {
                pierwsze.countDown();
                try {
                    // Bounded, so a broken test cannot hang the server thread forever.
                    dalej.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            StubServer.send(ex, 200, "{}");
        });
        Intent intent = wysylka("/wolno/me/photos", 3);
        PhotoUploadService usluga = Robolectric.buildIntentService(PhotoUploadService.class, intent).create().get();
        // The test thread stays free to press Stop while the worker is blocked on the first
        // upload.
        Thread watek = new Thread(() -> usluga.onHandleIntent(intent)); // the IntentService's worker thread
        watek.start();
        assertTrue(pierwsze.await(10, TimeUnit.SECONDS));

        // The service itself starts the progress screen; it is captured on the application and
        // built by hand.
        Intent ekran = shadowOf(app).getNextStartedActivity();
        assertEquals(UploadResultActivity.class.getName(), ekran.getComponent().getClassName());
        UploadResultActivity postepEkran = Robolectric.buildActivity(UploadResultActivity.class, ekran).setup().get();
        postepEkran.findViewById(R.id.uploadStop).performClick();
        // Stop is handled before the first reply is released, so the service sees it before it
        // moves on to photo 2.
        shadowOf(Looper.getMainLooper()).idle(); // "Stop" reaches the service's receiver
        dalej.countDown();
        // Keeps draining the main looper while the worker finishes, so anything it posts there
        // runs instead of staying queued; join(50) bounds each wait.
        while (watek.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            watek.join(50);
        }
        shadowOf(Looper.getMainLooper()).idle();

        // Photos 2 and 3 never reach the server.
        assertEquals("the photos after the stop are not sent", 1, zadania.get());
        // The photo already in flight still reports its success.
        assertEquals(List.of("1:true"), postep);
        assertFalse(postepEkran.findViewById(R.id.uploadStop).isEnabled());
        // The status reads 1 of 3 sent, with the service name.
        assertEquals(app.getString(R.string.upload_zatrzymane, 1, 3, "Facebook"),
                ((TextView) postepEkran.findViewById(R.id.uploadStatus)).getText().toString());
    }

    @Test
    public void obrotEkranuPostepuZachowujeZatrzymanie() throws Exception {
        CountDownLatch pierwsze = new CountDownLatch(1), dalej = new CountDownLatch(1);
        // Unlike the stop test, every request here blocks until released.
        server.http.createContext("/obrot/me/photos", ex -> {
            StubServer.body(ex);
            pierwsze.countDown();
            try {
                dalej.await(25, TimeUnit.SECONDS); // under the client's 30 s read timeout
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            StubServer.send(ex, 200, "{}");
        });
        Intent intent = wysylka("/obrot/me/photos", 2);
        PhotoUploadService usluga = Robolectric.buildIntentService(PhotoUploadService.class, intent).create().get();
        Thread watek = new Thread(() -> usluga.onHandleIntent(intent));
        watek.start();
        assertTrue(pierwsze.await(10, TimeUnit.SECONDS));
        ActivityController<UploadResultActivity> ekran =
                Robolectric.buildActivity(UploadResultActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ekran.get().findViewById(R.id.uploadStop).performClick();
        // The instance that pressed Stop is replaced, so the asserts below read the new one and
        // check that the stopped state outlives the recreate.
        ekran.recreate(); // the screen turned while the first photo goes up
        dalej.countDown();
        while (watek.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            watek.join(50);
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(ekran.get().findViewById(R.id.uploadStop).isEnabled());
        // Only the first of the two photos is sent.
        assertEquals(app.getString(R.string.upload_zatrzymane, 1, 2, "Facebook"),
                ((TextView) ekran.get().findViewById(R.id.uploadStatus)).getText().toString());
    }
}
