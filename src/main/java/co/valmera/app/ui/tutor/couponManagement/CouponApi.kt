package co.valmera.app.ui.tutor.couponManagement

import co.valmera.app.data.model.coupon.CouponCreateModel
import co.valmera.app.data.model.videostore.course.CourseListModel
import co.valmera.app.ui.common.filters.generic.FiltersModel
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponListingBaseModel
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponRedemptionBaseModel
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponResponseModel
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponStudentBaseModel
import co.valmera.app.ui.tutor.couponManagement.couponStudentSelection.CouponSelectionModel
import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

/** The backend calls of a tutor's coupons: list, create and edit, who may use them, who used them. */
interface CouponApi {

    /** A page (from 1) of the org's coupons whose code or name holds the search text. */
    @GET("v1/coupons")
    fun coupons(
        @Header("Authorization") auth: String?,
        @Query("page") page: Int,
        @Query("search") search: String?
    ): Single<CouponListingBaseModel>

    @GET("v1/coupons/coupon")
    fun coupon(@Header("Authorization") auth: String?, @Query("code") code: String): Single<CouponBaseModel>

    /** Whether no coupon of the org has this code yet: data.available. */
    @GET("v1/coupons/availability")
    fun availability(@Header("Authorization") auth: String?, @Query("code") code: String): Single<CouponBaseModel>

    @POST("v1/coupons")
    fun create(@Header("Authorization") auth: String?, @Body coupon: CouponCreateModel): Single<CouponBaseModel>

    /** Saves an edited coupon; its code names it and stays. */
    @PUT("v1/coupons")
    fun update(@Header("Authorization") auth: String?, @Body coupon: CouponCreateModel): Single<CouponBaseModel>

    /** Body "code", "active". */
    @PUT("v1/coupons/status")
    fun updateStatus(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<CouponResponseModel>

    @DELETE("v1/coupons")
    fun delete(@Header("Authorization") auth: String?, @Query("code") code: String): Single<CouponResponseModel>

    /** Body "code", "appliedFiltersCourses": the log of courses chosen again. */
    @PUT("v1/coupons/courses")
    fun updateCourses(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<CouponBaseModel>

    /** Body "code", "appliedFiltersUsers": the log of students chosen again. */
    @PUT("v1/coupons/students")
    fun updateStudents(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<CouponBaseModel>

    /** A page of the students a coupon is for. */
    @GET("v1/coupons/students")
    fun couponStudents(
        @Header("Authorization") auth: String?,
        @Query("code") code: String?,
        @Query("page") page: Int
    ): Single<CouponStudentBaseModel>

    /** A page of a coupon's uses. */
    @GET("v1/coupons/redemptions")
    fun redemptions(
        @Header("Authorization") auth: String?,
        @Query("code") code: String?,
        @Query("page") page: Int
    ): Single<CouponRedemptionBaseModel>

    /** A page of the org's courses a coupon may be for: "search", "priceRange" "[min,max]" and filter keys. */
    @GET("v1/coupons/eligible-courses")
    fun eligibleCourses(
        @Header("Authorization") auth: String?,
        @Query("page") page: Int,
        @QueryMap params: Map<String, String>
    ): Single<CourseListModel>

    @GET("v1/coupons/course-filters")
    fun courseFilters(@Header("Authorization") auth: String?, @Query("tabCategoryId") tabCategoryId: Int): Single<FiltersModel>

    /** A page of the org's students a coupon may be for: "search" and filter keys ("courseId", "batchId"). */
    @GET("v1/coupons/eligible-students")
    fun eligibleStudents(
        @Header("Authorization") auth: String?,
        @Query("page") page: Int,
        @QueryMap params: Map<String, String>
    ): Single<CouponSelectionModel>

    @GET("v1/coupons/student-filters")
    fun studentFilters(@Header("Authorization") auth: String?): Single<FiltersModel>

    /** What was done to a coupon and when, latest first: data [{"action", "at"}]. */
    @GET("v1/coupons/history")
    fun history(@Header("Authorization") auth: String?, @Query("code") code: String): Single<JsonObject>

    /** A student uses a coupon on a course: body "code", "courseId"; answers the amounts. */
    @POST("v1/coupons/redeem")
    fun redeem(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<JsonObject>
}
