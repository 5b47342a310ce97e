package co.valmera.app.ui.tutor.smsrecharge

import co.valmera.app.data.model.liveClasses.LiveStreamResponseModel
import co.valmera.app.data.model.sms.SmsDetailsModel
import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

/** The backend calls of a tutor's recharge: SMS credits and live-stream hours, their terms and paid recharges. */
interface SmsRechargeApi {

    @GET("v1/tutor/sms-credits")
    fun smsDetails(@Header("Authorization") auth: String?): Single<SmsDetailsModel>

    /** A paid recharge of SMS credits: body "paymentId", "amount" (hundredths), "units"; answers the new balance. */
    @POST("v1/tutor/sms-credits/recharge")
    fun rechargeSms(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<SmsDetailsModel>

    @GET("v1/tutor/live-hours")
    fun liveStreamDetails(@Header("Authorization") auth: String?): Single<LiveStreamResponseModel>

    /** A paid recharge of live-stream hours: body "paymentId", "amount" (hundredths), "units" (hours). */
    @POST("v1/tutor/live-hours/recharge")
    fun rechargeLive(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<LiveStreamResponseModel>
}
