package dalvenor.kamap.spolecznosciowe;

import android.os.Environment;

import java.io.File;

/**
 * Where the photos live: beside the other Kamap folders (maps, paths, road, waypoints, trips).
 */
public class Constant {

    public static File PHOTO_DIR = new File(Environment.getExternalStorageDirectory(), "Kamap/photos");

    /** Lowercase, without the dot. */
    public static final String[] IMAGE_EXTENSIONS = {"jpg", "jpeg"};
}
