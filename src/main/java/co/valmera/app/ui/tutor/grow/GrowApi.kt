package co.valmera.app.ui.tutor.grow

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.grow.videos.GrowVideoTemplateFormModel
import co.valmera.app.data.model.grow.videos.MyVideosTemplatesModel
import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/** The backend calls of the tutor's marketing (grow) screens: my videos, template forms, shared posters. */
interface GrowApi {

    /** A page (from 1) of my generated videos, of one course when courseId is above 0. */
    @GET("v1/grow/videos")
    fun myVideos(
        @Header("Authorization") auth: String?,
        @Query("page") page: Int,
        @Query("courseId") courseId: Int?
    ): Single<MyVideosTemplatesModel>

    /** Body "videoId". */
    @POST("v1/grow/videos/delete")
    fun deleteVideo(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<BaseResponseModel>

    @GET("v1/grow/videos/template-form")
    fun templateForm(
        @Header("Authorization") auth: String?,
        @Query("templateId") templateId: Int,
        @Query("courseId") courseId: Int?,
        @Query("batchId") batchId: Int?
    ): Single<GrowVideoTemplateFormModel>

    /** The tutor's courses ("course") or batches ("batch") a video template can be made for: data is a list of id and name. */
    @GET("v1/grow/videos/recipients")
    fun recipients(@Header("Authorization") auth: String?, @Query("type") type: String): Single<RecipientsModel>

    /** Makes a video from a template: body "templateId" and "values" (field key to value); answers the new video. */
    @POST("v1/grow/videos")
    fun generateVideo(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<GeneratedVideoModel>

    /** Body "posterId", "orgName", "phone": counts a share of a personalised poster. */
    @POST("v1/grow/posters/shared")
    fun posterShared(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<BaseResponseModel>
}

/** Who a template's video can be made for. */
class RecipientsModel : BaseResponseModel() {
    @com.google.gson.annotations.SerializedName("data") var data: List<Recipient>? = null

    class Recipient {
        @com.google.gson.annotations.SerializedName("id") var id: Int = 0
        @com.google.gson.annotations.SerializedName("name") var name: String? = null
    }
}

/** The video a template form made. */
class GeneratedVideoModel : BaseResponseModel() {
    @com.google.gson.annotations.SerializedName("data") var data: co.valmera.app.data.model.grow.videos.VideoList.Video? = null
}
