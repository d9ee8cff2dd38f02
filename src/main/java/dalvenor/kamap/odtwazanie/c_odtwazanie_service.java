package dalvenor.kamap.odtwazanie;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import dalvenor.kamap_pro.c_Opcje;

/**
 * Replays the session saved before the last exit (track, route, points, shown places, trip)
 * while c_act_odtwarzanie_widok shows its progress. c_Opcje.trwa_odtwarzanie is 2 while it works
 * and 3 when done; the map screen turns 3 into 1.
 */
public class c_odtwazanie_service extends Service {

    Thread playbackThread = new Thread() {
        @Override
        public void run() {
            Log.d("c_Opcje", "odtwarzanie servis start");
            try {
                c_Opcje.wykonaj_odtwazanie();
            } catch (Throwable e) {
            }
            c_Opcje.trwa_odtwarzanie = 3;
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        c_Opcje.trwa_odtwarzanie = 2;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        try {
            playbackThread.start();
        } catch (Throwable e) {
        }
    }
}
