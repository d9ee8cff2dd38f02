/*
 * Keeps a running count of successful uploads and a progress bar sized to the photo total, both
 * driven by local broadcasts from the upload service. The launching intent supplies the portal
 * name and photo count and is fed once through the same progress path as a broadcast. The count,
 * the stopped flag and the Stop button's state are saved across recreation.
 */
package dalvenor.kamap.spolecznosciowe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dalvenor.seemap.R;

/**
 * Shows PhotoUploadService's progress ("Progress" broadcasts: the number of the photo just handled
 * and whether it went up) and stops the upload with a "Stop" broadcast.
 */
public class UploadResultActivity extends AppCompatActivity {

    public static final String ACTION_PROGRESS = "Progress";

    private TextView statusText;
    private ProgressBar progressBar;
    private Button stopButton;
    private String portalName;
    private int photosLength;
    private int successfulUploads;
    private boolean stopped;

    private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showProgress(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_result_activity);
        statusText = findViewById(R.id.uploadStatus);
        progressBar = findViewById(R.id.uploadProgress);
        stopButton = findViewById(R.id.uploadStop);

        Intent intent = getIntent();
        portalName = intent.getStringExtra("PortalName");
        photosLength = intent.getIntExtra("PhotosLength", 0);
        progressBar.setMax(photosLength);
        // On a fresh start the launching intent counts as a first progress report; without a
        // "SuccessfulPhotoNumber" extra the number is 0, so nothing is counted. After recreation
        // the saved values are used instead, so earlier uploads are not counted twice.
        if (savedInstanceState == null) {
            showProgress(intent);
        } else {
            successfulUploads = savedInstanceState.getInt("SuccessfulUploads");
            stopped = savedInstanceState.getBoolean("Stopped");
            stopButton.setEnabled(savedInstanceState.getBoolean("StopEnabled", true));
            showStatus();
        }

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent stop = new Intent(PhotoUploadService.StopReceiver.ACTION_STOP);
                LocalBroadcastManager.getInstance(UploadResultActivity.this).sendBroadcast(stop);
                stopped = true;
                stopButton.setEnabled(false);
                showStatus();
            }
        });
        // Registered in onCreate and removed in onDestroy, so reports keep arriving while the
        // screen is in the background.
        LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver, new IntentFilter(ACTION_PROGRESS));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("SuccessfulUploads", successfulUploads);
        outState.putBoolean("Stopped", stopped);
        outState.putBoolean("StopEnabled", stopButton.isEnabled());
    }

    private void showProgress(Intent intent) {
        int photoNumber = intent.getIntExtra("SuccessfulPhotoNumber", 0);
        // Counts a success only for a real photo number; e.g. with 5 photos, a report of number 5
        // with success true raises the count, sets progress to 5 of 5 and disables Stop, since
        // nothing is left to stop.
        if (photoNumber > 0 && intent.getBooleanExtra("SuccessfulPhotoUpload", false)) {
            successfulUploads++;
        }
        progressBar.setProgress(photoNumber);
        if (photoNumber >= photosLength) {
            stopButton.setEnabled(false);
        }
        showStatus();
    }

    private void showStatus() {
        // The format arguments are, in order, successes, total and portal name, for both strings.
        int text = stopped ? R.string.upload_zatrzymane : R.string.upload_postep;
        statusText.setText(getString(text, successfulUploads, photosLength, portalName));
    }
}
