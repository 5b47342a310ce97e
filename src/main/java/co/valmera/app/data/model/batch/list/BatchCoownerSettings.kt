/*
 * Parcels a co-owner's three permissions in a fixed order. Each permission defaults to 1, so a
 * fresh object, or JSON without these keys, grants all three.
 */
package co.valmera.app.data.model.batch.list

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/** What a batch's co-owner may do in it; each permission is 1 (yes) or 0 (no). */
class BatchCoownerSettings() : Parcelable {
    @SerializedName("testPermission")
    var testPermission: Int = 1

    @SerializedName("studentPermission")
    var studentPermission: Int = 1

    @SerializedName("timingPermission")
    var timingPermission: Int = 1

    /**
     * Reads in the same order writeToParcel writes: test, student, timing.
     */
    constructor(parcel: Parcel) : this() {
        testPermission = parcel.readInt()
        studentPermission = parcel.readInt()
        timingPermission = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(testPermission)
        parcel.writeInt(studentPermission)
        parcel.writeInt(timingPermission)
    }

    override fun describeContents(): Int = 0

    /**
     * The companion named CREATOR is exposed as the static CREATOR field.
     */
    companion object CREATOR : Parcelable.Creator<BatchCoownerSettings> {
        override fun createFromParcel(parcel: Parcel) = BatchCoownerSettings(parcel)

        override fun newArray(size: Int): Array<BatchCoownerSettings?> = arrayOfNulls(size)
    }
}
