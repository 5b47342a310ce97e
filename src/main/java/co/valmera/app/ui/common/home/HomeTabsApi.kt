package co.valmera.app.ui.common.home

import co.valmera.app.data.model.dynamiccards.CardResponseModel
import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The backend calls of the homes' tabs: home cards, the course store, a tutor's marketing
 * material and plan, and the profile's details, options, reports and settings.
 */
interface HomeTabsApi {

    /** The cards of the home tab that query names. */
    @GET("v1/home/cards")
    fun homeCards(@Header("Authorization") auth: String?, @Query("query") query: String?): Single<HomeTabsResponse<List<CardResponseModel>>>

    /** Courses on sale, of one category when named; page 1 first. */
    @GET("v1/tabs/store/courses")
    fun storeCourses(
        @Header("Authorization") auth: String?,
        @Query("category") category: String?,
        @Query("page") page: Int,
        @Query("size") size: Int
    ): Single<HomeTabsResponse<CoursePage>>

    /** The tutor's posters and videos, or one type's (POSTER, VIDEO). */
    @GET("v1/tabs/grow/materials")
    fun growMaterials(@Header("Authorization") auth: String?, @Query("type") type: String?): Single<HomeTabsResponse<List<GrowMaterial>>>

    @GET("v1/tabs/plan")
    fun tutorPlan(@Header("Authorization") auth: String?): Single<HomeTabsResponse<PlanDetails>>

    @GET("v1/tabs/profile")
    fun profile(@Header("Authorization") auth: String?): Single<HomeTabsResponse<UserProfile>>

    @GET("v1/tabs/profile/options")
    fun profileOptions(@Header("Authorization") auth: String?): Single<HomeTabsResponse<List<ProfileOption>>>

    @GET("v1/tabs/profile/reports")
    fun profileReports(@Header("Authorization") auth: String?): Single<HomeTabsResponse<List<ProfileReport>>>

    @GET("v1/tabs/profile/settings")
    fun profileSettings(@Header("Authorization") auth: String?): Single<HomeTabsResponse<ProfileSettings>>

    /** Body "key", "enabled"; the answer is all the user's settings. */
    @POST("v1/tabs/profile/settings")
    fun saveProfileSetting(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<HomeTabsResponse<ProfileSettings>>
}
