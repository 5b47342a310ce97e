package co.valmera.app.ui.common.splash

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.model.dynamiccards.cards.FetchCardsResponseModel
import co.valmera.app.data.model.login_signup_otp.OrgDetailsResponse
import co.valmera.app.data.model.splash.OrgSettingsResponse.OrgSettings
import co.valmera.app.data.model.tabs.BottomTabs
import co.valmera.app.data.model.tabs.BottomTabsResponse
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import com.bumptech.glide.Glide
import com.google.gson.Gson
import co.valmera.app.data.DataManager
import co.valmera.app.data.network.config.OrgConfig
import co.valmera.app.databinding.ActivitySplashBinding
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.LocaleHelper
import co.valmera.app.utils.LocalePrefs
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Locale

class KSplashActivity : BaseActivity() {

    private lateinit var viewModel: SplashViewModel
    private lateinit var binding: ActivitySplashBinding

    @Inject
    lateinit var dataManager: DataManager

    private var handler: Handler? = null

    private var orgSettings: OrgSettings? = null

    // Store the responses to pass them in the intent when navigating to LoginLandingActivity
    private var loginDetailsJson: String? = null
    private var orgDetailsJson: String? = null
    private var tabsJson: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)
        initViewModel()
        Glide.with(this)
            .load(R.drawable.ic_logo_full)
            .into(binding.logo)

        // Runs before the kill action and the clone check, so a stopped launch neither restarts
        // the app nor sends the check.
        if (shouldStopLaunch()) return

        // A kill intent restarts the app and skips the clone check for this instance.
        if (intent.action == "ACTION_KILL") {
            restartApp()
            return
        }

        checkCloneSecurity()
    }


    override fun onDestroy() {
        handler?.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Initializes the ViewModel and dependency injection
     */
    private fun initViewModel() {
        getActivityComponent().inject(this)
        viewModel = ViewModelProvider(this, viewModelFactory)[SplashViewModel::class.java]
    }

    private fun checkCloneSecurity() {
        // The process lookup queries ActivityManager off the main thread; only the result is
        // handed to the main dispatcher.
        CoroutineScope(Dispatchers.IO).launch {
            val pid = android.os.Process.myPid() // Get the process ID of the current app
            val processName = findProcessName(this@KSplashActivity, pid)

            CoroutineScope(Dispatchers.Main).launch {
                // Perform UI-related actions here
                val currentPackageName = "com.example.app"
                // The org check is sent only when the package name matches the expected one and
                // the process name equals it; any other case shows the restriction toast and
                // closes the splash.
                if (currentPackageName == OrgConfig.expectedPackageName) {
                    if (currentPackageName != processName) {
                        showToast(R.string.cloning_is_restricted)
                        finish()
                    } else {
                        // Running in the expected process
                        with(this@KSplashActivity.viewModel) {
                            // toInt() throws NumberFormatException if clientIdString is not a
                            // plain integer.
                            sendCloneCheck(this@KSplashActivity, OrgConfig.clientIdString.toInt(), OrgConfig.clientKey)
                        }
                    }
                } else {
                    // Cloning package name - restricted
                    showToast(R.string.cloning_is_restricted)
                    finish()
                }
            }

        }

        // Called synchronously, so the observers are registered before the coroutine can trigger
        // any result.
        observeViewModel()
    }

    /**
     * Observes ViewModel LiveData and handles UI updates
     */
    private fun observeViewModel() {

        // Chain: org settings, then login details and org details for logged-in users, then
        // proceedAfterSplash. Errors after the settings step still proceed.
        viewModel.orgSettingsLiveData.observe(this) { resources ->
            when (resources.status) {
                ResourceStatus.SUCCESS -> {
                    orgSettings = resources.data as OrgSettings?
                    if (viewModel.isUserLoggedIn()) {
                        viewModel.fetchLoginDetails()
                    } else {
                        proceedAfterSplash()
                    }
                }
                ResourceStatus.ERROR -> {
                    showNetworkErrorDialog()
                }
                else -> {}
            }
        }

        viewModel.userLoginLiveData.observe(this) { resources ->
            when (resources.status) {
                ResourceStatus.SUCCESS -> {
                    // Stored through toString(), not Gson, unlike the other two payloads.
                    loginDetailsJson = resources.data.toString()
                    println("userLoginDetailsResponse: $loginDetailsJson")
                    viewModel.fetchOrgDetails()
                }
                ResourceStatus.ERROR -> proceedAfterSplash()

                else -> {}
            }
        }

        viewModel.orgDetailsLiveData.observe(this) { resources ->
            when (resources.status) {
                ResourceStatus.SUCCESS -> {
                    (resources.data as OrgDetailsResponse?)?.let {
                        orgDetailsJson = Gson().toJson(it, OrgDetailsResponse::class.java)
                        println("orgDetailsResponse: $orgDetailsJson")
                        proceedAfterSplash()
                    }
                }
                ResourceStatus.ERROR -> proceedAfterSplash()
                else -> {}
            }
        }

        viewModel.bottomTabsLiveData.observe(this) { resources ->
            when (resources.status) {
                ResourceStatus.SUCCESS -> {
                    // Serialized before the null check; Gson writes "null" for a null body.
                    tabsJson = Gson().toJson(resources.data, BottomTabsResponse::class.java)
                    (resources.data as BottomTabsResponse?)?.data?.tabs?.let {
                        openHomeTab(it)
                    }
                }
                ResourceStatus.ERROR -> {
                    navigateToLogin()
                }
                else -> {}
            }
        }

        viewModel.cardsLiveData.observe(this) { resources ->
            when (resources.status) {
                ResourceStatus.SUCCESS -> {
                    // Cards are saved before navigating; a failed fetch still navigates.
                    dataManager.saveCards(resources.data as FetchCardsResponseModel?)
                    navigateToLogin()
                }
                ResourceStatus.ERROR -> {
                    navigateToLogin()
                }
                else -> {}
            }
        }
    }

    private fun openHomeTab(tabs: ArrayList<BottomTabs>) {
        // The first tab whose screen is SCREEN_HOME wins. A home tab with a null query triggers
        // neither selectHomeTab nor navigation.
        val homeTab = tabs.firstOrNull { it.screen == "SCREEN_HOME" }
        if (homeTab != null) {
            homeTab.query?.let { viewModel.selectHomeTab(it) }
        } else {
            navigateToLogin()  // No home tab found, go to login
        }
    }

    private fun isLogoAnimated(): Boolean {
        // Get the resource ID of the logo
        val logoResId = resources.getIdentifier("ic_logo_full", "drawable", packageName)
        var mimeType = ""

        // getIdentifier returns 0 when the drawable is missing, which leaves the type empty and
        // the result false.
        if (logoResId != 0) {
            // Use BitmapFactory to determine the MIME type of the resource
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeResource(resources, logoResId, options)
            mimeType = options.outMimeType
        }

        // Check if the resource is a GIF
        return mimeType.contains("image/gif")
    }


    /**
     * Handles the network error dialog and allows the user to retry or exit the app.
     * If the user is already logged in, directly navigate to the login screen.
     */
    private fun showNetworkErrorDialog() {
        // Check if the user is already logged in, if so, navigate directly to the login screen
        if (viewModel.isUserLoggedIn()) {
            navigateToLogin()
        } else {
            AlertDialog.Builder(this).apply {
                setCancelable(false)  // Prevent the dialog from being dismissed by clicking outside
                setMessage(R.string.network_connection_failed)
                setPositiveButton(R.string.retry) { dialog, _ ->
                    dialog.dismiss()
                    // Retry restarts the whole chain from the clone check.
                    viewModel.sendCloneCheck(this@KSplashActivity, OrgConfig.clientIdString.toInt(), OrgConfig.clientKey)
                }
                setNegativeButton(R.string.exit) { dialog, _ ->
                    dialog.dismiss()
                    finish()
                }
                create().show()
            }
        }
    }

    /**
     * Proceeds to the next step after the splash screen.
     * Adds a delay if the logo is an animated GIF and the user is not logged in.
     */
    private fun proceedAfterSplash() {
        // For example, a GIF logo with a logged-out user gives 3000 ms; every other case gives 0.
        val delay = if (isLogoAnimated() && !viewModel.isUserLoggedIn()) 3000L else 0L

        orgSettings?.let { settings ->
            val language = settings.defaultLanguage.lowercase(Locale.ROOT)
            val countryCode = settings.countryCode.uppercase(Locale.ROOT)
            saveLocaleAndCountry(language, countryCode)

            // Proceed to the next screen (e.g., Home or Login) after the delay
            handler = Handler(Looper.getMainLooper())
            handler?.postDelayed({ onSettingsReady(settings) }, delay)
        } ?: showNetworkErrorDialog()  // Show error dialog if org settings are missing
    }

    /**
     * Navigates to the LoginLandingActivity with the necessary data.
     * If data is not available, the empty string is passed for each.
     */
    override fun navigateToLogin() {
        LoginLandingActivity.startLoginWithArgs(
            this,
            0,
            AppConstants.YesNo.NO.value,
            AppConstants.YesNo.NO.value,
            AppConstants.YesNo.NO.value,
            AppConstants.YesNo.YES.value,
            viewModel.getDeviceCountry(this),
            AppConstants.YesNo.YES.value,
            AppConstants.YesNo.NO.value,
            AppConstants.YesNo.NO.value,
            loginDetailsJson ?: "",
            orgDetailsJson ?: "",
            tabsJson ?: ""
        )
        // Finishing removes the splash from the back stack.
        finish()
    }


    /**
     * Restarts the app from the Splash screen.
     */
    private fun restartApp() {
        showMessage(getString(R.string.attempting_restart))
        val packageManager = packageManager
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        val componentName = intent?.component
        // The restart intent clears the task. It must be started before exit(0) ends the process.
        val restartIntent = Intent.makeRestartActivityTask(componentName)
        startActivity(restartIntent)
        Runtime.getRuntime().exit(0)
    }

    private fun saveLocaleAndCountry(language: String, countryCode: String) {
        // The prefs are written before the locale is applied to the application context.
        LocalePrefs(this).saveLanguage(language)
        LocalePrefs(this).saveCountry(countryCode)
        LocaleHelper.setLocale(applicationContext, language, countryCode)
    }

    /**
     * Handle actions based on organization settings (already logged in or login screen).
     */
    private fun onSettingsReady(orgSettings: OrgSettings) {
        if (viewModel.isUserLoggedIn()) {
            viewModel.openHome()

        } else {
            // Get the country code from org settings or fall back to the device country
            val countryCode = if (TextUtils.isEmpty(orgSettings.deviceCountry)) {
                viewModel.getDeviceCountry(this)
            } else {
                orgSettings.deviceCountry
            }
            LoginLandingActivity.startLoginWithArgs(
                this,
                if (orgSettings.loginType == 1) 1 else 0,
                orgSettings.toShowAlternateOption,
                orgSettings.isRetryViaCallEnabled,
                orgSettings.isMobileVerificationRequired,
                orgSettings.isParentLoginAvailable,
                countryCode,
                orgSettings.isManualOTP,
                orgSettings.guestLoginEnabled,
                orgSettings.isSingleImageEnabled,
                null, null, null
            )
            finish()
        }
    }

    /*** Provide process name of the process that is running against provided process ID ***/
    private fun findProcessName(context: Context, pid: Int): String {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningApps = activityManager.runningAppProcesses

        for (processInfo in runningApps) {
            if (processInfo.pid == pid) {
                return processInfo.processName
            }
        }
        // When no entry has this pid, the empty result never equals a package name, so the clone
        // check rejects it.
        return ""
    }

    companion object

}
