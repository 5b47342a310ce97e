/*
 * Holds four Int flags from a metadata JSON object and parcels them in declaration order. They are
 * kept nullable so that a missing key stays distinct from zero.
 */
package co.valmera.app.data.model.videostore.overview.live

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class MetaDataModel() : Parcelable {
    @SerializedName("canEdit")
    var canEdit: Int? = null

    @SerializedName("canDelete")
    var canDelete: Int? = null

    @SerializedName("canStartNew")
    var canStartNew: Int? = null

    @SerializedName("isExistingSession")
    var isExistingSession: Int? = null

    /**
     * Each readValue returns the boxed value, or null, exactly as writeValue stored it. All four
     * fields share the Int type, so swapping two lines would silently hand one flag's value to
     * another.
     */
    constructor(parcel: Parcel) : this() {
        canEdit = parcel.readValue(Int::class.java.classLoader) as? Int
        canDelete = parcel.readValue(Int::class.java.classLoader) as? Int
        canStartNew = parcel.readValue(Int::class.java.classLoader) as? Int
        isExistingSession = parcel.readValue(Int::class.java.classLoader) as? Int
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(canEdit)
        parcel.writeValue(canDelete)
        parcel.writeValue(canStartNew)
        parcel.writeValue(isExistingSession)
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MetaDataModel> {
        override fun createFromParcel(parcel: Parcel): MetaDataModel {
            return MetaDataModel(parcel)
        }

        override fun newArray(size: Int): Array<MetaDataModel?> {
            return arrayOfNulls(size)
        }
    }
}
