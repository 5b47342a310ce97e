/*
 * Runs the login landing screen. It either sends an already logged-in user to the home screen that
 * matches their role, or builds the login UI from organisation settings, fetching those settings
 * first when none are cached. onCreate reads the launch extras, registers the view-model
 * observers, and sets up the Truecaller SDK and the Google hint-picker client; it then calls
 * setupLoginScreen either directly or from the org-settings observer. setupLoginScreen also routes
 * app links by their URL path segments, storing the target in this activity's intent extras, which
 * navigateToHome and openParentHome copy into the home intent. Force-update and Play in-app update
 * checks run from onResume and from the force-update observer.
 */
package co.valmera.app.ui.common.loginV2

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Annotation
import android.text.InputFilter
import android.text.InputType
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.TextUtils
import android.text.method.DigitsKeyListener
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Base64
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter

import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.base.ForceUpdateModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.splash.KSplashActivity
import co.valmera.app.ui.parent.home.ParentHomeActivity
import co.valmera.app.ui.student.home.StudentHomeActivity
import co.valmera.app.ui.tutor.home.HomeActivity

import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.CredentialPickerConfig
import com.google.android.gms.auth.api.credentials.HintRequest
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayoutMediator
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.truecaller.android.sdk.ITrueCallback
import com.truecaller.android.sdk.TrueError
import com.truecaller.android.sdk.TrueProfile
import com.truecaller.android.sdk.TruecallerSDK
import com.truecaller.android.sdk.TruecallerSdkScope

import co.valmera.app.data.analytics.events.AnalyticsTracker
import co.valmera.app.data.funnel.FunnelEvent
import co.valmera.app.data.network.config.EnvironmentStore
import co.valmera.app.data.network.config.OrgConfig
import co.valmera.app.databinding.ActivityLoginLandingBinding
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.login.LoginStepFragment
import co.valmera.app.ui.common.login.LoginViewModel
import co.valmera.app.ui.common.login.OtpLoginDelegate
import co.valmera.app.ui.common.transformer.LoginPageTransformer
import co.valmera.app.ui.common.utils.getAndroidDeviceId
import co.valmera.app.ui.common.utils.getDeviceId
import co.valmera.app.ui.common.utils.isDisabled
import co.valmera.app.ui.common.utils.isEmail
import co.valmera.app.ui.common.utils.isEnabled
import co.valmera.app.ui.common.utils.isValid
import co.valmera.app.ui.common.utils.isValidMobile
import co.valmera.app.ui.common.utils.matchesMobileRegex
import co.valmera.app.ui.common.utils.toVisibility
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.DeepLinkHandler
import co.valmera.app.utils.ErrorLogger

import io.intercom.android.sdk.Intercom

import java.util.TimeZone

/**
 * Its state is a set of mutable fields. Intent extras set them first, cached org settings
 * overwrite most of them, and the click listeners, the Truecaller callbacks and the hint-picker
 * result then read them.
 */
class LoginLandingActivity : BaseActivity() {

    /**
     * Assigned in onCreate before any other member touches views; every method that reads binding
     * depends on that order.
     */
    private lateinit var binding: ActivityLoginLandingBinding
    /**
     * Created in onCreate before readIntentExtras runs, because readIntentExtras and everything
     * after it read from its data manager.
     */
    private lateinit var viewModel: LoginViewModel
    /**
     * Stays null unless setupViewPager runs, which happens only when the single-image layout is
     * disabled.
     */
    private var pagerAdapter: LoginPagerAdapter? = null

    /**
     * 0 selects mobile-number entry; any other value selects email entry in configureInputMode,
     * submit and the hint-picker handling.
     */
    private var loginType = 0
    /**
     * The YesNo fields from here down hold integer flags. Their defaults apply only when the
     * intent lacks the full set of extras and no org settings are cached.
     */
    private var showAlternateOptions = AppConstants.YesNo.NO.getValue()
    private var retryViaCallEnabled = AppConstants.YesNo.NO.getValue()
    private var mobileVerificationRequired = AppConstants.YesNo.NO.getValue()
    private var parentLoginAvailable = AppConstants.YesNo.YES.getValue()
    private var guestLoginEnabled = AppConstants.YesNo.NO.getValue()
    /**
     * Only readIntentExtras sets this; loadOrgSettings never overwrites it, so it depends solely
     * on the launch extras.
     */
    private var singleImageEnabled = AppConstants.YesNo.NO.getValue()

    /**
     * loadOrgSettings sets this from org settings. While it stays NO, isTruecallerUsable returns
     * false without touching the SDK.
     */
    private var isTruecallerLoginEnabled = AppConstants.YesNo.NO.getValue()
    /**
     * Filled from the launch extras, falling back to DEFAULT_COUNTRY_CODE when the extra is
     * absent.
     */
    private var countryCode: String = DEFAULT_COUNTRY_CODE
    /**
     * Holds the saved mobile or email shown on the continue button. The back-to-login click sets
     * it to "", which updateViewVisibility treats as empty.
     */
    private var savedLogin: String? = null
    /**
     * Read from the application meta-data in buildTrueScope and added to every Truecaller
     * analytics event when present.
     */
    private var partnerKey: String? = null
    /**
     * Drives the visibility of the explore-as-guest button. updateViewVisibility sets it only in
     * some branches, so otherwise it keeps its earlier value.
     */
    private var showSocialLogin = false
    /**
     * Stays null until onCreate builds it. showCredentialPicker only requests a hint-picker intent
     * when it is non-null.
     */
    private var googleApiClient: GoogleApiClient? = null
    /**
     * Comes from org settings, or "" when that value is null. It labels the country-code view and
     * is stripped from picked phone numbers; with "" no prefix is removed.
     */
    private var countryIso: String = ""
    /**
     * Created lazily by initInAppUpdate, onResume or showUpdateDownloadedDialog. onResume runs its
     * resume check only while this is still null.
     */
    private var appUpdateManager: AppUpdateManager? = null
    /**
     * Built and passed to TruecallerSDK.init in onCreate. isTruecallerUsable and onActivityResult
     * re-initialise the SDK with it, so it must be set before either runs.
     */
    private lateinit var trueScope: TruecallerSdkScope
    private var fromSplash = false
    /**
     * Despite the name, this holds either a picked phone number or a picked email address; submit
     * validates it against the current loginType.
     */
    private var credentialPhone: String? = null
    /**
     * Once the user taps back-to-login, this stays true for the life of the activity and makes
     * hasSavedLogin report false.
     */
    private var isManualLoginMode = false
    /**
     * Re-posts itself after every page change, forming a loop every THREE_SECONDS. The isFinishing
     * check ends the loop once the activity is finishing, and onDestroy removes any pending post.
     */
    private val autoScrollRunnable = object : Runnable {
        override fun run() {
            if (!isFinishing) {
                scrollToNextPage()
                scheduleAutoScroll()
            }
        }
    }

    /**
     * Lazy because viewModel is a lateinit set in onCreate. The delegate is built on first use,
     * after the view model exists.
     */
    private val otpHelper: OtpFragment.OtpActionListener by lazy { OtpLoginDelegate(this, null, viewModel) }
    /**
     * Receives the outcome of the Truecaller profile request started in onCreate or from the
     * snackbar action. Both failure paths fall back to the Google hint picker.
     */
    private val truecallerCallbacks = object : ITrueCallback {
        // Logs the success and shows progress, then hands the shared profile and the current
        // loginType to the OTP delegate, which continues the login.
        override fun onSuccessProfileShared(truecallerProfile: TrueProfile) {
            AnalyticsTracker.trackEvent(
                "truecaller_success",
                hashMapOf<String, Any>().apply {
                    partnerKey?.let { put("partner_key", it) }
                },
                this@LoginLandingActivity
            )
            binding.progressBar.visibility = View.VISIBLE
            otpHelper.requestOtpTrueCaller(loginType = loginType, profile = truecallerProfile)
        }

        // Records the SDK error type, then opens the hint picker so the user can still pick a
        // number or email.
        override fun onFailureProfileShared(e: TrueError) {
            val properties = hashMapOf<String, Any>().apply {
                partnerKey?.let { put("partner_key", it) }
                put("error_code", e.errorType)
            }
            AnalyticsTracker.trackEvent(
                "truecaller_failure",
                properties,
                this@LoginLandingActivity
            )
            binding.progressBar.visibility = View.VISIBLE
            showCredentialPicker(loginType)
            // error types 2, 13 and 14 show no message
            if (e.errorType != 2 && e.errorType != 13 && e.errorType != 14) {
                if (e.errorType == 3) {
                    showToast("${getString(R.string.truecaller_error)}")
                } else {
                    showToast("${getString(R.string.truecaller_error)}")
                }
            }
        }

        // Handled like a failure. The error may be null, in which case no error_code is recorded,
        // and a message is always shown.
        override fun onVerificationRequired(p0: TrueError?) {
            val properties = hashMapOf<String, Any>().apply {
                partnerKey?.let { put("partner_key", it) }
                p0?.errorType?.let { put("error_code", it) }
            }
            AnalyticsTracker.trackEvent(
                "truecaller_failure",
                properties,
                this@LoginLandingActivity
            )
            binding.progressBar.visibility = View.VISIBLE
            showCredentialPicker(loginType)
            showToast("${getString(R.string.truecaller_error)}")
        }

    }
    /**
     * Registered only for flexible updates in initInAppUpdate. When the download finishes it
     * prompts the user to restart.
     */
    private val installStateListener = InstallStateUpdatedListener { state ->
        // 11: update downloaded
        if (state.installStatus() == 11) {
            showUpdateDownloadedDialog()
        }
    }

    companion object {

        /**
         * Delay between automatic onboarding page changes, in milliseconds.
         */
        private const val THREE_SECONDS = 3000L
        /**
         * Request code whose results onActivityResult forwards to the Truecaller SDK.
         */
        private const val TRUECALLER_REQUEST_CODE = 100
        /**
         * Request code for the Google hint picker, whose OK result feeds credentialPhone and then
         * submit.
         */
        private const val RC_HINT = 200
        /**
         * Request code for the immediate, forced update flow. A non-OK result for it restarts the
         * flow in onActivityResult.
         */
        private const val CustomActivityForAppUpdate = 70
        /**
         * Request code for the flexible update flow; onActivityResult does not check its result.
         */
        private const val ActivityForAppUpdate = 69
        /**
         * The extras keys from here through PARAM_COUNTRY_CODE are written by startLoginWithArgs
         * and read back by readIntentExtras.
         */
        private const val PARAM_LOGIN_TYPE = "param_login_type"
        private const val PARAM_TO_SHOW_ALTERNATE_OPTIONS = "param_to_show_alternate_options"
        private const val PARAM_IS_RETRY_VIA_CALL_ENABLED = "param_is_retry_via_call_enabled"
        private const val PARAM_IS_MOBILE_VERIFICATION_REQUIRED =
            "param_is_mobile_verification_required"
        private const val PARAM_IS_PARENT_LOGIN_AVAILABLE = "param_is_parent_login_available"

        /**
         * startLoginWithArgs writes this key, but readIntentExtras does not read it back.
         */
        private const val PARAM_OTP_MANDATE = "param_otp_mandate"
        private const val PARAM_GUEST_LOGIN_ENABLED = "param_guest_login_enabled"
        private const val PARAM_SINGLE_IMAGE_ENABLED = "param_single_image_enabled"
        private const val PARAM_IS_FROM_SPLASH_LAUNCH = "param_is_from_splash_launch"

        private const val PARAM_COUNTRY_CODE = "param_country_code"
        /**
         * An int value of 1 under this key makes setupLoginScreen finish the activity.
         */
        private const val PARAM_EXIT_APP = "PARAM_EXIT_APP"
        /**
         * Used when the caller passes no valid country code and when the extra is missing.
         */
        private const val DEFAULT_COUNTRY_CODE = "IN"

        /**
         * Clears the existing task so this activity becomes its only activity.
         */
        fun createRestartIntent(baseActivity: BaseActivity): Intent {
            val intent = Intent(baseActivity, LoginLandingActivity::class.java)
            intent.apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            return intent
        }

        /**
         * Builds a splash intent that clears the task, so the splash screen starts fresh.
         */
        fun createSplashIntent(baseActivity: BaseActivity): Intent {
            val intent = Intent(baseActivity, KSplashActivity::class.java)
            intent.apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            return intent
        }

        /**
         * Carries PARAM_EXIT_APP = 1. setupLoginScreen finishes on that flag, but only after the
         * org-settings check has reached setupLoginScreen.
         */
        fun createExitIntent(baseActivity: BaseActivity): Intent {
            val intent = Intent(baseActivity, LoginLandingActivity::class.java)
            intent.apply {
                putExtra(PARAM_EXIT_APP, 1)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            return intent
        }

        /**
         * Writes every login-configuration flag as an extra so readIntentExtras finds the full key
         * set it requires. PARAM_IS_FROM_SPLASH_LAUNCH is always true here.
         */
        fun startLoginWithArgs(
            context: Context,
            loginType: Int,
            showAlternateOptions: Int,
            retryViaCallEnabled: Int,
            mobileVerificationRequired: Int,
            parentLoginAvailable: Int,
            countryCode: String?,
            otpMandate: Int,
            guestLoginEnabled: Int,
            singleImageEnabled: Int,
            userDetailsResponse: String?,
            orgDetailsResponse: String?,
            homeTabsResponse: String?
        ) {
            context.startActivity(Intent(context, LoginLandingActivity::class.java).apply {
                putExtra(PARAM_LOGIN_TYPE, loginType)
                putExtra(PARAM_TO_SHOW_ALTERNATE_OPTIONS, showAlternateOptions)
                putExtra(PARAM_IS_RETRY_VIA_CALL_ENABLED, retryViaCallEnabled)
                putExtra(PARAM_IS_MOBILE_VERIFICATION_REQUIRED, mobileVerificationRequired)
                putExtra(PARAM_IS_PARENT_LOGIN_AVAILABLE, parentLoginAvailable)
                putExtra(PARAM_OTP_MANDATE, otpMandate)
                putExtra(PARAM_GUEST_LOGIN_ENABLED, guestLoginEnabled)
                putExtra(PARAM_SINGLE_IMAGE_ENABLED, singleImageEnabled)
                putExtra(PARAM_IS_FROM_SPLASH_LAUNCH, true)
                // The three cached response strings are attached only when valid. navigateToHome
                // forwards them to the home activity unchanged.
                if (userDetailsResponse.isValid()) {
                    putExtra("PARAM_IS_USER_DETAILS_RESPONSE", userDetailsResponse)
                }
                if (orgDetailsResponse.isValid()) {
                    putExtra("PARAM_IS_ORG_DETAILS_RESPONSE", orgDetailsResponse)
                }
                if (homeTabsResponse.isValid()) {
                    putExtra("PARAM_IS_HOME_TABS_RESPONSE", homeTabsResponse)
                }
                // A missing or invalid country code becomes DEFAULT_COUNTRY_CODE, so the extra is
                // always present and readIntentExtras' all-keys check can pass.
                if (countryCode.isValid()) {
                    putExtra(PARAM_COUNTRY_CODE, countryCode)
                } else {
                    putExtra(PARAM_COUNTRY_CODE, DEFAULT_COUNTRY_CODE)
                }
            })

        }
    }

    /**
     * Setup order matters: binding, then view model, extras, observers and the Truecaller scope,
     * and only after that the login screen or the org-settings fetch.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginLandingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        viewModel = ViewModelProvider(this, viewModelFactory)[LoginViewModel::class.java]


        // Runs before setupLoginScreen, so that values from cached org settings, loaded later by
        // loadOrgSettings, win over the extras.
        readIntentExtras()
        // The observers are registered before fetchOrgSettings is called below, so its LOADING,
        // SUCCESS and ERROR states reach the org-settings observer.
        observeViewModel()

        // trueScope must exist before isTruecallerUsable is checked further down, since that
        // method re-initialises the SDK with it.
        trueScope = buildTrueScope()
        TruecallerSDK.init(trueScope)

        googleApiClient = GoogleApiClient.Builder(
            this@LoginLandingActivity,
        ).addApi(Auth.CREDENTIALS_API).build()

        // A logged-in user or cached org settings lets the screen be built at once. Otherwise the
        // org-settings observer builds it after the fetch succeeds.
        if (viewModel.isLoggedIn() || viewModel.getDataManager().getOrgSettings() != null) {
            setupLoginScreen()
            // With single-image mode on, a static image and the org's login text replace the
            // onboarding pager.
            if (singleImageEnabled.isEnabled()) {
                binding.ivLogin.visibility = View.VISIBLE
                // The logo text is shown only when the org data also reports single-image mode as
                // enabled.
                binding.tvLogo.visibility = viewModel.getDataManager().getOrgSettings()?.getData()?.let {
                    it.isSingleImageEnabled().isEnabled()
                }.toVisibility()
                binding.tvLogo.text = viewModel.getDataManager().getOrgSettings()?.getData()?.getLoginText()
            } else {
                setupViewPager()
            }

        } else {
            // The device id and the default time-zone id are sent with the org-settings request.
            val deviceId = getAndroidDeviceId()
            val timeZone = TimeZone.getDefault().id
            viewModel.fetchOrgSettings(deviceId, timeZone) // Load org settings first
        }
        // A null action means the activity was not opened by an app link, so a Truecaller prompt
        // may be offered.
        if (intent.action == null) {
            // With no cached org settings, isTruecallerLoginEnabled still holds its NO default
            // here, so no Truecaller prompt is offered on that path.
            if (!viewModel.isLoggedIn() && !intent.hasExtra("PARAM_SNACK_BAR") && isTruecallerUsable()) {
                TruecallerSDK.getInstance().getUserProfile(this@LoginLandingActivity)
                binding.progressBar.visibility = View.GONE
            }
        }


    }

    /**
     * Loads the org settings into the fields, wires the clicks and sets view visibility. It then
     * either navigates home or fetches the URL config, prepares the saved-login or manual-entry
     * UI, and finally processes exit flags and app links.
     */
    private fun setupLoginScreen() {
        // Must run before bindClickListeners and updateViewVisibility, which read loginType,
        // savedLogin and guestLoginEnabled.
        loadOrgSettings()
        bindClickListeners()
        updateViewVisibility()

        // navigateToHome starts the home activity and finishes this one, but the rest of this
        // method still runs.
        if (viewModel.isLoggedIn()) {
            navigateToHome()
        } else {
            viewModel.fetchUrlConfig(OrgConfig.getConfigUrl())
        }

        // With a saved login, the continue button offers it and the manual input setup is skipped.
        if (hasSavedLogin()) {
            loadSavedLoginId()
            // Emails appear whole; mobile numbers show only their last 10 characters, so
            // "919876543210" is displayed as "9876543210".
            binding.btnContinue.text = if (savedLogin.isValid() && savedLogin!!.isEmail()) {
                String.format(getString(R.string.continue_with_lastSavedNumberOrEmail), savedLogin)
            } else {
                String.format(getString(R.string.continue_with_lastSavedNumberOrEmail), savedLogin?.takeLast(10))
            }
            viewModel.getDataManager().getUserName()?.let {
                binding.tvHello.text = getString(R.string.hello_user, it)
            }

            binding.tvWelcome.text = getString(R.string.glad_to_have_you_back_login_to_continue)
        } else {
            // With no saved login, the entry field is set up at once for the current loginType.
            configureInputMode(loginType)
        }
        if (intent.hasExtra("PARAM_SNACK_BAR")) {
            showSnackBarMessage()
        }

        // An exit intent ends the activity here, before any app-link handling.
        if (intent != null && intent.getIntExtra(PARAM_EXIT_APP, 0) == 1) {
            finish()
            return
        }
        // Each app-link branch below either stores target extras and calls navigateToHome, or
        // opens a deep-link screen and finishes. navigateToHome does nothing for a logged-out
        // user, so the login screen stays up. Any exception goes to the catch at the end.
        if (intent != null && intent.action != null && intent.action == Intent.ACTION_VIEW) {
            // opened from an app link
            try {
                // fromSplash is set here and readIntentExtras also sets it, but no other code
                // shown reads it.
                fromSplash = true
                // pathSegments drops empty segments. "/x/batch/B1/live/v9" gives [x, batch, B1,
                // live, v9], a size of 5; no branch reads segment 0.
                val deeplinkPathUri = intent?.data
                val segmentList = deeplinkPathUri?.pathSegments

                // Five or more segments: only "batch" and "material" are handled. Any other second
                // segment leaves the login screen as it is.
                if (segmentList != null && segmentList.size > 4) {
                    when (segmentList[1]) {
                        "batch" -> {
                            // These extras are stored on this activity's own intent, so
                            // navigateToHome can copy them into the home intent.
                            intent.putExtra("PARAM_TAB_NAME", "SCREEN_BATCHES")
                            intent.putExtra("PARAM_BATCH_CODE", "${segmentList[2]}")
                            intent.putExtra("PARAM_BATCH_TAB_NAME", "${segmentList[3]}")
                            intent.putExtra("PARAM_VIDEO_ID", "${segmentList[4]}")
                            navigateToHome()
                        }
                        "material" -> {
                            intent.putExtra("PARAM_ACTIVITY_NAME", "SCREEN_MATERIAL")
                            intent.putExtra("PARAM_TAB_NAME", "${segmentList[2]}")
                            intent.putExtra("PARAM_VIDEO_ID", "${segmentList[3]}")
                            navigateToHome()
                        }
                    }

                } else if (segmentList != null && segmentList.size > 2) {
                    // "br" passes a batch-request id for the home screen to open.
                    if (segmentList[1] == "br") {
                        println(segmentList)
                        val uniqueId = segmentList[2]
                        if (!uniqueId.isNullOrEmpty()) {
                            intent.putExtra("OPEN_BATCH_REQUEST", uniqueId)
                        }
                        navigateToHome()

                    } else if (segmentList[1] == "store") {
                        intent.putExtra("PARAM_TAB_NAME", "SCREEN_STORE")
                        val storeTabId = segmentList[2]
                        intent.putExtra("PARAM_TAB_ID", storeTabId)
                        intent.putExtra("LAST_FUNNEL_ACTION", "onAppLink")
                        navigateToHome()
                    } else if (segmentList[1] == "browser") {
                        val base64EncodedString = segmentList[2]
                        val decodedBytes = Base64.decode(base64EncodedString, Base64.DEFAULT)
                        val decodedString = String(decodedBytes)
                        if (!TextUtils.isEmpty(decodedString)) {
                            val model = DeeplinkModel()
                            model.screen = "UTIL_BROWSER"
                            model.paramOne = decodedString
                            DeepLinkHandler.openDeeplink(this, model, null)
                            finish()
                        }
                    } else if (segmentList[2] == "chat") {

                        // Tutors get an Intercom message composer, prefilled with the fourth
                        // segment when there is one. Other roles go home.
                        if (viewModel.isTutor()) {
                            if (segmentList.size > 3) {
                                Intercom.client().displayMessageComposer("${segmentList[3]}")
                                finish()
                            } else {
                                Intercom.client().displayMessageComposer("")
                                finish()
                            }
                        } else {
                            navigateToHome()
                        }
                    } else if (segmentList[1] == "grow" && segmentList[2] == "videos") {
                        // navigateToHome returns without acting when logged out, so this returns
                        // with the login screen still shown.
                        if (!viewModel.isLoggedIn()) {
                            navigateToHome()
                            return
                        }
                        if (viewModel.isTutor()) {
                            if (viewModel.isGrowEnabled()) {
                                val model = DeeplinkModel()
                                model.screen = "SCREEN_MARKETING_COLLATERAL"
                                model.paramOne = "1"
                                model.paramTwo = intent.data?.getQueryParameter("category")
                                DeepLinkHandler.openDeeplink(this, model)
                                finish()
                                return
                            }
                        }
                        navigateToHome()
                        return
                    } else if (segmentList[1] == "conversation") {
                        val model = DeeplinkModel()
                        model.screen = "CHAT_DETAILS"
                        model.paramFour = "${segmentList[2]}"
                        model.paramSource = "PARAM_IS_FROM_ON_APP_LINK"
                        DeepLinkHandler.openDeeplink(this, model, null)
                        finish()
                    } else if (segmentList[1] == "oc") {
                        if (viewModel.isStudent() || viewModel.isTutor()) {
                            val model = DeeplinkModel()
                            model.screen = "COURSE_DETAILS"
                            model.paramOne = "${segmentList[2]}"
                            model.paramSource = "onAppLink"
                            // A missing fourth segment, or one that matches no course tab, gives
                            // tab code "1".
                            model.paramFive = if (segmentList.size > 3) mapTabCode("${segmentList[3]}") else "1"
                            val intent1 = DeepLinkHandler.getDeeplinkIntent(this, model)
                            if (segmentList.size > 3) {
                                val tabPosition = "${segmentList[3]}"
                                intent1?.putExtra(
                                    "PARAM_TAB",
                                    tabPosition
                                )
                            }
                            startActivity(intent1)
                            finish()
                        } else {
                            navigateToHome()
                        }
                    } else if (segmentList[1] == "content") {
                        if (segmentList.size > 3) {
                            val model = DeeplinkModel()
                            model.screen = "CONTENT_DETAILS"
                            model.paramOne = "${segmentList[2]}"
                            model.paramTwo = "${segmentList[3]}"
                            DeepLinkHandler.openDeeplink(this, model)
                            finish()
                        }
                    }
                } else {
                    // Reached with at most two segments, so this branch runs for exactly two. The
                    // second segment names a home tab or a special screen.
                    if (segmentList != null && segmentList.size > 1) {
                        if (!TextUtils.isEmpty(segmentList[1])) {
                            // Tab-name cases store PARAM_TAB_NAME and fall through to
                            // navigateToHome below. Cases for special screens return early.
                            when (segmentList[1]) {
                                "home" -> {
                                    intent.putExtra("PARAM_TAB_NAME", "SCREEN_HOME")
                                }
                                "report" -> {
                                    intent.putExtra("PARAM_TAB_NAME", "SCREEN_REPORTS")
                                }
                                "reports" -> {
                                    intent.putExtra("PARAM_TAB_NAME", "SCREEN_REPORTS")
                                }
                                "chats" -> {
                                    intent.putExtra("PARAM_TAB_NAME", "SCREEN_CHATS")
                                }
                                "chat_br" -> {
                                    if (!viewModel.isLoggedIn()) {
                                        navigateToHome()
                                        return
                                    }
                                    if (viewModel.isTutor()) {
                                        val model = DeeplinkModel()
                                        model.screen = "SCREEN_START_BROADCAST"
                                        DeepLinkHandler.openDeeplink(this, model)
                                        finish()
                                        return
                                    }
                                    navigateToHome()
                                    return
                                }
                                "batch" -> {
                                    intent.putExtra("PARAM_TAB_NAME", "SCREEN_BATCHES")
                                }
                                "batches" -> {
                                    intent.putExtra("PARAM_TAB_NAME", "SCREEN_BATCHES")
                                }
                                "timetable" -> {
                                    intent.putExtra("PARAM_TAB_NAME", "SCREEN_TIMETABLE")
                                }
                                "chat" -> {
                                    intent.putExtra("PARAM_TAB_NAME", "SCREEN_CHATS")
                                }
                                "grow" -> {
                                    intent.putExtra("PARAM_TAB_NAME", "SCREEN_GROW")
                                }

                                "store" -> {
                                    intent.putExtra("PARAM_TAB_NAME", "SCREEN_STORE")
                                    intent.putExtra("LAST_FUNNEL_ACTION", "onAppLink")
                                }

                                "posters" -> {
                                    if (!viewModel.isTutor()) {
                                        navigateToHome()
                                        return
                                    }
                                    if (viewModel.isGrowEnabled()) {
                                        val model = DeeplinkModel()
                                        model.screen = "SCREEN_MARKETING_COLLATERAL"
                                        model.paramOne = "0"
                                        model.paramTwo = intent?.data?.getQueryParameter("categoryId")
                                        DeepLinkHandler.openDeeplink(this, model)
                                        finish()
                                        return
                                    }
                                    navigateToHome()
                                    return
                                }

                                "help" -> {
                                    if (viewModel.isTutor()) {
                                        Intercom.client().displayMessenger()
                                        finish()
                                        return
                                    }
                                    navigateToHome()
                                    return
                                }
                                "faq" -> {
                                    if (!viewModel.isTutor() && !viewModel.isStudent()) {
                                        navigateToHome()
                                        return
                                    }
                                    val model = DeeplinkModel()
                                    model.screen = "SCREEN_HOW"
                                    DeepLinkHandler.openDeeplink(this, model)
                                    finish()
                                    return
                                }
                                "create_coupon" -> {
                                    if (viewModel.isTutor()) {
                                        val model = DeeplinkModel()
                                        model.screen = "COUPON_CREATE"
                                        DeepLinkHandler.openDeeplink(this, model, null)
                                        finish()
                                        return
                                    }
                                    navigateToHome()
                                    return
                                }
                            }
                            // Reached after any tab-name case, and after an unknown second
                            // segment, which gets no tab extra. An empty second segment skips this
                            // call.
                            navigateToHome()
                        }
                    } else {
                        // Links with zero or one segment go straight to the default home screen.
                        navigateToHome()
                    }
                }

            } catch (e: Exception) {
                // Any failure during link parsing is logged and the user is sent home, which does
                // nothing when logged out.
                ErrorLogger.log(e)
                navigateToHome()
            }
        }
    }

    /**
     * Reads the Truecaller partner key from the application's manifest meta-data for analytics. It
     * then builds the SDK scope with truecallerCallbacks as the receiver of profile results.
     */
    private fun buildTrueScope(): TruecallerSdkScope {
        partnerKey =
            packageManager.getApplicationInfo(packageName, 128).metaData.getString(
                "com.truecaller.android.sdk.PartnerKey"
            )
        return TruecallerSdkScope.Builder(this, truecallerCallbacks)
            .consentMode(128)
            .loginTextPrefix(0)
            .loginTextSuffix(0)
            .ctaTextPrefix(0)
            .buttonShapeOptions(1024)
            .footerType(256)
            .consentTitleOption(0)
            .sdkOptions(16)
            .build()
    }

    /**
     * When no org data is cached, every field keeps the value set by readIntentExtras or its
     * default. countryIso becomes "" when the org returns no value.
     */
    private fun loadOrgSettings() {
        viewModel.getDataManager().getOrgSettings()?.getData()?.let {
            showAlternateOptions = it.getToShowAlternateOption()
            countryIso = it.getCountryISO() ?: ""
            mobileVerificationRequired = it.isMobileVerificationRequired()
            retryViaCallEnabled = it.isRetryViaCallEnabled()
            parentLoginAvailable = it.isParentLoginAvailable()
            loginType = it.getLoginType()
            guestLoginEnabled = it.getGuestLoginEnabled()
            isTruecallerLoginEnabled = it.isTruecallerEnabled()
        }
    }

    /**
     * All seven keys must be present before any extra is applied; if even one is missing, all the
     * defaults stay. savedLogin is read from the data manager either way.
     */
    private fun readIntentExtras() {
        if (intent.hasExtra(PARAM_LOGIN_TYPE) &&
            intent.hasExtra(PARAM_TO_SHOW_ALTERNATE_OPTIONS) &&
            intent.hasExtra(PARAM_IS_RETRY_VIA_CALL_ENABLED) &&
            intent.hasExtra(PARAM_IS_MOBILE_VERIFICATION_REQUIRED) &&
            intent.hasExtra(PARAM_IS_PARENT_LOGIN_AVAILABLE) &&
            intent.hasExtra(PARAM_COUNTRY_CODE) &&
            intent.hasExtra(PARAM_GUEST_LOGIN_ENABLED)
        ) {
            // Missing-value defaults inside this block lean to YES for most flags, unlike the NO
            // field defaults. They only matter if a key exists but holds a different type.
            loginType = intent.getIntExtra(PARAM_LOGIN_TYPE, 0)
            showAlternateOptions =
                intent.getIntExtra(PARAM_TO_SHOW_ALTERNATE_OPTIONS, AppConstants.YesNo.YES.getValue())
            retryViaCallEnabled =
                intent.getIntExtra(PARAM_IS_RETRY_VIA_CALL_ENABLED, AppConstants.YesNo.YES.getValue())
            mobileVerificationRequired =
                intent.getIntExtra(PARAM_IS_MOBILE_VERIFICATION_REQUIRED, AppConstants.YesNo.YES.getValue())
            parentLoginAvailable =
                intent.getIntExtra(PARAM_IS_PARENT_LOGIN_AVAILABLE, AppConstants.YesNo.YES.getValue())
            guestLoginEnabled =
                intent.getIntExtra(PARAM_GUEST_LOGIN_ENABLED, AppConstants.YesNo.NO.getValue())
            singleImageEnabled =
                intent.getIntExtra(PARAM_SINGLE_IMAGE_ENABLED, AppConstants.YesNo.NO.getValue())
            countryCode = intent.getStringExtra(PARAM_COUNTRY_CODE) ?: DEFAULT_COUNTRY_CODE
            fromSplash = intent.getBooleanExtra(PARAM_IS_FROM_SPLASH_LAUNCH, false)
        }
        savedLogin = viewModel.getDataManager().getSavedMobile()

    }

    /**
     * Builds the three-page onboarding pager with its tab indicator and starts the auto-scroll
     * loop.
     */
    private fun setupViewPager() {
        binding.vpOnboarding.visibility = View.VISIBLE
        pagerAdapter = LoginPagerAdapter(this)
        binding.vpOnboarding.adapter = pagerAdapter
        binding.vpOnboarding.setPageTransformer(LoginPageTransformer())

        // ViewPager2 hosts its pages in a RecyclerView as its first child; over-scroll effects are
        // disabled on it.
        binding.vpOnboarding.getChildAt(0)?.apply {
            (this as? RecyclerView)?.overScrollMode =
                View.OVER_SCROLL_NEVER
        }


        // The empty tab configurator leaves the tabs untitled, so the tab layout acts only as a
        // page indicator.
        TabLayoutMediator(binding.tabLayout, binding.vpOnboarding) { _, _ -> }.attach()

        scheduleAutoScroll()

    }

    /**
     * Does nothing for a logged-out user. Otherwise it picks the home screen by role, copies the
     * app-link and cached-response extras across, and finishes.
     */
    private fun navigateToHome() {
        if (!viewModel.isLoggedIn()) return
        try {
            // A failure while registering the user id with DeepLinkHandler is only printed and
            // does not block navigation.
            viewModel.getDataManager().getUserId()?.let { DeepLinkHandler.setUserId(it) }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        val homeIntent = when {
            viewModel.isStudent() -> {
                // Only the student path sends an app-launch funnel event.
                viewModel.sendFunnelEvent(FunnelEvent.APP_LAUNCH.eventId, null, null, null, null)
                Intent(this, StudentHomeActivity::class.java)
            }

            // Parents go through openParentHome, which builds its own intent with fewer extras and
            // finishes itself.
            viewModel.isParent() -> {
                openParentHome()
                return
            }

            else -> Intent(this, HomeActivity::class.java)
        }.apply {
            if (intent.hasExtra("PARAM_TAB_ID")) {
                putExtra("PARAM_TAB_ID", intent.getStringExtra("PARAM_TAB_ID"))
            }
            if (intent.hasExtra("LAST_FUNNEL_ACTION")) {
                putExtra("LAST_FUNNEL_ACTION", intent.getStringExtra("LAST_FUNNEL_ACTION"))
            }
            // PARAM_TAB_NAME is always put, even when this intent lacks it, in which case the
            // value is null.
            putExtra("PARAM_TAB_NAME", intent.getStringExtra("PARAM_TAB_NAME"))
            if (intent.hasExtra("PARAM_BATCH_CODE")) {
                putExtra("PARAM_BATCH_CODE", intent.getStringExtra("PARAM_BATCH_CODE"))
            }
            if (intent.hasExtra("PARAM_BATCH_TAB_NAME")) {
                putExtra("PARAM_BATCH_TAB_NAME", intent.getStringExtra("PARAM_BATCH_TAB_NAME"))
            }
            if (intent.hasExtra("PARAM_SURVEY_HASH")) {
                putExtra("PARAM_SURVEY_HASH", intent.getStringExtra("PARAM_SURVEY_HASH"))
            }
            if (intent.hasExtra("PARAM_ACTIVITY_NAME")) {
                putExtra("PARAM_ACTIVITY_NAME", intent.getStringExtra("PARAM_ACTIVITY_NAME"))
            }
            if (intent.hasExtra("PARAM_VIDEO_ID")) {
                putExtra("PARAM_VIDEO_ID", intent.getStringExtra("PARAM_VIDEO_ID"))
            }
            if (intent.hasExtra("OPEN_BATCH_REQUEST")) {
                putExtra("OPEN_BATCH_REQUEST", intent.getStringExtra("OPEN_BATCH_REQUEST"))
            }
            if (intent.hasExtra("PARAM_IS_USER_DETAILS_RESPONSE")) {
                putExtra("PARAM_IS_USER_DETAILS_RESPONSE", intent.getStringExtra("PARAM_IS_USER_DETAILS_RESPONSE"))
            }
            if (intent.hasExtra("PARAM_IS_ORG_DETAILS_RESPONSE")) {
                putExtra("PARAM_IS_ORG_DETAILS_RESPONSE", intent.getStringExtra("PARAM_IS_ORG_DETAILS_RESPONSE"))
            }
            if (intent.hasExtra("PARAM_IS_HOME_TABS_RESPONSE")) {
                putExtra("PARAM_IS_HOME_TABS_RESPONSE", intent.getStringExtra("PARAM_IS_HOME_TABS_RESPONSE"))
            }
            // NEW_TASK with CLEAR_TOP, then finish() below, leaves this activity off the back
            // stack.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        startActivity(homeIntent)
        finish()
    }

    /**
     * Forwards only the tab name, batch code, activity name, video id and batch tab name. The
     * store tab id, funnel action, survey hash, batch request and cached responses are not passed
     * to the parent home.
     */
    private fun openParentHome() {
        val intent = Intent(this, ParentHomeActivity::class.java)
        intent.putExtra("PARAM_TAB_NAME", getIntent().getStringExtra("PARAM_TAB_NAME"))

        if (getIntent().hasExtra("PARAM_BATCH_CODE")) {
            intent.putExtra("PARAM_BATCH_CODE", getIntent().getStringExtra("PARAM_BATCH_CODE"))
        }
        if (getIntent().hasExtra("PARAM_ACTIVITY_NAME")) {
            intent.putExtra("PARAM_ACTIVITY_NAME", getIntent().getStringExtra("PARAM_ACTIVITY_NAME"))
        }
        if (getIntent().hasExtra("PARAM_VIDEO_ID")) {
            intent.putExtra("PARAM_VIDEO_ID", getIntent().getStringExtra("PARAM_VIDEO_ID"))
        }
        if (getIntent().hasExtra("PARAM_BATCH_TAB_NAME")) {
            intent.putExtra("PARAM_BATCH_TAB_NAME", getIntent().getStringExtra("PARAM_BATCH_TAB_NAME"))
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
    }

    /**
     * Posts on the pager view; onDestroy removes the same runnable from that view.
     */
    private fun scheduleAutoScroll() {
        binding.vpOnboarding.postDelayed(autoScrollRunnable, THREE_SECONDS)
    }

    /**
     * Shows the PARAM_SNACK_BAR text until it is dismissed. The Truecaller session is cleared
     * first, and for non-app-link launches the dismiss action re-offers the Truecaller prompt when
     * Truecaller is usable.
     */
    private fun showSnackBarMessage() {
        if (isTruecallerUsable()) {
            TruecallerSDK.clear()
        }
        hideKeyboard()
        Snackbar.make(findViewById(android.R.id.content), intent.getStringExtra("PARAM_SNACK_BAR").toString(), Snackbar.LENGTH_INDEFINITE).apply {
            // Lifts the snackbar's default single-line limit so long messages wrap.
            this.view.findViewById<TextView>(R.id.snackbar_text).setSingleLine(false)
            this.setAction(R.string.dismiss) {
                if (intent.action == null) {
                    if (isTruecallerUsable()) {
                        TruecallerSDK.getInstance().getUserProfile(this@LoginLandingActivity)
                    } else {
                        this.dismiss()
                    }
                } else {
                    this.dismiss()
                }

            }
        }.show()
    }

    /**
     * Calls TruecallerSDK.init again with the stored scope before each usability check, so
     * trueScope must already be built.
     */
    private fun isTruecallerUsable(): Boolean {
        return if (isTruecallerLoginEnabled != AppConstants.YesNo.YES.getValue()) {
            false
        } else {
            TruecallerSDK.init(trueScope)
            TruecallerSDK.getInstance().isUsable
        }
    }

    /**
     * Manual mode always wins. Otherwise a valid saved mobile or a valid saved email counts as a
     * saved login.
     */
    private fun hasSavedLogin(): Boolean {
        if (isManualLoginMode) return false
        return (viewModel.getDataManager().getSavedMobile().isValid()
                || viewModel.getDataManager().getSavedEmail().isValid())
    }

    /**
     * A saved mobile takes priority over a saved email.
     */
    private fun loadSavedLoginId() {
        savedLogin = if (viewModel.getDataManager().getSavedMobile().isValid()) {
            viewModel.getDataManager().getSavedMobile()
        } else {
            viewModel.getDataManager().getSavedEmail()
        }
    }

    /**
     * Shows either continue plus back-to-login, or login-to-another-account, but never both
     * groups. The guest button and the "already part" label follow the rules below.
     */
    private fun updateViewVisibility() {
        binding.btnContinue.visibility = hasSavedLogin().toVisibility()
        binding.btnLoginToAnotherAccount.visibility = (!hasSavedLogin()).toVisibility()
        binding.tvBackToLogin.visibility = hasSavedLogin().toVisibility()

        // With guest login enabled, the explore button appears only without a saved login. With it
        // disabled and savedLogin empty, the button and label are hidden. With it disabled and a
        // login saved, showSocialLogin keeps its previous value.
        if (guestLoginEnabled.isEnabled()) {
            showSocialLogin = !hasSavedLogin()
        } else if (savedLogin.isNullOrEmpty()) {
            binding.tvAlreadyPart.visibility = View.GONE
            showSocialLogin = false
        }
        binding.btnExploreApp.visibility = showSocialLogin.toVisibility()
        // Example: guest login on and a mobile saved gives continue and back-to-login visible,
        // explore hidden, and the label visible through back-to-login.
        if (binding.btnExploreApp.visibility == View.VISIBLE || binding.tvBackToLogin.visibility == View.VISIBLE) {
            binding.tvAlreadyPart.visibility = View.VISIBLE
        }
        // The test-partner label is visible only in the staging environment.
        binding.tvTestPartner.visibility = EnvironmentStore.isStaging(application).toVisibility()
    }


    /**
     * Each button leads to the login/registration screen, to guest login, or to a switch of this
     * screen into manual-entry mode.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun bindClickListeners() {

        // savedLogin may be null or "" here, in which case openLoginRegistration sends the
        // loginType instead.
        binding.btnLoginToAnotherAccount.setOnClickListener {
            openLoginRegistration(savedLogin, loginType)
        }


        binding.btnExploreApp.setOnClickListener {
            try {
                val properties = hashMapOf<String, Any>()
                properties["screen_name"] = "login_screen"
                AnalyticsTracker.trackEvent("guest_exploreasguest_click", properties, this@LoginLandingActivity)
            } catch (e: Exception) {
                ErrorLogger.log(e)
            }
            // The outcome arrives through the guest-login observer, which navigates home on
            // success.
            viewModel.loginAsGuest(organizationId)
        }

        // Clearing savedLogin and entering manual mode makes hasSavedLogin false, so the
        // visibility update swaps the buttons and the input field is set up.
        binding.tvBackToLogin.setOnClickListener {
            savedLogin = ""
            isManualLoginMode = true
            updateViewVisibility()
            binding.tvHello.text = getString(R.string.login_or_signup)
            configureInputMode(loginType)
        }

        binding.btnContinue.setOnClickListener {
            openLoginRegistration(savedLogin, loginType, "continue_with_prefilled")

        }

        // Tapping the entry field opens the same registration flow as the login-to-another-account
        // button, instead of editing here.
        binding.etLoginId.setOnClickListener {
            binding.btnLoginToAnotherAccount.callOnClick()
        }

        binding.tvTestPartner.setOnClickListener {
        }


    }


    /**
     * paramOne carries the entry type ("level_1" by default or "continue_with_prefilled").
     * paramTwo carries the login id when valid, or else the loginType as text, such as "0".
     */
    private fun openLoginRegistration(loginId: String?, loginType: Int?, type: String? = "level_1") {
        val model = DeeplinkModel()
        model.screen = "UTIL_LOGIN_REGISTRATION"
        model.paramOne = type
        if (loginId.isValid()) {
            model.paramTwo = loginId
        } else {
            model.paramTwo = loginType.toString()
        }
        DeepLinkHandler.openDeeplink(this, model)
    }

    // maps a course tab name from the link to its tab code
    private fun mapTabCode(tab: String): String {
        return when {
            AppConstants.CourseTab.OVERVIEW.getValue().contains(tab) -> "1"
            AppConstants.CourseTab.CONTENT.getValue().contains(tab) -> "2"
            AppConstants.CourseTab.LIVE.getValue().contains(tab) -> "3"
            AppConstants.CourseTab.ANNOUNCEMENTS.getValue().contains(tab) -> "4"
            AppConstants.CourseTab.UPDATES.getValue().contains(tab) -> "5"
            else -> "1"
        }
    }

    /**
     * Mobile mode (loginType 0) shows the country code and icon and limits input to 10 digits.
     * Email mode hides them and allows up to 50 characters. Both modes clear the field, and the
     * hint picker opens when Truecaller is not usable.
     */
    private fun configureInputMode(loginType: Int) {
        binding.ccp.visibility = (loginType == 0).toVisibility()
        binding.ivLoginId.visibility = (loginType == 0).toVisibility()
        // Shows countryIso behind a "+"; when countryIso is "", only "+" is shown.
        binding.ccp.text = "+$countryIso"

        if (loginType == 0) {
            binding.etLoginId.setText("")
            binding.etLoginId.filters = arrayOf(InputFilter.LengthFilter(10))
            binding.etLoginId.inputType = InputType.TYPE_CLASS_PHONE
            binding.etLoginId.keyListener = DigitsKeyListener.getInstance("0123456789")
            binding.etLoginId.hint = getString(R.string.label_mobile_number_hint)
            updateHeadingText(loginType)
        } else {
            updateHeadingText(loginType)
            binding.etLoginId.setText("")
            binding.etLoginId.filters = arrayOf(InputFilter.LengthFilter(50))
            binding.etLoginId.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            binding.etLoginId.hint = getString(R.string.email_id_hint)
        }

        if (!isTruecallerUsable()) {
            showCredentialPicker(this.loginType)
        }
    }

    /**
     * With alternate options disabled, a plain prompt is shown. Otherwise the annotated prompt is
     * shown, with a clickable span that switches entry mode.
     */
    private fun updateHeadingText(loginType: Int) {
        val message = if (loginType == 0) {
            if (showAlternateOptions.isDisabled()) {
                binding.tvWelcome.text = getString(R.string.enter_your_mobile_number)
                null
            } else {
                buildTermsText(false)
            }
        } else {
            if (showAlternateOptions.isDisabled()) {
                binding.tvWelcome.text = getString(R.string.enter_your_email_address)
                null
            } else {
                buildTermsText(true)
            }
        }
        if (message != null) {
            binding.tvWelcome.text = message
        }
        // LinkMovementMethod is what makes the ClickableSpan respond to taps; the transparent
        // highlight hides the tap colour.
        binding.tvWelcome.movementMethod = LinkMovementMethod.getInstance()
        binding.tvWelcome.highlightColor = Color.TRANSPARENT
    }

    /**
     * The cast requires the string resource to contain markup, so that getText returns a
     * SpannedString. Each annotation with key "click" becomes a clickable span over the same
     * range.
     */
    private fun buildTermsText(isEmail: Boolean): SpannableStringBuilder {
        val text = if (isEmail) getText(R.string.please_enter_your_email_address) else getText(R.string.please_enter_your_mobile_number)
        val spannedString = text as SpannedString
        val spannableString = SpannableStringBuilder(spannedString)
        val annotations = spannedString.getSpans(0, spannedString.length, Annotation::class.java)
        if (annotations != null && annotations.isNotEmpty()) {
            for (annotation in annotations) {
                if (annotation.key == "click") {
                    spannableString.setSpan(
                        // switches between mobile number and email entry
                        object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                // Toggles to the opposite mode: the email prompt switches to
                                // mobile (0), and the mobile prompt switches to email (1).
                                loginType = if (isEmail) 0 else 1
                                configureInputMode(loginType)
                            }
                        },
                        spannedString.getSpanStart(annotation), spannedString.getSpanEnd(annotation), Spannable
                            .SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
        }
        return spannableString
    }

    /**
     * Advances one page and wraps to the first after the last; with 3 pages the order is 0 → 1 → 2
     * → 0.
     */
    private fun scrollToNextPage() {
        if (binding.vpOnboarding.currentItem < pagerAdapter?.itemCount?.minus(1)!!) {
            binding.vpOnboarding.setCurrentItem(binding.vpOnboarding.currentItem + 1, true)
        } else {
            binding.vpOnboarding.setCurrentItem(0, true)
        }
    }

    /**
     * Forced updates use the immediate type with CustomActivityForAppUpdate and turn off the
     * application's foreground check. Optional updates use the flexible type with
     * ActivityForAppUpdate, plus the install listener that announces the finished download.
     */
    private fun initInAppUpdate(isForceUpdate: Boolean) {
        try {
            appUpdateManager = AppUpdateManagerFactory.create(this)
            if (!isForceUpdate) appUpdateManager?.registerListener(installStateListener)
            appUpdateManager?.appUpdateInfo?.addOnSuccessListener { appUpdateInfo ->
                val availableVersionCode = appUpdateInfo.updateAvailability()
                // 2: update available; update type 1 is immediate, 0 is flexible
                if (availableVersionCode == 2 && appUpdateInfo.isUpdateTypeAllowed(if (isForceUpdate) 1 else 0)) {
                    try {
                        if (isForceUpdate) {
                            (application as ValmeraApplication).isForegroundCheckEnabled = false
                        }
                        appUpdateManager?.startUpdateFlowForResult(
                            appUpdateInfo, if (isForceUpdate) 1 else 0, this,
                            if (isForceUpdate) CustomActivityForAppUpdate else ActivityForAppUpdate
                        )
                    } catch (e: IntentSender.SendIntentException) {
                        ErrorLogger.log(e)
                    }
                }
            }
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
    }
    /**
     * Forwards Truecaller results to the SDK, restarts a declined forced update, and turns a
     * hint-picker selection into credentialPhone before submitting.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == TRUECALLER_REQUEST_CODE) {
            TruecallerSDK.init(trueScope)
            TruecallerSDK.getInstance().onActivityResultObtained(this@LoginLandingActivity, requestCode, resultCode, data)
        }
        // Any non-OK result from the immediate update flow starts the forced flow again.
        if (requestCode == CustomActivityForAppUpdate && resultCode != RESULT_OK) {
            initInAppUpdate(true)
        }

        // hint picker result
        if (requestCode == RC_HINT && resultCode == RESULT_OK) {
            // submit below still runs when no credential came back, so credentialPhone keeps its
            // earlier value.
            if (data != null) {
                val credential = data.getParcelableExtra<Credential>("com.google.android.gms.credentials.Credential")
                if (credential != null) {
                    // Strips one leading prefix, checked in order: "0", then countryIso, then "+"
                    // plus countryIso. With countryIso "91", "+919876543210" matches only the
                    // third check and becomes "9876543210".
                    if (loginType == 0) {
                        var number = credential.id
                        if (number.isValid()) {
                            when {
                                number.startsWith("0") -> number = number.substring(1)
                                number.startsWith(countryIso) -> number = number.substring(countryIso.length)
                                number.startsWith("+$countryIso") -> number = number.substring(countryIso.length + 1)
                            }
                            // The org's mobile regex, when present, is compiled and used to accept
                            // or reject the trimmed number.
                            val mr: Regex? = viewModel.getDataManager().getOrgSettings()?.getData()?.getMobileRegex()?.let {
                                Regex(it)
                            }
                            if (number.matchesMobileRegex(mr)) {
                                credentialPhone = number
                            }
                        }
                    } else {
                        // In email mode the picked id is kept only when it is a valid email.
                        if (credential.id.isEmail()) {
                            credentialPhone = credential.id
                        }
                    }
                }
            }
            submit()
        }
    }

    /**
     * Phone mode asks for phone-number hints; email mode asks for email hints from Google
     * accounts. Both show a cancel button.
     */
    private fun buildCredentialRequest(loginTypes: Int): HintRequest {
        val builder = HintRequest.Builder().setHintPickerConfig(CredentialPickerConfig.Builder().setShowCancelButton(true).build())
        if (loginTypes == 0) {
            builder.setPhoneNumberIdentifierSupported(true)
        } else {
            builder.setEmailAddressIdentifierSupported(true)
            builder.setAccountTypes("https://accounts.google.com")
        }
        return builder.build()
    }

    /**
     * Launches the system hint picker; its result returns to onActivityResult under RC_HINT.
     */
    private fun showCredentialPicker(loginTypes: Int) {
        val credentialRequest = buildCredentialRequest(loginTypes)
        var intent: PendingIntent? = null
        googleApiClient?.let {
            intent = Auth.CredentialsApi.getHintPickerIntent(it, credentialRequest)
        }
        try {
            startIntentSenderForResult(intent?.intentSender, RC_HINT, null, 0, 0, 0)
        } catch (e: IntentSender.SendIntentException) {
            e.printStackTrace()
        }
    }

    /**
     * Wires the force-update, guest-login and org-settings results to this screen.
     */
    private fun observeViewModel() {
        viewModel.getForceUpdateLiveData().observe(
            this
        ) { resource ->
            if (resource.isSuccess()) {
                resource.getData()?.let {
                    // Only successful force-update responses with data reach handleForceUpdate.
                    handleForceUpdate(it)
                }
            }
        }
        viewModel.getGuestLoginLiveData().observe(this) {
            when (it.getStatus()) {
                ResourceStatus.LOADING -> showLoading()
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    navigateToHome()
                }
                ResourceStatus.ERROR -> {
                    hideLoading()
                    showErrorMessage(it.getError()?.localizedMessage)
                }
                else -> {}
            }
        }
        viewModel.getOrgSettingsLiveData().observe(this) {
            when (it.getStatus()) {
                ResourceStatus.LOADING -> showLoading()
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    // Mirrors the cached-settings branch of onCreate: once the fetched settings
                    // exist, the login screen is built and either the single image or the pager is
                    // shown.
                    setupLoginScreen()
                    if (singleImageEnabled.isEnabled()) {
                        binding.ivLogin.visibility = View.VISIBLE
                        binding.tvLogo.visibility = viewModel.getDataManager().getOrgSettings()?.getData()?.let { data ->
                            data.isSingleImageEnabled().isEnabled()
                        }.toVisibility()
                        binding.tvLogo.text = viewModel.getDataManager().getOrgSettings()?.getData()?.getLoginText()
                    } else {
                        setupViewPager()
                    }
                }
                ResourceStatus.ERROR -> {
                    hideLoading()
                    showErrorMessage(it.getError()?.localizedMessage)
                }
                else -> {}
            }
        }

    }

    /**
     * Acts only when the server asks for an update. Below API 21, or when in-app update is off, a
     * dialog is shown if the server version name differs from the bundled one; otherwise a Play
     * in-app update starts. The check flag is cleared in every case.
     */
    private fun handleForceUpdate(resource: ForceUpdateModel.ForceUpdate) {
        if (resource.getToUpdate() == AppConstants.YesNo.YES.getValue()) {
            if (Build.VERSION.SDK_INT < 21) {
                if (isVersionDifferent("1.4.71.1", resource.getVersionName())) {
                    showForceUpdateDialog(resource)
                }
            } else {
                if (resource.isEnableInAppUpdate()) {
                    try {
                        initInAppUpdate(resource.isForceUpdate())
                    } catch (e: Exception) {
                        ErrorLogger.log(e)
                    }
                } else if (isVersionDifferent("1.4.71.1", resource.getVersionName())) showForceUpdateDialog(resource)
            }
        }
        // Clearing this stops onResume from requesting the force-update check again.
        ValmeraApplication.shouldCheckForceUpdate = false
    }

    private fun showForceUpdateDialog(resource: ForceUpdateModel.ForceUpdate) {

        // A forced update makes the dialog non-cancelable; the update button opens the store
        // listing.
        val builder: AlertDialog = AlertDialog.Builder(this)
            .setTitle(resource.getTitle())
            .setMessage(resource.getMessage())
            .setCancelable(!resource.isForceUpdate())
            .setPositiveButton(getString(R.string.update)) { _, _ -> openPlayStore() }.create()
        builder.show()

    }

    /**
     * This is a plain string comparison, not a version ordering, so any mismatch counts, including
     * an older server version.
     */
    private fun isVersionDifferent(currentVersion: String, realVersion: String): Boolean {
        return !currentVersion.contentEquals(realVersion)
    }

    /**
     * Builds the store link from a string resource prefix plus this package name, and opens it
     * only when some activity can handle it.
     */
    private fun openPlayStore() {
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(getString(R.string.app_link_header) + packageName)
        )
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        }
    }

    /**
     * Unregisters the install listener first, so the prompt is not raised again by that listener.
     * Restart completes the downloaded update.
     */
    private fun showUpdateDownloadedDialog() {
        if (appUpdateManager == null) appUpdateManager = AppUpdateManagerFactory.create(this)
        try {
            appUpdateManager?.unregisterListener(installStateListener)
            val builder: AlertDialog = AlertDialog.Builder(this)
                .setTitle(getString(R.string.update_downloaded))
                .setMessage(getString(R.string.please_restart_app_to_update))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.restart)) { _, _ -> appUpdateManager?.completeUpdate() }.setNegativeButton((getString(R.string.cancel))) { dialog, _ -> dialog.dismiss() }.create()
            builder.show()
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }

    }

    /**
     * On the first resume, when no update manager exists yet, an in-progress update (availability
     * 3) is resumed as immediate, and a finished download (status 11) brings up the restart
     * prompt.
     */
    override fun onResume() {
        super.onResume()
        if (appUpdateManager == null) {
            appUpdateManager = AppUpdateManagerFactory.create(this)
            appUpdateManager?.appUpdateInfo?.addOnSuccessListener { appUpdateInfo ->
                if (appUpdateInfo.updateAvailability() == 3) {
                    //If an in-app update is already running, resume the update.
                    (application as ValmeraApplication).isForegroundCheckEnabled = false
                    try {
                        appUpdateManager?.startUpdateFlowForResult(
                            appUpdateInfo,
                            1,
                            this,
                            CustomActivityForAppUpdate
                        )
                    } catch (e: IntentSender.SendIntentException) {
                        ErrorLogger.log(e)
                    }
                } else if (appUpdateInfo.installStatus() == 11) {
                    showUpdateDownloadedDialog()
                }
            }
        }
        // Asks the server whether an update is needed while the application-wide flag is set;
        // handleForceUpdate clears it.
        if (ValmeraApplication.shouldCheckForceUpdate) viewModel.checkForceUpdate(getString(R.string.valmera_org_code), "1.4.71.1")
    }

    /**
     * Stops the auto-scroll loop, detaches the install listener and releases the Truecaller
     * session before the base teardown.
     */
    override fun onDestroy() {
        binding.vpOnboarding.removeCallbacks(autoScrollRunnable)
        appUpdateManager?.unregisterListener(installStateListener)
        TruecallerSDK.clear()
        super.onDestroy()
    }


    /**
     * Validates the picked value against the current mode and, when it passes, opens registration
     * with it; otherwise it shows a check-your-entry message. A missing credential becomes a
     * single space.
     */
    private fun submit() {
        val phoneOrEmail = credentialPhone?.trim() ?: " "
        if (loginType == 1) {
            if (!phoneOrEmail.isEmail())
                showMessage(getString(R.string.check_entered_email))
            else
                openLoginRegistration(phoneOrEmail, loginType)
        } else {
            if (!phoneOrEmail.isValidMobile()) {
                showMessage(getString(R.string.check_entered_number))
            } else {
                openLoginRegistration(phoneOrEmail, loginType)
            }
        }
    }

    /**
     * Supplies the three onboarding pages, each a LoginStepFragment created with its page index.
     */
    inner class LoginPagerAdapter(
        fragmentActivity: FragmentActivity
    ) : FragmentStateAdapter(fragmentActivity) {

        override fun getItemCount(): Int = 3

        override fun createFragment(position: Int): LoginStepFragment {
            return LoginStepFragment.newInstance(position)
        }
    }

}
