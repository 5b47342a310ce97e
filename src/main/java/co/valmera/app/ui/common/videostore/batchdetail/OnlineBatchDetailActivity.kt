/*
 * Shows one online course as a tabbed screen: an overview page always sits at position 0, followed
 * by content, announcements, students, updates or live tabs chosen from the batch tab settings,
 * plus bottom sheets for sharing, state selection, owner options and installment alerts.
 * CoursePresenter drives it through CourseView callbacks. onOverviewLoaded stores metaData and
 * overViewModel, which the sheet, payment and analytics methods then read, and the tab-settings
 * callbacks build the toolbar and pager. A purchase runs from trackPurchaseClick to
 * proceedToPayment, then through order, cart or gateway callbacks, and ends in a payment activity
 * whose result comes back in onActivityResult. Coupon, order and installment fields are shared
 * across all of these steps.
 */
package co.valmera.app.ui.common.videostore.batchdetail

import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager

import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.batch.settings.BatchTabsOrderSettings
import co.valmera.app.data.model.bundlerecommendation.DataCart
import co.valmera.app.data.model.bundlerecommendation.GatewaysPayloadResponse
import co.valmera.app.data.model.bundlerecommendation.SignedPayloadData
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.notices.history.NoticeHistoryItem
import co.valmera.app.data.model.videostore.categories.CategoryResponseModel
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.data.model.videostore.overview.CourseMaxCouponModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.aboutus.CommonWebViewActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.recommendcourse.RecommendBundleCourseActivity
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.ui.common.videostore.batchdetail.overview.permissions.CourseResellPermissionsActivity
import co.valmera.app.ui.common.videostore.editCourse.EditCourseActivity
import co.valmera.app.ui.tutor.batchdetails.announcements.view.AnnouncementPreviewActivity
import co.valmera.app.ui.tutor.batchdetails.students.BatchStudentFragment
import co.valmera.app.ui.tutor.batchdetails.students.StudentsFragment

import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson

import co.valmera.app.data.funnel.FunnelEvent
import co.valmera.app.data.analytics.common.logger.AnalyticsLogger
import co.valmera.app.data.DataManager
import co.valmera.app.data.analytics.events.AnalyticsTracker
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.common.live.LiveClassesFragment
import co.valmera.app.ui.common.utils.isEnabled
import co.valmera.app.ui.common.extensions.isNotNullOrEmpty
import co.valmera.app.ui.common.utils.isNullOrZero
import co.valmera.app.ui.common.utils.isSet
import co.valmera.app.ui.common.utils.isTrue
import co.valmera.app.ui.common.utils.adapter.BatchDetailPagerAdapter
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialog
import co.valmera.app.ui.common.store.course.CourseView
import co.valmera.app.ui.common.store.course.CoursePresenter
import co.valmera.app.ui.attachment.download.CourseContentFragment
import co.valmera.app.ui.common.store.course.content.CourseContentListener
import co.valmera.app.ui.common.store.course.updates.BatchUpdatesFragment
import co.valmera.app.ui.common.videostore.batchdetail.overview.InstallmentBottomSheet
import co.valmera.app.ui.common.videostore.overview.adapters.StateListAdapter
import co.valmera.app.ui.common.store.course.overview.share.ShareAppsAdapter
import co.valmera.app.ui.common.store.course.overview.CourseOverviewFragment
import co.valmera.app.ui.common.store.course.overview.CourseOverviewListener
import co.valmera.app.ui.tutor.batch.notices.list.BatchAnnouncementsFragment
import co.valmera.app.ui.tutor.batch.tabs.BatchTabFragment
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.StringUtils
import co.valmera.app.utils.Logger
import co.valmera.app.utils.DeepLinkHandler
import co.valmera.app.utils.ShareHelper
import co.valmera.app.utils.ImageLoader
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.utils.events.CourseDeletedEvent
import co.valmera.app.utils.events.ScreenExitEvent

import java.util.ArrayList
import java.util.Locale

import javax.inject.Inject

/**
 * The activity implements the course view and a listener interface for each fragment, adapter and
 * sheet it hosts, so those components call back into it directly. Several callbacks from the
 * students and tabs interfaces are deliberately empty at the end of the class.
 */
class OnlineBatchDetailActivity : BaseActivity(), CourseView,
    CourseOverviewListener, CourseContentListener,
    BatchAnnouncementsFragment.Listener, BatchTabFragment.Listener, StudentsFragment.Listener, BatchUpdatesFragment.Listener,
    ShareAppsAdapter.Listener, InstallmentBottomSheet.Listener{

    /**
     * Read from PARAM_COURSE_ID in onCreate, with -1 as the getIntExtra default. It is the key for
     * every presenter call, analytics map and relaunch intent in this class.
     */
    var courseId: Int = -1
    /**
     * Starts as the intent extra and is replaced in onOverviewLoaded by the loaded course name,
     * which can be null. The analytics maps call courseName.toString(), so a null name is sent as
     * the text "null".
     */
    var courseName: String? = null
    /**
     * True only when this instance was started by restartAfterPurchase. onOverviewLoaded sets it
     * back to false right before showing the success sheet, so that sheet appears at most once per
     * instance.
     */
    var coursePurchased: Boolean = false
    /**
     * These three texts are for the installment success dialog. They come from intent extras, or
     * are copied from successfulPaymentInfo before a payment screen opens. restartAfterPurchase
     * forwards them to the next instance, where a non-null heading and subtext make
     * showPaymentSuccess choose the installment dialog.
     */
    var installmentHeading: String? = null
    var installmentSubText: String? = null
    var installmentButtonText: String? = null
    /**
     * Comes from PARAM_COURSE_SHOW_SHARE and is never cleared here. While it is true, every
     * overview load opens the social-link share sheet, as long as the course enables share
     * objects.
     */
    var showShareOnLoad: Boolean = false
    /**
     * Reported to onRazorpaySuccess after a successful payment. It is written by the checkbox
     * listener and read again from the checkbox when Continue is pressed, so the state at Continue
     * is what counts.
     */
    var defaultStateChecked = false

    // The {ViewPagerAdapter} responsible for adding all the fragments required by this activity view pager
    var pagerAdapter: BatchDetailPagerAdapter? = null
    /**
     * Each fragment reference is reassigned when its tab is set up, either to the instance
     * returned by findFragment or to a new one. A reference stays null when its tab is not in the
     * pager, and the safe calls elsewhere then do nothing.
     */
    var overviewFragment: CourseOverviewFragment? = null
    var contentFragment: CourseContentFragment? = null
    var announcementsFragment: BatchAnnouncementsFragment? = null
    var studentsFragment: BatchStudentFragment? = null
    var updatesFragment: BatchUpdatesFragment? = null
    var liveFragment: LiveClassesFragment? = null

    /**
     * Replaced only when a tab-settings callback delivers a non-empty tab list, which is sorted in
     * place by order. While it is null, setupViewPager falls back to the content, announcements
     * and students tabs.
     */
    var batchTabsSettings: BatchTabsOrderSettings? = null
    /**
     * optionsSheet and stateSheet are rebuilt on each overview load from the metaData and
     * overViewModel current at that moment.
     */
    var optionsSheet: BottomSheetDialog? = null
    /**
     * Set together with overViewModel in onOverviewLoaded. Both stay null until the first load,
     * which is why every read of them here goes through safe calls.
     */
    var metaData: GetOverviewModel.MetaData? = null
    var overViewModel: GetOverviewModel.OverViewModel? = null
    var stateSheet: BottomSheetDialog? = null
    var shareSheet: BottomSheetDialog? = null

    companion object {}

    /**
     * Assigned only when showShareSheet builds its own sheet. The adapter reports icon taps back
     * through onShareAppClick.
     */
    lateinit var shareCourseAdapter: ShareAppsAdapter
    /**
     * Set through setShareState. When isEnabled() reports it as on, the next overview load opens
     * the share sheet and then sets it to AppConstants.YesNo.NO.
     */
    private var shareState: Int? = -1

    /**
     * Coupon and order state written by setCouponInfo, setRedemptionId, setPaymentDetails and
     * onCartReady, and passed into every order, cart and payment intent. After a successful
     * payment result, couponApplied, redemptionId, couponCode, orderId and showRecommendBundle are
     * reset.
     */
    private var couponApplied = 0
    private var redemptionId: String? = null
    private var couponCode: String? = null
    private var orderId: String? = null
    /**
     * Stored by setPaymentDetails and used only by openPaymentGateway. The cart path takes its
     * gateway order id and timeout from DataCart instead.
     */
    private var gatewayOrderId: String? = null
    private var paymentTimeout: Int? = null
    /**
     * While true, proceedToBundleOrPayment and onCartReady open RecommendBundleCourseActivity
     * instead of going on to payment.
     */
    private var showRecommendBundle = false
    /**
     * Only ever set to true, by trackCourseEvent. After one coupon event, every later event and
     * analytics map reports that the course has a coupon.
     */
    private var hasCoupon = false
    /**
     * Passed to submitOrder, placeOrder and payWithGateway. trackPurchaseClick also checks it: a
     * value that is null or zero skips the state picker.
     */
    private var installmentType: Int? = -1
    /**
     * Gates the alert sheet in checkInstallmentAlerts. It starts as true and changes only through
     * setInstallmentAlertPending.
     */
    private var installmentAlertPending: Boolean = true
    /**
     * Set to true in checkInstallmentAlerts when the alert state is 2 and an alert exists, and
     * reported through isInstallmentAlertShown.
     */
    var installmentAlertShown = false
    /**
     * Copied from the loaded installments on each overview load, and forwarded in the
     * ContentActivity intents.
     */
    private var purchasedViaInstallment: Boolean = false
    /**
     * Copied from paidInstallmentSummary before an order is placed or a payment screen opens. If
     * that list is absent, the previous value is kept.
     */
    private var paidInstallmentNumbers: ArrayList<Int>? = null
    /**
     * Overwritten in onCreate by the LAST_FUNNEL_ACTION extra, which may be null, and sent only
     * with the course-overview funnel event.
     */
    private var lastFunnelAction: String? = "default"
    /**
     * Holds metaData.isPurchased after each overview load. It goes to every funnel event and is
     * read by isPurchasedCourse and onDestroy.
     */
    private var purchaseStatus: Int? = -1
    /**
     * Limits the course-overview funnel event to one per activity instance, even though the
     * overview can load many times.
     */
    private var overviewEventSent: Boolean = false
    private var clickedSource: String? = null
    /**
     * Recomputed on every page selection: it is true when the selected page's fragment is a
     * BatchTabFragment.
     */
    private var liveTabSelected: Boolean = false
    /**
     * Kept so that setupViewPager can detach the listener it added on its previous run.
     */
    private var pageChangeListener: ViewPager.OnPageChangeListener? = null
    /**
     * onPaymentAmountChanged stores the entered amount here. proceedToPayment and onGatewaysLoaded
     * use it in place of amount when isSet() accepts it, and onInstallmentAlertStateChanged resets
     * it to -1.
     */
    private var activeInstallmentId: Long? = -1L

    /**
     * Never reassigned in this class, so CourseContentFragment and the content-list funnel event
     * always receive -1.
     */
    private var folderId: Int = -1

    /**
     * Created by showProgress and cleared by dismissProgress.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Injected in initPresenter. That call must come before any presenter use, which is why
     * onCreate runs it right after setContentView.
     */
    @Inject
    lateinit var presenter: CoursePresenter<CourseView>

    /**
     * When true, pressing back ignores an installment alert in state 3 and leaves the screen
     * normally.
     */
    private var skipInstallmentAlert: Boolean = false

    @Inject
    lateinit var dataManager: DataManager

    /**
     * Holds the most recent sheet shown by showInstallmentAlert or checkInstallmentAlerts.
     * onOverviewLoaded dismisses it, so an alert from an older load does not stay open.
     */
    private var installmentSheet: InstallmentBottomSheet? = null

    /**
     * Registered in onStart and unregistered in onStop, so the content tab reloads on this
     * broadcast only while the activity is visible.
     */
    private val contentRefreshReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: android.content.Context?, intent: Intent?) {
            if (intent?.action.equals("INTENT_FILTER_REFRESH_CONTENT", ignoreCase = false)) {
                contentFragment?.loadData()
            }
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy. Any broadcast it receives reloads the
     * announcements tab, whatever notice the intent carries.
     */
    private val announcementReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: android.content.Context, intent: Intent) {
            val noticeObject = intent.getParcelableExtra<NoticeHistoryItem>("param_new_announcement")
            announcementsFragment?.refreshAnnouncements()

        }
    }

    /**
     * Set by setAmount; amountOrZero reads null as 0. Analytics divides it by 100, so a value of
     * 49900 is reported as 499.0.
     */
    private var amount: Long? = null
    /**
     * Starts as a default-constructed States. The state picker replaces it and updateSelectedState
     * copies into it. Its name decides whether Continue proceeds, and whether trackPurchaseClick
     * skips the picker.
     */
    private var selectedState: GetOverviewModel.States = GetOverviewModel.States()

    /**
     * Builds a new success sheet on each call. The share row uses the social-link sheet when
     * toShowShareObjects is enabled and otherwise asks the overview fragment to share. The course
     * button only closes the sheet, while "check later" also finishes the activity.
     */
    fun showPaymentSuccessSheet(courseName: String?) {
        val sheetPaymentSuccess = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.layout_bottom_sheet_success_payment, null)
        val tvCourse = view.findViewById<TextView>(co.valmera.app.R.id.tv_course_name)
        val btnCourse = view.findViewById<Button>(R.id.btn_sheet_course)
        val tvCheck = view.findViewById<TextView>(R.id.tv_check_later)
        val shareLayout = view.findViewById<LinearLayout>(R.id.sharecoupon_button)

        tvCourse.text = courseName

        // The social-link branch does nothing when socialLinks is null, so in that case the share
        // row has no visible effect.
        shareLayout.setOnClickListener {
            if (overViewModel?.overViewCourseModel?.metadata?.toShowShareObjects.isEnabled())
                overViewModel?.overViewCourseModel?.socialLinks?.let {
                    showShareSheet(
                        it
                    )
                }
            else
                overviewFragment?.shareCourse(courseName)
        }
        btnCourse.setOnClickListener {
            sheetPaymentSuccess.dismiss()
        }

        tvCheck.setOnClickListener {
            sheetPaymentSuccess.dismiss()
            finish()
        }

        sheetPaymentSuccess.setContentView(view)
        sheetPaymentSuccess.show()
    }

    /**
     * Logs an analytics event with the course id, name, price and coupon flag. Nothing is logged
     * until overview details exist, and any exception is swallowed, so analytics can never break
     * the caller.
     */
    override fun trackCourseEvent(eventName: String, isCouponApplied: Boolean) {
        if (isCouponApplied) {
            hasCoupon = isCouponApplied
        }
        try {
            val bundle = Bundle()
            val courseDetails = overViewModel?.overViewCourseModel?.details
            if (courseDetails != null) {
                bundle.putInt("courseId", courseId)
                bundle.putString("courseName", courseDetails.name ?: "N/A")
                overViewModel?.overViewCourseModel?.priceDetails?.coursePrice?.let { bundle.putFloat("coursePrice", it.toFloat()) }
                if (hasCoupon) {
                    bundle.putInt("hasCoupon", AppConstants.YesNo.YES.value)
                } else {
                    bundle.putInt("hasCoupon", AppConstants.YesNo.NO.value)
                }
                // courseStatus is added only for event names in this list, and only when the
                // presenter allows content tracking. A course_purchased event, for example, never
                // carries it.
                val allowedActions = arrayOf(
                    "viewed_course_content",
                    "viewed_course_repeatedly",
                    "viewed_course_free_video",
                    "viewed_course_content",
                    "viewed_one_course",
                    "liked_course"
                )
                // The loop stops at the first name that matches; a name listed twice still adds
                // the status only once.
                if (presenter.canTrackContent()) {
                    for (action in allowedActions) {
                        if (action == eventName) {
                            bundle.putString("courseStatus", getCourseStatus())
                            break
                        }
                    }
                }
                AnalyticsLogger.log(this, eventName, bundle)
            }
        } catch (e : Exception){
            return
        }
    }

    override fun setRedemptionId(redemptionId: String?) {
        this.redemptionId = redemptionId

    }

    /**
     * Shows the sheet that setupStateSheet built. If no overview with a states list has loaded
     * yet, stateSheet is null and nothing appears.
     */
    override fun showStateSheet() {
        // expand the sheet fully once it is shown
        stateSheet?.setOnShowListener { dialog: DialogInterface ->
            val bottomSheet = (dialog as? BottomSheetDialog)?.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            bottomSheet?.let { BottomSheetBehavior.from(it) }?.state = 3
        }
        stateSheet?.show()

    }

    /**
     * Opens sharing for the course's social links, and does nothing when they are null.
     */
    fun showShareSheet(socialLinks: GetOverviewModel.SocialLinks?) {
        if (socialLinks == null) return

        val organizationDetails: OrganizationDetails? = presenter.organizationDetails

        // Organisations with generic share enabled skip the sheet entirely. They get the
        // UTIL_SHARE deep link carrying moreAppsText instead.
        if (organizationDetails?.isGenericShare.isEnabled()) {

            val dpModel = DeeplinkModel()
            dpModel.setScreen("UTIL_SHARE")
            dpModel.setParamOne(socialLinks.moreAppsText)
            DeepLinkHandler.openDeeplink(this, dpModel)
            return
        }

        shareSheet = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.layout_bottom_sheet_share_course_new, null)
        val tvCopyLink = view.findViewById<TextView>(R.id.tv_copy_link)
        val tvShareUrl = view.findViewById<TextView>(R.id.tv_share_url_text)
        val shareSheetIcon = view.findViewById<ImageView>(R.id.iv_close_share)

        tvShareUrl.text = socialLinks.copyUrl
        tvCopyLink.setOnClickListener {
            ErrorLogger.copyToClipboard(this, socialLinks.copyUrl)
            this.showMessage(this.getString(R.string.copied_to_clipboard))
        }
        // These are FlexboxLayoutManager int constants: icons flow in a row, wrap onto new lines,
        // align to the start, and get equal space around each one.
        val layoutManager = FlexboxLayoutManager(this)
        layoutManager.justifyContent = 4


        val rvShareIcons = view.findViewById<RecyclerView>(R.id.rv_share_icons)
        layoutManager.flexDirection = 0
        layoutManager.alignItems = 0
        layoutManager.flexWrap = 1
        rvShareIcons.layoutManager = layoutManager
        shareCourseAdapter = ShareAppsAdapter(this)
        rvShareIcons.adapter = shareCourseAdapter

        // Links are set only when present, so a null list leaves the icon grid empty while the
        // copy-link row still works.
        socialLinks.links?.let { shareCourseAdapter.setLinks(it, socialLinks.moreAppsText) }


        // A new sheet is assigned to shareSheet on every call, so the close icon always dismisses
        // the sheet built by this call.
        shareSheetIcon.setOnClickListener {
            if (shareSheet != null) {
                shareSheet?.dismiss()
            }
        }

        shareSheet?.setContentView(view)
        shareSheet?.show()
    }

    /**
     * Posts to the main looper and waits one second before turning pull-to-refresh off, so a
     * running spinner stays visible until then.
     */
    override fun openOverviewTabs() {
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            disableRefresh()
        }, 1000)

    }

    /**
     * This works the same way as the other setup*Tab methods. It asks findFragment for a fragment
     * at the position this tab is about to take, which is the adapter's current count, and reuses
     * that fragment when it has the expected type. Otherwise it creates a new one, then appends
     * it. The order of calls therefore decides positions: after the overview at 0, the first tab
     * set up lands at 1.
     */
    fun setupAnnouncementsTab() {
        val pagerAdapter = pagerAdapter ?: return
        announcementsFragment = BatchDetailPagerAdapter.findFragment(
            supportFragmentManager,
            findViewById<ViewPager>(R.id.view_pager).id,
            pagerAdapter.count
        ) as? BatchAnnouncementsFragment

        // The safe cast turns a fragment of another type at that position into null, so a fresh
        // fragment is created instead of a wrong one being reused.
        if (announcementsFragment == null){
            announcementsFragment = BatchAnnouncementsFragment.newInstance(true,courseId)
        }

        pagerAdapter.addFragment( announcementsFragment, getString(R.string.view_pager_batch_details_announcements))
    }

    /**
     * Builds the owner options sheet once per overview load. The labels and icons set here are
     * defaults. Row visibility, the publish and feature labels, and most click handlers are
     * attached in the show listener, from the metaData current when the sheet opens.
     */
    fun setupOptionsSheet() {
        optionsSheet = BottomSheetDialog(this)

        val view =
            layoutInflater.inflate(R.layout.layout_bottomsheet_chats_new, null)
        val tvPublish = view.findViewById<TextView>(R.id.tv_option_1)
        val tvView = view.findViewById<TextView>(R.id.tv_option_2)
        val tvSuspend = view.findViewById<TextView>(R.id.tv_option_3)
        val tvRemove = view.findViewById<TextView>(R.id.tv_option_4)
        val tvReview = view.findViewById<TextView>(R.id.tv_option_5)
        val tvTerms = view.findViewById<TextView>(R.id.tv_option_6)
        val tvLink = view.findViewById<TextView>(R.id.tv_option_7)
        val tvCancel = view.findViewById<TextView>(R.id.tv_cancel)

        tvPublish.text = getText(R.string.label_course_edit)
        tvPublish.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_edit_course, 0, 0, 0)
        // Edit tracks course_edit_click, then closes the sheet and opens EditCourseActivity for
        // request 1875. An OK result from that activity relaunches this screen through
        // restartCourse.
        tvPublish.setOnClickListener {

            val map = HashMap<String, Any>()
            map["course_id"] = courseId
            courseName?.let { cName ->
                map["course_name"] = cName
            }
            map["has_coupon"] = hasCoupon
            map["screen_name"] = "course"
            AnalyticsTracker.track(
                "course_edit_click",
                map,
                this
            )
            optionsSheet?.dismiss()
            openEditCoursePage()
        }

        // The permissions row gets a handler only when sharedPermissions exists. It launches the
        // permissions screen for request 12323 only when the list is non-empty, and the edited
        // list returns through onActivityResult.
        val sharedPermissions = overViewModel?.overViewCourseModel?.createdBy?.sharedPermissions
        if (sharedPermissions != null) {
            tvView.text = getText(R.string.edit_permissions)
            tvView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_edit_permission, 0, 0, 0)
            tvView.setOnClickListener {
                optionsSheet?.dismiss()
                if (sharedPermissions.isNotEmpty()) {
                    startActivityForResult(
                        overViewModel?.overViewCourseModel?.details?.name?.let { batchName ->
                            CourseResellPermissionsActivity.newInstance(
                                this,
                                courseId,
                                batchName,
                                "",
                                sharedPermissions,
                                1
                            )
                        }, 12323
                    )
                }
            }
        }

        // Initial publish row text and icon; the show listener replaces them according to
        // isPublished.
        tvSuspend.text = getText(R.string.publish_course)
        tvSuspend.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_unpublish_course, 0, 0, 0)
        tvRemove.text = getText(R.string.label_course_remove)
        tvRemove.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_delete_new2, 0, 0, 0)
        tvTerms.text = getText(R.string.label_course_tnc)
        tvTerms.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_info_secondary_new,
            0,
            0,
            0
        )
        // Terms are opened in the common web view only when tncUrl has text. Otherwise the tap
        // just closes the sheet.
        tvTerms.setOnClickListener {
            optionsSheet?.dismiss()
            val tncUrl = metaData?.tncUrl
            if (StringUtils.isTextNotEmpty(tncUrl)) {
                startActivity(
                    CommonWebViewActivity.getIntentCW(
                        this, metaData?.tncUrl
                    )
                )
            }
        }
        tvReview.text = getText(R.string.label_course_mark_featured)
        tvReview.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_unfeatured_course, 0, 0, 0)
        tvReview.setOnClickListener {
            optionsSheet?.dismiss()
        }
        tvLink.text = tvLink.context.getString(R.string.course_web_link)
        tvLink.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_share_new_gray, 0, 0, 0)
        tvCancel.setOnClickListener {
            optionsSheet?.dismiss()
        }
        // options depend on the course metadata, so they are set up each time the sheet is shown
        optionsSheet?.setOnShowListener {
            // Each permission flag shows its row only when it equals 1, while the link and terms
            // rows depend on non-empty strings. With no metaData yet, the rows keep their default
            // visibility and the handlers set before this listener.
            metaData?.let { meta ->
                tvSuspend.visibility = if (meta.canPublishCourse == 1) View.VISIBLE else View.GONE
                tvPublish.visibility = if (meta.canEditCourse == 1) View.VISIBLE else View.GONE
                tvRemove.visibility = if (meta.canDeleteCourse == 1) View.VISIBLE else View.GONE
                tvReview.visibility = if (meta.canMarkAsFeatured == 1) View.VISIBLE else View.GONE
                tvView.visibility = if (meta.canEditPermissions == 1) View.VISIBLE else View.GONE
                tvLink.visibility = if (!TextUtils.isEmpty(meta.singlePaymentLink)) View.VISIBLE else View.GONE
                tvTerms.visibility = if (!TextUtils.isEmpty(meta.tncUrl)) View.VISIBLE else View.GONE

                // isPublished 1 makes the row an unpublish action, and any other value makes it a
                // publish action.
                if (meta.isPublished == 1) {
                    tvSuspend.text = getText(R.string.label_course_unpublish).toString()
                    tvSuspend.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_unpublish_course,
                        0,
                        0,
                        0
                    )
                } else {
                    tvSuspend.text = getText(R.string.publish_course).toString()
                    tvSuspend.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_publish_course,
                        0,
                        0,
                        0
                    )
                }
                // Publishing goes through a confirm dialog. When isPublished is 1, confirming
                // sends 0 to updatePublishStatus; otherwise it sends 1.
                tvSuspend.setOnClickListener {
                    val map = HashMap<String, Any>()
                    map["course_id"] = courseId
                    map["course_name"] = courseName.toString()
                    map["has_coupon"] = hasCoupon
                    map["screen_name"] = "course"

                    // The analytics event below is sent when the row is tapped, before the user
                    // confirms or cancels the dialog.
                    optionsSheet?.dismiss()
                    val title = overViewModel?.overViewCourseModel?.details?.name
                    if (meta.isPublished == 1) {
                        AnalyticsTracker.track(
                            "course_unpublished",
                            map,
                            this
                        )
                        ConfirmDialog(
                            this,
                            2,
                            R.drawable.ic_unpublish_dialog,
                            tvSuspend.context.getString(R.string.unpublish_confirmation),
                            String.format(
                                getString(R.string.you_are_about_to_unpublish),
                                title
                            ),
                            tvSuspend.context.getString(R.string.unpublish_caps),
                            object : ConfirmDialog.ConfirmDialogListener {
                                override fun onPositiveClick(type: Int) {
                                    presenter.updatePublishStatus(courseId, 0)
                                }

                                override fun onNegativeClick(type: Int) {
                                }
                            }, false, "").show()
                    } else {
                        AnalyticsTracker.track(
                            "course_published",
                            map,
                            this
                        )
                        ConfirmDialog(
                            this,
                            2,
                            R.drawable.ic_publish_dialog,
                            tvSuspend.context.getString(R.string.publish_confirmation),
                            String.format(
                                getString(R.string.you_are_about_to_publish),
                                title
                            ),
                            tvSuspend.context.getString(R.string.publish_caps),
                            object : ConfirmDialog.ConfirmDialogListener {
                                override fun onPositiveClick(type: Int) {
                                    presenter.updatePublishStatus(courseId, 1)
                                }

                                override fun onNegativeClick(type: Int) {
                                }

                            }, false, "").show()
                    }
                }
                if (meta.isFeatured == 1) {
                    tvReview.text = getText(R.string.label_course_unmark_featured).toString()
                    tvReview.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_unfeatured_course,
                        0,
                        0,
                        0
                    )
                } else {
                    tvReview.text = getText(R.string.label_course_mark_featured).toString()
                    tvReview.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_featured_course,
                        0,
                        0,
                        0
                    )
                }
                tvReview.setOnClickListener {
                    val map = HashMap<String, Any>()
                    map["course_id"] = courseId
                    map["course_name"] = courseName.toString()
                    map["has_coupon"] = hasCoupon
                    map["screen_name"] = "course"

                    // The event name comes from comparing the row's current text with the unmark
                    // label. The show listener set that text from isFeatured, so the two stay in
                    // step.
                    if (tvReview.text == getText(R.string.label_course_unmark_featured).toString()) {
                        AnalyticsTracker.track(
                            "course_unmarked_as_featured",
                            map,
                            this
                        )
                    } else {
                        AnalyticsTracker.track(
                            "course_marked_as_featured",
                            map,
                            this
                        )
                    }
                    optionsSheet?.dismiss()
                    // Sends the flipped flag with no confirmation: isFeatured 1 gives 0, and 0
                    // gives 1.
                    presenter.updateFeatured(courseId, 1 - meta.isFeatured)
                }
                // Removal needs confirmation, and only a positive answer calls removeCourse for
                // this course id.
                tvRemove.setOnClickListener {
                    optionsSheet?.dismiss()
                    ConfirmDialog(
                        this,
                        2,
                        R.drawable.ic_delete_dialog,
                        tvRemove.context.getString(R.string.remove_confirmation),
                        String.format(
                            getString(R.string.you_are_about_to_remove),
                            overViewModel?.overViewCourseModel?.details?.name
                        ),
                        tvRemove.context.getString(R.string.remove_caps),
                        object : ConfirmDialog.ConfirmDialogListener {
                            override fun onPositiveClick(type: Int) {
                                presenter.removeCourse(courseId)
                            }

                            override fun onNegativeClick(type: Int) {

                            }

                        }, false, "").show()
                }

                tvLink.text = tvLink.context.getString(R.string.course_web_link)
                tvLink.setOnClickListener {
                    val map = HashMap<String, Any>()
                    map["course_id"] = courseId
                    map["course_name"] = courseName.toString()
                    map["screen_name"] = "course"
                    AnalyticsTracker.track(
                        "course_single_payment_share_click",
                        map,
                        this
                    )

                    // The single-payment link is shared through the UTIL_SHARE deep link. The
                    // click is tracked even when the link is null, in which case nothing opens.
                    meta.singlePaymentLink?.let { link ->
                        val dpModel = DeeplinkModel()
                        dpModel.setScreen("UTIL_SHARE")
                        dpModel.setParamOne(link)
                        DeepLinkHandler.openDeeplink(this, dpModel)
                    }
                }
            }
        }
        //set view
        optionsSheet?.setContentView(view)
    }

    /**
     * Turns pull-to-refresh off and stops any running spinner. showRefreshing is the counterpart
     * that turns it on and starts the spinner.
     */
    fun disableRefresh() {
        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        swipeRefreshLayout.isEnabled = false
        if (swipeRefreshLayout.isRefreshing) {
            swipeRefreshLayout.isRefreshing = false
        }
    }

    /**
     * The content tab receives folderId, which is always -1 here, together with the course id.
     */
    fun setupContentTab() {
        val pagerAdapter = pagerAdapter ?: return
        contentFragment = BatchDetailPagerAdapter.findFragment(
            supportFragmentManager,
            findViewById<ViewPager>(R.id.view_pager).id,
            pagerAdapter.count
        ) as? CourseContentFragment

        if (contentFragment == null) {
            contentFragment = CourseContentFragment.newInstance(folderId, courseId)
        }

        pagerAdapter.addFragment(contentFragment, getString(R.string.view_pager_batch_details_content))
    }

    /**
     * The live tab is created for this course id with the MULTIPLE_COURSE type.
     */
    fun setupLiveTab() {
        val pagerAdapter = pagerAdapter ?: return
        liveFragment = BatchDetailPagerAdapter.findFragment(
            supportFragmentManager,
            findViewById<ViewPager>(R.id.view_pager).id,
            pagerAdapter.count
        ) as? LiveClassesFragment

        if (liveFragment == null) {
            liveFragment = LiveClassesFragment.newInstance(courseId, AppConstants.CourseType.MULTIPLE_COURSE.value)
        }

        pagerAdapter.addFragment(liveFragment, getString(R.string.view_pager_batch_details_live))
    }

    /**
     * The students tab is created in batch mode for this course, with no third argument.
     */
    fun setupStudentsTab() {
        val pagerAdapter = pagerAdapter ?: return
        studentsFragment = BatchDetailPagerAdapter.findFragment(
            supportFragmentManager,
            findViewById<ViewPager>(R.id.view_pager).id,
            pagerAdapter.count
        ) as? BatchStudentFragment

        if (studentsFragment == null) {
            studentsFragment = BatchStudentFragment.newInstance(true, courseId, null)
        }

        pagerAdapter.addFragment(studentsFragment, getString(R.string.view_pager_batch_details_students))
    }

    /**
     * courseName can still be null when tabs are built before the overview loads, so orEmpty()
     * passes an empty name instead.
     */
    fun setupUpdatesTab() {
        val pagerAdapter = pagerAdapter ?: return
        updatesFragment = BatchDetailPagerAdapter.findFragment(
            supportFragmentManager,
            findViewById<ViewPager>(R.id.view_pager).id,
            pagerAdapter.count
        ) as? BatchUpdatesFragment
        if (updatesFragment == null) {
            updatesFragment =
                BatchUpdatesFragment.newInstance(courseId, courseName.orEmpty())
        }

        pagerAdapter.addFragment(updatesFragment, getString(R.string.view_pager_batch_details_updates))
    }

    /**
     * Confirms publishing on a listener's request. On confirm it sets the course to published,
     * then tracks content_market_course_published. Any tracking error is logged and does not
     * affect the publish call that has already been made.
     */
    override fun onPublishConfirmRequested() {
        ConfirmDialog(
            this,
            2,
            R.drawable.ic_publish_dialog,
            getString(R.string.publish_confirmation),
            String.format(
                getString(R.string.you_are_about_to_publish),
                courseName
            ),
            getString(R.string.publish_caps),
            object : ConfirmDialog.ConfirmDialogListener {
                override fun onPositiveClick(type: Int) {
                    presenter.updatePublishStatus(courseId, 1)

                    try {
                        val map = HashMap<String, Any>()
                        val courseName = overViewModel?.overViewCourseModel?.details?.name
                        if (courseName != null) {
                            map["course_name"] = courseName
                        }
                        // course_id is left out while courseId still holds the -1 default.
                        if (courseId != -1) {
                            map["course_id"] = courseId
                        }
                        map["screen_name"] = "home"
                        var categoryName = ""
                        overViewModel?.overViewCourseModel?.categories?.let {
                            // Category names are joined with ", " and no trailing separator:
                            // categories Math and Physics give "Math, Physics".
                            for ((index, category: CategoryResponseModel.CategoryResponse) in it.withIndex()) {
                                categoryName += if (index != it.size - 1) category.name + ", " else category.name
                            }
                        }
                        map["category_name"] = categoryName
                        AnalyticsTracker.track("content_market_course_published", map, this@OnlineBatchDetailActivity)
                    } catch (e: Exception) {
                        ErrorLogger.logException(e)
                    }
                }
                override fun onNegativeClick(type: Int) {}

            }, false, "").show()

    }

    /**
     * Runs after setPaymentDetails has stored the order ids. With bundle recommendation on, the
     * whole overview model is serialised to JSON for RecommendBundleCourseActivity, request 3842,
     * whose OK result relaunches this screen as purchased. Otherwise the presenter places the
     * order with the coupon state, installment type, installment id and paid installment numbers.
     */
    fun proceedToBundleOrPayment() {
        if (showRecommendBundle) {
            val gsonH = Gson()
            val model = gsonH.toJson(overViewModel?.overViewCourseModel)
            startActivityForResult(
                Intent(this, RecommendBundleCourseActivity::class.java)
                    .putExtra("COURSE_ID", courseId)
                    .putExtra("ORDER_ID", orderId)
                    .putExtra("PARAM_IS_COUPON_APPLIED", couponApplied)
                    .putExtra("PARAM_REDEMPTION_ID", redemptionId)
                    .putExtra("PARAM_COUPON_CODE", couponCode)
                    .putExtra("PARAM_STATE", selectedState.name)
                    .putExtra("COURSE_OVERVIEW_MODEL", model),
                3842
            )

        } else {
            // A missing installments block or installment id becomes -1 before it is passed to
            // placeOrder.
            val installmentId = overViewModel?.overViewCourseModel?.installments?.installmentId ?: -1
            installmentId.let {
                overViewModel?.overViewCourseModel?.installments?.paidInstallmentSummary?.installmentNumbers?.let { paidInstallmentNumberList ->
                    paidInstallmentNumbers = paidInstallmentNumberList
                }
                presenter.placeOrder(
                    courseId,
                    redemptionId,
                    amount,
                    couponCode,
                    couponApplied,
                    orderId,
                    installmentType,
                    it,
                    paidInstallmentNumbers
                )
            }
        }
    }

    /**
     * Clears any manually entered installment amount. In alert state 3 it also reports the alert
     * update using the model's activeInstallmentId.
     */
    override fun onInstallmentAlertStateChanged() {
        activeInstallmentId = -1L
        val state = overViewModel?.overViewCourseModel?.installments?.installmentAlertState

        if (state == 3) {
            // The elvis return means that when activeInstallmentId is null the method ends without
            // any presenter call.
            presenter.updateInstallmentAlert(courseId, overViewModel?.overViewCourseModel?.installments?.activeInstallmentId?.toInt() ?: return)
        }
    }

    override fun isInstallmentAlertShown(): Boolean = installmentAlertShown

    /**
     * For resellers, only courses that are not owned (isOwn 0) get a status: IMPORTED when
     * isReselling equals YES, NON-IMPORTED otherwise. Owned courses and missing metadata give
     * null, and callers then leave the status out of their maps.
     */
    fun getCourseStatus(): String? {
        val overviewMetaData = overViewModel?.overViewCourseModel?.metadata
        return if (presenter.isReseller()) {
            if (overviewMetaData != null) {
                if (overviewMetaData.isOwn == 0) {
                    if (overviewMetaData.isReselling == AppConstants.YesNo.YES.value) {
                        "IMPORTED"
                    } else {
                        "NON-IMPORTED"
                    }
                } else null
            } else null
        } else {
            // For other users, missing metadata counts as 0. The result is PURCHASED only when
            // isPurchased equals the YES value, and NEW otherwise.
            if ((overviewMetaData?.isPurchased ?: 0) == AppConstants.YesNo.YES.value) {
                "PURCHASED"
            } else {
                "NEW"
            }
        }
    }

    override fun isPurchasedCourse() = purchaseStatus.isEnabled()

    /**
     * Chooses one of three routes. Courses with PMS enabled in an international organisation first
     * check payment restrictions. A course bought via installments, with an installment id other
     * than -1, pays through proceedWithInstallment. Everything else submits a normal order with
     * the installment type.
     */
    fun proceedToPayment() {
        if (overViewModel?.overViewCourseModel?.metadata?.isPmsEnabled.isEnabled() &&
                presenter.organizationDetails?.isInternational.isTrue()
        ) {
            presenter.checkPaymentRestriction(
                presenter.organizationDetails?.orgId,
                "online_course_payment"
            )
        } else if ((overViewModel?.overViewCourseModel?.installments?.installmentId != -1)
            && overViewModel?.overViewCourseModel?.installments?.purchasedViaInstallment.isEnabled()
        ) {
            val paymentId = overViewModel?.overViewCourseModel?.installments?.installmentId
            // The installment route prefers the amount entered through onPaymentAmountChanged when
            // isSet() accepts it, and otherwise uses the stored course amount.
            val amount = if (activeInstallmentId.isSet()) activeInstallmentId else this.amount
            presenter.proceedWithInstallment(
                courseId,
                redemptionId,
                amount,
                couponCode,
                couponApplied,
                null,
                paymentId
            )
        } else {
            presenter.submitOrder(
                courseId,
                redemptionId,
                amount,
                couponCode,
                couponApplied,
                installmentType
            )
        }
    }




    /**
     * Injection has to happen before onAttach, and both before any presenter call.
     */
    fun initPresenter() {
        getActivityComponent().inject(this)
        presenter.onAttach(this)
    }



    /**
     * Routes a signed payload by gateway id. No payload opens the in-app payment screen. Id 1 only
     * shows a support message. Id 2 opens the payload's redirect_url through the webview deep
     * link. Any other id, or null, also opens the payment screen.
     */
    override fun onSignedPayloadReceived(payloadResponseData: SignedPayloadData?) {
        val signedPayloadData = payloadResponseData

        if (signedPayloadData?.payload == null) {
            openPaymentGateway()
        } else {
            val gatewayId = signedPayloadData.gatewayId
            if (gatewayId == null || gatewayId != 1) {
                if (gatewayId == null || gatewayId != 2) {
                    openPaymentGateway()
                } else {
                    val deepLinkModel = DeeplinkModel()
                    deepLinkModel.setScreen("UTIL_WEBVIEW")
                    deepLinkModel.setParamOne(signedPayloadData.payload.redirect_url)
                    deepLinkModel.setParamTwo("0")
                    DeepLinkHandler.openDeeplink(
                        this,
                        deepLinkModel,
                        presenter.paymentInfo.type
                    )
                }
            } else {
                showMessage(getString(R.string.juspay_contact_support))
            }
        }

        // CART_ADD is logged after every route above, including the one that only shows a message.
        presenter.logFunnelEvent(
            FunnelEvent.CART_ADD.eventId,
            courseId,
            purchaseStatus,
            null,
            null,
            null,
            null,
            null
        )
    }

    /**
     * Tracks the share click with the course id before showing the share options.
     */
    override fun onShareLinksClick(socialLinks: GetOverviewModel.SocialLinks?) {
        val map = HashMap<String, Any>()
        map["course_id"] = courseId
        AnalyticsTracker.track("course_share_click", map, this)
        showShareSheet(socialLinks)
    }

    /**
     * A refresh request only re-shows the installment alert; no course data is reloaded here.
     */
    override fun onRefreshRequested() {
        showInstallmentAlert()
    }


    /**
     * Rebuilt on each overview load. When the overview has no states list, the method returns and
     * the previously built sheet is kept.
     */
    fun setupStateSheet() {
        val stateList = overViewModel?.overViewCourseModel?.states ?: return
        val view = layoutInflater.inflate(R.layout.layout_bottom_sheet_state_picker, null)
        stateSheet = BottomSheetDialog(this)
        val recyclerView = view.findViewById<RecyclerView>(R.id.rv_country)
        val closeIcon = view.findViewById<ImageView>(co.valmera.app.R.id.iv_close)
        val continueBtn = view.findViewById<Button>(co.valmera.app.R.id.btn_bottom)
        val setDefalut = view.findViewById<CheckBox>(R.id.cb_set_def)
        val adapter =
            StateListAdapter(stateList, stateList, selectedState, object : StateListAdapter.StateSelectListener {
                override fun onStateSelected(countryResponse: GetOverviewModel.States) {
                    // A tapped row replaces selectedState with a new object and forwards it to the
                    // overview fragment, so both show the same choice.
                    selectedState = countryResponse
                    overviewFragment?.onStateSelected(selectedState)
                }
            })
        setDefalut.setOnCheckedChangeListener { buttonView, isChecked ->
            defaultStateChecked = isChecked
        }
        // Continue goes on to payment only when a state name is set; otherwise it shows a prompt.
        // The sheet closes in both cases.
        continueBtn.setOnClickListener {
            if (selectedState.name != "") {
                defaultStateChecked = setDefalut.isChecked
                proceedToPayment()
                stateSheet?.dismiss()
            } else {
                showMessage(getString(R.string.select_your_state))
                stateSheet?.dismiss()
            }
        }

        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter
        closeIcon.setOnClickListener {
            stateSheet?.dismiss()
        }

        stateSheet?.setContentView(view)
    }

    /**
     * Opens ContentActivity for request 6008 with the content model. The folder id travels in
     * PARAM_COURSE_ID. An OK result relaunches this screen as purchased, and any other result
     * refreshes the content tab.
     */
    override fun onUploadStarted(folderId: Int, contentModel: ContentBaseModel?, amount:Long, title:String){
        startActivityForResult(
            Intent(this, ContentActivity::class.java)
                .putExtra("PARAM_IS_DETAIL_VIEW", true)
                .putExtra("PARAM_AMOUNT", amount)
                .putExtra("PURCHASED_VIA_INSTALLMENT", purchasedViaInstallment)
                .putExtra("PARAM_TITLE", title)
                .putExtra("PARAM_CONTENT_MODEL", contentModel)
                .putExtra("PARAM_COURSE_ID", folderId),
            6008
        )
    }

    /**
     * Stores the order and gateway details that openPaymentGateway reads later, then goes straight
     * on to the bundle-or-order step.
     */
    override fun setPaymentDetails(
        orderId: String?,
        gatewayOrderId: String?,
        gatewayTimeout: Int?
    ) {
        this.orderId = orderId
        this.gatewayOrderId = gatewayOrderId
        this.paymentTimeout = gatewayTimeout
        proceedToBundleOrPayment()
    }

    /**
     * Maps each ShareType name to a fixed package for ShareHelper.shareToApp. MOREAPPS calls
     * shareMoreApps with the text only, and a type that matches none of these does nothing.
     */
    override fun onShareAppClick(data: GetOverviewModel.Links) {
        if (data.type == AppConstants.ShareType.WHATSAPP.name) {
            ShareHelper.getInstance().shareToApp(
                this,
                "com.whatsapp", data.shareUrl, data.shareText
            )
        } else if (data.type == AppConstants.ShareType.FACEBOOK.name) {
            ShareHelper.getInstance().shareToApp(
                this,
                "com.facebook.katana", data.shareUrl, data.shareText
            )
        } else if (data.type == AppConstants.ShareType.TELEGRAM.name) {
            ShareHelper.getInstance().shareToApp(
                this,
                "org.telegram.messenger", data.shareUrl, data.shareText
            )
        } else if (data.type == AppConstants.ShareType.LINKEDIN.name) {
            ShareHelper.getInstance().shareToApp(
                this,
                "com.linkedin", data.shareUrl, data.shareText
            )
        } else if (data.type == AppConstants.ShareType.TWITTER.name) {
            ShareHelper.getInstance().shareToApp(
                this,
                "com.twitter.android", data.shareUrl, data.shareText
            )
        } else if (data.type == AppConstants.ShareType.MOREAPPS.name) {
            ShareHelper.getInstance().shareMoreApps(
                this, data.shareText
            )
        }
    }

    /**
     * Stores and sorts the settings only when tabs exist, ordering them by ascending order: orders
     * 3, 1, 2 become 1, 2, 3. A null order throws inside the comparator; the exception is printed
     * and the views are still built.
     */
    override fun onBatchTabsLoaded(batchTabsSettings: BatchTabsOrderSettings) {
        try {
            if (batchTabsSettings.data.tabs.size > 0) {
                this.batchTabsSettings = batchTabsSettings
                //sort the tabs data
                batchTabsSettings.data.tabs.sortWith(Comparator { model, model1 ->
                    model.order!! - model1.order!!
                })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        setupViewsAndTabs()
    }

    override fun setAmount(amount: Long) {
        this.amount = amount
    }

    /**
     * Rebuilds the pager from scratch on each call. It creates a new adapter, puts the overview at
     * 0, then adds one tab per active setting in sorted order, or content, announcements and
     * students by default. It then replaces the page listener, opens any tab requested by
     * PARAM_TAB, and wires the toolbar share and options icons.
     */
    fun setupViewPager() {
        pagerAdapter = BatchDetailPagerAdapter(supportFragmentManager)
        // overview
        overviewFragment = BatchDetailPagerAdapter.findFragment(
            supportFragmentManager,
            findViewById<ViewPager>(R.id.view_pager).id,
            0
        ) as? CourseOverviewFragment
        // Reuses an overview fragment that is already attached at position 0; only when there is
        // none is a new one created, with the purchased flag and the course name from the intent.
        if (overviewFragment == null) {
            overviewFragment = CourseOverviewFragment.newInstance(
                courseId,
                coursePurchased,
                intent.getStringExtra("PARAM_COURSE_NAME")
            )
        }
        pagerAdapter?.addFragment(overviewFragment, getString(R.string.view_pager_batch_details_overview))
        //content
        if (batchTabsSettings != null) {
            // Tabs with isActive 0 and tab types this method does not know are skipped.
            if (batchTabsSettings?.data?.tabs!!.size > 0) {
                for (model in batchTabsSettings?.data!!.tabs) {
                    if (model.isActive != 0) {
                        if (model.tabType == AppConstants.BatchTab.CONTENT.value) {
                            setupContentTab()
                        }
                        else if (model.tabType == AppConstants.BatchTab.ANNOUNCEMENTS.value) {
                            setupAnnouncementsTab()
                        }
                        else if (model.tabType == AppConstants.BatchTab.STUDENTS.value) {
                            setupStudentsTab()
                        }
                        else if (model.tabType == AppConstants.BatchTab.UPDATES.value) {
                            setupUpdatesTab()
                        }
                        else if (model.tabType == AppConstants.BatchTab.LIVE.value) {
                            setupLiveTab()
                        }
                    }
                }
            } else {
                // An empty tab list falls back to the same three default tabs as missing settings.
                setupContentTab()
                setupAnnouncementsTab()
                setupStudentsTab()
            }
        } else {
            setupContentTab()
            setupAnnouncementsTab()
            setupStudentsTab()
        }

        // The pager view is looked up again on each use; all of these lookups resolve to
        // R.id.view_pager.
        findViewById<ViewPager>(R.id.view_pager).adapter = pagerAdapter
        // An offscreenPageLimit equal to the page count keeps every tab's fragment alive while the
        // user switches pages.
        findViewById<ViewPager>(R.id.view_pager).offscreenPageLimit = pagerAdapter!!.count
        // setupWithViewPager takes the tab titles from the adapter, so the titles passed to
        // addFragment are the labels the user sees.
        findViewById<TabLayout>(R.id.tab_layout).setupWithViewPager(findViewById<ViewPager>(R.id.view_pager))

        // callback for page selection
        pageChangeListener?.let { findViewById<ViewPager>(R.id.view_pager).removeOnPageChangeListener(it) }
        // setupViewPager runs again on every tab-settings callback. Without removing the old
        // listener first, each rebuild would add another one, and page events would be tracked and
        // loaded once per rebuild.
        findViewById<ViewPager>(R.id.view_pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Every selection tracks viewed_course_content when content tracking is allowed, and
            // ignores any error that tracking throws.
            override fun onPageSelected(state: Int) {
                try {
                    //track page view event request
                    if (presenter.canTrackContent()) {
                        trackCourseEvent("viewed_course_content", false)
                    }
                } catch (e : Exception){
                }
                // Only attached fragments are touched. Each page loads its data at most once,
                // guarded by isDataLoaded.
                val fragment = pagerAdapter?.getItem(state) as? BaseFragment
                if (fragment != null && fragment.isAdded) {
                    // load the page data if it is not loaded yet
                    if (!fragment.isDataLoaded()) {
                        fragment.loadData()
                    }

                    // Selecting the content tab also tracks the click, notifies the fragment and
                    // logs the content-list funnel event with the folder id.
                    if (fragment is CourseContentFragment) {
                        val map = HashMap<String, Any>()
                        map["course_id"] = courseId
                        AnalyticsTracker.track(
                            "course_content_tab_click",
                            map,
                            this@OnlineBatchDetailActivity
                        )
                        fragment.onContentTabSelected()
                        presenter.logFunnelEvent(
                            FunnelEvent.CONTENT_LIST.eventId,
                            courseId,
                            purchaseStatus,
                            folderId,
                            null,
                            null,
                            null,
                            null
                        )
                    }
                }
                liveTabSelected = if (fragment is BatchTabFragment) true else false
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { }
            override fun onPageScrollStateChanged(position: Int) { }
        }.also { pageChangeListener = it })

        // PARAM_TAB accepts singular aliases. For example, "student" becomes "students" and is
        // then looked up as "STUDENTS". When getPageIndex gives -1, the current page is left
        // unchanged.
        if (!intent.getStringExtra("PARAM_TAB").isNullOrEmpty()) {
            intent.getStringExtra("PARAM_TAB")?.let {
                var tabToOpen = it
                when (tabToOpen) {
                    "update" -> {
                        tabToOpen = "updates"
                    }
                    "student" -> {
                        tabToOpen = "students"
                    }
                    "announcement" -> {
                        tabToOpen = "announcements"
                    }
                }
                // The index is asked for twice. The ?: 0 fallback only applies if the adapter has
                // become null in between.
                if (pagerAdapter?.getPageIndex(tabToOpen.uppercase(Locale.ROOT)) != -1) {
                    findViewById<ViewPager>(R.id.view_pager).currentItem =
                        (pagerAdapter?.getPageIndex(tabToOpen.uppercase(Locale.ROOT)) ?: 0)
                }
            }
        }

        // The options icon is visible only when isMoreOptionEnabled is 1, and its click handler
        // checks the flag again before opening the sheet.
        if(metaData?.isMoreOptionEnabled == 1) findViewById<ImageView>(R.id.iv_info).visibility = View.VISIBLE
        else findViewById<ImageView>(R.id.iv_info).visibility = View.GONE

        // The share icon opens the social-link sheet when the course enables share objects, and
        // the simpler course share sheet otherwise.
        findViewById<ImageView>(R.id.iv_share).setOnClickListener {
            val map = HashMap<String, Any>()
            map["course_id"] = courseId
            map["course_Name"] = courseName.toString()
            AnalyticsTracker.track("course_share_click", map, this)
            if (overViewModel?.overViewCourseModel?.metadata?.toShowShareObjects.isEnabled()) {
                overViewModel?.overViewCourseModel?.socialLinks?.let {
                    showShareSheet(it)
                }
            } else {
                showCourseShareSheet()
            }
        }

        findViewById<ImageView>(R.id.iv_info).setOnClickListener {
            if (metaData?.isMoreOptionEnabled == 1) {
                optionsSheet?.show()
            }
        }
    }

    override fun isLiveTabSelected(): Boolean = liveTabSelected

    /**
     * Relaunches this screen with PARAM_COURSE_PURCHASED set to true and the installment texts.
     * The new instance shows the matching success sheet after its first overview load. This
     * instance tracks course_purchased and then finishes.
     */
    override fun restartAfterPurchase() {
        startActivity(
            Intent(
                this,
                OnlineBatchDetailActivity::class.java
            )
                .putExtra("PARAM_COURSE_ID", courseId)
                .putExtra("PARAM_COURSE_NAME", courseName)
                .putExtra("PARAM_COURSE_PURCHASED", true)
                .putExtra("PARAM_COURSE_PURCHASED_VIA_INSTALLMENTS_HEADING", installmentHeading)
                .putExtra("PARAM_COURSE_PURCHASED_VIA_INSTALLMENTS_SUBTEXT", installmentSubText)
                .putExtra("PARAM_COURSE_PURCHASED_VIA_INSTALLMENTS_BUTTON", installmentButtonText)
        )
        trackCourseEvent("course_purchased", hasCoupon)
        finish()
    }

    override fun showMessageAndRefresh(message: String) {
        showAlert(message, getString(R.string.okay))
        overviewFragment?.reloadOverview()
    }

    /**
     * Runs on every tab rebuild. The title is courseName, which is the loaded name once the
     * overview has arrived and otherwise the intent extra; it is blank when neither has text.
     */
    fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)

        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        if (!TextUtils.isEmpty(courseName)) {
            actionBar?.setTitle(courseName)
        } else {
            actionBar?.setTitle("")
        }
    }

    fun setupViewsAndTabs() {
        setupToolbar()
        setupViewPager()
    }

    /**
     * Shows the installment alert sheet unless the alert state is 0 or 3. This method does not
     * consult installmentAlertPending.
     */
    fun showInstallmentAlert() {
        val state = overViewModel?.overViewCourseModel?.installments?.installmentAlertState
        if (state == 0) return
        else if (state == 3) return
        overViewModel?.overViewCourseModel?.installments?.installmentAlert?.let {
            installmentSheet = InstallmentBottomSheet.newInstance(it, this)
            installmentSheet?.show(supportFragmentManager, "PaymentInstallmentBottomSheet")
        }
    }

    /**
     * Runs on every overview load. State 2 with an alert marks installmentAlertShown. While
     * installmentAlertPending is true, any state other than 0 or 3, including null, shows the
     * sheet when an alert exists, so state 2 both marks and shows it.
     */
    fun checkInstallmentAlerts() {
        val installmentsAlertState =
            overViewModel?.overViewCourseModel?.installments?.installmentAlertState
        if (installmentsAlertState == 2) {
            overViewModel?.overViewCourseModel?.installments?.installmentAlert?.let {
                installmentAlertShown = true
            }
        }

        if (installmentAlertPending) {
            if (installmentsAlertState == 0) {
                return
            }
            if (installmentsAlertState == 3) {
                return
            }
            overViewModel?.overViewCourseModel?.installments?.installmentAlert?.let {
                installmentSheet = InstallmentBottomSheet.newInstance(it, this)
                installmentSheet?.show(
                    supportFragmentManager,
                    "PaymentInstallmentBottomSheet"
                )
            }
        }
    }




    /**
     * Chooses the installment dialog when both heading and subtext are known, and the plain
     * success sheet otherwise.
     */
    fun showPaymentSuccess(courseName: String?) {
        if (installmentHeading != null && installmentSubText != null) showInstallmentSuccessSheet() else showPaymentSuccessSheet(courseName)
    }


    override fun setToolbarTitle(title: String?) {
        if (title != null) {
            supportActionBar?.setTitle(title)
        }
    }

    override fun isPurchasedViaInstallment(): Boolean {
        return purchasedViaInstallment
    }

    /**
     * Storing the state alone has no visible effect. The reload that follows lets onOverviewLoaded
     * act on it.
     */
    override fun setShareState(state: Int?) {
        this.shareState = state
        overviewFragment?.reloadOverview()
    }

    override fun setInstallmentAlertPending(n0: Boolean) {
        this.installmentAlertPending = n0
    }

    /**
     * A simpler share sheet showing the course name and thumbnail. Its WhatsApp and copy-link rows
     * hand the work to the overview fragment and close the sheet.
     */
    fun showCourseShareSheet() {
        var courseShareBottomSheetDialog = BottomSheetDialog(this)
        val inflater: LayoutInflater = this.layoutInflater
        val shareView: View = inflater.inflate(R.layout.layout_bottom_sheet_share_course, null)

        val tvCourseName = shareView.findViewById<TextView>(co.valmera.app.R.id.tv_course_name)
        val ivCourseImage = shareView.findViewById<ImageView>(R.id.ic_course_image)
        val tvShareWhatsapp = shareView.findViewById<TextView>(co.valmera.app.R.id.tv_share_whatsapp)
        val tvCopyLink = shareView.findViewById<TextView>(R.id.tv_copy_link)
        val llShareWhatsapp = shareView.findViewById<LinearLayout>(co.valmera.app.R.id.ll_share_whatsapp)
        val llCopyLink = shareView.findViewById<LinearLayout>(R.id.ll_copy_link)
        tvShareWhatsapp.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_whatsapp_outline,
            0,
            0,
            0
        )
        tvCopyLink.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_copy_link, 0, 0, 0)
        tvCourseName.text = overViewModel?.overViewCourseModel?.details?.name
        ImageLoader.load(
            ivCourseImage,
            overViewModel?.overViewCourseModel?.details?.thumbnail,
            R.drawable.course_placeholder
        )

        llShareWhatsapp.setOnClickListener {
            overviewFragment?.shareCourse(overViewModel?.overViewCourseModel?.details?.name)
            courseShareBottomSheetDialog.dismiss()
        }

        llCopyLink.setOnClickListener {
            overviewFragment?.shareLink()
            courseShareBottomSheetDialog.dismiss()
        }
        courseShareBottomSheetDialog.setContentView(shareView)

        // expand the sheet fully once it is shown
        courseShareBottomSheetDialog.setOnShowListener {
            // The internal bottom-sheet view exists only after the dialog is shown, which is why
            // its behaviour is looked up in the show listener.
            val bottomSheet = courseShareBottomSheetDialog.findViewById<View>(R.id.design_bottom_sheet)
            bottomSheet?.let { BottomSheetBehavior.from(it) }?.state = 3
        }
        courseShareBottomSheetDialog.show()
    }

    /**
     * Posts CourseDeletedEvent through the application component, tracks course_deleted and closes
     * the screen.
     */
    override fun onCourseDeleted() {
        (application as ValmeraApplication).appComponent.post(CourseDeletedEvent())
        val map = HashMap<String, Any>()
        map["course_id"] = courseId
        map["course_name"] = courseName.toString()
        map["screen_name"] = "course"
        AnalyticsTracker.track("course_deleted", map, this)
        finish()
    }

    override fun setShowRecommendBundle(k0: Boolean) {
        this.showRecommendBundle = k0
    }



    /**
     * For installment purchases outside alert state 3, keeps the entered amount in
     * activeInstallmentId and starts the purchase flow as a manual-amount click. In all other
     * cases the amount is ignored.
     */
    override fun onPaymentAmountChanged(amount: Long) {
        val installmentsAlertState =
            overViewModel?.overViewCourseModel?.installments?.installmentAlertState

        if (installmentsAlertState != 3 && overViewModel?.overViewCourseModel?.installments?.purchasedViaInstallment.isEnabled()) {
            activeInstallmentId = amount
            trackPurchaseClick(null, true)
        }
    }


    override fun amountValue(): Long {
        return amountOrZero()
    }

    override fun setSkipInstallmentAlert(x: Boolean) {
        this.skipInstallmentAlert = x
    }


    /**
     * Copies key and name into the current object instead of replacing it, so anything holding
     * that instance sees the change. A null argument is ignored.
     */
    override fun updateSelectedState(selectedState: GetOverviewModel.States?) {
        if (selectedState != null) {
            this.selectedState.key = selectedState.key
            this.selectedState.name = selectedState.name
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // For announcement preview results, 767 reports an updated notice and 768 an added one to
        // the announcements tab.
        if (requestCode == 765) {
            when (resultCode) {
                767 -> {
                    val noticeItem = data!!.getParcelableExtra<NoticeHistoryItem>("param_notice_item")
                    announcementsFragment?.onNoticeUpdated()
                }

                768 -> {
                    val noticeItem = data!!.getParcelableExtra<NoticeHistoryItem>("param_notice_item")
                    announcementsFragment?.onNoticeAdded()
                }

            }
        } else if (requestCode == 12323) {
            // Edited permissions are sent to the presenter only for an OK result whose returned
            // list is non-empty.
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    val editList = data.getParcelableArrayListExtra<Parcelable>(
                        "PARAM_PERMISSIONS_LIST"
                    )
                    if (!editList.isNullOrEmpty()) {
                        presenter.updatePermissions(
                            courseId, data.getParcelableArrayListExtra(
                                "PARAM_PERMISSIONS_LIST"
                            )!!
                        )
                    }
                }
            }
        } else if (requestCode == 69) {
            // Request 69 with result 70 marks this activity's result as OK and restarts at the
            // login landing screen.
            if (resultCode == 70) {
                setResult(RESULT_OK)
                startActivity(LoginLandingActivity.createRestartIntent(this))
                finish()
            }
        } else if (requestCode == 6008 && resultCode == RESULT_OK) {
            // For content screen results, OK relaunches this screen as purchased, and any other
            // result only refreshes the content tab.
            restartAfterPurchase()
        } else if (requestCode == 6008) {
            contentFragment?.onDataRefreshed()
        } else if (requestCode == 1875 && resultCode == RESULT_OK) {
            // An OK result from EditCourseActivity relaunches this screen, so the edited course
            // loads fresh.
            restartCourse()
        } else if (requestCode == 6009 &&
            resultCode == RESULT_OK
        ) {

            // A successful payment is reported with the order and gateway ids, the amount, the
            // chosen state and its default flag, the coupon data and the installment details.
            // Missing string extras become empty strings, and a missing amount becomes 0.
            val installmentNumbers = overViewModel?.overViewCourseModel?.installments
            val installmentNumberList = installmentNumbers?.paidInstallmentSummary?.installmentNumbers
            val installmentID = installmentNumbers?.installmentId

            presenter.onRazorpaySuccess(
                data?.getStringExtra("PARAM_ID") ?: "",
                data?.getStringExtra("PARAM_RAZORPAY_ID") ?: "",
                data?.getLongExtra("PARAM_AMOUNT", 0) ?: 0,
                defaultStateChecked,
                selectedState.name,
                selectedState.key,
                couponApplied,
                redemptionId,
                couponCode,
                installmentID,
                installmentNumberList
            )

            presenter.logFunnelEvent(
                FunnelEvent.SUBSCRIBE_COURSE.eventId,
                courseId,
                purchaseStatus,
                null,
                null,
                null,
                data?.getStringExtra("PARAM_RAZORPAY_ID"),
                null
            )

            // Order and coupon state is cleared so that a later purchase in this screen starts
            // fresh. hasCoupon and the installment fields are kept.
            orderId = null
            couponApplied = 0
            redemptionId = null
            couponCode = null
            showRecommendBundle = false
        } else if (requestCode == 3842 &&
            resultCode == RESULT_OK
        ) {
            // An OK result from the bundle recommendation screen relaunches this screen as
            // purchased.
            restartAfterPurchase()
        } else if(requestCode == 6009 && resultCode == RESULT_CANCELED) {
            // A cancelled payment logs PAYMENT_FAILED and asks the data manager to mark this
            // course's payment as failed.
            presenter.logFunnelEvent(
                FunnelEvent.PAYMENT_FAILED.eventId,
                courseId,
                purchaseStatus,
                null,
                null,
                null,
                null,
                null
            )
            presenter.dataManager.markPaymentFailed(courseId)
        }

    }

    /**
     * The back-press analytics event is sent only from the overview page, and any error while
     * building it is ignored.
     */
    override fun onBackPressed() {
        if (findViewById<ViewPager>(R.id.view_pager).currentItem == 0) {
            try {
                val map = HashMap<String, Any>()
                map["course_id"] = courseId
                orderId?.let {
                    map["order_id"] = it
                }
                map["course_name"] = courseName.toString()
                overViewModel?.overViewCourseModel?.metadata?.let { metaData ->
                    metaData.price?.let { map["course_price"] = it.toFloat() }
                    map["has_coupon"] = metaData.hasCoupon.isEnabled()
                    map["has_viewed"] = metaData.hasViewed.isEnabled()
                }
                getCourseStatus()?.let { courseStatus ->
                    map["course_status"] = courseStatus
                }

                // totalPayableAmount is divided by 100, so 49900 is reported as 499.0; a missing
                // amount gives 0.0.
                map["final_amount"] =
                    (overViewModel?.overViewCourseModel?.priceDetails?.totalPayableAmount
                        ?: 0.0f).toFloat() / 100.0f
                map["screen_name"] = "course"
                AnalyticsTracker.track("course_overview_back_press", map, this)
            } catch (e: Exception) {
            }


        }

        // As the task root, this screen opens the login landing screen instead of leaving the app.
        if (isTaskRoot) {
            startActivity(Intent(this, LoginLandingActivity::class.java))
            finish()
        } else {
            val state = overViewModel?.overViewCourseModel?.installments?.installmentAlertState
            // Alert state 3 turns back into showing the installment sheet, unless
            // skipInstallmentAlert is set. This sheet is not stored in installmentSheet.
            if (state == 3 && !skipInstallmentAlert) {
                overViewModel?.overViewCourseModel?.installments?.installmentAlert?.let {
                    InstallmentBottomSheet.newInstance(it, this)
                        .show(supportFragmentManager, "PaymentInstallmentBottomSheet")
                }
            } else {
                super.onBackPressed()
            }
        }
    }


    /**
     * Sets the layout and presenter, reads the launch extras, starts the overview load, registers
     * the announcement receiver, and opens any deep link passed in PARAM_DEEPLINK_MODEL. Tabs are
     * built later, by the tab-settings callbacks.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_online_batch_detail)
        initPresenter()

        if (!intent.hasExtra("PARAM_COURSE_ID")) {
            showErrorMessage(R.string.error_loading_please_try_again)
            finish()

        } else {
            //get intent data
            courseId = intent.getIntExtra("PARAM_COURSE_ID", -1)
            courseName = intent.getStringExtra("PARAM_COURSE_NAME")
            coursePurchased = intent.getBooleanExtra("PARAM_COURSE_PURCHASED", false)
            installmentHeading =
                intent.getStringExtra("PARAM_COURSE_PURCHASED_VIA_INSTALLMENTS_HEADING")
            installmentSubText = intent.getStringExtra("PARAM_COURSE_PURCHASED_VIA_INSTALLMENTS_SUBTEXT")
            installmentButtonText = intent.getStringExtra("PARAM_COURSE_PURCHASED_VIA_INSTALLMENTS_BUTTON")
            showShareOnLoad = intent.getBooleanExtra("PARAM_COURSE_SHOW_SHARE", false)
            lastFunnelAction = intent.getStringExtra("LAST_FUNNEL_ACTION")
        }

        //load course overview
        presenter.loadCourseOverview(courseId)
        // Registered here and unregistered in onDestroy, so announcement broadcasts are handled
        // for the whole lifetime of the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(announcementReceiver, IntentFilter("announcement_broadcast_event"))

        // A deep link passed in at launch is opened straight away, without waiting for the
        // overview.
        val dpModel = intent.getParcelableExtra<DeeplinkModel>("PARAM_DEEPLINK_MODEL")
        dpModel?.let {
            DeepLinkHandler.openDeeplink(this, it, null)
        }

        installmentSheet?.dismiss()
        clickedSource = intent?.getStringExtra("PARAM_CLICKED_SOURCE")
    }

    /**
     * Posts ScreenExitEvent only for a logged-in user whose purchaseStatus isTrue, then removes
     * the announcement receiver registered in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        if(presenter.dataManager.isLoggedIn().isEnabled() && purchaseStatus.isTrue()){
            (application as ValmeraApplication).appComponent.post(ScreenExitEvent(OnlineBatchDetailActivity::class.java.name))
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(announcementReceiver)
    }

    /**
     * The up arrow goes through onBackPressed, so it gets the same analytics and installment
     * check. option_1 only logs a click.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        } else if (item.itemId == R.id.option_1) {
            AppConstants.logClick(this, "Online batch settings click")
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
        // Paired with the unregister in onStop.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            contentRefreshReceiver,
            IntentFilter("INTENT_FILTER_REFRESH_CONTENT")
        )
    }

    override fun onStop() {
        super.onStop()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(contentRefreshReceiver)
    }

    /**
     * Behaves like onBatchTabsLoaded: updated settings rebuild the toolbar and the whole pager,
     * including the page listener.
     */
    override fun onBatchTabsUpdated(batchTabsSettings: BatchTabsOrderSettings) {
        try {
            if (batchTabsSettings.data.tabs.size > 0) {
                this.batchTabsSettings = batchTabsSettings
                //sort the tabs data
                batchTabsSettings.data.tabs.sortWith(Comparator { model, model1 ->
                    model.order!! - model1.order!!
                })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        setupViewsAndTabs()
    }

    /**
     * Stores the cart's order id. It then either opens the bundle recommendation with the current
     * coupon and state, or hands the cart to handleCartGateway.
     */
    override fun onCartReady(cartData: DataCart?) {
        orderId = cartData?.orderId

        if (showRecommendBundle) {
            val gsonH = Gson()
            val model = gsonH.toJson(overViewModel?.overViewCourseModel)

            startActivityForResult(
                Intent(this, RecommendBundleCourseActivity::class.java)
                    .putExtra("COURSE_ID", courseId)
                    .putExtra("ORDER_ID", orderId)
                    .putExtra("PARAM_IS_COUPON_APPLIED", couponApplied)
                    .putExtra("PARAM_REDEMPTION_ID", redemptionId)
                    .putExtra("PARAM_COUPON_CODE", couponCode)
                    .putExtra("PARAM_STATE", selectedState.name)
                    .putExtra("COURSE_OVERVIEW_MODEL", model),
                3842
            )
        } else {
            handleCartGateway(cartData)
        }
    }

    /**
     * Opens a content folder for request 6008, so its result is handled the same way as
     * onUploadStarted's.
     */
    override fun openContentFolder(folderId: Int, amount: Long, courseId: Int, courseName:String) {
        startActivityForResult(
            Intent(this, ContentActivity::class.java)
                .putExtra("PARAM_FOLDER_ID", folderId)
                .putExtra("PARAM_AMOUNT", amount)
                .putExtra("PURCHASED_VIA_INSTALLMENT", purchasedViaInstallment)
                .putExtra("PARAM_TITLE", courseName)
                .putExtra("PARAM_COURSE_ID", courseId),
            6008
        )
    }

    override fun showProgress() {
        progressDialog = ErrorLogger.showProgressDialog(this)
    }

    override fun setCouponInfo(couponApplied: Int, couponCode: String?) {
        this.couponApplied = couponApplied
        this.couponCode = couponCode

    }

    /**
     * Loads the overview only when the fragment exists and has not loaded yet, whereas
     * refreshOverview reloads it every time.
     */
    override fun refreshOverviewIfNeeded() {
        // reload overview
        val overviewFragment = overviewFragment
        if (overviewFragment != null && !overviewFragment.isDataLoaded()) {
            overviewFragment.loadData()
        }
    }

    override fun openEditCoursePage() {
        startActivityForResult(
            EditCourseActivity.getIntentEditCourse(
                this,
                courseId
            ), 1875
        )
    }

    /**
     * Handles every overview load, and the order of steps matters. The fields are stored first
     * because the option and state sheets, the share sheet and the alert checks all read them.
     * After that it shows any pending success sheet, rebuilds both sheets, updates the icon and
     * share state, then runs the installment checks and funnel logging.
     */
    override fun onOverviewLoaded(
        metaData: GetOverviewModel.MetaData, overViewModel: GetOverviewModel.OverViewModel
    ) {
        // Closes any alert sheet from the previous load before checkInstallmentAlerts decides
        // again.
        installmentSheet?.dismiss()
        this.metaData = metaData
        this.overViewModel = overViewModel

        //update menu and course name
        val overviewCourse = overViewModel.overViewCourseModel
        courseName = overviewCourse?.details?.name
        if (coursePurchased) {
            coursePurchased = false
            showPaymentSuccess(courseName)
        }

        setupOptionsSheet()
        setupStateSheet()
        if(this.metaData?.isMoreOptionEnabled.isEnabled()) findViewById<ImageView>(R.id.iv_info).visibility = View.VISIBLE
        else findViewById<ImageView>(R.id.iv_info).visibility = View.GONE

        // The share sheet opens when shareState is on or the screen was launched to share.
        // shareState is turned off only inside the share-objects branch, so with share objects
        // disabled it stays on for the next load.
        if (shareState.isEnabled() || showShareOnLoad) {
            if (overViewModel.overViewCourseModel?.metadata?.toShowShareObjects.isEnabled()) {
                overViewModel.overViewCourseModel?.socialLinks?.let {
                    showShareSheet(it)
                }

                if (shareState.isEnabled()) {
                    shareState = AppConstants.YesNo.NO.value
                }
            }
        }

        // An absent purchasedViaInstallment leaves the previous value in place.
        overViewModel.overViewCourseModel?.installments?.purchasedViaInstallment?.let {
            purchasedViaInstallment = it.isEnabled()
        }

        checkInstallmentAlerts()
        // purchaseStatus is updated after checkInstallmentAlerts and before the funnel event, so
        // that event carries the new value.
        purchaseStatus = this.metaData?.isPurchased

        // The first load logs COURSE_OVERVIEW with lastFunnelAction; later reloads skip it.
        if (!overviewEventSent) {
            presenter.logFunnelEvent(
                FunnelEvent.COURSE_OVERVIEW.eventId,
                courseId,
                purchaseStatus,
                null,
                null,
                null,
                null,
                lastFunnelAction
            )
            overviewEventSent = true
        }
    }

    override fun showRefreshing() {
        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        swipeRefreshLayout.isEnabled = true
        swipeRefreshLayout.isRefreshing = true
    }

    /**
     * Uses the inverse of proceedToPayment's installment test. A non-installment purchase pays
     * with the default gateway code, installment type and state. An installment purchase starts
     * payment with the installment id, the paid numbers and, when set, the entered amount.
     */
    override fun onGatewaysLoaded(gatewaysPayloadResponse: GatewaysPayloadResponse) {
        if (overViewModel?.overViewCourseModel?.installments?.installmentId == -1 || !overViewModel?.overViewCourseModel?.installments?.purchasedViaInstallment.isEnabled()) {
            presenter.payWithGateway(
                gatewaysPayloadResponse.data?.response?.defaultGatewayCode,
                courseId,
                redemptionId,
                amount,
                couponCode,
                couponApplied,
                installmentType,
                selectedState.name
            )
        } else {
            val paymentId = overViewModel?.overViewCourseModel?.installments?.installmentId
            val amount = if (activeInstallmentId.isSet()) activeInstallmentId else this.amount
            presenter.startPayment(
                gatewaysPayloadResponse.data?.response?.defaultGatewayCode,
                courseId,
                redemptionId,
                amount,
                couponCode,
                couponApplied,
                null,
                selectedState.name,
                paymentId,
                paidInstallmentNumbers
            )
        }
    }

    /**
     * Relaunches with PARAM_COURSE_PURCHASED set to false, so the new instance shows no success
     * sheet.
     */
    fun restartCourse() {
        startActivity(
            Intent(
                this,
                OnlineBatchDetailActivity::class.java
            )
                .putExtra("PARAM_COURSE_ID", courseId)
                .putExtra("PARAM_COURSE_NAME", courseName)
                .putExtra("PARAM_COURSE_PURCHASED", false)
        )
        finish()
    }

    /**
     * Relaunches with only the name and id, so the purchased flag falls back to its default of
     * false.
     */
    override fun openCourseAgain() {
        startActivity(
            Intent(this, OnlineBatchDetailActivity::class.java)
                .putExtra("PARAM_COURSE_NAME", courseName)
                .putExtra("PARAM_COURSE_ID", courseId)
        )
        finish()
    }

    /**
     * Opens CommonOnlinePayActivity for request 6009, using the order and gateway ids stored by
     * setPaymentDetails. For installment purchases it first copies the success texts, so that a
     * later relaunch shows the installment dialog. A missing installment id is sent as -1.
     */
    fun openPaymentGateway() {
        val installmentID = overViewModel?.overViewCourseModel?.installments?.installmentId ?: -1
        if (overViewModel?.overViewCourseModel?.installments?.purchasedViaInstallment.isEnabled()) {
            overViewModel?.overViewCourseModel?.installments?.paidInstallmentSummary?.successfulPaymentInfo?.let {
                installmentHeading = it.heading
                installmentSubText = it.subText
                installmentButtonText = it.button_text
            }
        }

        // The paid numbers are refreshed here as well, because this path can start without going
        // through proceedToBundleOrPayment.
        overViewModel?.overViewCourseModel?.installments?.paidInstallmentSummary?.installmentNumbers?.let {
            paidInstallmentNumbers = it
        }

        startActivityForResult(
            Intent(this, CommonOnlinePayActivity::class.java)
                .putExtra("PARAM_AMOUNT", amount)
                .putExtra("PARAM_ID", orderId)
                .putExtra("PARAM_ID_LABEL", "orderId")
                .putExtra("PARAM_IS_COUPON_APPLIED", couponApplied)
                .putExtra("PARAM_COUPON_CODE", couponCode)
                .putExtra("PARAM_REDEMPTION_ID", redemptionId)
                .putExtra("PARAM_COURSE_ID", courseId.toString())
                .putExtra("PARAM_COURSE_NAME", courseName)
                .putExtra("PARAM_STATE", selectedState.name)
                .putExtra("INSTALLMENT_ID", installmentID)
                .putExtra("INSTALLMENT_NUMBERS", paidInstallmentNumbers)
                .putExtra("PARAM_GATEWAY_ORDER_ID", gatewayOrderId)
                .putExtra("PARAM_TIMEOUT", paymentTimeout.toString())
                .putExtra(
                    "PARAM_IS_TB_COURSE",
                    overViewModel?.overViewCourseModel?.metadata?.isTbTest.isEnabled()
                ),
            6009
        )
    }

    /**
     * Opens the announcement preview for request 765. onActivityResult then updates the
     * announcements tab according to the result code.
     */
    override fun openAnnouncement(noticeItem : NoticeHistoryItem?) {
        startActivityForResult(
            Intent(this, AnnouncementPreviewActivity::class.java)
                .putExtra("param_notice_item", noticeItem)
                .putExtra("PARAM_COURSE_ID", courseId)
                .putExtra("PARAM_IS_ONLINE_COURSE", true),
            765
        )
    }

    /**
     * Uses the same payment screen and request code as openPaymentGateway, but the gateway order
     * id, key, notes, prefill, config and timeout all come from the cart.
     */
    fun openPaymentWithCart(cartData: DataCart?) {
        val installmentID = overViewModel?.overViewCourseModel?.installments?.installmentId ?: -1
        if (overViewModel?.overViewCourseModel?.installments?.purchasedViaInstallment.isEnabled()) {
            overViewModel?.overViewCourseModel?.installments?.paidInstallmentSummary?.successfulPaymentInfo?.let {
                installmentHeading = it.heading
                installmentSubText = it.subText
                installmentButtonText = it.button_text
            }
        }

        overViewModel?.overViewCourseModel?.installments?.paidInstallmentSummary?.installmentNumbers?.let {
            paidInstallmentNumbers = it
        }

        startActivityForResult(
            Intent(this, CommonOnlinePayActivity::class.java)
                .putExtra("PARAM_AMOUNT", amount)
                .putExtra("PARAM_ID", orderId)
                .putExtra("PARAM_ID_LABEL", "orderId")
                .putExtra("PARAM_IS_COUPON_APPLIED", couponApplied)
                .putExtra("PARAM_COUPON_CODE", couponCode)
                .putExtra("PARAM_REDEMPTION_ID", redemptionId)
                .putExtra("PARAM_COURSE_ID", courseId.toString())
                .putExtra("PARAM_COURSE_NAME", courseName)
                .putExtra("PARAM_STATE", selectedState.name)
                .putExtra("INSTALLMENT_ID", installmentID)
                .putExtra("INSTALLMENT_NUMBERS", paidInstallmentNumbers)
                .putExtra("PARAM_GATEWAY_ORDER_ID", cartData?.gatewayOrderId)
                .putExtra("PARAM_GATEWAY_KEY", cartData?.gatewayKey)
                .putExtra("PARAM_GATEWAY_NOTES", cartData?.gatewayNotes)
                .putExtra("PARAM_PREFILL_DATA", cartData?.prefillData)
                .putExtra("PARAM_GATEWAY_CONFIG", cartData?.gatewayConfig)
                .putExtra("PARAM_TIMEOUT", cartData?.gatewayTimeout.toString())
                .putExtra(
                    "PARAM_IS_TB_COURSE",
                    overViewModel?.overViewCourseModel?.metadata?.isTbTest.isEnabled()
                ),
            6009
        )
    }

    /**
     * International organisations only see the message. Others log CART_ADD and open the payment
     * screen.
     */
    override fun onPaymentRequested(message: String?) {
        if (presenter.organizationDetails?.isInternational.isEnabled()) {
            showMessage(message)
        } else {
            // log cart_add event
            presenter.logFunnelEvent(
                FunnelEvent.CART_ADD.eventId,
                courseId,
                purchaseStatus,
                null,
                null,
                null,
                null,
                null
            )

            openPaymentGateway()
        }
    }

    /**
     * Index 0 always holds the overview, so only an index from 1 to the last page is accepted. A
     * -1 for a missing content tab leaves the pager where it is.
     */
    override fun selectContentTab() {
        val pagerAdapter = pagerAdapter ?: return
        val pageIndex = pagerAdapter.getPageIndex(getString(R.string.view_pager_batch_details_content))
        if (pageIndex > 0 && pageIndex < pagerAdapter.count) {
            findViewById<ViewPager>(R.id.view_pager).currentItem = pageIndex
        }
    }


    /**
     * Errors from dismissing are only logged, and the reference is cleared in every case.
     */
    override fun dismissProgress() {
        if (progressDialog != null && progressDialog?.isShowing == true) {
            try {
                this.progressDialog?.dismiss()

            } catch (ex: Exception) {
                Logger.log("Progress Dialog", ex.message)
            } finally {
                progressDialog = null
            }
        }
        progressDialog = null
    }

    /**
     * RAZORPAY and unrecognised gateway codes open the in-app payment screen with the cart.
     * TAZAPAY and RAPIDPAY open the cart's deep link when it has one, and open nothing otherwise.
     */
    fun handleCartGateway(cartData: DataCart?) {
        val gateway = cartData?.gatewayCode

        when (gateway) {
            AppConstants.Gateway.RAZORPAY.value -> {
                openPaymentWithCart(cartData)
            }

            AppConstants.Gateway.TAZAPAY.value -> {
                cartData?.deepLink?.let {
                    DeepLinkHandler.openDeeplink(
                        this,
                        it,
                        presenter.paymentInfo.type
                    )
                }
            }

            AppConstants.Gateway.RAPIDPAY.value -> {
                cartData?.deepLink?.let {
                    DeepLinkHandler.openDeeplink(
                        this,
                        it,
                        presenter.paymentInfo.type
                    )
                }
            }

            else -> {
                openPaymentWithCart(cartData)
            }
        }

        // CART_ADD is logged after whichever route runs, even when no deep link was available.
        presenter.logFunnelEvent(
            FunnelEvent.CART_ADD.eventId,
            courseId,
            purchaseStatus,
            null,
            null,
            null,
            null,
            null
        )
    }

    /**
     * Builds the purchase-click event, where final_amount is amount divided by 100, so 49900 gives
     * 499.0. It tracks the pending-amount event when isAmountEnteredManually is true, and
     * course_buy_now_click otherwise.
     */
    override fun trackPurchaseClick(screenName: String?, isAmountEnteredManually: Boolean) {
        try {
            val map = HashMap<String, Any>()
            map["course_id"] = courseId
            map["course_name"] = courseName.toString()
            overViewModel?.overViewCourseModel?.metadata?.let { metaData ->
                metaData.price?.let { map["course_price"] = it.toFloat() }
            }
            map["final_amount"] = (amountOrZero()).toFloat() / 100.0f
            getCourseStatus()?.let {
                map["course_status"] = it
            }
            screenName?.let { map["screen_name"] = it }
            map["has_coupon"] = hasCoupon

            couponCode?.let { map["coupon_code"] = it }
            map["has_viewed"] =
                overViewModel?.overViewCourseModel?.metadata?.hasViewed.isEnabled()

            // The max-coupon JSON is parsed on every click. If reading it fails, the whole event
            // is dropped to the catch block below, but the routing after the try still runs.
            val maxCouponData = presenter.dataManager.maxCouponJson()
            val couponModel =
                Gson().fromJson(maxCouponData, CourseMaxCouponModel::class.java)
            map["max_discount"] = couponModel.maxDiscount

            map["TB_course"] =
                overViewModel?.overViewCourseModel?.metadata?.isTbTest.isEnabled()


            if (isAmountEnteredManually) {
                overViewModel?.overViewCourseModel?.installments?.installmentPaymentData?.purchaseAmount?.let {
                    map["amount"] = it.toLong()
                }

                AnalyticsTracker.track(
                    "course_pay_via_installments_with_pending_amount",
                    map,
                    this
                )
            } else {
                AnalyticsTracker.track("course_buy_now_click", map, this)
            }


        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }

        // The state picker is skipped for international organisations, when a state name is
        // already chosen, or when installmentType is null or zero. For example, a domestic
        // organisation with no state and installmentType 2 gets the picker, and its Continue
        // button then calls proceedToPayment.
        if (presenter.organizationDetails?.isInternational.isEnabled() ||
            (selectedState.name.isNotNullOrEmpty() || installmentType.isNullOrZero())
        ) {
            proceedToPayment()
        } else {
            showStateSheet()
        }
    }

    /**
     * Falls back to a string resource for each text that is missing, and both listener actions are
     * empty.
     */
    fun showInstallmentSuccessSheet() {
        val title = installmentHeading ?: getString(R.string.payment_successful)
        val description = installmentSubText ?: getString(R.string.paid_installment)
        val buttonText = installmentButtonText ?: getString(R.string.start_learning_now)
        ConfirmDialog(
            this,
            3,
            R.drawable.ic_publish_dialog,
            title,
            description,
            buttonText,
            object : ConfirmDialog.ConfirmDialogListener {
                override fun onPositiveClick(type: Int) {}

                override fun onNegativeClick(type: Int) {}
            },
            false, ""
        ).show()
    }

    /**
     * A null amount counts as 0, so the analytics maps and amountValue always get a number.
     */
    override fun amountOrZero(): Long {
        return amount ?: 0L
    }

    override fun setInstallmentType(installmentType: Int?) {
        this.installmentType = installmentType
    }

    override fun refreshOverview() {
        overviewFragment?.reloadOverview()
    }

    /**
     * These listener callbacks need no work in this screen, and isOnlineCourse always answers
     * true.
     */
    override fun setSelectionMode(enabled: Boolean) {}

    override fun onStudentsLoaded() {}

    override fun isOnlineCourse(): Boolean = true

    override fun refreshStudents() {}

    override fun closeActivity() {}

    override fun showAddStudentButton(show: Boolean) {}

    override fun onStudentCountChanged(count: Int) {}

}
