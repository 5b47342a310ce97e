package co.valmera.app.ui.common.videostore.recommendCourse.selectReceipt

import co.valmera.app.data.model.videostore.recommendCourse.RecommendUserResponseModel
import co.valmera.app.ui.common.filters.generic.FiltersModel

/** The recipient picker as its presenter sees it. */
interface ReceiptView {

    fun showSwipeRefresh()

    fun hideSwipeRefresh()

    /** A page of recipients; isRefreshing when it is the first page of a new search. */
    fun showStudents(isRefreshing: Boolean, response: RecommendUserResponseModel.RecommendUserResponse?)

    fun onFiltersLoaded(genericFiltersModel: FiltersModel)

    fun showError(errorMessage: String)
}
