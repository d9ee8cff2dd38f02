/*
 * Holds one file field and its string fields for a multipart upload and carries them across an
 * intent as a Parcelable. One constructor builds the object from a File and name-value pairs, and
 * the other rebuilds it from a parcel in the order writeToParcel wrote it.
 */
package dalvenor.kamap.spolecznosciowe;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.util.Pair;

import java.io.File;
import java.util.List;

import dalvenor.kamap.spolecznosciowe.rest.FileRequestParameter;
import dalvenor.kamap.spolecznosciowe.rest.StringRequestParameter;

// The parameters with file type.
public class FileParameters implements Parcelable {

    /**
     * The file part and the string fields sent with it, such as caption and privacy.
     */
    private FileRequestParameter fileParam;
    private StringRequestParameter[] stringParams;

    // Creates from parcel.
    public FileParameters(Parcel parcel) {
        ClassLoader loader = this.getClass().getClassLoader();
        this.fileParam = parcel.readParcelable(loader);
        // Reads in the same order writeToParcel writes: the file parameter first, then the typed
        // array.
        this.stringParams = parcel.createTypedArray(StringRequestParameter.CREATOR);
    }

    // Creates from properties.
    public FileParameters(File file, String fileFieldName, List<Pair<String, String>> stringFields) {
        this.fileParam = new FileRequestParameter(fileFieldName, file);
        // The pair order is kept in the array, and an empty list gives an empty array.
        int count = stringFields.size();
        this.stringParams = new StringRequestParameter[count];
        for (int i=0; i<count; ++i) {
            Pair<String, String> field = stringFields.get(i);
            StringRequestParameter s = new StringRequestParameter(field.first, field.second);
            this.stringParams[i] = s;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public FileRequestParameter getFileParameter() {
        return this.fileParam;
    }

    public StringRequestParameter[] getStringParameters() {
        return this.stringParams;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Changing this order breaks the parcel constructor, which reads the fields back in this
        // sequence.
        parcel.writeParcelable(this.fileParam, 0);
        parcel.writeTypedArray(this.stringParams, 0);
    }

    /**
     * Lets Android rebuild FileParameters objects and arrays, e.g. the FileParams extra read by
     * the upload service.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public FileParameters createFromParcel(Parcel parcel) {
            return new FileParameters(parcel);
        }

        @Override
        public FileParameters[] newArray(int size) {
            return new FileParameters[size];
        }
    };
}
