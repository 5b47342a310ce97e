package co.valmera.app.ui.common.store.course

import co.valmera.app.data.model.batch.settings.BatchTabsOrderSettings
import co.valmera.app.data.model.bundlerecommendation.BaseBundleModel
import co.valmera.app.data.model.bundlerecommendation.GatewaysPayloadResponse
import co.valmera.app.data.model.videostore.overview.CourseCouponsModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

/** The backend calls of a store course: its overview and tabs, checkout (coupon, order, cart, payment) and its tutor's actions. */
interface CourseApi {

    @GET("v1/store/course/overview")
    fun overview(@Header("Authorization") auth: String?, @Query("courseId") courseId: Int): Single<GetOverviewModel>

    @GET("v1/store/course/tabs")
    fun tabs(@Header("Authorization") auth: String?, @Query("courseId") courseId: Int): Single<BatchTabsOrderSettings>

    /** A tab's list (content, announcements, students, updates, live): data is a list of items with "id", "name", "type". */
    @GET("v1/store/course/tab-items")
    fun tabItems(
        @Header("Authorization") auth: String?,
        @Query("courseId") courseId: Int,
        @Query("tab") tab: String,
        @Query("folderId") folderId: Int?
    ): Single<JsonObject>

    /** body: courseId, code; data: redemptionId, discount and payable (hundredths). */
    @POST("v1/store/course/coupon")
    fun applyCoupon(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<JsonObject>

    /** body: courseIds, redemptionId, amount (what the buyer was shown); data: orderId, gatewayOrderId, gatewayTimeout, showRecommendBundle. */
    @POST("v1/store/course/order")
    fun order(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<JsonObject>

    /** body: orderId, gatewayCode, state; data: the cart, as DataCart. */
    @POST("v1/store/course/cart")
    fun cart(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<JsonObject>

    @GET("v1/store/course/gateways")
    fun gateways(@Header("Authorization") auth: String?, @Query("amount") amount: Long?): Single<GatewaysPayloadResponse>

    /** body: orderId, paymentId, amount, state, stateKey, setDefault; the backend enrols the buyer once it finds the payment made. */
    @POST("v1/store/course/verify")
    fun verify(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<JsonObject>

    @GET("v1/store/course/bundle")
    fun bundle(@Header("Authorization") auth: String?, @Query("courseId") courseId: Int): Single<BaseBundleModel>

    /** The cart's price for the course plus the courses picked ("1,2"), with the coupon applied to the course. */
    @GET("v1/store/course/cart-price")
    fun cartPrice(@Header("Authorization") auth: String?, @Query("courseId") courseId: Int, @Query("courseIds") courseIds: String?): Single<CourseCouponsModel>

    /** data: the user's default state, "key" and "name" (empty when none). */
    @GET("v1/store/user-state")
    fun userState(@Header("Authorization") auth: String?): Single<JsonObject>

    @DELETE("v1/store/course")
    fun deleteCourse(@Header("Authorization") auth: String?, @Query("courseId") courseId: Int): Single<JsonObject>

    /** body: courseId and "isPublished" or "isFeatured" (1 or 0), or "permissions". */
    @PUT("v1/store/course")
    fun updateCourse(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<JsonObject>

    /** Deletes a tutor's batch with its students. */
    @DELETE("v1/store/batch")
    fun deleteBatch(@Header("Authorization") auth: String?, @Query("batchCode") batchCode: String): Single<JsonObject>

    /** A page of a course's faculty, searched by name; with what faculty may do and tutors to add. */
    @GET("v1/store/course/faculty")
    fun faculty(
        @Header("Authorization") auth: String?,
        @Query("courseId") courseId: Int,
        @Query("page") page: Int,
        @Query("search") search: String?
    ): Single<co.valmera.app.data.model.videostore.overview.faculty.AllFacultiesModel>

    /** body: courseId and the "mobiles" of the org's tutors to add. */
    @POST("v1/store/course/faculty")
    fun addFaculty(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<co.valmera.app.data.model.videostore.overview.faculty.FacultyAddedResponseModel>

    /** body: courseId and "faculty", each "id" with "status" 0 (removed). */
    @PUT("v1/store/course/faculty")
    fun updateFaculty(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<co.valmera.app.data.model.videostore.overview.faculty.FacultyAddedResponseModel>
}
