package co.valmera.app.ui.common.videostore

import co.valmera.app.data.model.videostore.categories.CategoryResponseModel
import co.valmera.app.data.model.videostore.categories.GetCategoryResponseModel
import co.valmera.app.data.model.videostore.course.CourseListModel
import co.valmera.app.ui.common.filters.generic.FiltersModel
import co.valmera.app.ui.common.videostore.genericfilters.FilterOptionsModel
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query
import retrofit2.http.QueryMap

/** The backend calls of the course store: categories, course pages, their filters and filter options. */
interface StoreApi {

    /** The categories under a parent category. */
    @GET("v1/store/categories")
    fun categories(@Header("Authorization") auth: String?, @Query("parentId") parentId: Int): Single<GetCategoryResponseModel>

    /** The sub-categories of a store tab category (-1: of all tabs). */
    @GET("v1/store/sub-categories")
    fun subCategories(@Header("Authorization") auth: String?, @Query("tabCategoryId") tabCategoryId: Int): Single<CategoryResponseModel>

    /**
     * A page of courses; params holds tabCategoryId, categoryId ("[3,7]"), the filters' keys
     * ("[a,b]" or a range "[min,max]"), search and sortBy.
     */
    @GET("v1/store/courses")
    fun courses(
        @Header("Authorization") auth: String?,
        @Query("page") page: Int,
        @Query("size") size: Int,
        @QueryMap params: Map<String, String>
    ): Single<CourseListModel>

    /** The filters the course list offers. */
    @GET("v1/store/filters")
    fun filters(@Header("Authorization") auth: String?): Single<FiltersModel>

    /** A page of one filter type's options, narrowed by a search text. */
    @GET("v1/store/filter-options")
    fun filterOptions(
        @Header("Authorization") auth: String?,
        @Query("typeId") typeId: Int,
        @Query("page") page: Int,
        @Query("search") search: String?
    ): Single<FilterOptionsModel>
}
