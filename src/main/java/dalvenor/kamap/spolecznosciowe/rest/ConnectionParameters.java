/*
 * Immutable holder of an upload target that can be put into an Intent or Bundle as a Parcelable.
 */
package dalvenor.kamap.spolecznosciowe.rest;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Where the upload goes: host (scheme and host, for RestClient), the path on it and the OAuth token.
 */
public class ConnectionParameters implements Parcelable {

    private final String host;
    private final String path;
    private final String oAuthToken;

    public static final Parcelable.Creator<ConnectionParameters> CREATOR = new Parcelable.Creator<ConnectionParameters>() {
        @Override
        public ConnectionParameters createFromParcel(Parcel in) {
            // Reads the three strings in the order writeToParcel writes them; changing one order
            // without the other would swap the fields.
            return new ConnectionParameters(in.readString(), in.readString(), in.readString());
        }

        @Override
        public ConnectionParameters[] newArray(int size) {
            return new ConnectionParameters[size];
        }
    };

    public ConnectionParameters(String host, String path, String oAuthToken) {
        this.host = host;
        this.path = path;
        this.oAuthToken = oAuthToken;
    }

    public String getHost() {
        return host;
    }

    public String getPath() {
        return path;
    }

    public String getOAuthToken() {
        return oAuthToken;
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any of the three may be null; a Parcel string keeps null across the round trip.
        dest.writeString(host);
        dest.writeString(path);
        dest.writeString(oAuthToken);
    }
}
