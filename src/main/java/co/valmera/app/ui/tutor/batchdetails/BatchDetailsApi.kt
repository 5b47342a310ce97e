package co.valmera.app.ui.tutor.batchdetails

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.SerializedName
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

/** The backend calls of a batch's details: the batch and its students. */
interface BatchDetailsApi {

    @GET("v1/tutor/batch")
    fun batch(@Header("Authorization") auth: String?, @Query("batchCode") batchCode: String?): Single<BatchDetailsResponse<BatchInfo>>

    /** The batch's current students, by name. */
    @GET("v1/batch/students")
    fun students(
        @Header("Authorization") auth: String?,
        @Query("batchCode") batchCode: String?,
        @Query("status") status: String = "current"
    ): Single<BatchDetailsResponse<List<BatchStudentInfo>>>
}

/** A batch details call's answer: the server's message and its data. */
class BatchDetailsResponse<T> : BaseResponseModel() {
    @SerializedName("data")
    var data: T? = null
}

/** A batch's name and subject, its number and its tutor's. */
data class BatchInfo(
    @SerializedName("batchCode") val batchCode: String? = null,
    @SerializedName("batchName") val batchName: String? = null,
    @SerializedName("subject") val subject: String? = null,
    @SerializedName("batchId") val batchId: Int = -1,
    @SerializedName("ownerId") val ownerId: Int = -1
)

/** A student of the batch. */
data class BatchStudentInfo(
    @SerializedName("id") val id: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("mobile") val mobile: String? = null
)

/** What the details screen shows: the batch and its students. */
data class BatchDetails(val batch: BatchInfo, val students: List<BatchStudentInfo>)
