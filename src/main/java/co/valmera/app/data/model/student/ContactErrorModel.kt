/*
 * Holds one contact the backend rejected. Gson fills it by serialized names, and the Parcel
 * constructor and writeToParcel carry it between screens in the order name, mobile, email, error.
 */
package co.valmera.app.data.model.student

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/** A contact the backend would not add, with why; name and mobile can be fixed and sent again. */
class ContactErrorModel() : Parcelable {
    @SerializedName("name")
    var name: String = ""

    @SerializedName("mobile")
    var mobile: String = ""

    @SerializedName("email")
    var email: String = ""

    @SerializedName("error")
    var error: String? = null

    constructor(parcel: Parcel) : this() {
        // readString may return null, so orEmpty keeps the three non-null fields at least empty;
        // error stays nullable and is copied as read.
        name = parcel.readString().orEmpty()
        mobile = parcel.readString().orEmpty()
        email = parcel.readString().orEmpty()
        error = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(mobile)
        parcel.writeString(email)
        parcel.writeString(error)
    }

    override fun describeContents(): Int = 0

    /**
     * Named CREATOR so that Android finds it as the static field when it rebuilds a
     * ContactErrorModel from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<ContactErrorModel> {
        override fun createFromParcel(parcel: Parcel) = ContactErrorModel(parcel)

        override fun newArray(size: Int): Array<ContactErrorModel?> = arrayOfNulls(size)
    }
}
