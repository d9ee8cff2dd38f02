/*
 * Carries the notification id and portal name that PhotoUploadService needs, as a Parcelable so it
 * can travel in an Intent extra. writeToParcel and the Parcel constructor must keep the same field
 * order, the int first and then the string, or the fields are read back wrongly.
 */
package dalvenor.kamap.spolecznosciowe;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The class with a bundle of parameter necessary to start {@link dalvenor.kamap.spolecznosciowe.PhotoUploadService}
 */
public class ServiceParameters implements Parcelable {

    int notificationId;
    String portalName;

    /**
     * Used when the object is unparcelled, for example by getParcelableExtra in
     * PhotoUploadService.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public ServiceParameters createFromParcel(Parcel in) {
            return new ServiceParameters(in);
        }

        @Override
        public ServiceParameters[] newArray(int size) {
            return new ServiceParameters[size];
        }
    };

    public ServiceParameters(int notificationId, String portalName) {
        super();
        this.notificationId = notificationId;
        this.portalName = portalName;
    }

    public ServiceParameters(Parcel in) {
        this.notificationId = in.readInt();
        this.portalName = in.readString();
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public String getPortalName() {
        return portalName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(notificationId);
        dest.writeString(portalName);
    }
}
