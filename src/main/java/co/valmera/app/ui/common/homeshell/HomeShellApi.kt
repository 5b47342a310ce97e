package co.valmera.app.ui.common.homeshell

import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/** The backend calls of what the home screens open: notifications, feedback, category, free material, linking, fees, UTM. */
interface HomeShellApi {

    /** The user's notifications, newest first; page 1 first. */
    @GET("v1/notifications")
    fun notifications(
        @Header("Authorization") auth: String?,
        @Query("page") page: Int,
        @Query("size") size: Int
    ): Single<HomeShellResponse<NotificationPage>>

    @POST("v1/notifications/seen")
    fun markNotificationsSeen(@Header("Authorization") auth: String?): Single<HomeShellResponse<JsonObject>>

    /** Body "rating" (1 to 5), "comment". */
    @POST("v1/app/feedback")
    fun sendFeedback(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<HomeShellResponse<JsonObject>>

    @GET("v1/categories")
    fun categories(@Header("Authorization") auth: String?): Single<HomeShellResponse<List<InterestCategory>>>

    /** Body "categoryId". */
    @POST("v1/user/category")
    fun saveCategory(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<HomeShellResponse<InterestCategory>>

    /** All free material, or one type's ("VIDEOS", "DOCUMENTS"). */
    @GET("v1/free-resources")
    fun freeResources(@Header("Authorization") auth: String?, @Query("type") type: String?): Single<HomeShellResponse<List<FreeResource>>>

    @GET("v1/parent/students/search")
    fun searchStudent(@Header("Authorization") auth: String?, @Query("mobile") mobile: String): Single<HomeShellResponse<StudentMatch>>

    /** Body "studentId". */
    @POST("v1/parent/children")
    fun linkStudent(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<HomeShellResponse<JsonObject>>

    /** A parent may name one child; otherwise all records the user may see. */
    @GET("v1/fees/payments")
    fun feePayments(@Header("Authorization") auth: String?, @Query("studentId") studentId: String?): Single<HomeShellResponse<FeePayments>>

    /** Body: the UtmModel's fields and "referrerUrl". */
    @POST("v1/user/utm")
    fun saveUtm(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<HomeShellResponse<JsonObject>>
}
