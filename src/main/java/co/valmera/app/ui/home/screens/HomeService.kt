package co.valmera.app.ui.home.screens

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.dynamiccards.revampModels.DynamicCardCommonResponseModel
import co.valmera.app.data.model.videostore.overview.CourseCouponApplyModel
import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/** The home screens' backend calls: visits and their prompts, batch checks and joins, the sticky course card and its checkout. */
interface HomeService {

    /** Counts a home visit; data.feedback and data.category say which prompt is due now. */
    @POST("v1/home/visits")
    fun recordVisit(@Header(AUTH) auth: String?): Single<JsonObject>

    /** data.status: "0" the user is in the batch, "1" a join request is pending, "2" not in it. */
    @GET("v1/home/batch-status")
    fun batchStatus(@Header(AUTH) auth: String?, @Query("batchCode") batchCode: String): Single<JsonObject>

    /** Asks to join the batch with this code (body: batchCode); data.status as for batchStatus. */
    @POST("v1/home/batch-requests")
    fun requestToJoinBatch(@Header(AUTH) auth: String?, @Body body: JsonObject): Single<JsonObject>

    @GET("v1/home/sticky-card")
    fun stickyCard(@Header(AUTH) auth: String?): Single<DynamicCardCommonResponseModel>

    @POST("v1/home/sticky-card/dismiss")
    fun dismissStickyCard(@Header(AUTH) auth: String?): Single<BaseResponseModel>

    /** Holds a coupon for the courses (body: couponCode, courseIds); a refused coupon comes back in errors. */
    @POST("v1/home/checkout/coupon")
    fun applyCoupon(@Header(AUTH) auth: String?, @Body body: JsonObject): Single<CourseCouponApplyModel>

    /** Lets go of the user's hold on a coupon (body: reference, its code or redemption id). */
    @POST("v1/home/checkout/coupon/remove")
    fun removeCoupon(@Header(AUTH) auth: String?, @Body body: JsonObject): Single<BaseResponseModel>

    /** data: the payment methods that take this amount, as GatewaysPayloadData. */
    @GET("v1/home/checkout/gateways")
    fun gateways(@Header(AUTH) auth: String?, @Query("amount") amount: Long?): Single<JsonObject>

    /** Makes the order for a checkout; data: the cart, as DataCart. */
    @POST("v1/home/checkout/cart")
    fun createCart(@Header(AUTH) auth: String?, @Body body: JsonObject): Single<JsonObject>

    @POST("v1/home/funnel-events")
    fun funnelEvent(@Header(AUTH) auth: String?, @Body body: JsonObject): Single<BaseResponseModel>

    companion object {
        const val AUTH = "Authorization"
    }
}
