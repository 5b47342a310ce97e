package co.valmera.app.ui.shared.batch.list

import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The backend calls of the home tabs' lists: batches, timetable, chats, dashboards, attendance
 * and a batch's students. Each answers for the signed-in user's role.
 */
interface HomeListsApi {

    @GET("v1/home/batches")
    fun batches(@Header("Authorization") auth: String?): Single<HomeDataResponse<List<HomeBatch>>>

    /** A tutor's new batch: body "name", "subject". */
    @POST("v1/home/batches")
    fun createBatch(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<HomeDataResponse<HomeBatch>>

    @GET("v1/home/timetable")
    fun timetable(@Header("Authorization") auth: String?): Single<HomeDataResponse<List<HomeClass>>>

    /** A tutor's new weekly class: body "batchCode", "weekday", "startTime", "endTime", "topic". */
    @POST("v1/home/timetable")
    fun addClass(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<HomeDataResponse<HomeClass>>

    @GET("v1/home/chats")
    fun chats(@Header("Authorization") auth: String?): Single<HomeDataResponse<List<HomeConversation>>>

    @GET("v1/home/chats/contacts")
    fun chatContacts(@Header("Authorization") auth: String?): Single<HomeDataResponse<List<HomeContact>>>

    /** Opens (or finds) the conversation with one contact: body "memberId". */
    @POST("v1/home/chats")
    fun startChat(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<HomeDataResponse<HomeConversation>>

    @GET("v1/tutor/dashboard")
    fun tutorDashboard(@Header("Authorization") auth: String?): Single<HomeDataResponse<TutorDashboard>>

    @GET("v1/student/dashboard")
    fun studentDashboard(@Header("Authorization") auth: String?): Single<HomeDataResponse<StudentDashboard>>

    @GET("v1/student/attendance")
    fun attendance(@Header("Authorization") auth: String?): Single<HomeDataResponse<List<AttendanceRecord>>>

    /** A batch's (or an online course's) students; status "current", "requested" or "archived". */
    @GET("v1/batch/students")
    fun batchStudents(
        @Header("Authorization") auth: String?,
        @Query("batchCode") batchCode: String?,
        @Query("courseId") courseId: Int?,
        @Query("status") status: String?,
        @Query("search") search: String?
    ): Single<HomeDataResponse<List<BatchStudent>>>

    /** Takes every join request of a batch or course into it: body "batchCode" or "courseId". */
    @POST("v1/batch/students/accept-all")
    fun acceptAllRequests(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<HomeDataResponse<AcceptedRequests>>
}
