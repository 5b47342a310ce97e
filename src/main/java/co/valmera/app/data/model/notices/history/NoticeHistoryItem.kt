/*
 * Holds one notice as the backend lists it: Gson fills the fields by their serialized names, and
 * the Parcel constructor and writeToParcel carry them between screens by hand in one fixed order:
 * id, title, message, createdAt.
 */
package co.valmera.app.data.model.notices.history

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/** An announcement posted to a batch or course. */
class NoticeHistoryItem() : Parcelable {
    @SerializedName("id")
    var id: Int = 0

    @SerializedName("title")
    var title: String? = null

    @SerializedName("message")
    var message: String? = null

    @SerializedName("createdAt")
    var createdAt: String? = null

    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        title = parcel.readString()
        message = parcel.readString()
        createdAt = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(title)
        parcel.writeString(message)
        parcel.writeString(createdAt)
    }

    override fun describeContents() = 0

    /**
     * Named CREATOR so that Kotlin exposes it as the static CREATOR field Android looks up when it
     * rebuilds a NoticeHistoryItem from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<NoticeHistoryItem> {
        override fun createFromParcel(parcel: Parcel) = NoticeHistoryItem(parcel)
        override fun newArray(size: Int) = arrayOfNulls<NoticeHistoryItem>(size)
    }
}
