package co.valmera.app.ui.common.notifications.create

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.notifications.NotificationData
import co.valmera.app.data.model.notifications.RecipientModel
import co.valmera.app.data.model.sms.SmsCountDetailModel
import co.valmera.app.ui.common.notifications.landing.LandingModel
import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/** The backend calls of a tutor's own notifications: compose, edit, list, recipients, landing screens, SMS cost, banner upload. */
interface NotificationsApi {

    /** Body: the screen's notification JSON (notificationType is the title, notificationText the text, and the recipients). */
    @POST("v1/notifications/custom")
    fun create(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<Answer<NotificationData>>

    /** Changes text, title, landing screen, schedule, SMS flag and image; the recipients stay. */
    @POST("v1/notifications/custom/edit")
    fun edit(@Header("Authorization") auth: String?, @Query("id") id: String?, @Body body: JsonObject): Single<Answer<NotificationData>>

    /** The tutor's notifications, newest first. */
    @GET("v1/notifications/custom")
    fun list(@Header("Authorization") auth: String?): Single<Answer<List<NotificationData>>>

    @GET("v1/notifications/recipients")
    fun recipients(@Header("Authorization") auth: String?): Single<Answer<Recipients>>

    @GET("v1/notifications/landing-screens")
    fun landingScreens(@Header("Authorization") auth: String?): Single<Answer<List<LandingModel>>>

    /** Body "text" and "type": how many SMS the text takes per recipient, against the SMS left. */
    @POST("v1/notifications/sms-count")
    fun smsCount(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<SmsCountDetailModel.Response>

    /** Body "fileName" and "data" (Base64): the stored image's URL as data.url. */
    @POST("v1/notifications/image")
    fun uploadImage(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<Answer<JsonObject>>

    class Answer<T> : BaseResponseModel() {
        var data: T? = null
    }

    /** The tutor's batches and courses, and all app downloads, each with the students it reaches. */
    class Recipients {
        var batches: ArrayList<RecipientModel>? = null
        var courses: ArrayList<RecipientModel>? = null
        var appDownloads: RecipientModel? = null
    }
}
