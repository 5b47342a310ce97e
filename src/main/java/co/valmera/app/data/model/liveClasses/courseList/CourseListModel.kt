package co.valmera.app.data.model.liveClasses.courseList

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.SerializedName

/** A page of the courses a live class can be held for, and whether more pages follow. */
class CourseListModel : BaseResponseModel() {
    @SerializedName("data")
    var liveCourseListModel: ArrayList<LiveCourseModel>? = null

    @SerializedName("hasMore")
    var hasMore: Boolean = false
}
