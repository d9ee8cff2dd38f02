/*
 * Runs a background service that keeps the CPU awake and shows a pinned notification while the
 * shared c_Opcje.trwa_odtwarzanie flag holds 2. onCreate sets that flag, takes a partial wake lock
 * and posts the notification, which opens c_act_facebook_ser_wid when tapped. onStart launches a
 * worker thread that polls every 100 ms. When onDestroy raises the stop flag, the worker writes 3
 * to the shared flag and stops the service, and onDestroy removes the notification and releases
 * the lock.
 */
package dalvenor.kamap.spolecznosciowe;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class c_act_facebook_ser extends Service {

    private	NotificationManager	mNotificationManager;
    private PowerManager.WakeLock mWakeLock;
    private static final int NTF_ID = 764874;
    /**
     * onDestroy writes this on the main thread while the worker reads it, so volatile makes the
     * change visible to the loop without locking.
     */
    private volatile boolean stop=false;
    private String TAG = "ooo";

    Thread playbackThread = new Thread()
    {
        @Override
        public void run()
        {
            try {
                // The catch takes every Throwable, so no error from the loop reaches the thread's
                // uncaught-exception handler.
                odtwarzaj();
            }
            catch (Throwable ee) { }
        }
    };

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        c_Opcje.trwa_odtwarzanie=2;

        PowerManager mgr = (PowerManager)getSystemService(Context.POWER_SERVICE);
        mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        mWakeLock.acquire();
        Intent nc = new Intent(this, c_act_facebook_ser_wid.class);
        nc.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        Notification notificatio = new NotificationCompat.Builder(this)
                .setContentIntent(PendingIntent.getActivity(this, 0, nc, PendingIntent.FLAG_UPDATE_CURRENT))
                .setSmallIcon(R.drawable.ikona_download)
                .setTicker( "Wysyłam facebook")
                .setWhen(0).setAutoCancel(false)
                .setContentTitle("Kamap")
                .setContentText("Wysyłam facebook").build();
        // Replaces the builder's flags, so the notification stays pinned and cannot be swiped away
        // until onDestroy cancels it by NTF_ID.
        notificatio.flags = Notification.FLAG_ONGOING_EVENT  | Notification.FLAG_NO_CLEAR;
        mNotificationManager.notify(NTF_ID, notificatio);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stop=true;
        mNotificationManager.cancel(NTF_ID);
        if (mWakeLock.isHeld()) mWakeLock.release();

        Log.d("c_Opcje", "odtwarzanie servis destroy");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        try {
            // A Thread can be started only once. A second onStart makes start throw, the exception
            // is ignored, and one polling loop runs per service instance.
            playbackThread.start();
        } catch (Throwable ee) {
        }

    }
    private void odtwarzaj()
    {
        Log.d("c_Opcje", "odtwarzanie servis start");

        stop=false;
        boolean czekaj=true;
        while (czekaj) {
            try {
                Thread.sleep(100);
                // In this code only onDestroy sets stop, so the loop waits in 100 ms steps until
                // the service is destroyed or the sleep is interrupted.
                if (stop) {czekaj=false;break;}
            } catch (Throwable ee) {czekaj=false; break; }
        }
        // Value 3 tells the progress activity, which polls the same field, to finish.
        c_Opcje.trwa_odtwarzanie=3;
        c_Opcje.context.stopService(new Intent(c_Opcje.context, c_act_facebook_ser.class));
    }
}
