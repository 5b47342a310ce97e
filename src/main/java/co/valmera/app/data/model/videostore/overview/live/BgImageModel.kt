/*
 * Carries a background image URL and a color string from JSON and through a Parcel, with imgUrl
 * always written and read before bgColor.
 */
package co.valmera.app.data.model.videostore.overview.live

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class BgImageModel() : Parcelable {
    @SerializedName(value = "imgUrl")
    var imgUrl: String? = null

    /**
     * When reading JSON, Gson accepts either bgColor or bgColour, but it always writes the key as
     * bgColor.
     */
    @SerializedName(value = "bgColor", alternate = ["bgColour"])
    var bgColor: String? = null


    constructor(parcel: Parcel) : this() {
        imgUrl = parcel.readString()
        bgColor = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(imgUrl)
        parcel.writeString(bgColor)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so Android finds it as the static creator field when unparcelling.
     */
    companion object CREATOR : Parcelable.Creator<BgImageModel> {
        override fun createFromParcel(parcel: Parcel): BgImageModel {
            return BgImageModel(parcel)
        }

        override fun newArray(size: Int): Array<BgImageModel?> {
            return arrayOfNulls(size)
        }
    }
}
