/*
 * Parcels a student between screens in one fixed field order. The nullable Ints go through
 * writeValue and readValue, which store a type tag, so a null comes back null and not 0. Gson
 * fills the fields by their serialized names. The empty constructor serves Gson and the parcel
 * constructor.
 */
package co.valmera.app.data.model.base

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/** A student as lists of students and a parent's children show it; signedUp is 1 once the student has signed up. */
class StudentBaseModel() : Parcelable {
    @SerializedName("studentId")
    var studentId: Int? = null

    /**
     * studentId and id are separate JSON keys. Both travel through the parcel.
     */
    @SerializedName("id")
    var id: Int? = null

    @SerializedName("name")
    var name: String? = null

    @SerializedName("imageUrl")
    var imageUrl: String? = null

    @SerializedName("mobile")
    var mobile: String? = null

    @SerializedName("signedUp")
    var signedUp: Int? = null

    /**
     * studentId, mobile and signedUp are left null.
     */
    constructor(id: Int?, name: String?, imageUrl: String?) : this() {
        this.id = id
        this.name = name
        this.imageUrl = imageUrl
    }

    constructor(parcel: Parcel) : this() {
        // as? Int turns a stored null into null rather than throwing.
        studentId = parcel.readValue(Int::class.java.classLoader) as? Int
        id = parcel.readValue(Int::class.java.classLoader) as? Int
        name = parcel.readString()
        imageUrl = parcel.readString()
        mobile = parcel.readString()
        signedUp = parcel.readValue(Int::class.java.classLoader) as? Int
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(studentId)
        parcel.writeValue(id)
        parcel.writeString(name)
        parcel.writeString(imageUrl)
        parcel.writeString(mobile)
        parcel.writeValue(signedUp)
    }

    override fun describeContents(): Int = 0

    /**
     * Named CREATOR so that it becomes the static field Parcelable looks up.
     */
    companion object CREATOR : Parcelable.Creator<StudentBaseModel> {
        override fun createFromParcel(parcel: Parcel): StudentBaseModel = StudentBaseModel(parcel)

        override fun newArray(size: Int): Array<StudentBaseModel?> = arrayOfNulls(size)
    }
}
