/*
 * A selectable course for the live-class picker, filled by Gson and passed between screens through
 * its own parcel code. The Int? fields go through writeValue and readValue so a null survives the
 * trip, which writeInt could not carry. The constructor must read in the same order writeToParcel
 * writes, or values land in the wrong fields.
 */
package co.valmera.app.data.model.liveClasses.courseList

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/** A course in the live-class course picker; isSelected is 1 when chosen. */
class LiveCourseModel() : Parcelable {
    @SerializedName("id")
    var id: Int? = null

    @SerializedName("courseId")
    var courseId: Int? = null

    @SerializedName("name")
    var name: String? = null

    @SerializedName("subscribers")
    var subscribers: Int? = null

    /**
     * Nullable, so an unset choice differs from 0.
     */
    @SerializedName("isSelected")
    var isSelected: Int? = null

    constructor(parcel: Parcel) : this() {
        // readValue gives back an Integer or null, and the safe cast keeps null as null.
        id = parcel.readValue(Int::class.java.classLoader) as? Int
        courseId = parcel.readValue(Int::class.java.classLoader) as? Int
        name = parcel.readString()
        subscribers = parcel.readValue(Int::class.java.classLoader) as? Int
        isSelected = parcel.readValue(Int::class.java.classLoader) as? Int
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeValue(courseId)
        parcel.writeString(name)
        parcel.writeValue(subscribers)
        parcel.writeValue(isSelected)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<LiveCourseModel> {
        override fun createFromParcel(parcel: Parcel): LiveCourseModel = LiveCourseModel(parcel)

        override fun newArray(size: Int): Array<LiveCourseModel?> = arrayOfNulls(size)
    }
}
