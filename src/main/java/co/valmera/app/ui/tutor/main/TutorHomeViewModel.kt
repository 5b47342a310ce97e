package co.valmera.app.ui.tutor.main

import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.ToolbarItem
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.tabs.BottomTabsResponse
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import co.valmera.app.ui.home.screens.HomeService
import co.valmera.app.ui.shared.viewmodel.DrawerViewModel
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.Logger
import co.valmera.app.utils.events.SingleEvent
import com.google.gson.JsonParser
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** The tutor home's state: tabs, the org's toolbar items and sharing card, a notified batch's status and the category and feedback prompts. */
class TutorHomeViewModel(dataManager: DataManager) : DrawerViewModel(dataManager) {

    val tabsLiveData = MutableLiveData<Resource<BottomTabsResponse>>()
    val toolbarLiveData = MutableLiveData<SingleEvent<ArrayList<ToolbarItem>>>()
    val categoryFlagLiveData = MutableLiveData<Boolean>()
    val appSharingLiveData = MutableLiveData<SingleEvent<AppSharingData>>()
    /** "0" when the batch is this tutor's, else "2" (a tutor has no pending requests). */
    val batchCountLiveData = MutableLiveData<Resource<String>>()
    /** SUCCESS when the backend says it is time to ask for feedback. */
    val feedbackLiveData = MutableLiveData<Resource<Unit>>()

    private var pageViews = 0
    private var sharingOffered = false

    private fun home(): HomeService = dataManager.api(HomeService::class.java)

    /** The org details as last fetched, else as saved. */
    fun getOrganizationDetailsValue(): OrganizationDetails? =
        orgDetailsLiveData.value?.data?.orgDetailsData?.organizationDetails ?: getOrgDetails()

    fun getTutorSession(): UserBaseModel = getCurrentUser()

    /** An org admin: the login details carry isAdmin 1. */
    fun hasAdminRights(): Boolean {
        val details = dataManager.loginDetailsJson?.let { JsonParser.parseString(it).asJsonObject } ?: return false
        val admin = details.get("isAdmin")
        return admin != null && !admin.isJsonNull && admin.asInt == AppConstants.YesNo.YES.value
    }

    /** Counts a tab change; true when the user may only view (a faculty member), so gets no add button. */
    fun recordPageView(): Boolean {
        pageViews++
        Logger.d(TAG, "Home page view $pageViews")
        return hasRestrictedAccess()
    }

    /** A full tutor account (not a faculty member), which may call for help from the Grow tab. */
    fun isSearchable(): Boolean = isTutor() && !hasRestrictedAccess()

    /** The permissions to ask for: each once, in the order given. */
    fun requestPermissionsFor(vararg permissions: String): Array<String> =
        permissions.filter { it.isNotBlank() }.distinct().toTypedArray()

    fun fetchHomeTabs() = dataManager.fetchHomeTabs().into(tabsLiveData)

    /** The org details again (saved for next time), with their toolbar items and sharing card, and the prompts due on this visit. */
    fun fetchOrganization() {
        orgDetailsLiveData.value = Resource.loading()
        disposables.add(
            dataManager.fetchOrgDetails()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ answer ->
                    orgDetailsLiveData.value = Resource.success(answer)
                    answer.orgDetailsData?.organizationDetails?.let { saveOrgDetails(it) }
                    refreshSignal.value = true
                    showOrgItems()
                }, { error ->
                    orgDetailsLiveData.value = Resource.error(error)
                    showOrgItems()
                })
        )
        disposables.add(
            home().recordVisit(dataManager.bearer())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ answer ->
                    val due = answer.getAsJsonObject("data")
                    categoryFlagLiveData.value = due.get("category").asBoolean
                    if (due.get("feedback").asBoolean) feedbackLiveData.value = Resource.success(Unit)
                }, { Logger.e(TAG, "Home visit: ${it.message}") })
        )
    }

    /** The toolbar items each time; the org's first sharing card once. */
    private fun showOrgItems() {
        val details = getOrganizationDetailsValue() ?: return
        toolbarLiveData.value = SingleEvent(details.toolbarItems ?: ArrayList())
        if (!sharingOffered) {
            details.appSharingDataList?.firstOrNull()?.let {
                sharingOffered = true
                appSharingLiveData.value = SingleEvent(it)
            }
        }
    }

    /** Whether the batch a notification named is this tutor's, which decides the tab to open. */
    fun setBatchCode(batchCode: String?) {
        if (batchCode.isNullOrEmpty()) return
        home().batchStatus(dataManager.bearer(), batchCode)
            .map { it.getAsJsonObject("data").get("status").asString }
            .into(batchCountLiveData)
    }

    companion object {
        private const val TAG = "TutorHomeViewModel"
    }
}
