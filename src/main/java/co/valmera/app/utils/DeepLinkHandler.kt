package co.valmera.app.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.jwplayer.HelpVideoData
import co.valmera.app.ui.common.aboutus.CommonRefreshWebViewActivity
import co.valmera.app.ui.common.chatV2.FeedbackActivity
import co.valmera.app.ui.common.freeresources.FreeResourcesActivity
import co.valmera.app.ui.common.loginV2.LoginRegistrationActivity
import co.valmera.app.ui.common.videostore.courseListing.CourseListingActivity
import co.valmera.app.ui.common.notifications.recieve.NotificationPanelActivity
import co.valmera.app.ui.common.offline.download.OfflineDownloadActivity
import co.valmera.app.ui.tutor.enquiry.list.EnquiriesActivity
import co.valmera.app.ui.tutor.feemanagement.PaymentsActivity
import co.valmera.app.ui.student.onboardingKyc.StudentKycActivity
import co.valmera.app.ui.tutor.smsrecharge.SmsRechargeActivity
import co.valmera.app.ui.tutor.couponManagement.couponListing.CouponListing
import co.valmera.app.ui.common.liveClasses.AgoraLiveClassesActivity

/**
 * Opens the screen a deep link names. Links come from the backend (drawer items, cards,
 * notifications) and from the app itself; model.screen names the screen, the params carry its
 * arguments.
 */
object DeepLinkHandler {

    private var userId: String? = null

    /** The signed-in user whose links are opened, kept for links that carry a user. */
    @JvmStatic
    fun setUserId(id: String) {
        userId = id
    }

    /** The intent for a link's screen, or null when this app has no such screen. */
    @JvmStatic
    fun getDeeplinkIntent(context: Context, model: DeeplinkModel): Intent? = when (model.screen) {
        "UTIL_LOGIN_REGISTRATION" -> LoginRegistrationActivity.createIntent(context, model.paramTwo)
        "UTIL_BROWSER" -> model.paramOne?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
        "SCREEN_NOTIFICATIONS" -> Intent(context, NotificationPanelActivity::class.java)
        "SCREEN_MATERIAL", "SCREEN_FREE_RESOURCES" -> Intent(context, FreeResourcesActivity::class.java)
        "SCREEN_FEEDBACK" -> Intent(context, FeedbackActivity::class.java)
        // A chat's conversation: paramOne in a push (whose paramTwo is its user, paramFour the sending device), paramFour in an app link.
        "CHAT_DETAILS" -> (if (model.paramSource == "PARAM_IS_FROM_ON_APP_LINK") model.paramFour else model.paramOne)?.let {
            Intent(context, co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity::class.java).putExtra("PARAM_CONVERSATION_ID", it)
                .apply { model.paramSource?.let { source -> putExtra("PARAM_IS_FROM_ON_APP_LINK", source) } } }
        "SCREEN_PAYMENTS" -> Intent(context, PaymentsActivity::class.java)
        "SCREEN_ENQUIRY", "SCREEN_ENQUIRIES" -> Intent(context, EnquiriesActivity::class.java)
            .putExtra("PARAM_ENQUIRY_ID", model.paramOne)
        "SCREEN_SMS_RECHARGE" -> Intent(context, SmsRechargeActivity::class.java)
        "SCREEN_OFFLINE_DOWNLOADS" -> Intent(context, OfflineDownloadActivity::class.java)
        "SCREEN_KYC_SURVEY" -> Intent(context, StudentKycActivity::class.java)
            .putExtra("PARAM_SURVEY_ID", model.paramOne).putExtra("PARAM_SCREEN_BLOCKED", model.paramTwo)
        "UTIL_WEB_VIEW" -> model.paramOne?.let { Intent(context, CommonRefreshWebViewActivity::class.java).putExtra("PARAM_URL", it) }
        "COUPON_CREATE", "SCREEN_COUPONS" -> Intent(context, CouponListing::class.java)
        "COUPON_HELP" -> Intent(context, co.valmera.app.ui.tutor.couponManagement.couponHelp.CouponHelp::class.java)
        "COUPON_SHARE" -> Intent(context, co.valmera.app.ui.tutor.couponManagement.couponShare.CouponShare::class.java)
        // The coupon list's help link: the same four steps, in the app.
        "UTIL_WEBVIEW" -> if (model.paramOne == "http://couponhelp.example/") getDeeplinkIntent(context, DeeplinkModel().apply { screen = "COUPON_HELP" })
            else model.paramOne?.let { Intent(context, CommonRefreshWebViewActivity::class.java).putExtra("PARAM_URL", it) }
        "STORE_COURSES" -> Intent(context, CourseListingActivity::class.java).putExtra("PARAM_TAB_CATEGORY_ID", model.paramOne ?: "")
            .putExtra("PARAM_QUERY_PARAM", model.paramTwo ?: "").putExtra("PARAM_TAB_CATEGORY_NAME", model.paramThree)
        "COURSE_DETAILS" -> model.paramOne?.toIntOrNull()?.let {
            Intent(context, co.valmera.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity::class.java)
                .putExtra("PARAM_COURSE_ID", it).putExtra("PARAM_COURSE_NAME", model.paramTwo).putExtra("PARAM_CLICKED_SOURCE", model.paramSource)
        }
        "COURSE_FACULTY" -> Intent(context, co.valmera.app.ui.common.videostore.batchdetail.faculties.StoreFacultiesActivity::class.java)
            .putExtra("param_course_id", model.paramOne?.toIntOrNull() ?: -1)
        "SCREEN_ONLINE_BATCH_SETTINGS" -> Intent(context, co.valmera.app.ui.common.videostore.batchdetail.settings.OnlineBatchSettingsActivity::class.java)
            .putExtra("PARAM_BATCH_CODE", model.paramOne)
        "SCREEN_GO_LIVE" -> AgoraLiveClassesActivity.createCourseIntent(context, AppConstants.EntityType.MULTIPLE_COURSE.value.toString(), model.paramOne, null, model.paramTwo, null, "deeplink")
        "SCREEN_LIVE_CLASS" -> model.paramOne?.let { AgoraLiveClassesActivity.createParamListIntent(context, it, "deeplink") }
        // A student joins a live class in progress: paramOne is the class's session id.
        "SCREEN_JOIN_LIVE_CLASS" -> model.paramOne?.toIntOrNull()?.let { co.valmera.app.ui.live.GoLiveActivity.intent(context, it, true, "0", false) }
        "SCREEN_JOIN_LIVE_SESSION" -> model.paramOne?.let { co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity.createIntent(context, false, it, true, null, "deeplink", false, 0, screenType = "SCREEN_NOTIFICATIONS") }
        // A tutor's batch opens on the tab the link names; a student's or parent's at its tests, their batch screen.
        "SCREEN_BATCH_DETAILS" -> if ((context.applicationContext as co.valmera.app.ValmeraApplication).appComponent.dataManager().userType == "TUTOR")
            Intent(context, co.valmera.app.ui.tutor.batchdetails.BatchDetailsActivity::class.java).putExtra("PARAM_BATCH_CODE", model.paramOne).putExtra("PARAM_BATCH_TAB_NAME", model.paramTwo)
            else Intent(context, co.valmera.app.ui.student.tests.BatchTestsActivity::class.java).putExtra("PARAM_BATCH_CODE", model.paramOne)
        "SCREEN_CREATE_NOTIFICATION" -> Intent(context, co.valmera.app.ui.common.notifications.create.CreateNotificationsActivity::class.java)
            .putExtra("PARAM_NOTIFICATION_TITLE_TEXT", model.paramOne).putExtra("PARAM_NOTIFICATION_DETAIL_TEXT", model.paramTwo)
            .putExtra("PARAM_NOTIFICATION_BANNER_IMAGE_URL", model.paramThree)
        // The store: a parent category's categories when the link names one, else every course.
        "SCREEN_STORE" -> model.paramOne?.toIntOrNull()?.let { co.valmera.app.ui.common.videostore.categoryListing.CategoryListingActivity.createIntent(context, it, model.paramSource) }
            ?: Intent(context, CourseListingActivity::class.java).putExtra("PARAM_TAB_CATEGORY_ID", "").putExtra("PARAM_QUERY_PARAM", "")
        "SCREEN_MARKETING_COLLATERAL" -> Intent(context, co.valmera.app.ui.tutor.grow.common.MarketingCollateralActivity::class.java)
            .putExtra("PARAM_SCREEN_POSITION", model.paramOne).putExtra("PARAM_CATEGORY_INFO", model.paramTwo)
        // The store's web page: a link to it, or a course's overview page (the home's course card).
        "SCREEN_STORE_WEB", "COURSE_OVERVIEW_WEBVIEW" -> model.paramOne?.let { co.valmera.app.ui.common.videostore.webview.StoreWebViewActivity.createIntent(context, it, model.paramTwo?.toIntOrNull() ?: 0) }
        // A student joins a batch by its code (paramOne, when the link has one) in the home's dialog.
        "SCREEN_JOIN_BATCH" -> Intent(context, co.valmera.app.ui.student.home.StudentHomeActivity::class.java).putExtra("OPEN_BATCH_REQUEST", model.paramOne)
        else -> null
    }

    /**
     * Opens an org's help video. HelpVideoData names only the screen type and the button text, with
     * no video to play, so nothing opens and false comes back.
     */
    @JvmStatic
    fun openHelpVideo(context: Context, video: HelpVideoData?): Boolean {
        Logger.d("DeepLinkHandler", "No help video to open for ${video?.type}")
        return false
    }

    /**
     * Opens a link's screen for a user of the given AppConstants.UserType value (null: the
     * signed-in user). Returns false for a screen this app has not got.
     */
    @JvmStatic
    @JvmOverloads
    fun openDeeplink(context: Context, model: DeeplinkModel, userType: Int? = null): Boolean {
        if (model.screen == "SCREEN_JOIN_BATCH" && context is co.valmera.app.ui.student.home.StudentHomeActivity) {
            context.showBatchCodeDialog(model.paramOne)
            return true
        }
        // Logging out is the home's work, as its drawer does it.
        if (model.screen == "UTIL_LOGOUT" && context is co.valmera.app.ui.common.drawer.DrawerBaseActivity) {
            context.basePresenter.attachView(context)
            context.basePresenter.logout2(false)
            return true
        }
        val intent = getDeeplinkIntent(context, model) ?: run {
            Logger.d("DeepLinkHandler", "No screen for ${model.screen} (user type $userType)")
            return false
        }
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        return true
    }

    /** Opens the org's help and support (its button's link) for a user of the given type. */
    @JvmStatic
    fun openHelpAndSupport(context: Context, helpAndSupport: co.valmera.app.data.model.dynamiccards.CTAModel?, userType: Int?): Boolean =
        helpAndSupport?.deeplink?.let { openDeeplink(context, it, userType) } ?: false
}
