package co.valmera.app.data.model.videostore.recommendCourse

import com.google.gson.annotations.SerializedName

/** A page of the people a course can be recommended to. */
class RecommendUserResponseModel(@SerializedName("data") val data: RecommendUserResponse? = null) {

    class RecommendUserResponse(
        @SerializedName("list") val list: ArrayList<RecommendUser>? = null,
        @SerializedName("count") val count: Int = -1,
        @SerializedName("hasMore") val hasMore: Boolean = false
    )
}
