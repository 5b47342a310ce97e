package co.valmera.app.ui.shared.viewmodel

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.ForceUpdateModel
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.login_signup_otp.GuestLoginDetails
import co.valmera.app.data.model.login_signup_otp.OrgDetailsResponse
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.login_signup_otp.ParentLoginDetails
import co.valmera.app.data.model.login_signup_otp.StudentLoginDetails
import co.valmera.app.data.model.login_signup_otp.TutorLoginDetails
import co.valmera.app.data.model.login_signup_otp.UserLoginDetails
import co.valmera.app.data.model.survey.ActiveSurvey
import co.valmera.app.data.model.utm.UtmModel
import co.valmera.app.data.network.config.OrgConfig
import co.valmera.app.data.prefs.AppPreferences
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.base.ResourceError
import co.valmera.app.ui.common.di.component.AppComponent
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.Logger
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The state every home screen shares, through its side drawer: who is signed in (read from the
 * saved login details), the org, the unread notifications, the update check and the survey.
 */
open class DrawerViewModel(dataManager: DataManager) : BaseViewModel(dataManager) {

    val syncState = MutableLiveData<Resource<JsonObject>>()
    val refreshSignal = MutableLiveData<Boolean?>()
    val orgDetailsLiveData = MutableLiveData<Resource<OrgDetailsResponse>>()
    val activeSurveyLiveData = MutableLiveData<Resource<ActiveSurvey>>()
    private val forceUpdateLiveData = MutableLiveData<Resource<ForceUpdateModel.ForceUpdate>>()
    private val userDetailsLiveData = MutableLiveData<Resource<UserLoginDetails>>()
    private val unreadCountLiveData = MutableLiveData<Int>()

    private fun loginDetails(): JsonObject? =
        dataManager.loginDetailsJson?.let { JsonParser.parseString(it).asJsonObject }

    private fun <T> details(type: Class<T>): T? = loginDetails()?.let { dataManager.gson.fromJson(it, type) }

    // ---- who is signed in ----

    fun isLoggedIn(): Boolean = dataManager.isUserLoggedIn()

    /** The AppConstants.UserType value of the signed-in user, -1 when no one is. */
    fun getUserTypeValue(): Int = AppConstants.UserType.fromName(dataManager.userType)?.value ?: -1

    fun isTutor(): Boolean = getUserTypeValue() == AppConstants.UserType.TUTOR.value

    fun isTutorUser(): Boolean = isTutor()

    fun isParent(): Boolean = getUserTypeValue() == AppConstants.UserType.PARENT.value

    /** The signed-in user, with its type set; an empty user when no one is signed in. */
    fun getCurrentUser(): UserBaseModel {
        val user = details(UserLoginDetails::class.java)?.user ?: UserBaseModel()
        user.type = getUserTypeValue()
        return user
    }

    fun getTutorDetails(): TutorLoginDetails = details(TutorLoginDetails::class.java) ?: TutorLoginDetails()

    fun getCurrentTutorDetails(): TutorLoginDetails = getTutorDetails()

    fun getStudentDetails(): StudentLoginDetails? = details(StudentLoginDetails::class.java)

    fun getCurrentStudentDetails(): StudentLoginDetails = getStudentDetails() ?: StudentLoginDetails()

    fun getCurrentParentDetails(): ParentLoginDetails = details(ParentLoginDetails::class.java) ?: ParentLoginDetails()

    fun getGuestDetails(): GuestLoginDetails? = details(GuestLoginDetails::class.java)

    fun getCurrentGuestDetails(): GuestLoginDetails = getGuestDetails() ?: GuestLoginDetails()

    fun getProfileImageUrl(): String? = getCurrentUser().imageUrl

    fun hasLinkedStudent(): Boolean = getCurrentParentDetails().children.isNotEmpty()

    fun getSelectedStudentId(): Int = dataManager.preferences.selectedStudentId

    fun setSelectedStudentId(studentId: Int?) {
        dataManager.preferences.selectedStudentId = studentId ?: -1
    }

    /** Reads login details passed from the splash; null when they name no user. */
    fun parseUserDetails(json: JsonObject): UserLoginDetails? =
        dataManager.gson.fromJson(json, UserLoginDetails::class.java)?.takeIf { it.user != null }

    /** Keeps login details passed from the splash, with the org details when they came too. */
    fun saveLoginDetails(details: UserLoginDetails, orgDetails: OrgDetailsResponse?) {
        val json = dataManager.gson.toJsonTree(details).asJsonObject
        val type = loginDetails()?.get("userType")?.asString
            ?: AppConstants.UserType.getInstance(details.user?.type ?: -1)?.name
        json.addProperty("userType", type)
        dataManager.saveLogin(details.token ?: dataManager.authToken, type, json)
        orgDetails?.orgDetailsData?.organizationDetails?.let { saveOrgDetails(it) }
    }

    /** Drops login details that could not be read, so the screens fall back to the saved session. */
    fun resetSession() {
        refreshSignal.value = true
    }

    // ---- org ----

    fun getOrgDetails(): OrganizationDetails? = dataManager.organizationDetails

    fun getOrganizationDetails(): OrganizationDetails? = dataManager.organizationDetails

    fun getCurrentOrganization(): OrganizationDetails? = dataManager.organizationDetails

    fun getOrgRepository(): DataManager = dataManager

    fun saveOrgDetails(details: OrganizationDetails) = dataManager.saveOrganizationDetails(details)

    fun getLoginType(): Int = dataManager.orgSettings?.data?.loginType ?: 0

    fun getPreferences(): AppPreferences = dataManager.preferences

    fun getAppPreferences(): AppPreferences = dataManager.preferences

    fun setWebSocketEnabled(enabled: Int) {
        dataManager.preferences.isWebSocketEnabled = enabled == AppConstants.YesNo.YES.value
    }

    /** Offline use is on when the org sets how often downloads must be checked online. */
    fun isOfflineSyncEnabled(): Boolean = (getOrgDetails()?.offlineCheckMaxHours ?: 0L) > 0L

    fun isOfflineDownloadEnabled(): Boolean = isOfflineSyncEnabled()

    /** Nothing is recorded offline on this device yet, so there is nothing to upload. */
    fun startOfflineSync(appComponent: AppComponent?) {
        Logger.d(TAG, "Offline sync: nothing pending")
    }

    /** The org details, refreshed each time a home opens; the drawer follows them. */
    fun fetchInitialData() {
        dataManager.fetchOrgDetails().into(orgDetailsLiveData) { refreshSignal.value = true }
    }

    fun showSurvey() = dataManager.apiService.activeSurvey(dataManager.bearer()).into(activeSurveyLiveData)

    // ---- home ----

    fun getForceUpdateLiveData(): LiveData<Resource<ForceUpdateModel.ForceUpdate>> = forceUpdateLiveData

    fun getUserDetailsLiveData(): LiveData<Resource<UserLoginDetails>> = userDetailsLiveData

    fun checkForceUpdate(orgCode: String, version: String) {
        disposables.add(
            dataManager.checkForceUpdate(orgCode, version)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ forceUpdateLiveData.value = Resource.success(it.data) }, { forceUpdateLiveData.value = Resource.error(ResourceError.of(it)) })
        )
    }

    fun fetchOrgSettings(orgCode: String) {
        disposables.add(
            dataManager.fetchOrgSettings(orgCode, null, null)
                .subscribeOn(Schedulers.io())
                .subscribe({}, { Logger.e(TAG, "Org settings: ${it.message}") })
        )
    }

    /** The signed-in user's details again; a changed user is kept and the drawer refreshed. */
    fun fetchUserDetails() {
        userDetailsLiveData.value = Resource.loading()
        disposables.add(
            dataManager.fetchLoginDetails()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ answer ->
                    val json = answer.getAsJsonObject("data")
                    dataManager.saveLogin(dataManager.authToken, json.get("userType").asString, json)
                    userDetailsLiveData.value = Resource.success(dataManager.gson.fromJson(json, UserLoginDetails::class.java))
                    refreshSignal.value = true
                }, { userDetailsLiveData.value = Resource.error(ResourceError.of(it)) })
        )
    }

    /** What the home shows of the org (its details, drawer items and toolbar), refreshed on resume. */
    fun fetchHomeData() = fetchInitialData()

    fun retryApiCall(error: Bundle?, title: String?) = fetchUserDetails()

    fun fetchUnreadCount() {
        disposables.add(
            dataManager.apiService.unreadCount(dataManager.bearer())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ unreadCountLiveData.value = it.getAsJsonObject("data").get("count").asInt },
                    { Logger.e(TAG, "Unread count: ${it.message}") })
        )
    }

    fun getUnreadNotificationCount(): Int = unreadCountLiveData.value ?: 0

    fun getUnreadCountLiveData(): LiveData<Int> = unreadCountLiveData

    fun markNotificationsSeen() {
        unreadCountLiveData.value = 0
        disposables.add(
            dataManager.apiService.markNotificationsSeen(dataManager.bearer())
                .subscribeOn(Schedulers.io())
                .subscribe({}, { Logger.e(TAG, "Mark seen: ${it.message}") })
        )
    }

    /** A restricted user (a faculty member) sees notifications only when the org allows it. */
    fun hasRestrictedAccess(): Boolean = getTutorDetails().premiumType == "faculty"

    fun canViewNotifications(): Boolean = getOrgDetails()?.isNotificationPanel == AppConstants.YesNo.YES.value

    fun isPermissionAccepted(): Boolean = dataManager.preferences.isPermissionAccepted

    fun setPermissionAccepted(accepted: Boolean) {
        dataManager.preferences.isPermissionAccepted = accepted
    }

    fun isUtmTracked(): Boolean = dataManager.preferences.isUtmTracked

    fun saveUtmData(utm: UtmModel, referrerUrl: String?) {
        val json = dataManager.gson.toJsonTree(utm).asJsonObject
        json.addProperty("referrerUrl", referrerUrl)
        dataManager.preferences.saveUtmData(json.toString())
    }

    fun getPushToken(): String? = dataManager.preferences.pushToken

    companion object {
        private const val TAG = "DrawerViewModel"
    }
}
