/*
 * A single test that saves a session, simulates the process dying without a clean exit, and checks
 * that the replay on the next start restores the session. The first half fills the recorded path,
 * the route, a waypoint and a shown trip, then saves the options. ProgramTestowy.start then resets
 * the state, the map screen opens the replay view, and that view starts c_odtwazanie_service,
 * whose playbackThread rebuilds the data. c_Opcje.trwa_odtwarzanie goes from 2 after the service
 * is created, to 3 after playback, to 1 once the map screen resumes.
 */
package dalvenor.kamap.odtwazanie;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import dalvenor.kamap.ProgramTestowy;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.kamap_pro.c_act_kamap;

@RunWith(RobolectricTestRunner.class)
public class OdtwarzanieTest {

    @Test
    public void sesjaWracaPoPonownymUruchomieniu() throws Exception {
        ProgramTestowy.start();
        // Recording is switched on first so that the path points added next belong to a recorded
        // session.
        c_Opcje.gpsOpcje.rejestruj_sciezke();
        for (int i = 0; i < 3; i++)
            c_Opcje.gpsOpcje.sciezka.DodajZapisz(19.0 + i * 0.01, 50.0, 200 + i, 0.1, 0.1, 1000 * i);
        c_Opcje.gpsOpcje.trasa.NowaSciezka();
        c_Opcje.gpsOpcje.trasa.DodajZapisz(19.05, 50.02, 210, 0.5, 0.2, 0);
        c_Opcje.gpsOpcje.trasa.DodajZapisz(19.06, 50.03, 220, 0.6, 0.3, 0);
        c_Opcje.gpsOpcje.punkty.DodajZapisz("A", "", 19.05, 50.02, 0.5, 0.2);
        // a saved trip shown on the map, as the trip gallery's "show" leaves it
        File trip = new File(Environment.getExternalStorageDirectory(), "Kamap/trips/gorce");
        new File(trip, "path").mkdirs();
        Files.write(new File(trip, "info.xml").toPath(), ("<trip><name>Gorce</name><type>piesza</type><path><file>path/trasa.kml"
                + "</file></path><position lat=\"50.02\" lon=\"19.05\"/></trip>").getBytes("UTF-8"));
        Files.write(new File(trip, "path/trasa.kml").toPath(), ("<kml><Document><Placemark><LineString><coordinates>"
                + "19.05,50.02,300 19.06,50.03,310</coordinates></LineString></Placemark></Document></kml>").getBytes("UTF-8"));
        // c_wycieczka is an inner class, so it is created through the wycieczkiOpcje instance.
        c_Opcje.wycieczkiOpcje.wycieczka = c_Opcje.wycieczkiOpcje.new c_wycieczka();
        assertTrue(c_Opcje.wycieczkiOpcje.wycieczka.czytaj_z_pliku(new File(trip, "info.xml").getPath()));
        c_Opcje.zapiszOpcje(false); // saved on pause; the process then dies without a clean exit

        ProgramTestowy.start();
        // After the restart the path is empty, so anything present later came from the replay.
        assertEquals(0, c_Opcje.gpsOpcje.sciezka.sciezka.size());
        ActivityController<c_act_kamap> mapa = Robolectric.buildActivity(c_act_kamap.class).setup();
        // The map screen starts the replay view by itself during setup.
        Intent widokIntent = shadowOf(mapa.get()).getNextStartedActivity();
        assertEquals(c_act_odtwarzanie_widok.class.getName(), widokIntent.getComponent().getClassName());

        c_act_odtwarzanie_widok widok = Robolectric.buildActivity(c_act_odtwarzanie_widok.class, widokIntent).setup().get();
        Intent serwis = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(c_odtwazanie_service.class.getName(), serwis.getComponent().getClassName());
        // Only create() runs here, so state 2 can be checked before the service receives its start
        // command.
        ServiceController<c_odtwazanie_service> sc = Robolectric.buildService(c_odtwazanie_service.class, serwis).create();
        assertEquals(2, c_Opcje.trwa_odtwarzanie);
        sc.startCommand(0, 1);
        // Waits up to 10 seconds for the playback thread to finish rebuilding.
        sc.get().playbackThread.join(10000);

        assertEquals(3, c_Opcje.trwa_odtwarzanie);
        assertEquals(3, c_Opcje.gpsOpcje.sciezka.sciezka.size());
        assertEquals(2, c_Opcje.gpsOpcje.trasa.sciezka.size());
        assertEquals(1, c_Opcje.gpsOpcje.punkty.punkty.size());
        assertEquals("A", c_Opcje.gpsOpcje.punkty.punkty.get(0).nazwa);
        assertTrue("recording goes on", c_Opcje.gpsOpcje.rejestruj_sciezke);
        assertEquals("Gorce", c_Opcje.wycieczkiOpcje.wycieczkaOgladana.nazwa);
        // The trip being viewed and the current trip must be the same object after the replay.
        assertSame(c_Opcje.wycieczkiOpcje.wycieczkaOgladana, c_Opcje.wycieczkiOpcje.wycieczka);
        assertEquals("with its track", 2, c_Opcje.wycieczkiOpcje.wycieczka.sciezka.sciezka.size());

        // Advances the main looper 300 ms so that the replay view's delayed finish runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(widok.isFinishing());
        assertEquals(1, shadowOf(widok).getResultCode());
        // Pausing and resuming makes the map screen read the replay state and mark it as done.
        mapa.pause().resume();
        assertEquals("the map screen takes the replay as done", 1, c_Opcje.trwa_odtwarzanie);
    }
}
