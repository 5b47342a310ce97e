/*
 * Shared behaviour for the app's home screens: subclasses supply the layout binding, bottom tabs,
 * drawer items, the FAB action and what runs after the permission declaration. A subclass starts
 * everything through setupHome, which registers the user with crash reporting, chat and analytics
 * SDKs, wires the toolbar, drawer, search and bell, requests user details, tracks the install
 * referrer and then starts the LiveData observers. Successful user details lead to
 * showPermissionDialog, which ends in proceedAfterPermission, and force-update results lead to
 * handleForceUpdate, which picks the Play in-app update flow or a store dialog. onResume refreshes
 * org settings, home data, unread count and date formats, and onStart/onStop bound a socket-bus
 * subscription to the visible period. appUpdateManager, queryListener, pagerAdapter and flags on
 * ValmeraApplication are shared across these paths.
 */
package co.valmera.app.ui.base

import android.annotation.SuppressLint
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.analytics.events.AnalyticsTracker
import co.valmera.app.data.analytics.LegacyAnalyticsTracker
import co.valmera.app.data.model.base.ForceUpdateModel
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.chatV2.events.GlobalSocketEvent
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.login_signup_otp.TutorLoginDetails
import co.valmera.app.data.model.login_signup_otp.UserLoginDetails
import co.valmera.app.data.model.tabs.BottomTabs
import co.valmera.app.data.model.utm.UtmModel
import co.valmera.app.data.network.config.OrgConfig
import co.valmera.app.databinding.ActivityHomeBinding
import co.valmera.app.databinding.CommonDrawerBinding
import co.valmera.app.databinding.PermissionDialogBinding
import co.valmera.app.ui.common.utils.adapter.BatchDetailPagerAdapter
import co.valmera.app.ui.common.drawer.DrawerBaseActivity
import co.valmera.app.ui.common.notifications.recieve.NotificationPanelActivity
import co.valmera.app.ui.common.offline.download.OfflineDownloadActivity
import co.valmera.app.ui.common.splash.updateUtm.UtmUpdateService
import co.valmera.app.ui.common.utils.isGreaterThan
import co.valmera.app.ui.common.utils.toVisibility
import co.valmera.app.ui.custom.CustomScrollView
import co.valmera.app.ui.search.SearchQueryListener
import co.valmera.app.ui.shared.viewmodel.DrawerViewModel
import co.valmera.app.ui.tutor.home.batcheslist.allbatches.AllBatchesActivity
import co.valmera.app.utils.AnalyticsManager
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.AppUtils
import co.valmera.app.utils.DateUtils
import co.valmera.app.utils.FreshchatKeys
import co.valmera.app.utils.Logger
import co.valmera.app.utils.StringUtils
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.freshchat.consumer.sdk.Freshchat
import com.freshchat.consumer.sdk.FreshchatConfig
import com.freshchat.consumer.sdk.FreshchatNotificationConfig
import com.freshchat.consumer.sdk.exception.MethodNotAllowedException
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.UserAttributes
import io.intercom.android.sdk.identity.Registration
import io.intercom.android.sdk.push.IntercomPushClient
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.net.URLDecoder

/**
 * Abstract home activity built on DrawerBaseActivity. Every view access goes through
 * getBindingInstance(), so a subclass must have its binding ready before setupHome, the observers
 * or showRetryLayout touch it.
 */
abstract class BaseHomeActivity : DrawerBaseActivity() {

    companion object {}

    /**
     * Runs exactly when the declaration gate is passed: the declaration was accepted now or
     * earlier, or the user details carry no declaration at all.
     */
    abstract fun proceedAfterPermission()

    /**
     * Called afresh on every view access rather than cached here, so it must keep returning the
     * same inflated binding for the whole activity.
     */
    abstract fun getBindingInstance(): ActivityHomeBinding

    /**
     * Resolved through getViewModel() on each read instead of being stored; the JVM getter is
     * named drawerViewModel.
     */
    private val viewModel: DrawerViewModel
        @JvmName("drawerViewModel") get() = getViewModel()

    /**
     * Called from setupHome only after the drawer binding and the drawer layout with its toolbar
     * have been handed to the base class.
     */
    abstract fun setupDrawerItems()

    /**
     * Invoked on each tap of the floating action button, wired in setupHome.
     */
    abstract fun onFabAction()

    /**
     * Read by onBackPressed to decide whether back first returns to the first tab before leaving
     * the screen.
     */
    abstract fun getBottomTabs(): ArrayList<BottomTabs>?

    private var queryListener: SearchQueryListener? = null
    /**
     * Created on the first onResume of an instance, replaced by a new one on every
     * checkInAppUpdate call and created on demand by showUpdateDownloadedDialog; completeUpdate
     * acts on whichever instance was stored last.
     */
    private var appUpdateManager: AppUpdateManager? = null
    /**
     * Stored so the asynchronous setup callback can read the referrer details and close the same
     * connection afterwards.
     */
    private var referrerClient: InstallReferrerClient? = null
    /**
     * Built on first access with the activity's fragment manager. The JvmName is needed because
     * the property's default getter would clash with the explicit getPagerAdapter() function
     * below. Its page titles name the current page for search queries and bell analytics.
     */
    @get:JvmName("lazyPagerAdapter")
    val pagerAdapter by lazy { BatchDetailPagerAdapter(supportFragmentManager) }
    /**
     * Registered only for flexible updates in checkInAppUpdate; once the download completes it
     * shows the restart prompt, which in turn unregisters this listener so it fires once.
     */
    private val installStateListener = InstallStateUpdatedListener { state ->
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            showUpdateDownloadedDialog()
        }
    }

    fun getQueryListener(): SearchQueryListener? {
        return queryListener
    }

    /**
     * Asks UtmUpdateService to post the saved UTM data. From Android O a background app must use
     * startForegroundService, since plain startService from the background throws there; any
     * failure is logged so the referrer callback that calls this keeps running.
     */
    fun startUtmService() {
        try{
            val serviceIntent = Intent(applicationContext, UtmUpdateService::class.java)
            serviceIntent.action = "ACTION_POST_UTM"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent)
            } else  {
                startService(serviceIntent)
            }
        } catch (e: Exception){
            AppUtils.logException(e)
        }
    }

    /**
     * The store link is R.string.app_link_header followed by the package name. The resolveActivity
     * check avoids ActivityNotFoundException, so when nothing can open the link the call silently
     * does nothing.
     */
    fun openStoreListing(){
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(
            R.string.app_link_header
        ) + this.packageName))
        if (intent.resolveActivity(this.packageManager) != null) {
            startActivity(intent)
        }
    }

    /**
     * Registers three lifecycle-bound observers; it is called once at the end of setupHome, and
     * each further call would add another set of observers.
     */
    fun observeViewModel2() {
        viewModel.getForceUpdateLiveData().observe(this, {
            // Only successful responses carrying a non-null ForceUpdate reach handleForceUpdate;
            // failures leave the pending flag set, so the next onResume checks again.
            if (it.isSuccess()) {
                val forceUpdate = it.data as ForceUpdateModel.ForceUpdate?

                forceUpdate?.run {
                    handleForceUpdate(this)
                }
            }
        })

        // The bell shows whether there are unread notifications once the count comes.
        viewModel.getUnreadCountLiveData().observe(this, {
            // A count of 3 picks ic_notification_bell_new, while 0 picks the plain bell; the bell
            // tap in setupHome resets it to plain before opening the panel.
            getBindingInstance().ivNotification.setImageDrawable(AppUtils.getDrawable(
                if (it > 0) R.drawable.ic_notification_bell_new else R.drawable.ic_notification_bell, this))
        })

        viewModel.getUserDetailsLiveData().observe(this, {
            if(it.isSuccess()) {
                // Fires on every successful user-details emission, including the refetch triggered
                // by the retry button, so the permission flow and proceedAfterPermission can run
                // again; the stored acceptance makes later runs skip the dialog.
                val userLoginDetails = it.data as UserLoginDetails?

                userLoginDetails?.run {
                    showPermissionDialog(this)
                }
            }
        })
    }

    /**
     * Runs only for a logged-in user whose UTM data is not yet tracked. The Play install referrer
     * connection is asynchronous, so all parsing, reporting and saving happen inside the setup
     * callback, and only for an OK response.
     */
    fun trackInstallReferrer() {

        if (viewModel.isLoggedIn() && !viewModel.isUtmTracked()) {
            referrerClient = InstallReferrerClient.newBuilder(this).build()
            referrerClient?.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                        // Connection established
                        try {
                            // A return inside the try still runs the finally block, so the
                            // connection is closed even when no details come back.
                            val response: ReferrerDetails = referrerClient?.installReferrer ?: return
                            // The referrer arrives URL-encoded; for example
                            // "utm_source%3Dads%26utm_medium%3Dcpc" decodes to
                            // "utm_source=ads&utm_medium=cpc", which the loop below splits.
                            val referrerUrl: String = URLDecoder.decode(response.installReferrer, "UTF-8")
                            val referrerClickTime: Long = response.referrerClickTimestampSeconds
                            val appInstallTime: Long = response.installBeginTimestampSeconds
                            if (!TextUtils.isEmpty(referrerUrl)) {
                                val map = HashMap<String, Any?>()
                                // Each "&" piece is split on "=": "utm_medium=cpc" stores cpc, a
                                // bare "flag" with one part is dropped, "a=b=c" keeps only "b" as
                                // the value, and a repeated key keeps its last value.
                                for (param in referrerUrl.split("&".toRegex()).toTypedArray()) {
                                    val keyValue = param.split("=".toRegex()).toTypedArray()
                                    if (keyValue.size >= 2) {
                                        map[keyValue[0]] = keyValue[1]
                                    }
                                }
                                // Missing keys give null, which the string templates below turn
                                // into the text "null" for the event name and UtmModel fields.
                                val utmSource: Any? = map["utm_source"]
                                val utmMedium: Any? = map["utm_medium"]
                                val utmTerm: Any? = map["utm_term"]
                                val utmContent: Any? = map["utm_content"]
                                val utmCampaign: Any? = map["utm_campaign"]
                                val utmAnid: Any? = map["anid"]
                                // These fields are added after the UTM values are read, so they
                                // reach both analytics calls but not UtmModel.
                                map["referrerClickTime"] = "$referrerClickTime"
                                map["appInstallTime"] = "$appInstallTime"
                                map["orgCode"] = OrgConfig.getOrgCode()
                                map["orgId"] = OrgConfig.getOrgId()
                                map["userType"] = "${viewModel.getCurrentUser().type}"
                                map["userId"] = "${viewModel.getCurrentUser().id}"
                                AnalyticsManager.getInstance().getClient(this@BaseHomeActivity)?.pushEvent("UTM_TRACK_APP", map)
                                LegacyAnalyticsTracker.trackEvent("$utmSource", map, this@BaseHomeActivity)
                                val utmModel =  UtmModel("$utmSource", "$utmMedium", "$utmCampaign", "$utmTerm", "$utmContent", "$utmAnid")
                                // The decoded referrer is saved together with the parsed model
                                // before the service is started to post it.
                                viewModel.saveUtmData(utmModel, referrerUrl)
                                startUtmService()
                            }
                        } catch (e: Exception) {
                            // Any parse or SDK error is only printed; nothing is saved and the
                            // finally block still ends the connection.
                            e.printStackTrace()
                        } finally {
                            referrerClient?.endConnection()
                        }
                    }
                }

                // Nothing is done on disconnect; no reconnection is attempted.
                override fun onInstallReferrerServiceDisconnected() {

                }
            })
        }
    }

    fun isVersionDifferent(localAppVersionName: String, appVersionName: String): Boolean {
        return !localAppVersionName.contentEquals(appVersionName)
    }


    /**
     * The dialog layout is inflated without a parent because the AlertDialog supplies the window,
     * hence the suppressed lint warning.
     */
    @SuppressLint("InflateParams")
    fun showPermissionDialog(userLoginDetails: UserLoginDetails) {
        // Makes the bell visible for unrestricted users or restricted ones allowed to view
        // notifications; it never hides it, so other users keep the layout's own visibility. The
        // icon then follows the cached unread count.
        if (!viewModel.hasRestrictedAccess() || viewModel.canViewNotifications()) {
            getBindingInstance().ivNotification.visibility = View.VISIBLE
        }
        getBindingInstance().ivNotification.setImageDrawable(
            AppUtils.getDrawable(
                if (viewModel.getUnreadNotificationCount() > 0) R.drawable.ic_notification_bell_new
                else R.drawable.ic_notification_bell,
                this
            )
        )
        // run is inline, so the return below leaves showPermissionDialog itself. The block's last
        // expression is the click-listener setup, which yields Unit, so the elvis branch at the
        // end runs only when permissionAcceptance is null.
        userLoginDetails.permissionAcceptance?.run {
            if (viewModel.isPermissionAccepted()) {
                proceedAfterPermission()
                return
            }

            val binding: PermissionDialogBinding =
                PermissionDialogBinding.inflate(LayoutInflater.from(this@BaseHomeActivity))

            val tvTitle: TextView = binding.tvTitle
            val scrollViewMessage: CustomScrollView = binding.scrollViewMsg
            val tvMessage: TextView = binding.tvMessage
            val cbAccept: CheckBox = binding.cbAccept
            val tvDone: TextView = binding.tvDone

            cbAccept.text = userLoginDetails.permissionAcceptance.buttonText
            tvTitle.text = userLoginDetails.permissionAcceptance.title

            // FROM_HTML_MODE_LEGACY is required on Android N and later, where the one-argument
            // fromHtml is deprecated; older versions only have that overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                tvMessage.text = Html.fromHtml(userLoginDetails.permissionAcceptance.message, Html.FROM_HTML_MODE_LEGACY)
            else
                tvMessage.text = Html.fromHtml(userLoginDetails.permissionAcceptance.message)

            // While the message is taller than the scroll view's visible area, the checkbox stays
            // hidden. The bottom-reached listener below reveals it, so the declaration cannot be
            // accepted without scrolling to the end. The heights are compared once the dialog is laid out.
            scrollViewMessage.post {
                // With a visible height of 600 px, content of 900 px and 16 px padding at top and
                // bottom, 600 < 932, so the checkbox is hidden until the bottom is reached.
                if (scrollViewMessage.height < scrollViewMessage.getChildAt(0).height + scrollViewMessage.paddingTop + scrollViewMessage.paddingBottom) {
                    cbAccept.visibility = View.GONE
                } else {
                    cbAccept.visibility = View.VISIBLE
                }
            }

            scrollViewMessage.setOnBottomReachedListener {
                cbAccept.visibility = View.VISIBLE
            }

            // When isForced is true, back and outside taps cannot dismiss the dialog, so Done with
            // the box checked is its only exit.
            val dialog = AlertDialog.Builder(this@BaseHomeActivity)
                .setCancelable(!userLoginDetails.permissionAcceptance.isForced)
                .setView(binding.root).create()
            try {
                // A transparent window lets the layout's own background and shape show; a failure
                // is logged and the dialog still appears.
                dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            } catch (e: Exception) {
                AppUtils.logException(e)
            }
            dialog.show()

            // Acceptance is persisted before the dialog closes and proceedAfterPermission runs; an
            // unchecked tap only shows a toast and leaves the dialog open.
            tvDone.setOnClickListener {
                if (cbAccept.isChecked) {
                    viewModel.setPermissionAccepted(true)
                    dialog.dismiss()
                    proceedAfterPermission()
                } else
                    Toast.makeText(
                        applicationContext,
                        getString(R.string.please_accept_the_declaration),
                        Toast.LENGTH_SHORT
                    ).show()
            }
        } ?: run {
            // Reached only when the user details have no declaration, so the home continues
            // without any dialog.
            proceedAfterPermission()
        }
    }

    /**
     * Acts only when toUpdate equals the YES value. On Lollipop and later with in-app update
     * enabled, the Play flow runs, immediate when isForceUpdate is true and flexible otherwise; in
     * every other case a version mismatch shows the store dialog.
     */
    fun handleForceUpdate(forcedUpdate: ForceUpdateModel.ForceUpdate) {
        if (forcedUpdate.toUpdate == AppConstants.YesNo.YES.value) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (forcedUpdate.isEnableInAppUpdate) {
                    try {
                        checkInAppUpdate(forcedUpdate.isForceUpdate)
                    } catch (e: Exception) {
                        AppUtils.logException(e)
                    }
                } else {
                    // The literal is passed as the local version name, so the store dialog appears
                    // whenever the server versionName is any other string.
                    if (isVersionDifferent("1.4.71.1", forcedUpdate.versionName))
                        showForceUpdateDialog(forcedUpdate)
                }
            } else {
                if (isVersionDifferent("1.4.71.1", forcedUpdate.versionName))
                    showForceUpdateDialog(forcedUpdate)
            }
        }
        // Cleared on every path, including toUpdate not being YES, so onResume stops requesting
        // the force-update check once one response has been handled.
        ValmeraApplication.isForceUpdateCheckPending = false
    }

    fun openChatList() {
        // Sends a chat/chatListOpen event onto the application's global socket bus for whatever
        // subscribes to it.
        val globalSocketEvent = GlobalSocketEvent("chat", "chatListOpen")
        (getBaseApplication() as ValmeraApplication).getGlobalSocketBus().send(globalSocketEvent)
    }

    /** The home's side drawer, opened from the home menu. */
    fun openHomeMenu() {
        getBindingInstance().drawerLayout.openDrawer(GravityCompat.START)
    }

    /** The position of the tab that shows this screen, or -1 when no tab does. */
    fun getTabIndex(screen: String, tabs: ArrayList<BottomTabs>): Int = tabs.indexOfFirst { it.screen == screen }

    /** An event of the chat socket, received while the home is in front; a home badges its tabs. */
    open fun onSocketEvent(event: GlobalSocketEvent?) {}

    /**
     * Live only between onStart and onStop; each onStart replaces it with a new subscription and
     * onStop disposes it, so at most one is active.
     */
    private var socketEvents: Disposable? = null

    override fun onStart() {
        super.onStart()
        // ofType drops every bus object that is not a GlobalSocketEvent, and observeOn moves
        // delivery to the main thread so onSocketEvent may touch views.
        socketEvents = (application as ValmeraApplication).globalSocketBus.toObservable()
            .ofType(GlobalSocketEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { onSocketEvent(it) }
    }

    override fun onStop() {
        // Disposed before super.onStop so no event reaches onSocketEvent while the home is hidden.
        socketEvents?.dispose()
        super.onStop()
    }

    /**
     * The search text listener forwards changes only while a listener is set; passing null makes
     * search text changes unhandled here.
     */
    fun setQueryListener(queryListener: SearchQueryListener?) {
        this.queryListener = queryListener
    }

    /**
     * Builds two parallel views of the user: a map pushed as the analytics client's profile and a
     * list of Survicate traits. Org fields are added only when organization details exist, and the
     * role-specific id depends on user type; types other than tutor, student and parent add none.
     */
    fun identifyUserAnalytics() {
        val map: HashMap<String, Any?> = HashMap()
        val attributeList: MutableList<com.survicate.surveys.traits.UserTrait> = ArrayList()
        val user: UserBaseModel = viewModel.getCurrentUser()
        map["Name"] = user.name
        attributeList += com.survicate.surveys.traits.UserTrait("name", user.name)
        // A null email becomes "" in the profile map, while the trait receives the raw value.
        map["Email"] = user.email ?: ""
        attributeList += com.survicate.surveys.traits.UserTrait("email", user.email)
        map["Phone"] = user.mobile
        attributeList += com.survicate.surveys.traits.UserTrait("phone", user.mobile)
        map["Identity"] = "${user.id}"
        map["Photo"] = if (user.imageUrl != null) user.imageUrl else ""
        val organization: OrganizationDetails? = viewModel.getDataManager().getOrganizationDetails()
        if (organization != null) {
            map["Org Code"] = organization.orgCode
            attributeList += com.survicate.surveys.traits.UserTrait("org_code", organization.orgCode)
            map["Org Id"] = organization.orgId
            attributeList += com.survicate.surveys.traits.UserTrait("org_id", "${organization.orgId}")
        }
        map["User Id"] = "${user.id}"
        attributeList += com.survicate.surveys.traits.UserTrait.UserId("${user.id}")
        map["User Type"] = "${user.type}"
        attributeList += com.survicate.surveys.traits.UserTrait("user_type", "${user.type}")
        when (user.type) {
            AppConstants.UserType.TUTOR.value -> {
                map["Tutor Id"] = "${viewModel.getCurrentTutorDetails().tutorId}"
                // The flag is the text "true" when premiumType is "premium", "false" for any other
                // value and "null" when premiumType is missing.
                map["isTutorPremium"] =
                    "${viewModel.getCurrentTutorDetails()?.premiumType?.contentEquals("premium")}"
                attributeList += com.survicate.surveys.traits.UserTrait(
                    "isTutorPremium",
                    "${viewModel.getCurrentTutorDetails()?.premiumType?.contentEquals("premium")}"
                )
            }
            AppConstants.UserType.STUDENT.value -> {
                map["Student Id"] = "${viewModel.getCurrentStudentDetails().studentId}"
            }
            AppConstants.UserType.PARENT.value -> {
                map["Parent Id"] = "${viewModel.getCurrentParentDetails().parentId}"
            }
            else -> {}
        }
        // Traits are set before the app_launch event is invoked at the end of the method.
        com.survicate.surveys.Survicate.setUserTraits(attributeList)
        // The profile, and below the push token, are sent only when AnalyticsManager returns a
        // client; an empty or null token is never sent.
        if (AnalyticsManager.getInstance().getClient(this) != null) {
            AnalyticsManager.getInstance().getClient(this)?.pushProfile(map)
        }

        if (!TextUtils.isEmpty(viewModel.getPushToken())) {
            if (AnalyticsManager.getInstance().getClient(this) != null) {
                AnalyticsManager.getInstance().getClient(this)
                    ?.pushFcmRegistrationId(viewModel.getPushToken(), true)
            }
        }

        com.survicate.surveys.Survicate.invokeEvent("app_launch")
    }

    /**
     * Tags crash reports and Firebase Analytics with the current user; any exception, such as
     * Crashlytics not being initialised, is logged and printed instead of crashing the home.
     */
    fun setCrashlyticsUser() {
        try {
            val user = viewModel.getCurrentUser()
            FirebaseCrashlytics.getInstance().setUserId("${user.id}")
            FirebaseCrashlytics.getInstance().setCustomKey("User Id", user.id)
            FirebaseCrashlytics.getInstance().setCustomKey("User Name", user.name)
            FirebaseCrashlytics.getInstance().setCustomKey("User Mobile", user.mobile)
            FirebaseCrashlytics.getInstance().setCustomKey("User Email", user.email)
            FirebaseCrashlytics.getInstance().setCustomKey("Org Code", OrgConfig.getOrgCode())
            FirebaseAnalytics.getInstance(this).setUserProperty("user_type", "${user.type}")
        } catch (e: Exception) {
            Logger.log(BaseHomeActivity::class.java.simpleName, "Crashlytics not initialized !!")
            e.printStackTrace()
        }
    }

    /**
     * Initialises Freshchat before reading and setting its user, then sets role properties,
     * notification settings and the push token; each call goes through Freshchat.getInstance on
     * the application context.
     */
    fun initFreshchat() {
        val freshchatConfig = FreshchatConfig(FreshchatKeys.getAppId(), FreshchatKeys.getAppKey())
        freshchatConfig.setDomain("msdk.in.freshchat.com")
        freshchatConfig.setCameraCaptureEnabled(true)
        freshchatConfig.setGallerySelectionEnabled(true)
        Freshchat.getInstance(applicationContext).init(freshchatConfig)
        val freshchatUser = Freshchat.getInstance(applicationContext).user
        val user = viewModel.getCurrentUser()
        freshchatUser.setFirstName(user.name)
        freshchatUser.setEmail(user.email)
        val organization = viewModel.getCurrentOrganization()
        val countryIso = organization?.countryISO ?: ""
        // Runs only for a non-null mobile whose length passes isGreaterThan(2). substring(2) drops
        // the first two characters, so "911234567890" is sent as "1234567890" with "+" plus
        // countryISO as the code, or just "+" when there is no organization.
        if (user.mobile != null && user.mobile.length.isGreaterThan(2)) {
            freshchatUser.setPhone("+$countryIso", user.mobile.substring(2))
        }
        try {
            // MethodNotAllowedException from setUser or setUserProperties is logged and the setup
            // continues.
            Freshchat.getInstance(applicationContext).setUser(freshchatUser)
        } catch (e: MethodNotAllowedException) {
            AppUtils.logException(e)
        }
        val userProperties = mutableMapOf<String, String>()
        userProperties["userId"] = "${user.id}"
        userProperties["orgId"] = OrgConfig.getOrgId()
        userProperties["orgCode"] = OrgConfig.getOrgCode()
        userProperties["userImageUrl"] = user.imageUrl ?: ""
        userProperties["userType"] = "${user.type}"
        // Unlike identifyUserAnalytics, guests also get an id property here.
        when (user.type) {
            AppConstants.UserType.TUTOR.value -> {
                userProperties["tutorId"] = "${viewModel.getCurrentTutorDetails().tutorId}"
                userProperties["isTutorPremium"] =
                    "${viewModel.getCurrentTutorDetails().premiumType?.contentEquals("premium")}"
            }
            AppConstants.UserType.STUDENT.value -> {
                userProperties["studentId"] = "${viewModel.getCurrentStudentDetails().studentId}"
            }
            AppConstants.UserType.PARENT.value -> {
                userProperties["parentId"] = "${viewModel.getCurrentParentDetails().parentId}"
            }
            AppConstants.UserType.GUEST.value -> {
                userProperties["guestId"] = "${viewModel.getCurrentGuestDetails().guestId}"
            }
            else -> {}
        }

        try {
            Freshchat.getInstance(applicationContext).setUserProperties(userProperties)
        } catch (e: MethodNotAllowedException) {
            AppUtils.logException(e)
        }

        val notificationConfig = FreshchatNotificationConfig()
                .setNotificationSoundEnabled(true)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(R.drawable.ic_notification)
                .setPriority(1)
        Freshchat.getInstance(applicationContext).setNotificationConfig(notificationConfig)

        val pushToken = viewModel.getPushToken()
        // The token is registered only when non-null; an empty string would still be passed.
        if (pushToken != null)
            Freshchat.getInstance(this).setPushRegistrationToken(pushToken)
    }

    /**
     * Acts only for tutors; every other user type is left unregistered with Intercom.
     */
    fun initIntercom() {
        if (viewModel.getCurrentUser().type == AppConstants.UserType.TUTOR.value) {
            val tutorLoginDetails: TutorLoginDetails = viewModel.getCurrentTutorDetails()
            val attrs: HashMap<String, Any?> = HashMap<String, Any?>()
            attrs["Image"] = if (tutorLoginDetails.user.imageUrl == null) "" else tutorLoginDetails.user.imageUrl
            // Org fields and the store link are attached only when organization details exist.
            if (viewModel.getOrganizationDetails() != null) {
                attrs["Org Code"] = viewModel.getOrganizationDetails()?.orgCode
                attrs["Org Id"] = viewModel.getOrganizationDetails()?.orgId
                attrs["Android App Link"] = getString(
                    R.string.app_link_header
                ) + this.packageName
            }
            attrs["User Type"] = "${tutorLoginDetails.user.type}"
            attrs["Tutor Id"] = "${viewModel.getCurrentTutorDetails().tutorId}"
            attrs["isTutorPremium"] =
                "${viewModel.getCurrentTutorDetails().premiumType?.contentEquals("premium")}"
            // premiumExpiry is formatted with the global DateUtils.dateFormat, which onResume
            // reloads from preferences, so the text depends on whether that has already run.
            attrs["premiumExpiry"] = StringUtils.formatTimestamp(
                viewModel.getCurrentTutorDetails().premiumExpiry.toLong(),
                DateUtils.dateFormat
            )
            val userAttributes: UserAttributes = UserAttributes.Builder()
                .withUserId("${tutorLoginDetails.user.id}")
                .withEmail(tutorLoginDetails.user.email)
                .withName(tutorLoginDetails.user.name)
                .withPhone(tutorLoginDetails.user.mobile)
                .withCustomAttributes(attrs)
                .build()
            val registration: Registration =
                Registration.create().withUserId("${tutorLoginDetails.user.id}")
            // The identified user is registered before updateUser so the attributes are applied to
            // that user.
            Intercom.client().registerIdentifiedUser(registration)
            Intercom.client().updateUser(userAttributes)
            val pushToken = viewModel.getPushToken()
            if (pushToken != null)
                IntercomPushClient().sendTokenToIntercom(application, pushToken)
        }
    }

    fun setupSearchView() {
        try {
            // search_src_text is the SearchView's inner text field; if it cannot be found or
            // recoloured the error is logged and the rest of the setup still runs.
            val searchEditText: EditText =
                getBindingInstance().searchView.findViewById(R.id.search_src_text)
            searchEditText.setTextColor(ContextCompat.getColor(this, R.color.white))
        } catch (e: Exception) {
            AppUtils.logException(e)
        }
        getBindingInstance().btnAllBatches.setOnClickListener {
            startActivity(AllBatchesActivity.createIntent(this, 0))
        }
        getBindingInstance().searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener{
            // Returning false leaves submit handling to SearchView's default behaviour.
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // With a listener set, the current page's title and the text are forwarded, for
                // example ("Batches", "math"), and true marks the change handled; without one,
                // false is returned.
                if (queryListener != null) {
                    queryListener?.onQueryChanged(pagerAdapter.getPageTitle(getBindingInstance().viewPager.currentItem).toString(), newText)
                    return true
                }
                return false
            }
        })
        // Closing the search shows the container again; returning false keeps SearchView's default
        // close behaviour.
        getBindingInstance().searchView.setOnCloseListener {
            getBindingInstance().searchContainer.visibility = View.VISIBLE
            false
        }
        getBindingInstance().searchView.setOnSearchClickListener {
            // The container is hidden only when the click actually expanded the search view.
            if (!getBindingInstance().searchView.isIconified) {
                getBindingInstance().searchContainer.visibility = View.GONE
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 70 is the request code passed for immediate updates in onResume and checkInAppUpdate;
        // the flexible flow's 69 gets no handling here.
        if (requestCode == 70) {
            // If the immediate update is cancelled or fails, request it again.
            if (resultCode != RESULT_OK) {
                checkInAppUpdate(true)
            }
        }
    }

    /**
     * Back first closes an open drawer, then returns to the first bottom tab if another tab is
     * selected, and only then leaves the screen. With tabs [home, chat] and chat selected, one
     * back selects home and the next uses the default handling.
     */
    override fun onBackPressed() {
        try {
            if (getBindingInstance().drawerLayout.isDrawerOpen(GravityCompat.START)) {
                getBindingInstance().drawerLayout.closeDrawers()
            } else if (getBottomTabs()?.size.isGreaterThan(0)) {
                try {
                    val bottomTabs = getBottomTabs()
                    // Tab screens are compared through AppConstants.TabScreen names, ignoring
                    // case.
                    if (bottomTabs != null && !AppConstants.TabScreen.getInstance(
                            getBindingInstance().bottomNavigation.selectedItemId
                        ).getName().equals(bottomTabs[0].screen, true)
                    ) {
                        getBindingInstance().bottomNavigation.selectedItemId =
                            AppConstants.TabScreen.getInstance(bottomTabs[0].screen).value
                    } else {
                        super.onBackPressed()
                    }
                } catch (e: Exception) {
                    // An error while switching tabs is logged and the back press is consumed
                    // without leaving the screen.
                    AppUtils.logException(e)
                }
            } else {
                super.onBackPressed()
            }
        } catch (e: Exception) {
            // Any other failure falls back to the default back handling so back keeps working.
            e.printStackTrace()
            super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        // The block runs only while appUpdateManager is still null, so a later checkInAppUpdate or
        // dialog creating one stops these checks in this instance.
        if (appUpdateManager == null) {
            appUpdateManager = AppUpdateManagerFactory.create(this)

            appUpdateManager?.appUpdateInfo?.addOnSuccessListener { appUpdateInfo: AppUpdateInfo ->
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
                ) {
                    (application as ValmeraApplication).isSessionActive = false
                    (application as ValmeraApplication).isSessionResumed = false
                    try {
                        appUpdateManager?.startUpdateFlowForResult(
                            appUpdateInfo,
                            AppUpdateType.IMMEDIATE,
                            this,
                            70
                        )
                    } catch (e: IntentSender.SendIntentException) {
                        AppUtils.logException(e)
                    }
                } else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                    // A flexible update that finished downloading while the app was away shows the
                    // restart prompt.
                    showUpdateDownloadedDialog()
                }
            }
        }
        // Stays true until handleForceUpdate runs, so failed or empty responses lead to another
        // check on the next resume.
        if (ValmeraApplication.isForceUpdateCheckPending) {
            viewModel.checkForceUpdate(OrgConfig.getOrgCode(), "1.4.71.1")
        }
        viewModel.fetchOrgSettings(OrgConfig.getOrgCode())
        viewModel.fetchHomeData()
        viewModel.fetchUnreadCount()
        // DateUtils formats are global; a null preference keeps the current format.
        DateUtils.dateFormat = viewModel.getAppPreferences().getDateFormat() ?: DateUtils.dateFormat
        DateUtils.timeFormat = viewModel.getAppPreferences().getTimeFormat() ?: DateUtils.timeFormat
    }

    /**
     * Chooses the text and icon by priority: no network wins, then the two maintenance modes
     * matched against message, then the generic error. Only message selects the case; error and
     * title are handed back unchanged when retrying.
     */
    override fun showRetryLayout(error: Bundle?, title: String?, message: String?) {
        findViewById<View>(co.valmera.app.R.id.ll_retry_layout_new).visibility = View.VISIBLE
        var errorTitle = getString(R.string.something_went_wrong_exclamation)
        var errorMessage = getString(R.string.sorry_this_page_cannot_be_loaded_properly)
        var image = R.drawable.ic_something_went_wrong
        when {
            // For example, offline with message equal to UPDATE_MODE still shows the connection
            // problem.
            !isNetworkConnected() -> {
                errorTitle = getString(R.string.connection_problem)
                errorMessage = getString(R.string.looks_like_your_internet_connection_is_down)
                image = R.drawable.ic_connection_error
            }
            message == AppConstants.MaintenanceMode.UPDATE_MODE.value -> {
                errorTitle = getString(R.string.update_mode_on)
                errorMessage = getString(R.string.we_are_currently_working_to_make_your_app_bigger_and_better)
                image = R.drawable.ic_update_mode
            }
            message == AppConstants.MaintenanceMode.INTERRUPTION.value -> {
                errorTitle = getString(R.string.pardon_the_interruption)
                errorMessage = getString(R.string.your_app_is_under_repair_rest_assured_our_team_is_working)
                image = R.drawable.ic_pardon_interruption
            }
        }

        getBindingInstance().retryLayout.tvTitle.text = errorTitle
        getBindingInstance().retryLayout.tvMessage.text = errorMessage
        getBindingInstance().retryLayout.ivIcon.setImageResource(image)
        // The offline download button appears only when that feature is enabled.
        getBindingInstance().retryLayout.btnOfflineDownload.visibility = viewModel.isOfflineDownloadEnabled().toVisibility()
        // The FAB stays hidden while the retry layout is shown and returns when retry is tapped.
        getBindingInstance().fab.hide()
        getBindingInstance().retryLayout.btnRetry.setOnClickListener {
            getBindingInstance().fab.show()
            getBindingInstance().retryLayout.root.visibility = View.GONE
            // Refetching user details emits to the user-details observer, which runs the
            // permission flow again before the failed call is retried.
            viewModel.fetchUserDetails()
            viewModel.retryApiCall(error, title)
        }
        getBindingInstance().retryLayout.btnOfflineDownload.setOnClickListener {
            startActivity(Intent(this, OfflineDownloadActivity::class.java))
        }
    }

    fun setupToolbar() {
        setSupportActionBar(getBindingInstance().toolbar)
    }

    /**
     * The order matters where steps depend on each other: the toolbar becomes the action bar and
     * the drawer binding is set before setupDrawerActivity uses them, and drawer items follow that
     * setup.
     */
    fun setupHome() {
        setCrashlyticsUser()
        initFreshchat()
        identifyUserAnalytics()
        setupToolbar()
        val drawerBinding: CommonDrawerBinding = getBindingInstance().llCommonDrawer
        setBinding(drawerBinding)
        setupDrawerActivity(getBindingInstance().drawerLayout, getBindingInstance().toolbar)
        setupDrawerItems()
        setupSearchView()

        getBindingInstance().ivNotification.setOnClickListener {

            // The bell is reset and notifications marked seen before the panel opens. The click
            // event is tracked only when the current page has a title, lowercased, so "Batches"
            // becomes "batches", with the tutor id added for tutors.
            getBindingInstance().ivNotification.setImageDrawable(AppUtils.getDrawable(R.drawable.ic_notification_bell, this))
            viewModel.markNotificationsSeen()
            val hashMap = HashMap<String, Any?>()
            val pageTitle = pagerAdapter.getPageTitle(
                getBindingInstance().viewPager.currentItem
            )
            if (pageTitle != null) {
                hashMap["screen_name"] = pageTitle.toString().lowercase()
                if (viewModel.isTutorUser()) {
                    hashMap["tutor_id"] = viewModel.getAppPreferences().getTutorId()
                }
                AnalyticsTracker.trackEvent(
                    "notification_icon_click",
                    hashMap, this@BaseHomeActivity
                )
            }

            startActivity(
                Intent(
                    getViewContext(),
                    NotificationPanelActivity::class.java
                )
            )
        }

        getBindingInstance().fab.setOnClickListener {
            onFabAction()
        }
        // A null tint list makes the bottom navigation show its icons in their own colours.
        getBindingInstance().bottomNavigation.itemIconTintList = null
        // User details are requested before the observers are registered; LiveData hands its
        // latest value to a new observer once it becomes active, so an early response still
        // reaches it.
        viewModel.fetchUserDetails()
        trackInstallReferrer()
        observeViewModel2()
    }

    /**
     * Creates a new update manager on each call. The flow starts only when an update is available
     * and the requested type is allowed: immediate uses code 70 and clears the session flags
     * first, flexible uses 69 and relies on installStateListener for completion.
     */
    fun checkInAppUpdate(isImmediate: Boolean) {
        try {
            appUpdateManager = AppUpdateManagerFactory.create(this)
            if (!isImmediate) {
                appUpdateManager?.registerListener(installStateListener)
            }
            appUpdateManager?.appUpdateInfo?.addOnSuccessListener { appUpdateInfo: AppUpdateInfo ->
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                    appUpdateInfo.isUpdateTypeAllowed(if (isImmediate) AppUpdateType.IMMEDIATE else AppUpdateType.FLEXIBLE)
                ) {
                    try {
                        if (isImmediate) {
                            (application as ValmeraApplication).isSessionActive = false
                            (application as ValmeraApplication).isSessionResumed = false
                        }
                        appUpdateManager?.startUpdateFlowForResult(
                            appUpdateInfo,
                            if (isImmediate) AppUpdateType.IMMEDIATE else AppUpdateType.FLEXIBLE,
                            this,
                            if (isImmediate) 70 else 69
                        )
                    } catch (e: IntentSender.SendIntentException) {
                        AppUtils.logException(e)
                    }
                }
            }
        } catch (e: Exception) {
            AppUtils.logException(e)
        }
    }


    fun clearSearch() {
        // Clears the query without submitting, drops focus and collapses the view back to its
        // icon.
        getBindingInstance().searchView.setQuery("", false)
        getBindingInstance().searchView.clearFocus()
        getBindingInstance().searchView.isIconified = true
    }

    /**
     * Non-cancelable when isForceUpdate is true, so the Update button, which opens the store
     * listing, is the only way out.
     */
    fun showForceUpdateDialog(forcedUpdate: ForceUpdateModel.ForceUpdate) {
        val dialog = AlertDialog.Builder(this)
                .setTitle(forcedUpdate.title)
                .setMessage(forcedUpdate.message)
                .setCancelable(!forcedUpdate.isForceUpdate)
                .setPositiveButton(getString(R.string.update)) { _, _ ->
                    openStoreListing()
                }.create()
        dialog.show()
    }

    fun getPagerAdapter(): BatchDetailPagerAdapter {
        return pagerAdapter
    }

    fun showUpdateDownloadedDialog() {
        // Creates a manager on demand so the Restart button always has one to call completeUpdate
        // on.
        if (appUpdateManager == null)
            appUpdateManager = AppUpdateManagerFactory.create(this)

        try {
            // Unregistering first keeps the listener from showing this prompt again for the same
            // download; Restart installs the downloaded update, while Cancel just closes the
            // dialog.
            appUpdateManager?.unregisterListener(installStateListener)
            val dialog = AlertDialog.Builder(this)
                    .setTitle(getString(R.string.update_downloaded))
                    .setMessage(getString(R.string.please_restart_app_to_update))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.restart)) { _, _ ->
                        appUpdateManager?.completeUpdate()
                    }
                    .setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
                        dialog.dismiss()
                    }.create()
            dialog.show()
        } catch (e: Exception) {
            AppUtils.logException(e)
        }

    }
    /**
     * Returns the index of the first tab whose screen matches, ignoring case. Tabs with a null
     * screen are skipped, and an empty list or no match gives -1.
     */
    fun findTabIndex(screen: String, mTabs: List<BottomTabs>): Int {
        // The index is incremented before the comparison, so the first tab is 0: tabs [home, Chat]
        // with screen "chat" give 1.
        var index = -1

        for (tabs in mTabs) {
            index++
            if (tabs.screen != null && tabs.screen.equals(screen, true)) {
                return index
            }
        }

        return -1
    }
}
