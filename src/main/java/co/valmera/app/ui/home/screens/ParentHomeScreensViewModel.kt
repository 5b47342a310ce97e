package co.valmera.app.ui.home.screens

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.tabs.BottomTabsResponse
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.shared.viewmodel.DrawerViewModel
import co.valmera.app.utils.Logger
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** The parent home's state: its tabs, whether a batch from a notification is one a child is in, and the category and feedback prompts. */
class ParentHomeScreensViewModel(dataManager: DataManager) : DrawerViewModel(dataManager) {

    private val tabsLiveData = MutableLiveData<Resource<BottomTabsResponse>>()
    private val batchStatusLiveData = MutableLiveData<Resource<String>>()
    private val showCategoryLiveData = MutableLiveData<Boolean>()
    private val feedbackLiveData = MutableLiveData<Resource<Unit>>()

    private fun home(): HomeService = dataManager.api(HomeService::class.java)

    fun getTabsLiveData(): LiveData<Resource<BottomTabsResponse>> = tabsLiveData

    /** "0" when a child is in the batch, "1" when a child's request to join it is pending, "2" otherwise. */
    fun getBatchStatusLiveData(): LiveData<Resource<String>> = batchStatusLiveData

    fun getShowCategoryLiveData(): LiveData<Boolean> = showCategoryLiveData

    /** SUCCESS when the backend says it is time to ask for feedback. */
    fun getFeedbackLiveData(): LiveData<Resource<Unit>> = feedbackLiveData

    fun getUser(): UserBaseModel = getCurrentUser()

    /** The home tabs, and the visit that tells which prompt is due. */
    fun fetchData() {
        dataManager.fetchHomeTabs().into(tabsLiveData)
        disposables.add(
            home().recordVisit(dataManager.bearer())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ answer ->
                    val due = answer.getAsJsonObject("data")
                    showCategoryLiveData.value = due.get("category").asBoolean
                    if (due.get("feedback").asBoolean) feedbackLiveData.value = Resource.success(Unit)
                }, { Logger.e(TAG, "Home visit: ${it.message}") })
        )
    }

    fun checkBatch(batchCode: String) =
        home().batchStatus(dataManager.bearer(), batchCode)
            .map { it.getAsJsonObject("data").get("status").asString }
            .into(batchStatusLiveData)

    companion object {
        private const val TAG = "ParentHomeViewModel"
    }
}
