/*
 * Models the whole upcoming-list response: a status string, a message and the nested data object
 * that holds the entry list. Parcelling writes UpcomingDataModel first as its own Parcelable, then
 * the two strings, and the reader must keep that order.
 */
package co.valmera.app.data.model.videostore.overview.live

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class UpcomingListResponseModel() : Parcelable {
    @SerializedName("data")
    @Expose
    var upcomingDataModel: UpcomingDataModel? = null

    @SerializedName("message")
    @Expose
    var message: String? = null

    @SerializedName("status")
    @Expose
    var status: String? = null


    constructor(parcel: Parcel) : this() {
        // readParcelable uses the class loader to find UpcomingDataModel's CREATOR. A null data
        // object written by writeParcelable reads back as null.
        upcomingDataModel = parcel.readParcelable(UpcomingDataModel::class.java.classLoader)
        message = parcel.readString()
        status = parcel.readString()
    }
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(upcomingDataModel, flags)
        parcel.writeString(message)
        parcel.writeString(status)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UpcomingListResponseModel> {
        override fun createFromParcel(parcel: Parcel): UpcomingListResponseModel {
            return UpcomingListResponseModel(parcel)
        }

        override fun newArray(size: Int): Array<UpcomingListResponseModel?> {
            return arrayOfNulls(size)
        }
    }
}
