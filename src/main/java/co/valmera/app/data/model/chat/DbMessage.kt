package co.valmera.app.data.model.chat

import android.os.Parcel
import android.os.Parcelable

/** A chat message handed to the chats tab by a new-message notification. */
class DbMessage() : Parcelable {

    @Suppress("UNUSED_PARAMETER")
    constructor(parcel: Parcel) : this()

    override fun writeToParcel(parcel: Parcel, flags: Int) {}

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<DbMessage> {
        override fun createFromParcel(parcel: Parcel): DbMessage = DbMessage(parcel)

        override fun newArray(size: Int): Array<DbMessage?> = arrayOfNulls(size)
    }
}
