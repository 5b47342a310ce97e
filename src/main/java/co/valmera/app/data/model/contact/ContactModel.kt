package co.valmera.app.data.model.contact

import android.os.Parcel
import android.os.Parcelable

/** A contact picked from the phone: the name and the mobile number as the phone keeps it. */
class ContactModel(var name: String = "", var mobile: String = "") : Parcelable {

    /** The email typed in with the contact, where the org saves emails. */
    var email: String = ""

    constructor(parcel: Parcel) : this(parcel.readString() ?: "", parcel.readString() ?: "") {
        email = parcel.readString() ?: ""
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(mobile)
        dest.writeString(email)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ContactModel> {
        override fun createFromParcel(parcel: Parcel) = ContactModel(parcel)
        override fun newArray(size: Int): Array<ContactModel?> = arrayOfNulls(size)
    }
}
