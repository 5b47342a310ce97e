package co.valmera.app.ui.tutor.batchdetails

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.student.StudentErrorModel
import co.valmera.app.data.model.batch.settings.BatchTabsOrderSettings
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/** The backend calls a tutor makes on his batches: tabs, timings. */
interface TutorBatchesApi {

    @GET("v1/batch/tabs")
    fun batchTabs(@Header("Authorization") auth: String?, @Query("batchCode") batchCode: String?): Single<BatchTabsOrderSettings>

    /** body: "batchCode", "tabsColl" (the changed tabs: "id", "order", "isActive"). */
    @POST("v1/batch/tabs")
    fun updateBatchTabs(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<BatchTabsOrderSettings>

    /** A batch's weekly classes on one weekday (ISO number), by start time. */
    @GET("v1/batch/timings")
    fun timings(
        @Header("Authorization") auth: String?,
        @Query("batchCode") batchCode: String?,
        @Query("weekday") weekday: Int
    ): Single<TutorBatchesResponse<List<BatchTiming>>>

    /** body: "batchCode", "weekdays" (ISO numbers), "startTime", "endTime" ("HH:mm"), "topic". */
    @POST("v1/batch/timings")
    fun addTimings(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<TutorBatchesResponse<List<BatchTiming>>>

    /** body: "batchCode", "weekday", "startTime": the class to take off the timetable. */
    @POST("v1/batch/timings/delete")
    fun deleteTiming(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<TutorBatchesResponse<List<BatchTiming>>>

    /** A tutor's new batch: body "name", "subject", and for a copy "sourceBatchCode" with the "studentIds" taken from it. */
    @POST("v1/tutor/batch/create")
    fun createBatch(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<TutorBatchesResponse<BatchBaseModel>>

    /**
     * Adds people by name and mobile: body "role" ("STUDENT" or "FACULTY" of "batchCode" or
     * "courseId", or "ENQUIRY_CARETAKER", "PAYMENT_CARETAKER" of the tutor), "contacts" (each
     * "name", "mobile", "email"). Those it cannot add come back in "errors".
     */
    @POST("v1/batch/contacts/add")
    fun addContacts(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<TutorBatchesResponse<ContactsAdded>>

    /** A student's parent: body "studentId", "name", "mobile", "email". */
    @POST("v1/student/parent")
    fun addParent(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<TutorBatchesResponse<StudentBaseModel>>
}

/** Who an import added, and the contacts it could not add (null when none). */
class ContactsAdded {
    @SerializedName("added")
    var added: ArrayList<StudentBaseModel> = ArrayList()

    @SerializedName("addedNameIds")
    var addedNameIds: ArrayList<NameId> = ArrayList()

    @SerializedName("errors")
    var errors: StudentErrorModel? = null
}

/** A call's answer: the server's message and its data. */
class TutorBatchesResponse<T> : BaseResponseModel() {
    @SerializedName("data")
    var data: T? = null
}

/** A weekly class of a batch; weekday is ISO, times "HH:mm". */
data class BatchTiming(
    @SerializedName("batchCode") val batchCode: String? = null,
    @SerializedName("weekday") val weekday: Int = 0,
    @SerializedName("startTime") val startTime: String? = null,
    @SerializedName("endTime") val endTime: String? = null,
    @SerializedName("topic") val topic: String? = null
)
