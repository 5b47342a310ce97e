/*
 * Describes one upcoming live item as Gson builds it from JSON: schedule times, flags stored as
 * nullable Ints, background, badges, courses and menu permissions. Only twelve of its fields pass
 * through writeToParcel and the Parcel constructor, in one shared order. The fields
 * liveCourseListModel, liveCard, the five emblem fields, isPurchased and isTrial are not written,
 * so an instance rebuilt from a Parcel has them null.
 */
package co.valmera.app.data.model.videostore.overview.live

import android.os.Parcel
import android.os.Parcelable

import co.valmera.app.data.model.batch.overview.BatchDetailsModel
import co.valmera.app.data.model.liveClasses.courseList.LiveCourseModel
import co.valmera.app.data.model.videostore.course.Label

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class UpcomingLiveModel() : Parcelable {
    @SerializedName("course")
    var liveCourseListModel: ArrayList<LiveCourseModel>? = null

    /**
     * Starts as an empty string, but Gson can set it to null from JSON, and readString returns
     * null when null was written. Gson accepts either courseText or subText as the key.
     */
    @SerializedName("courseText", alternate = ["subText"])
    var courseText: String? = ""

    @SerializedName("bgImage")
    var bgImageModel: BgImageModel? = null

    @SerializedName("id")
    var id: Int? = null

    @SerializedName("title")
    var title: String? = null

    @SerializedName("scheduleTime")
    var scheduleTime: Long? = null

    @SerializedName("liveCard")
    var liveCard: BatchDetailsModel.LiveCard? = null

    @SerializedName("isSchedule")
    var isSchedule: Int? = null

    @SerializedName("emblem")
    var emblem: Label? = null

    @SerializedName("emblem1")
    var emblem1: Label? = null

    @SerializedName("emblem2")
    var emblem2: Label? = null

    @SerializedName("emblem3")
    var emblem3: Label? = null

    @SerializedName("emblem4")
    var emblem4: Label? = null

    @SerializedName("isPurchased")
    var isPurchased: Int? = null

    @SerializedName("isTrial")
    var isTrial: Int? = null

    @SerializedName("entityId")
    var entityId: Int? = null

    @SerializedName("sessionStartTime")
    var sessionStartTime: Long? = null

    @SerializedName("metadata")
    var metadata: MetaDataModel? = null

    @SerializedName("courses")
    var coursesList: ArrayList<String>? = null

    @SerializedName("isAssignee")
    var isAssignee: Int? = null

    @SerializedName("upcomingDotMenu")
    var upcomingDotMenu: UpcomingDotMenuModel? = null

    constructor(parcel: Parcel) : this() {
        id = parcel.readValue(Int::class.java.classLoader) as? Int
        title = parcel.readString()
        // readValue returns a boxed Long for a Long that writeValue stored, and the safe cast
        // turns anything else into null.
        scheduleTime = parcel.readValue(Long::class.java.classLoader) as? Long
        isSchedule = parcel.readValue(Int::class.java.classLoader) as? Int
        entityId = parcel.readValue(Int::class.java.classLoader) as? Int
        sessionStartTime = parcel.readValue(Long::class.java.classLoader) as? Long
        // A null written by writeStringList reads back as null rather than as an empty list.
        coursesList = parcel.createStringArrayList()
        courseText = parcel.readString()
        // Nested Parcelables are rebuilt through their own CREATOR. Each one must read exactly
        // what its writeToParcel wrote, or every later field here shifts.
        metadata = parcel.readParcelable(MetaDataModel::class.java.classLoader)
        bgImageModel = parcel.readParcelable(BgImageModel::class.java.classLoader)
        isAssignee = parcel.readValue(Int::class.java.classLoader) as? Int
        upcomingDotMenu = parcel.readParcelable(UpcomingDotMenuModel::class.java.classLoader)

    }

    /**
     * Any new parcelled field must be added here and in the Parcel constructor at the same
     * position.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeString(title)
        parcel.writeValue(scheduleTime)
        parcel.writeValue(isSchedule)
        parcel.writeValue(entityId)
        parcel.writeValue(sessionStartTime)
        parcel.writeStringList(coursesList)
        parcel.writeString(courseText)
        parcel.writeParcelable(metadata, flags)
        parcel.writeParcelable(bgImageModel, flags)
        parcel.writeValue(isAssignee)
        parcel.writeParcelable(upcomingDotMenu, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UpcomingLiveModel> {
        override fun createFromParcel(parcel: Parcel): UpcomingLiveModel {
            return UpcomingLiveModel(parcel)
        }

        override fun newArray(size: Int): Array<UpcomingLiveModel?> {
            return arrayOfNulls(size)
        }
    }

}
