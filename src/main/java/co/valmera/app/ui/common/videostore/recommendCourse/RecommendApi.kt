package co.valmera.app.ui.common.videostore.recommendCourse

import co.valmera.app.data.model.videostore.recommendCourse.RecommendUserResponseModel
import co.valmera.app.ui.common.filters.generic.FiltersModel
import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap

/** The backend calls of recommending a course. */
interface RecommendApi {

    /** A page of the students and batches a course can be recommended to; params holds the filters. */
    @GET("v1/store/recommend/users")
    fun users(
        @Header("Authorization") auth: String?,
        @Query("courseId") courseId: Int,
        @Query("page") page: Int,
        @Query("search") search: String?,
        @QueryMap params: Map<String, String>
    ): Single<RecommendUserResponseModel>

    @GET("v1/store/recommend/filters")
    fun filters(@Header("Authorization") auth: String?): Single<FiltersModel>

    /** Body: courseId, title, message (at most 200 characters), sendSms, recipients [{id, type}]; answers "message". */
    @POST("v1/store/recommend")
    fun recommend(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<JsonObject>

    /** The recommendations sent for a course. */
    @GET("v1/store/recommend/sent")
    fun sent(@Header("Authorization") auth: String?, @Query("courseId") courseId: Int): Single<JsonObject>
}
