/*
 * A student or batch a course can be recommended to, carried through Parcels, Java serialization
 * and Gson JSON. Two entries are the same target when id and type match, whatever their names, so
 * set and list lookups match on those two alone.
 */
package co.valmera.app.data.model.videostore.recommendCourse;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/** Someone a course can be recommended to: a student, or a batch (all its students). */
public class RecommendUser implements Parcelable, Serializable {
    @SerializedName("id") private int id;
    @SerializedName("name") private String name;
    @SerializedName("type") private String type;

    public RecommendUser(int id, String name, String type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    /**
     * Reads id, name, then type, the order writeToParcel writes them.
     */
    protected RecommendUser(Parcel in) {
        id = in.readInt();
        name = in.readString();
        type = in.readString();
    }

    public int getId() { return id; }
    public String getName() { return name; }
    /** "STUDENT" or "BATCH". */
    public String getType() { return type; }

    @Override
    public boolean equals(Object other) {
        // String.valueOf turns a null type into the text "null" on both sides, so comparing never
        // throws. Id 7 "BATCH" differs from id 7 "STUDENT", while two null-type entries with id 7
        // are equal.
        return other instanceof RecommendUser && ((RecommendUser) other).id == id
                && String.valueOf(((RecommendUser) other).type).equals(String.valueOf(type));
    }

    @Override
    public int hashCode() { return id * 31 + String.valueOf(type).hashCode(); }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(type);
    }

    @Override
    public int describeContents() { return 0; }

    public static final Creator<RecommendUser> CREATOR = new Creator<RecommendUser>() {
        @Override public RecommendUser createFromParcel(Parcel in) { return new RecommendUser(in); }
        @Override public RecommendUser[] newArray(int size) { return new RecommendUser[size]; }
    };
}
