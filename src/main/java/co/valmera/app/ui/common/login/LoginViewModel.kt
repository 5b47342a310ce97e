/*
 * Holds the login flow's state as LiveData, with one stream per backend call. Each fetch method
 * starts a DataManager call and pipes its outcome into its stream through into, so screens observe
 * the stream and then call the method. The force-update check is subscribed by hand so that only
 * the answer's data is posted. Role checks read the stored user type, and the Grow check parses
 * the stored login JSON.
 */
package co.valmera.app.ui.common.login

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.ForceUpdateModel
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.data.network.config.OrgConfig
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.base.ResourceError
import co.valmera.app.utils.Logger
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

/**
 * The login screens' state: the org's settings, the update check, the guest login and the
 * one-time-code sign-in, and who the signed-in user is.
 */
class LoginViewModel @Inject constructor(dataManager: DataManager) : BaseViewModel(dataManager) {

    private val orgSettingsLiveData = MutableLiveData<Resource<OrgSettingsResponse>>()
    private val forceUpdateLiveData = MutableLiveData<Resource<ForceUpdateModel.ForceUpdate>>()
    private val guestLoginLiveData = MutableLiveData<Resource<JsonObject>>()
    private val urlConfigLiveData = MutableLiveData<Resource<JsonObject>>()
    /**
     * Unlike the other streams, these two are public and mutable, so a screen can also set or
     * reset them directly.
     */
    val otpRequestLiveData = MutableLiveData<Resource<JsonObject>>()
    val otpVerifyLiveData = MutableLiveData<Resource<JsonObject>>()

    fun getOrgSettingsLiveData(): LiveData<Resource<OrgSettingsResponse>> = orgSettingsLiveData

    fun getForceUpdateLiveData(): LiveData<Resource<ForceUpdateModel.ForceUpdate>> = forceUpdateLiveData

    fun getGuestLoginLiveData(): LiveData<Resource<JsonObject>> = guestLoginLiveData

    fun getUrlConfigLiveData(): LiveData<Resource<JsonObject>> = urlConfigLiveData

    fun isLoggedIn(): Boolean = dataManager.isUserLoggedIn()

    /**
     * The match against the stored type string is exact and case-sensitive, and the same holds for
     * the student and parent checks.
     */
    fun isTutor(): Boolean = dataManager.userType == TUTOR

    fun isStudent(): Boolean = dataManager.userType == STUDENT

    fun isParent(): Boolean = dataManager.userType == PARENT

    /** Grow (marketing) is on when the signed-in user's org has it switched on. */
    fun isGrowEnabled(): Boolean {
        val details = dataManager.loginDetailsJson ?: return false
        // Missing login JSON or a missing organizationDetails object both give false, as does an
        // isGrowEnabled other than 1, for example 0 or absent.
        val org = JsonParser.parseString(details).asJsonObject.getAsJsonObject("organizationDetails") ?: return false
        return org.get("isGrowEnabled")?.asInt == 1
    }

    fun fetchOrgSettings(deviceId: String?, timeZone: String?) =
        dataManager.fetchOrgSettings(OrgConfig.getOrgCode(), deviceId, timeZone).into(orgSettingsLiveData)

    fun fetchUrlConfig(url: String) = dataManager.fetchUrlConfig(url).into(urlConfigLiveData)

    fun checkForceUpdate(orgCode: String, version: String) {
        // The subscription is kept in disposables. Results arrive on the main thread, so setting
        // value directly is allowed, and on success only the answer's data reaches observers.
        disposables.add(
            dataManager.checkForceUpdate(orgCode, version)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { forceUpdateLiveData.value = Resource.success(it.data) },
                    { forceUpdateLiveData.value = Resource.error(ResourceError.of(it)) }
                )
        )
    }

    fun loginAsGuest(orgId: String) = dataManager.loginAsGuest(orgId).into(guestLoginLiveData)

    fun requestOtp(loginId: String, isEmail: Boolean) = dataManager.requestOtp(loginId, isEmail).into(otpRequestLiveData)

    fun verifyOtp(loginId: String, isEmail: Boolean, otp: String) =
        dataManager.verifyOtp(loginId, isEmail, otp).into(otpVerifyLiveData)

    /** Reports a funnel step; the analytics log is the record. */
    fun sendFunnelEvent(eventId: Int, courseId: String?, source: String?, action: String?, extra: String?) {
        // Nothing is sent to the backend; the event goes only to the log, with every argument
        // written out even when null.
        Logger.d("Funnel", "event=$eventId course=$courseId source=$source action=$action extra=$extra")
    }

    companion object {
        const val TUTOR = "TUTOR"
        const val STUDENT = "STUDENT"
        const val PARENT = "PARENT"
    }
}
