package co.valmera.app.ui.common.videostore.categories

import co.valmera.app.data.model.videostore.categories.GetCategoryResponseModel

/** The category listing screen as its presenter sees it. */
interface CategoryListingView {

    fun showLoading()

    fun hideLoading()

    fun showErrorMessage(message: String?)

    fun onCategoriesLoaded(list: GetCategoryResponseModel.CategoryList?)

    /** How many categories the parent has. */
    fun onCountUpdate(count: Int)
}
