/*
 * Name and value of a text part, which RestClient.postForm writes as UTF-8 plain text under the
 * given field name.
 */
package dalvenor.kamap.spolecznosciowe.rest;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A text field of a multipart form.
 */
public class StringRequestParameter implements Parcelable {

    private final String name;
    private final String value;

    public static final Parcelable.Creator<StringRequestParameter> CREATOR = new Parcelable.Creator<StringRequestParameter>() {
        @Override
        public StringRequestParameter createFromParcel(Parcel in) {
            // Name is read before value, the same order writeToParcel writes them.
            return new StringRequestParameter(in.readString(), in.readString());
        }

        @Override
        public StringRequestParameter[] newArray(int size) {
            return new StringRequestParameter[size];
        }
    };

    public StringRequestParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    /**
     * Written as the part's content verbatim; postForm adds no escaping.
     */
    public String getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null strings survive the round trip as null.
        dest.writeString(name);
        dest.writeString(value);
    }
}
