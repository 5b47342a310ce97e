package co.valmera.app.ui.common.home

import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.dynamiccards.CardResponseModel
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import com.google.gson.JsonObject

/** The home tabs' data from the backend: cards, store courses, marketing material, the plan and the profile's pages. */
class HomeTabsViewModel(dataManager: DataManager) : BaseViewModel(dataManager) {

    val cardsLiveData = MutableLiveData<Resource<List<CardResponseModel>>>()
    val coursesLiveData = MutableLiveData<Resource<CoursePage>>()
    val materialsLiveData = MutableLiveData<Resource<List<GrowMaterial>>>()
    val planLiveData = MutableLiveData<Resource<PlanDetails>>()
    val profileLiveData = MutableLiveData<Resource<UserProfile>>()
    val optionsLiveData = MutableLiveData<Resource<List<ProfileOption>>>()
    val reportsLiveData = MutableLiveData<Resource<List<ProfileReport>>>()
    val settingsLiveData = MutableLiveData<Resource<ProfileSettings>>()

    /** The answer to a changed setting; the page sets it to null once handled. */
    val savedSettingLiveData = MutableLiveData<Resource<ProfileSettings>>()

    private val api: HomeTabsApi get() = dataManager.api(HomeTabsApi::class.java)

    /** The signed-in user's name as kept from the sign-in, shown until the profile loads. */
    fun savedUserName(): String? = dataManager.userName

    fun fetchCards(query: String?) =
        api.homeCards(dataManager.bearer(), query).map { it.data.orEmpty() }.into(cardsLiveData)

    /** The first page of courses on sale; category narrows them when given. */
    fun fetchCourses(category: String?) =
        api.storeCourses(dataManager.bearer(), category?.takeIf { it.isNotEmpty() }, 1, PAGE_SIZE)
            .map { it.data ?: CoursePage() }.into(coursesLiveData)

    fun fetchMaterials() =
        api.growMaterials(dataManager.bearer(), null).map { it.data.orEmpty() }.into(materialsLiveData)

    fun fetchPlan() =
        api.tutorPlan(dataManager.bearer()).map { it.data ?: PlanDetails() }.into(planLiveData)

    fun fetchProfile() =
        api.profile(dataManager.bearer()).map { it.data ?: UserProfile() }.into(profileLiveData)

    fun fetchOptions() =
        api.profileOptions(dataManager.bearer()).map { it.data.orEmpty() }.into(optionsLiveData)

    fun fetchReports() =
        api.profileReports(dataManager.bearer()).map { it.data.orEmpty() }.into(reportsLiveData)

    fun fetchSettings() =
        api.profileSettings(dataManager.bearer()).map { it.data ?: ProfileSettings() }.into(settingsLiveData)

    /** Turns a setting on or off; on success the settings shown are the answer's. */
    fun saveSetting(key: String, enabled: Boolean) {
        val body = JsonObject().apply {
            addProperty("key", key)
            addProperty("enabled", enabled)
        }
        api.saveProfileSetting(dataManager.bearer(), body).map { it.data ?: ProfileSettings() }
            .into(savedSettingLiveData) { settingsLiveData.value = Resource.success(it) }
    }

    companion object {
        private const val PAGE_SIZE = 50
    }
}
