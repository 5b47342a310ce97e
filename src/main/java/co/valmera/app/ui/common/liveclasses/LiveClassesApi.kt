package co.valmera.app.ui.common.liveclasses

import co.valmera.app.data.model.antmedia.createSessionRM.CreateData
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.liveClasses.AssigneeData
import co.valmera.app.data.model.liveClasses.CreateLiveSessionResponseModel
import co.valmera.app.data.model.liveClasses.LiveDataResponseModel
import co.valmera.app.data.model.liveClasses.LiveSessionResponse
import co.valmera.app.data.model.liveClasses.courseList.CourseListModel
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/** The backend calls of live classes: the form's setup, saved classes, creating and deleting, assignees, courses. */
interface LiveClassesApi {

    /** What the form starts from for an entity (type: 1 batch, 2 course, 3 several courses). */
    @GET("v1/live-classes/setup")
    fun liveData(
        @Header("Authorization") auth: String?, @Query("entityId") entityId: Int?,
        @Query("type") type: Int?, @Query("sessionId") sessionId: Int?
    ): Single<LiveDataResponseModel>

    @GET("v1/live-classes/details")
    fun sessionDetails(@Header("Authorization") auth: String?, @Query("sessionId") sessionId: Int?): Single<Details>

    /**
     * Creates a class, or updates the saved one named by sessionId (isExisting): body entityId,
     * type, title, scheduleTime (ms), isScheduled, isWeb, showVideoOnWeb, notify, courseIds, assigneeId.
     */
    @POST("v1/live-classes")
    fun createSession(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<CreateLiveSessionResponseModel>

    /** As createSession, on the new live stack. */
    @POST("v1/live-classes/v2")
    fun createNewSession(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<Created>

    /** Body sessionId. */
    @POST("v1/live-classes/delete")
    fun deleteSession(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<BaseResponseModel>

    /** Tutors who may take a class for these courses ("1,2"). */
    @GET("v1/live-classes/assignees")
    fun assignees(@Header("Authorization") auth: String?, @Query("courseIds") courseIds: String): Single<Assignees>

    /** The tutor's scheduled classes, soonest first. */
    @GET("v1/live-classes")
    fun scheduled(@Header("Authorization") auth: String?): Single<Scheduled>

    /** A page of courses, the ids in courseIds first, names matching search only. */
    @GET("v1/live-classes/courses")
    fun courses(
        @Header("Authorization") auth: String?, @Query("page") page: Int, @Query("pageSize") pageSize: Int,
        @Query("search") search: String?, @Query("courseIds") courseIds: String
    ): Single<CourseListModel>

    class Details : BaseResponseModel() {
        @SerializedName("data") var data: LiveSessionResponse? = null
    }

    class Created : BaseResponseModel() {
        @SerializedName("data") var data: CreateData? = null
    }

    class Assignees : BaseResponseModel() {
        @SerializedName("data") var data: ArrayList<AssigneeData>? = null
    }

    class Scheduled : BaseResponseModel() {
        @SerializedName("data") var data: ArrayList<LiveSessionResponse>? = null
    }
}
