/*
 * Carries a batch between screens as a Parcelable, and Gson fills the same fields from JSON by
 * their serialized names. The parcel constructor reads the fields back in exactly the order
 * writeToParcel writes them, and CREATOR hands that constructor to Android. The no-argument
 * primary constructor keeps the defaults: -1 for batchId and ownerId, and 0 for the other Ints.
 */
package co.valmera.app.data.model.base

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/** A batch as lists and screens pass it on: its id and code, name, subject, owner and size. */
class BatchBaseModel() : Parcelable {
    /**
     * This stays -1 when the JSON has no batchId, because the no-argument constructor sets the
     * default.
     */
    @SerializedName("batchId")
    var batchId: Int = -1

    @SerializedName("batchCode")
    var batchCode: String? = null

    /**
     * The JSON key is batchName, but the property is called name.
     */
    @SerializedName("batchName")
    var name: String? = null

    @SerializedName("subject")
    var subject: String? = null

    @SerializedName("ownerId")
    var ownerId: Int = -1

    @SerializedName("ownerPremiumStatus")
    var ownerPremiumStatus: Int = 0

    @SerializedName("studentCount")
    var studentCount: Int = 0

    @SerializedName("startDate")
    var startDate: String? = null

    @SerializedName("createdDate")
    var createdDate: String? = null

    @SerializedName("subjectId")
    var subjectId: Int = 0

    @SerializedName("subjectName")
    var subjectName: String? = null

    @SerializedName("courseId")
    var courseId: Int = 0

    /**
     * Must mirror writeToParcel field for field: 4 reads of Int and 8 of String in one order.
     * readString gives back null for a null that was written, so nullable fields survive.
     */
    constructor(parcel: Parcel) : this() {
        batchId = parcel.readInt()
        batchCode = parcel.readString()
        name = parcel.readString()
        subject = parcel.readString()
        ownerId = parcel.readInt()
        ownerPremiumStatus = parcel.readInt()
        studentCount = parcel.readInt()
        startDate = parcel.readString()
        createdDate = parcel.readString()
        subjectId = parcel.readInt()
        subjectName = parcel.readString()
        courseId = parcel.readInt()
    }

    /**
     * Any field added here must be added at the same position in the parcel constructor, or every
     * later read will be shifted.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(batchId)
        parcel.writeString(batchCode)
        parcel.writeString(name)
        parcel.writeString(subject)
        parcel.writeInt(ownerId)
        parcel.writeInt(ownerPremiumStatus)
        parcel.writeInt(studentCount)
        parcel.writeString(startDate)
        parcel.writeString(createdDate)
        parcel.writeInt(subjectId)
        parcel.writeString(subjectName)
        parcel.writeInt(courseId)
    }

    override fun describeContents(): Int = 0

    /**
     * Naming the companion CREATOR makes Kotlin expose it as the static CREATOR field that
     * Parcelable needs.
     */
    companion object CREATOR : Parcelable.Creator<BatchBaseModel> {
        override fun createFromParcel(parcel: Parcel) = BatchBaseModel(parcel)

        override fun newArray(size: Int): Array<BatchBaseModel?> = arrayOfNulls(size)
    }
}
