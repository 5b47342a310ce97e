/*
 * Wraps a list of upcoming live entries and a totalCount, taken from the JSON keys list and
 * totalCount. Parcelling writes the list first and then the count, and the reading constructor
 * follows that same order.
 */
package co.valmera.app.data.model.videostore.overview.live

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class UpcomingDataModel() : Parcelable {
    @SerializedName("list")
    @Expose
    var upcomingLiveModelList: ArrayList<UpcomingLiveModel>? = null

    @SerializedName("totalCount")
    @Expose
    var totalCount: Int? = null

    constructor(parcel: Parcel) : this() {
        // createTypedArrayList rebuilds each element through UpcomingLiveModel's CREATOR. A null
        // list written by writeTypedList comes back as null, not as an empty list.
        upcomingLiveModelList = parcel.createTypedArrayList(UpcomingLiveModel)
        totalCount = parcel.readValue(Int::class.java.classLoader) as? Int
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeTypedList(upcomingLiveModelList)
        parcel.writeValue(totalCount)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UpcomingDataModel> {
        override fun createFromParcel(parcel: Parcel): UpcomingDataModel {
            return UpcomingDataModel(parcel)
        }

        override fun newArray(size: Int): Array<UpcomingDataModel?> {
            return arrayOfNulls(size)
        }
    }

}
