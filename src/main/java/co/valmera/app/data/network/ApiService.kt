/*
 * Declares backend calls as Retrofit methods, each returning an RxJava Single that emits one
 * parsed answer or an error. Clone check, org settings, force update, OTP and guest login send no
 * token. The other calls pass one in the header named by AUTH. Callers build bodies as raw
 * JsonObjects, and several answers come back as JsonObject for callers to read.
 */
package co.valmera.app.data.network

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.base.ForceUpdateModel
import co.valmera.app.data.model.dynamiccards.cards.FetchCardsResponseModel
import co.valmera.app.data.model.login_signup_otp.OrgDetailsResponse
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.data.model.survey.ActiveSurvey
import co.valmera.app.data.model.tabs.BottomTabsResponse
import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

/** The backend's endpoints, as Retrofit calls them. Signed-in calls carry the session token. */
interface ApiService {

    @POST("v1/app/clone-check")
    fun cloneCheck(@Body body: JsonObject): Single<BaseResponseModel>

    @GET("v1/org/settings")
    fun orgSettings(
        @Query("orgCode") orgCode: String,
        @Query("deviceId") deviceId: String?,
        @Query("timeZone") timeZone: String?
    ): Single<OrgSettingsResponse>

    @GET
    fun urlConfig(@Url url: String): Single<JsonObject>

    @GET("v1/app/force-update")
    fun forceUpdate(@Query("orgCode") orgCode: String, @Query("version") version: String): Single<ForceUpdateModel>

    @POST("v1/auth/otp")
    fun requestOtp(@Body body: JsonObject): Single<JsonObject>

    @POST("v1/auth/otp/verify")
    fun verifyOtp(@Body body: JsonObject): Single<JsonObject>

    @POST("v1/auth/guest")
    fun guestLogin(@Body body: JsonObject): Single<JsonObject>

    /**
     * Retrofit skips a header whose value is null, so a null token sends the request with no
     * Authorization header.
     */
    @GET("v1/user/login-details")
    fun loginDetails(@Header(AUTH) token: String?): Single<JsonObject>

    @GET("v1/org/details")
    fun orgDetails(@Header(AUTH) token: String?): Single<OrgDetailsResponse>

    @GET("v1/home/tabs")
    fun homeTabs(@Header(AUTH) token: String?): Single<BottomTabsResponse>

    /**
     * Retrofit URL-encodes the query text into the "query" parameter.
     */
    @GET("v1/home/cards")
    fun homeCards(@Header(AUTH) token: String?, @Query("query") query: String): Single<FetchCardsResponseModel>

    @GET("v1/notifications/unread-count")
    fun unreadCount(@Header(AUTH) token: String?): Single<JsonObject>

    @POST("v1/notifications/seen")
    fun markNotificationsSeen(@Header(AUTH) token: String?): Single<JsonObject>

    @GET("v1/surveys/active")
    fun activeSurvey(@Header(AUTH) token: String?): Single<ActiveSurvey>

    companion object {
        // A const, because annotation arguments must be compile-time constants.
        const val AUTH = "Authorization"
    }
}
