package co.valmera.app.ui.common.test.answersheet

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/** The answer to a submitted answer sheet: where the app goes next. */
class AnswerSheetResponse : BaseResponseModel() {
    @SerializedName("data")
    var data: DeeplinkModel? = null
}

/** Submits a subjective test's answer sheet: testId, studentTestId, contentId and the uploaded pages' urls. */
interface AnswerSheetApi {
    @POST("v1/tests/subjective/answer-sheet")
    fun submit(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<AnswerSheetResponse>
}
