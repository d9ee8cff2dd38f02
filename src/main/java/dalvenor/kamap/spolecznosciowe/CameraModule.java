package dalvenor.kamap.spolecznosciowe;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

/**
 * Takes a photo from the map screen with the camera app (ACTION_IMAGE_CAPTURE) into
 * Constant.PHOTO_DIR. The file waiting for the camera's answer is kept in the activity state. A
 * taken photo gets the last GPS fix as its EXIF position, goes to the front of
 * c_Opcje.galeryOpcje.photoList and the map is told to redraw ("com.toxy.LOAD_URL").
 */
public class CameraModule {

    public static final String AUTHORITY_SUFFIX = ".fileprovider";
    public static final String ACTION_PHOTO_ADDED = "com.toxy.LOAD_URL";
    private static final String PHOTO_FILE_KEY = "dalvenor.kamap.spolecznosciowe:CameraPhotoFile";

    private final ComponentActivity activity;
    private final ActivityResultLauncher<Uri> launcher;
    private File photoFile;

    public CameraModule(ComponentActivity activity) {
        this.activity = activity;
        // Registered while the activity is created, so an answer arriving after recreation is
        // still delivered here.
        this.launcher = activity.registerForActivityResult(new ActivityResultContracts.TakePicture(),
                new ActivityResultCallback<Boolean>() {
                    @Override
                    public void onActivityResult(Boolean taken) {
                        onPhotoTaken(Boolean.TRUE.equals(taken));
                    }
                });
    }

    public void startCamera() {
        if (!Constant.PHOTO_DIR.exists()) {
            Constant.PHOTO_DIR.mkdirs();
        }
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        photoFile = new File(Constant.PHOTO_DIR, "IMG_" + name + ".jpg");
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + AUTHORITY_SUFFIX, photoFile);
        try {
            launcher.launch(uri);
        } catch (ActivityNotFoundException e) {
            photoFile = null;
            Toast.makeText(activity, R.string.brak_aparatu, Toast.LENGTH_LONG).show();
        }
    }

    private void onPhotoTaken(boolean taken) {
        File file = photoFile;
        photoFile = null;
        if (file == null) {
            return;
        }
        if (!taken || file.length() <= 0) {
            file.delete();
            return;
        }
        Location location = c_Opcje.gpsOpcje != null ? c_Opcje.gpsOpcje.location : null;
        if (location != null) {
            new Photo(file).setCoordinates(new double[]{location.getLatitude(), location.getLongitude()});
        }
        c_Opcje.galeryOpcje.addPhoto(file);
        activity.sendBroadcast(new Intent(ACTION_PHOTO_ADDED));
    }

    public void onSaveInstanceState(Bundle outState) {
        if (photoFile != null) {
            outState.putString(PHOTO_FILE_KEY, photoFile.getAbsolutePath());
        }
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        String path = savedInstanceState.getString(PHOTO_FILE_KEY);
        if (path != null) {
            photoFile = new File(path);
        }
    }
}
