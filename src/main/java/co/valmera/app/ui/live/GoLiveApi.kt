package co.valmera.app.ui.live

import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.liveClasses.CreateLiveSessionResponseModel
import co.valmera.app.data.model.studentprofile.MetaData
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/** The backend calls of the Agora live class room: the room to join, starting or joining, ending, who is in it. */
interface GoLiveApi {

    /** The class's room for the signed-in user: app id, channel, tokens and uid, and the class's settings. */
    @GET("v1/live-classes/room")
    fun room(
        @Header("Authorization") auth: String?,
        @Query("sessionId") sessionId: Int,
        @Query("isTutor") isTutor: Boolean,
        @Query("existing") existing: String?
    ): Single<CreateLiveSessionResponseModel>

    /** The tutor starts the class, or a student joins it; body "liveSessionId". */
    @POST("v1/live-classes/start")
    fun start(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<StatusResponse>

    /** The tutor ends the class, or a student leaves it; body "liveSessionId", "reason". */
    @POST("v1/live-classes/end")
    fun end(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<StatusResponse>

    @GET("v1/live-classes/students")
    fun students(
        @Header("Authorization") auth: String?,
        @Query("entityType") entityType: String?,
        @Query("entityId") entityId: Int,
        @Query("batchCode") batchCode: String?
    ): Single<StudentsResponse>

    @GET("v1/live-classes/participant")
    fun participant(@Header("Authorization") auth: String?, @Query("userId") userId: Int): Single<ParticipantResponse>

    class StatusResponse {
        @SerializedName("message") var message: String? = null
        @SerializedName("status") var status: String? = null
    }

    class StudentsResponse {
        @SerializedName("data") var data: List<StudentBaseModel>? = null
    }

    class ParticipantResponse {
        @SerializedName("data") var data: MetaData? = null
    }
}
