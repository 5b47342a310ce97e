package co.valmera.app.ui.tutor.batchdetails.homework

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.homework.AssignmentStudentDetail
import co.valmera.app.data.model.homework.AssignmentStudentDetailsModel
import co.valmera.app.data.model.homework.HomeworkAssignment
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/** A homework call's answer: the server's message and its data. */
class HomeworkResponse<T> : BaseResponseModel() {
    @SerializedName("data")
    var data: T? = null
}

/** The homework endpoints: a batch's students to give a homework to, a homework's submissions and their approval. */
interface HomeworkApi {

    /** A batch's current students, matching the search when one is given. */
    @GET("v1/batch/students")
    fun batchStudents(
        @Header("Authorization") auth: String?,
        @Query("batchCode") batchCode: String?,
        @Query("search") search: String?
    ): Single<HomeworkResponse<ArrayList<StudentBaseModel>>>

    /** A page of the students who submitted a homework. */
    @GET("v1/homework/students")
    fun homeworkStudents(
        @Header("Authorization") auth: String?,
        @Query("homeworkId") homeworkId: Int,
        @Query("page") page: Int,
        @Query("search") search: String?
    ): Single<HomeworkResponse<AssignmentStudentDetailsModel>>

    /** Approves the chosen submissions: homeworkId, isAllSelected, selectedIds, unselectedIds, sendSms. */
    @POST("v1/homework/approve")
    fun approve(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<HomeworkResponse<JsonObject>>

    /** A batch's homeworks (batch: its code or number) with each student's submission. */
    @GET("v1/homework/assignments")
    fun assignments(@Header("Authorization") auth: String?, @Query("batch") batch: String): Single<HomeworkResponse<ArrayList<HomeworkAssignment>>>

    /** One student's homework: his answers, the status and the tutor's remarks. */
    @GET("v1/homework/submission")
    fun submission(
        @Header("Authorization") auth: String?, @Query("homeworkId") homeworkId: Int, @Query("studentHwId") studentHwId: Int
    ): Single<HomeworkResponse<AssignmentStudentDetail>>

    /** Marks a submission: status, remarks, remarkAttachments, sendSMS. */
    @POST("v1/homework/submission/status")
    fun submitStatus(
        @Header("Authorization") auth: String?, @Query("homeworkId") homeworkId: Int, @Query("studentHwId") studentHwId: Int,
        @Body body: JsonObject
    ): Single<HomeworkResponse<AssignmentStudentDetail>>

    /** Reminds a student who has not submitted yet. */
    @POST("v1/homework/submission/remind")
    fun remind(
        @Header("Authorization") auth: String?, @Query("homeworkId") homeworkId: Int, @Query("studentHwId") studentHwId: Int
    ): Single<HomeworkResponse<JsonObject>>
}
