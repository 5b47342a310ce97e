package co.valmera.app.ui.tutor.batch.notices.send

import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/** Announcements: an attachment's upload, and sending to batches, courses, students or mobile numbers. */
interface NoticesApi {

    class Answer {
        var message: String? = null
        var data: JsonObject? = null
    }

    /** Body: fileName, mimeType and the file's bytes in base64 ("content"); answers the file's url. */
    @POST("v1/notices/upload")
    fun upload(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<Answer>

    /** Body: text, noticeTypes, isSms, attachments and the targets: batchCodes, courseIds, folderIds, studentIds or mobileNumbers. */
    @POST("v1/notices")
    fun send(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<Answer>

    @GET("v1/notices")
    fun notices(@Header("Authorization") auth: String?, @Query("batchCode") batchCode: String?): Single<Answer>
}
