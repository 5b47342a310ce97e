/*
 * Gson fills a fee structure's id, name and amount from JSON. Pickers reach it through
 * Selectable's getItemId and getItemName, and writeToParcel with the protected Parcel constructor
 * carries it between screens.
 */
package co.valmera.app.data.model.payments.structure;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import co.valmera.app.ui.base.Selectable;

/** A fee structure a tutor charges by: its name and amount. */
public class FeeStructure implements Selectable {
    @SerializedName("id") private int id;
    @SerializedName("name") private String name;
    @SerializedName("amount") private double amount;

    /**
     * Reads in the order writeToParcel writes, an int, then a string, then a double; reading out
     * of order would misread every value after the first mismatch.
     */
    protected FeeStructure(Parcel in) {
        id = in.readInt();
        name = in.readString();
        amount = in.readDouble();
    }

    @Override public int getItemId() { return id; }
    @Override public String getItemName() { return name; }
    public double getAmount() { return amount; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeDouble(amount);
    }

    @Override public int describeContents() { return 0; }

    /**
     * This static field is what Android looks up to rebuild a FeeStructure from a Parcel.
     */
    public static final Creator<FeeStructure> CREATOR = new Creator<FeeStructure>() {
        @Override public FeeStructure createFromParcel(Parcel in) { return new FeeStructure(in); }
        @Override public FeeStructure[] newArray(int size) { return new FeeStructure[size]; }
    };
}
