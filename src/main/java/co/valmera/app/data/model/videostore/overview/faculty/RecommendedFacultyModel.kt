/*
 * Holds one faculty entry that Gson fills from the JSON keys name, image, id and mobile, and
 * carries it between Android components as a Parcelable. The Parcel constructor and writeToParcel
 * share one field order: id, image, mobile, name. That order is not the declaration order, so both
 * sides must be changed together.
 */
package co.valmera.app.data.model.videostore.overview.faculty

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class RecommendedFacultyModel() : Parcelable {
    @SerializedName("name")
    @Expose
    var name: String? = null

    @SerializedName("image")
    @Expose
    var image: String? = null

    @SerializedName("id")
    @Expose
    var id: Int? = null

    @SerializedName("mobile")
    @Expose
    var mobile: String? = null

    /**
     * Reads in the order writeToParcel wrote. A null id comes back as null through readValue and
     * the safe cast.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readValue(Int::class.java.classLoader) as? Int
        image = parcel.readString()
        mobile = parcel.readString()
        name = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeString(image)
        parcel.writeString(mobile)
        parcel.writeString(name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RecommendedFacultyModel> {
        override fun createFromParcel(parcel: Parcel): RecommendedFacultyModel {
            return RecommendedFacultyModel(parcel)
        }

        override fun newArray(size: Int): Array<RecommendedFacultyModel?> {
            return arrayOfNulls(size)
        }
    }

}
