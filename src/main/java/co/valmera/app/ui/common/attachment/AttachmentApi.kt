package co.valmera.app.ui.common.attachment

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.notices.history.Attachment
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/** An upload's answer: the file as stored, with its url. */
class AttachmentResponse : BaseResponseModel() {
    @SerializedName("data")
    var data: Attachment? = null
}

/** Uploads a file: body fileName, mimeType and data (the bytes, base64). */
interface AttachmentApi {
    @POST("v1/attachments")
    fun upload(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<AttachmentResponse>
}
