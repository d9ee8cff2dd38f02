/*
 * Shows a looping progress bar while the upload service runs and closes itself when that service
 * reports it is done. onCreate starts c_act_facebook_ser and schedules pobierzRunnable. Every 300
 * ms that runnable checks c_Opcje.trwa_odtwarzanie: while it equals 2 the bar advances, otherwise
 * the activity finishes with result code 1. The back key instead raises the download-abort flag
 * and finishes with code 1111.
 */
package dalvenor.kamap.spolecznosciowe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.ProgressBar;

import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class c_act_facebook_ser_wid extends Activity {
    private Handler mHandler = new Handler();
    int progress=0;
    ProgressBar progressBar;
    int delayMillis=300;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.odtwarzanie_widok);
        progressBar = (ProgressBar)findViewById(R.id.progressBar_pobieraj);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        Intent serviceIntent = new Intent(c_Opcje.context, c_act_facebook_ser.class);
        c_Opcje.context.startService(serviceIntent);
        mHandler.postDelayed(pobierzRunnable, delayMillis);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            c_Opcje.pobierz_Opcje.przerwij_pobieranie=true;
            Intent result = new Intent();
            result.putExtra("funkcja", "nic");
            setResult(1111, result);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling while the activity is hidden; onResume restarts it.
        mHandler.removeCallbacks(pobierzRunnable);
        c_Opcje.gpsOpcje.stopGPSTymczasowo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing first keeps only one chain of callbacks alive, so the post from onCreate is
        // replaced here, not doubled.
        mHandler.removeCallbacks(pobierzRunnable);
        mHandler.postDelayed(pobierzRunnable, delayMillis);
    }
    private Runnable pobierzRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (c_Opcje.trwa_odtwarzanie==2) {
                    progress+=10;
                    // Steps by 10 and wraps. After 100 the next step gives 110, which resets to 0,
                    // so the bar cycles and does not show real progress.
                    if (progress>100) progress=0;
                    progressBar.setProgress(progress);
                    mHandler.postDelayed(pobierzRunnable, delayMillis);
                }
                else {
                    // Any value other than 2, such as the 3 the service writes when it ends,
                    // closes the screen.
                    finishWithResult();

                }

            } catch (Throwable ee) {
                // An exception reschedules the runnable, so the polling chain stays alive and the
                // activity does not finish.
                mHandler.postDelayed(pobierzRunnable, delayMillis);
            }

        }
    };

    void finishWithResult(){
        Intent result = new Intent();
        result.putExtra("wyjdz", "tak");
        result.putExtra("funkcja", "nic");
        setResult(1, result);
        finish();
    }

}
