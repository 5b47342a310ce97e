package co.valmera.app.ui.student.onboardingKyc

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.kycSurvey.SurveyResponse
import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/** The backend calls of the onboarding (KYC) survey. */
interface KycApi {

    @GET("v1/kyc/survey")
    fun survey(@Header("Authorization") auth: String?, @Query("surveyId") surveyId: String): Single<SurveyResponse>

    /** The answers: body "answers", question id to the ids of the options picked. */
    @POST("v1/kyc/survey/submit")
    fun submit(
        @Header("Authorization") auth: String?,
        @Query("surveyId") surveyId: String,
        @Body body: JsonObject
    ): Single<BaseResponseModel>
}
