/*
 * Uploads a batch of photos one by one on the IntentService worker thread, while showing a
 * foreground notification and reporting progress. onHandleIntent unpacks the service, connection
 * and file parameters from the intent and opens UploadResultActivity. For each photo it then posts
 * a form through RestClient, with up to ten attempts, counts the successes, and sends a local
 * "Progress" broadcast with the photo number and its outcome. A local "Stop" broadcast sets a
 * flag, shared with the worker thread, that ends the loop before the next photo. onDestroy
 * unregisters the receiver and shows a summary toast; toasts are posted through a Handler created
 * in the constructor.
 */
package dalvenor.kamap.spolecznosciowe;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dalvenor.kamap.spolecznosciowe.rest.ConnectionParameters;
import dalvenor.kamap.spolecznosciowe.rest.RestClient;
import dalvenor.seemap.R;

/**
 * The service used in social networking add-on to asynchronously upload selected photo/photos.
 * While uploading appropriate notifications are displayed.
 */
public class PhotoUploadService extends IntentService {

    private ServiceParameters serviceParameters;
    private Handler handler;
    /**
     * The total number of photos in the current intent; onDestroy uses it for the summary toast.
     */
    private int photosLength;
    /**
     * Reset to zero for each intent and raised once per photo that uploads; onDestroy reports it.
     */
    private int successfulUploads;
    private boolean stop = false;
    /**
     * A single intent shared by startActivity, the notification's PendingIntent and the progress
     * extras, so it always holds the latest progress.
     */
    private Intent activityIntent;
    private Intent broadcastIntent;
    private StopReceiver stopReceiver;

    public class StopReceiver extends BroadcastReceiver {

        public static final String ACTION_STOP = "Stop";

        @Override
        public void onReceive(Context context, Intent intent) {
            // This only sets a flag. The upload loop reads it once per photo, before that photo is
            // uploaded, and ends there.
            if (intent.getAction().equals(ACTION_STOP)) {
                stop = true;
                // Leaves the foreground state and removes the notification at once; the upload
                // already running still finishes.
                stopForeground(true);
            }
        }
    }

    public class DisplayToast implements Runnable {

        String message;

        public DisplayToast(String message) {
            this.message = message;
        }

        @Override
        public void run() {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    public PhotoUploadService() {
        super("PhotoUploadService");
        // Services are created on the main thread, so this Handler posts to the main looper;
        // showToast relies on that to show toasts from the worker thread.
        handler = new Handler();
    }

    private void registerStopReceiver() {
        stopReceiver = new StopReceiver();
        IntentFilter filter = new IntentFilter(StopReceiver.ACTION_STOP);
        LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver, filter);
    }

    private void showToast(String message) {
        Runnable displayToast = new DisplayToast(message);
        handler.post(displayToast);
    }

    /**
     * Puts the upload progress into the activity and broadcast intents.
     */
    private void updateProgress(int progress, boolean successfulPhotoUpload) {
        // "SuccessfulPhotoNumber" holds the 1-based number of the photo just processed, not a
        // count of successes. For example, a failed third photo gives 3 with false.
        Bundle progressBundle = new Bundle();
        progressBundle.putInt("SuccessfulPhotoNumber", progress);
        progressBundle.putBoolean("SuccessfulPhotoUpload", successfulPhotoUpload);
        // putExtras overwrites the previous values under the same keys, so both intents hold only
        // the latest photo's result.
        activityIntent.putExtras(progressBundle);
        broadcastIntent.putExtras(progressBundle);
    }

    private Notification buildPhotoUploadNotification(int photoUploading, int photosLength) {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(UploadResultActivity.class);
        stackBuilder.addNextIntent(activityIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so tapping the notification opens the activity with the latest progress.
        PendingIntent uploadProgressIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        // From Android 8 onward the notification needs a channel.
        String CHANNEL_ID = "my_channel_05";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.uploading_photos), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // The content text is filled with the current photo number, the total and the portal name,
        // for example photo 2 of 5.
        return new NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(R.drawable.ikona_download).setContentTitle(getString(R.string.uploading_photos))
                .setContentText(String.format(getString(R.string.uploading_photos_message), photoUploading, photosLength, serviceParameters.getPortalName())).setOngoing(true)
                .setContentIntent(uploadProgressIntent).build();
    }

    @Override
    public void onDestroy() {

        try {
            // Any error while unregistering is printed and ignored, so the summary toast and
            // super.onDestroy still run.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // Reports the successes out of the total, for example 4 of 5, including when a stop ended
        // the batch early.
        showToast(getString(R.string.photo_upload_success, successfulUploads, photosLength, serviceParameters.getPortalName()));
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Registered before the loop, so a Stop sent during the batch is seen.
        registerStopReceiver();

        serviceParameters = intent.getParcelableExtra("ServiceParams");
        ConnectionParameters connectionParameters = intent.getParcelableExtra("ConnectionParams");
        Parcelable[] fileParamsArray = intent.getParcelableArrayExtra("FileParams");
        // The copy with FileParameters[].class turns the Parcelable[] into the concrete array
        // type; an element of any other class would throw ArrayStoreException.
        FileParameters[] fileParameters = Arrays.copyOf(fileParamsArray, fileParamsArray.length, FileParameters[].class);
        photosLength = fileParameters.length;
        successfulUploads = 0;

        RestClient restClient = new RestClient(connectionParameters.getHost());

        activityIntent = new Intent(this.getApplicationContext(), UploadResultActivity.class);
        broadcastIntent = new Intent("Progress");

        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activityIntent.putExtra("PortalName", serviceParameters.getPortalName());
        activityIntent.putExtra("PhotosLength", photosLength);
        // The result activity opens with the portal name and total before the first upload;
        // FLAG_ACTIVITY_NEW_TASK is needed because it is started from a service.
        startActivity(activityIntent);

        for (int i = 0; i < photosLength; i++) {

            int photoNumber = i + 1;

            // The flag is checked once per photo, before that photo's upload, so a stop never
            // interrupts a photo already being sent.
            if (stop) {
                stopSelf();
                break;
            }

            // Calling startForeground with the same id for each photo replaces the notification
            // text with the current photo number.
            startForeground(serviceParameters.getNotificationId(), buildPhotoUploadNotification(photoNumber, photosLength));

            FileParameters fileParam = fileParameters[i];
            // The form holds the file part first, then the photo's string parameters, all posted
            // in one request.
            List params = new ArrayList<>();
            params.add(fileParam.getFileParameter());
            params.addAll(Arrays.asList(fileParam.getStringParameters()));

            boolean regularUpload = false;

            // up to 10 attempts per photo
            for (int j = 0; j < 10; j++) {

                try {
                    // Any Throwable counts as a failed attempt and is retried at once with no
                    // delay; after ten failures the photo is reported as failed and the loop moves
                    // on.
                    restClient.postForm(connectionParameters.getPath(), connectionParameters.getOAuthToken(), params);
                    regularUpload = true;
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                if (regularUpload) {
                    break;
                }
            }

            boolean success = false;

            if (regularUpload) {
                successfulUploads++;
                success = true;
            } else {
                // The error toast names the 1-based number of the photo that failed.
                showToast(getString(R.string.photo_upload_error, photoNumber));
            }

            updateProgress(photoNumber, success);
            // Delivery is later, on the main thread: a copy keeps this photo's extras from being
            // overwritten by the next one before it arrives.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(broadcastIntent));
        }
    }
}
