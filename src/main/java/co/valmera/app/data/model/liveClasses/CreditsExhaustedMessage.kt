/*
 * Carries the credits warning between screens by hand-written parcel code: writeToParcel and the
 * parcel constructor must handle text, highlight and color in the same order, since a Parcel keeps
 * no field names.
 */
package co.valmera.app.data.model.liveClasses

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/** A warning that the tutor's live hours are (nearly) used up: the text and the words to highlight in it. */
class CreditsExhaustedMessage() : Parcelable {
    @SerializedName("text") var text: String? = null
    @SerializedName("highlight") var highlight: String? = null
    @SerializedName("color") var color: String? = null

    /**
     * Each readString may return null, which leaves the field null just as a null write sent it.
     */
    constructor(parcel: Parcel) : this() {
        text = parcel.readString()
        highlight = parcel.readString()
        color = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(text)
        parcel.writeString(highlight)
        parcel.writeString(color)
    }

    override fun describeContents(): Int = 0

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field Android looks up to
     * rebuild it.
     */
    companion object CREATOR : Parcelable.Creator<CreditsExhaustedMessage> {
        override fun createFromParcel(parcel: Parcel) = CreditsExhaustedMessage(parcel)
        override fun newArray(size: Int): Array<CreditsExhaustedMessage?> = arrayOfNulls(size)
    }
}
