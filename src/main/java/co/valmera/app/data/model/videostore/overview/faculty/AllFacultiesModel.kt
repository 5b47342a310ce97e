package co.valmera.app.data.model.videostore.overview.faculty

import com.google.gson.annotations.SerializedName

/** A page of a course's faculty, with the heading, what faculty may do, and tutors to add. */
class AllFacultiesModel {
    @SerializedName("faculties")
    var facultiesModel: FacultiesModel? = null

    @SerializedName("permissions")
    var facultyPermissionModel: FacultyPermissionModel? = null

    @SerializedName("recommended")
    var recommendedFacultiesList: ArrayList<RecommendedFacultyModel>? = null

    /** Whether a next page follows. */
    @SerializedName("hasMore")
    var hasMore: Boolean = false

    class FacultiesModel {
        @SerializedName("text")
        var text: String? = null

        @SerializedName("list")
        var facultiesInfoList: ArrayList<FacultiesInfoModel>? = null
    }
}
