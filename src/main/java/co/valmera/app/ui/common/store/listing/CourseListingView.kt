package co.valmera.app.ui.common.store.listing

import co.valmera.app.data.model.videostore.categories.CategoryResponseModel
import co.valmera.app.data.model.videostore.course.CourseListModel
import co.valmera.app.ui.common.filters.generic.FiltersModel

/** The store's course listing as its presenter sees it. */
interface CourseListingView {

    fun showErrorMessage(message: String?)

    /** A page of courses; clearAndAdd when it is the first page. */
    fun onCoursesLoaded(clearAndAdd: Boolean, courseListModel: CourseListModel)

    fun onSubCategoriesLoaded(subCategories: ArrayList<CategoryResponseModel.CategoryResponse>?)

    fun onGenericFiltersLoaded(genericFiltersModel: FiltersModel)

    fun showRefreshing()

    /** A load ended: the pull-to-refresh spinner may stop. */
    fun onRefreshCheck()
}
