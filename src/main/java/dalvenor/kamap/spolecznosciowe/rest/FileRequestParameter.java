/*
 * Pairs a form field name with a local file for RestClient.postForm, which uses the file's name as
 * the part's filename and streams its bytes.
 */
package dalvenor.kamap.spolecznosciowe.rest;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * A file field of a multipart form. Only the path travels in a Parcel.
 */
public class FileRequestParameter implements Parcelable {

    private final String fieldName;
    private final File file;

    public static final Parcelable.Creator<FileRequestParameter> CREATOR = new Parcelable.Creator<FileRequestParameter>() {
        @Override
        public FileRequestParameter createFromParcel(Parcel in) {
            // Field name first, then the absolute path turned back into a File; the order matches
            // writeToParcel.
            return new FileRequestParameter(in.readString(), new File(in.readString()));
        }

        @Override
        public FileRequestParameter[] newArray(int size) {
            return new FileRequestParameter[size];
        }
    };

    public FileRequestParameter(String fieldName, File file) {
        this.fieldName = fieldName;
        this.file = file;
    }

    public String getFieldName() {
        return fieldName;
    }

    public File getFile() {
        return file;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fieldName);
        // The file must be set when writing; a relative File comes back in its absolute form.
        dest.writeString(file.getAbsolutePath());
    }
}
