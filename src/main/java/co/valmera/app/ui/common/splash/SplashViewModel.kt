/*
 * Holds the result of each start-up call in its own LiveData for the splash screen to observe.
 * sendCloneCheck runs the clone check and the settings fetch as one chain on the io scheduler and
 * delivers the result on the main thread. Each other fetch passes its call to into along with its
 * own LiveData. The screen decides which of these to call and in what order.
 */
package co.valmera.app.ui.common.splash

import android.app.Activity
import android.content.Context
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.dynamiccards.cards.FetchCardsResponseModel
import co.valmera.app.data.model.login_signup_otp.OrgDetailsResponse
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.data.model.tabs.BottomTabsResponse
import co.valmera.app.data.network.config.OrgConfig
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.base.ResourceError
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import java.util.TimeZone
import javax.inject.Inject

/**
 * The splash's start-up chain: the clone check, then the org's settings; for a signed-in user
 * also the login and org details, the home tabs and the home tab's cards.
 */
class SplashViewModel @Inject constructor(dataManager: DataManager) : BaseViewModel(dataManager) {

    val orgSettingsLiveData = MutableLiveData<Resource<OrgSettingsResponse.OrgSettings>>()
    val userLoginLiveData = MutableLiveData<Resource<JsonObject>>()
    val orgDetailsLiveData = MutableLiveData<Resource<OrgDetailsResponse>>()
    val bottomTabsLiveData = MutableLiveData<Resource<BottomTabsResponse>>()
    val cardsLiveData = MutableLiveData<Resource<FetchCardsResponseModel>>()

    fun isUserLoggedIn(): Boolean = dataManager.isUserLoggedIn()

    /** The backend refuses a build whose id or key it does not know; the settings follow a pass. */
    fun sendCloneCheck(activity: Activity, clientId: Int, clientKey: String) {
        // The ANDROID_ID goes with the settings fetch, together with the org code and the default
        // time zone's id.
        val deviceId = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID)
        // Set before subscribing, so the observer sees loading first and then one success or one
        // error.
        orgSettingsLiveData.value = Resource.loading()
        disposables.add(
            dataManager.sendCloneCheck(clientId, clientKey, activity.packageName)
                .flatMap { dataManager.fetchOrgSettings(OrgConfig.getOrgCode(), deviceId, TimeZone.getDefault().id) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { orgSettingsLiveData.value = Resource.success(it.data) },
                    { orgSettingsLiveData.value = Resource.error(ResourceError.of(it)) }
                )
        )
    }

    fun fetchLoginDetails() = dataManager.fetchLoginDetails().into(userLoginLiveData)

    fun fetchOrgDetails() = dataManager.fetchOrgDetails().into(orgDetailsLiveData)

    fun openHome() = dataManager.fetchHomeTabs().into(bottomTabsLiveData)

    fun selectHomeTab(query: String) = dataManager.fetchHomeCards(query).into(cardsLiveData)

    /** The SIM's or network's country, else the device locale's. */
    fun getDeviceCountry(context: Context): String {
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // An empty ISO code counts as missing, as does having no TelephonyManager. The SIM is
        // tried first, then the network, then the locale, so "in" from the SIM becomes "IN". The
        // result is empty when the locale has no country.
        val country = telephony?.simCountryIso?.takeIf { it.isNotEmpty() }
            ?: telephony?.networkCountryIso?.takeIf { it.isNotEmpty() }
            ?: Locale.getDefault().country
        return country.uppercase(Locale.ROOT)
    }
}
