/*
 * An id and name that travel as a Parcelable and as a Serializable, and act as a Selectable whose
 * item id and name are the same id and name. The parcel constructor and writeToParcel keep id,
 * name and isSelected in one order.
 */
package co.valmera.app.data.model.base;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/** An item known by id and name: a filter option, a tag. */
public class NameId implements Parcelable, Serializable, co.valmera.app.ui.base.Selectable {
    @SerializedName("id") private int id;
    @SerializedName("name") private String name;
    /** Whether the item is picked in a pick list. */
    @SerializedName("isSelected") private boolean isSelected;

    /**
     * isSelected starts false here.
     */
    public NameId(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Any non-zero byte reads back as selected.
     */
    protected NameId(Parcel in) {
        id = in.readInt();
        name = in.readString();
        isSelected = in.readByte() != 0;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public boolean isSelected() { return isSelected; }
    @Override public int getItemId() { return id; }
    @Override public String getItemName() { return name; }
    /**
     * Only the selection can change after construction; id and name have no setters.
     */
    public void setIsSelected(boolean selected) { isSelected = selected; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeByte((byte) (isSelected ? 1 : 0));
    }

    @Override
    public int describeContents() { return 0; }

    public static final Creator<NameId> CREATOR = new Creator<NameId>() {
        @Override public NameId createFromParcel(Parcel in) { return new NameId(in); }
        @Override public NameId[] newArray(int size) { return new NameId[size]; }
    };
}
