/*
 * A co-owner's public id, name and mobile, filled by Gson by key or read from a parcel. The parcel
 * constructor reads them in the order writeToParcel writes them.
 */
package co.valmera.app.data.model.batch.settings;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/** A batch's co-owner (faculty): id, name and mobile number. */
public class BatchOwner implements Parcelable {
    @SerializedName("id") public int id;
    @SerializedName("name") public String name;
    @SerializedName("mobile") public String mobile;

    /**
     * Leaves id 0 and name and mobile null, for Gson or the caller to fill.
     */
    public BatchOwner() {
    }

    protected BatchOwner(Parcel in) {
        id = in.readInt();
        name = in.readString();
        mobile = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(mobile);
    }

    @Override public int describeContents() { return 0; }

    /**
     * Android looks up this static field to rebuild the object from a parcel.
     */
    public static final Creator<BatchOwner> CREATOR = new Creator<BatchOwner>() {
        @Override public BatchOwner createFromParcel(Parcel in) { return new BatchOwner(in); }
        @Override public BatchOwner[] newArray(int size) { return new BatchOwner[size]; }
    };
}
