/*
 * Loads the org's interest categories and saves the user's choice through HomeShellApi, and each
 * call's result is published through into to its own LiveData. A missing list becomes empty. A
 * save reply without data becomes a category carrying only the chosen id.
 */
package co.valmera.app.ui.common.chatV2.options

import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.common.homeshell.HomeShellApi
import co.valmera.app.ui.common.homeshell.InterestCategory
import com.google.gson.JsonObject

/** The org's categories of interest, the user's choice marked, and saving a new choice. */
class CategoryViewModel(dataManager: DataManager) : BaseViewModel(dataManager) {

    val categoriesLiveData = MutableLiveData<Resource<List<InterestCategory>>>()
    val saveLiveData = MutableLiveData<Resource<InterestCategory>>()

    /**
     * A getter, so the API is fetched from dataManager on each use rather than held.
     */
    private val api: HomeShellApi get() = dataManager.api(HomeShellApi::class.java)

    fun fetchCategories() = api.categories(dataManager.bearer()).map { it.data.orEmpty() }.into(categoriesLiveData)

    fun saveCategory(categoryId: String) {
        val body = JsonObject().apply { addProperty("categoryId", categoryId) }
        api.saveCategory(dataManager.bearer(), body).map { it.data ?: InterestCategory(categoryId) }.into(saveLiveData)
    }
}
