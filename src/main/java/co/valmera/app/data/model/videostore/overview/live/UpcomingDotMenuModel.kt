/*
 * Holds the nullable Int permissions canEdit, canDelete and canDuplicate for an upcoming item's
 * dot menu. They are read from JSON and passed through a Parcel in that same fixed order.
 */
package co.valmera.app.data.model.videostore.overview.live

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class UpcomingDotMenuModel() : Parcelable {
    @SerializedName("canEdit")
    var canEdit: Int? = null

    @SerializedName("canDelete")
    var canDelete: Int? = null

    @SerializedName("canDuplicate")
    var canDuplicate: Int? = null


    /**
     * Reads the three values back in write order. A stored null, or a non-Int value rejected by
     * the safe cast, leaves the field null.
     */
    constructor(parcel: Parcel) : this() {
        canEdit = parcel.readValue(Int::class.java.classLoader) as? Int
        canDelete = parcel.readValue(Int::class.java.classLoader) as? Int
        canDuplicate = parcel.readValue(Int::class.java.classLoader) as? Int
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(canEdit)
        parcel.writeValue(canDelete)
        parcel.writeValue(canDuplicate)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so the platform can locate it when rebuilding instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<UpcomingDotMenuModel> {
        override fun createFromParcel(parcel: Parcel): UpcomingDotMenuModel {
            return UpcomingDotMenuModel(parcel)
        }

        override fun newArray(size: Int): Array<UpcomingDotMenuModel?> {
            return arrayOfNulls(size)
        }
    }


}
