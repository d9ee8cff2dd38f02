package dalvenor.kamap.spolecznosciowe;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import dalvenor.seemap.R;

/**
 * Connection checks shared by the social screens, the gallery and the trips portal.
 */
public class InternetUtils {

    /** True when the active network is connected. */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** Tells the user to connect to the Internet first. */
    public static void showConnectHint(Context context) {
        Toast.makeText(context, R.string.brak_polaczenia_internet, Toast.LENGTH_LONG).show();
    }
}
