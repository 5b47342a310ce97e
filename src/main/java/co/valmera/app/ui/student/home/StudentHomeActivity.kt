/*
 * Hosts the student home screen: a ViewPager of tab fragments driven by a bottom navigation menu,
 * plus a sticky course card and a checkout flow that ends in a payment screen or a deeplink.
 * onCreate builds the view model, starts the first fetches, reads launch extras and subscribes to
 * the view model's LiveData. Tab data arrives either through the bottom-tabs LiveData or as JSON
 * in the intent (proceedAfterPermission), and both reach setupBottomTabs and populateTabs.
 * selectedScreen and batchCode, filled from notification extras, decide which tab opens first and
 * what the batches fragment receives. The checkout fields are filled step by step by
 * handleCheckoutDeeplink and the coupon, gateway and cart responses, then read back when a payment
 * is submitted or its result handled.
 */
package co.valmera.app.ui.student.home

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.analytics.common.logger.AnalyticsLogger
import co.valmera.app.data.analytics.events.AnalyticsTracker
import co.valmera.app.data.funnel.FunnelEvent
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.base.ToolbarItem
import co.valmera.app.data.model.bundlerecommendation.DataCart
import co.valmera.app.data.model.bundlerecommendation.GatewayMethodModel
import co.valmera.app.data.model.bundlerecommendation.GatewaysPayloadData
import co.valmera.app.data.model.chat.DbMessage
import co.valmera.app.data.model.chatV2.events.GlobalSocketEvent
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.dynamiccards.CardResponseModel
import co.valmera.app.data.model.dynamiccards.Fixed.FixedModel
import co.valmera.app.data.model.dynamiccards.revampModels.DynamicCardCommonDataModel
import co.valmera.app.data.model.dynamiccards.revampModels.DynamicCardCommonResponseModel
import co.valmera.app.data.model.dynamiccards.revampModels.RecentCourseInfoCardModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.tabs.BottomTabs
import co.valmera.app.data.model.tabs.BottomTabsResponse
import co.valmera.app.data.model.videostore.overview.CourseCouponApplyModel
import co.valmera.app.databinding.ActivityHomeBinding
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.base.BaseHomeActivity
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.base.ResourceError
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.batch.list.student.StudentBatchesFragment
import co.valmera.app.ui.common.PlaceholderFragment
import co.valmera.app.ui.common.appSharability.AppSharingListener
import co.valmera.app.ui.common.appSharability.bottomsheet.AppSharingDialog
import co.valmera.app.ui.common.appSharability.data.AnalyticsEventData
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import co.valmera.app.ui.common.chatV2.FeedbackActivity
import co.valmera.app.ui.common.chatV2.options.CategoryActivity
import co.valmera.app.ui.common.freeresources.FreeResourcesActivity
import co.valmera.app.ui.common.homecards.E78UpdateStoreFragment
import co.valmera.app.ui.common.homecards.GatewayMethodListener
import co.valmera.app.ui.common.homecards.HomeCardsListener
import co.valmera.app.ui.common.homecards.payments.PaymentMethodBottomSheet
import co.valmera.app.ui.common.store.StoreFragment
import co.valmera.app.ui.common.profile.StudentProfileFragment
import co.valmera.app.ui.common.profile.details.ProfileDetailsFragment
import co.valmera.app.ui.common.profile.settings.ProfileSettingsFragment
import co.valmera.app.ui.common.store.StoreBundleFragment
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.ui.common.utils.adapter.BatchDetailPagerAdapter
import co.valmera.app.ui.common.utils.dialog.InputDialogFragment
import co.valmera.app.ui.student.attendance.StudentAttendanceFragment
import co.valmera.app.ui.student.dashboard.StudentDashboardFragment
import co.valmera.app.ui.tutor.home.chatslist.ChatsListFragment
import co.valmera.app.ui.tutor.home.timetable.list.TimeTableFragment
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.DeepLinkHandler
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.utils.ImageLoader
import co.valmera.app.utils.Logger
import co.valmera.app.utils.events.CheckoutClosedEvent
import co.valmera.app.utils.events.PlayerEvent
import co.valmera.app.utils.livedata.Event
import com.google.android.material.badge.BadgeDrawable
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.gson.Gson
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import java.util.Locale
import org.json.JSONObject

class StudentHomeActivity : BaseHomeActivity(), StudentBatchesFragment.Callback, TimeTableFragment.Callback,
    ChatsListFragment.Callback, ProfileDetailsFragment.Callback, ProfileSettingsFragment.Callback,
    StudentProfileFragment.Callback, AppSharingListener, HomeCardsListener, GatewayMethodListener {

    /**
     * True only after showStickyCard has made the card visible; every reload, error, dismiss and
     * successful payment resets it. onPageSelected reads it so the card can reappear on other tabs
     * after being hidden on the batches tab.
     */
    private var isStickyCardShown = false
    /**
     * Batch code from a notification's JSON extras. It is passed to StudentBatchesFragment only
     * when populateTabs creates that fragment, so a value set after the tabs are built does not
     * reach it.
     */
    private var batchCode: String? = null
    /**
     * Screen name of the tab to open first, matched case-insensitively against BottomTabs.screen
     * in selectTabByScreen. Null means setupPagerAndNav does not post any tab selection.
     */
    private var selectedScreen: String? = null
    private var chatMessage: DbMessage? = null
    /**
     * The tabs on screen, set by populateTabs. Its indices are used both as pager positions and as
     * bottom-menu indices (setTabBadge, highlightTab, onPageSelected).
     */
    private var bottomTabs: ArrayList<BottomTabs>? = null
    /**
     * Pager position last passed to onPageSelected; it starts at 0. It is used to restore that
     * tab's normal icon on the next page change, and by onSocketEvent to skip badging the chats
     * tab while it is visible.
     */
    private var selectedTabIndex = 0
    lateinit var binding: ActivityHomeBinding
    lateinit var studentHomeViewModel: StudentHomeViewModel
    /**
     * Course being bought, parsed from a deeplink's paramFour JSON by handleCheckoutDeeplink or
     * showStickyCard, whichever ran last. It supplies amount, courses, coupon and address to
     * submitPayment, launchPaymentActivity and the sticky-card analytics.
     */
    private var recentCourseInfo: RecentCourseInfoCardModel? = null
    /**
     * Set only by a successful coupon response in onCouponApplied. showPaymentMethods sends a
     * coupon checkout without it to the error deeplink.
     */
    private var redemptionId: String? = null
    /**
     * paramFive of the checkout deeplink; clearCoupon passes it to removeCoupon and skips removal
     * when it has no text.
     */
    private var paymentParamFive: String? = null
    /**
     * paramThree of the checkout deeplink, sent as the first argument of onCreateTicketClicked.
     */
    private var paymentParamThree: String? = null
    /**
     * Target of navigateErrorDeeplink for any failed checkout step; while null, failures only
     * clear the coupon.
     */
    private var errorDeeplink: DeeplinkModel? = null
    /**
     * Saved so onCouponApplied can replay it to buyNowClicked once the coupon has been accepted.
     */
    private var checkoutDeeplink: DeeplinkModel? = null
    /**
     * Cart from the last successful cart response. Its completeUrl and errorUrl build the return
     * deeplink in handlePaymentResult.
     */
    private var dataCart: DataCart? = null
    /**
     * Sent with the store funnel event. handleIntentExtras overwrites it with LAST_FUNNEL_ACTION,
     * or with "default" when that extra is null or empty.
     */
    private var funnelAction: String? = "default"

    /**
     * Registered in a property initializer, so it exists before the activity starts, as the
     * Activity Result API requires. launchPaymentActivity starts the payment screen through it,
     * and handlePaymentResult receives the outcome.
     */
    private val paymentLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        handlePaymentResult(result)
    }

    /**
     * Maps a notification's type and param_json_object extras onto batchCode and selectedScreen;
     * both extras must be present. A JSON parse failure is logged and swallowed, leaving earlier
     * values in place. Example: a TEST_MARKS push with {"batchCode":"abc"} sets batchCode to "abc"
     * and selectedScreen to "BatchDetailsTestsFragment", which selectTabByScreen later resolves to
     * the batches tab.
     */
    override fun setupDrawerItems() {
        try {
            if (intent != null) {
                selectedScreen = intent.getStringExtra("PARAM_TAB_NAME")
                // An explicit tab request takes precedence over notification handling
                if (ViewUtils.hasText(selectedScreen)) return
                var type: String? = null
                var extras: String? = null
                if (intent.getStringExtra("type") != null) {
                    type = intent.getStringExtra("type")
                    extras = intent.getStringExtra("param_json_object")
                }
                if (type != null && extras != null) {
                    when {
                        (type == AppConstants.NotificationType.BATCH_ANNOUNCEMENT.value) -> {
                            batchCode = JSONObject(extras).optString("batchCode")
                            selectedScreen = "AnnouncementHistoryFragment"
                        }
                        type == AppConstants.NotificationType.OFFLINE_PAY.value -> openPayments()
                        (type == AppConstants.NotificationType.BATCH_ATTENDANCE.value || type == AppConstants.NotificationType.CLASS_FEEDBACK.value) -> {
                            batchCode = JSONObject(extras).optString("batchCode")
                            selectedScreen = StudentAttendanceFragment.STUDENT_ATTENDANCE_REVAMP
                        }
                        (type == AppConstants.NotificationType.TEST_MARKS.value) -> {
                            batchCode = JSONObject(extras).optString("batchCode")
                            selectedScreen = "BatchDetailsTestsFragment"
                        }
                        (type == AppConstants.NotificationType.BATCH_TEST.value) -> {
                            batchCode = JSONObject(extras).optString("batchCode")
                            selectedScreen = "BatchDetailsTestsFragment"
                        }
                        type == AppConstants.NotificationType.BATCH_TIMING.value -> {
                            batchCode = JSONObject(extras).optString("batchCode")
                            // A batch-timing push hands only the batch code on; with
                            // selectedScreen null no start tab is selected.
                            selectedScreen = null
                        }
                        (type == AppConstants.NotificationType.RESOURCE_ADDED.value) -> {
                            batchCode = JSONObject(extras).optString("batchCode")
                            selectedScreen = "ResourcesFragment"
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Logger.logError(
                StudentHomeActivity::class.java.simpleName,
                "Handle notification ERROR : "
            )
            e.printStackTrace()
        }
    }

    /**
     * Creates the payment ticket from the stored checkout state. paramThree comes from the
     * checkout deeplink, the gateway and an optional method from the caller, and amount, courses,
     * coupon, address and return URL from recentCourseInfo. The UTM source header is sent with
     * every '#' removed, so "#campaign" becomes "campaign", and a null header stays null.
     */
    fun submitPayment(gatewayCode: String?, methodCode: String?) {
        val dataCartPayReq = recentCourseInfo
        getViewModel().onCreateTicketClicked(
            paymentParamThree,
            gatewayCode,
            dataCartPayReq?.courseList,
            redemptionId,
            dataCartPayReq?.currentAmount,
            dataCartPayReq?.couponCode,
            dataCartPayReq?.isCouponApplied,
            dataCartPayReq?.deliveryAddressId,
            dataCartPayReq?.returnUrl,
            null,
            null,
            methodCode,
            getViewModel().prefs().getUtmSourceHeader()?.replace("#", "")
        )
    }

    /**
     * Both deeplinks are stored whatever the screen, but only a PAYMENT_CHECKOUT deeplink starts
     * checkout. If the course parsed from paramFour has a coupon code, coupon values are fetched
     * first. Otherwise buyNowClicked runs at once. Gson returns null for a null paramFour, which
     * leaves recentCourseInfo null and takes the buyNowClicked branch.
     */
    override fun handleCheckoutDeeplink(errorDeeplinkModel: DeeplinkModel?, checkoutData: DeeplinkModel?) {
        this.errorDeeplink = errorDeeplinkModel
        this.checkoutDeeplink = checkoutData
        if (checkoutData != null && checkoutData.screen == "PAYMENT_CHECKOUT") {
            paymentParamFive = checkoutData.paramFive
            paymentParamThree = checkoutData.paramThree
            recentCourseInfo = Gson().fromJson(checkoutData.paramFour, RecentCourseInfoCardModel::class.java)
            if (ViewUtils.hasText(recentCourseInfo?.couponCode)) {
                getViewModel().fetchPayUValues(recentCourseInfo?.couponCode, recentCourseInfo?.courseStringArray)
            } else {
                getViewModel().buyNowClicked(checkoutData)
            }
        }
    }

    /**
     * binding and studentHomeViewModel are lateinit, so both are created before anything that
     * reads them. The data fetch starts before observeViewModel subscribes. LiveData hands its
     * latest value to a new observer, so a result that is already there is still delivered.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        initViewModel()
        setupHome()
        binding.studentAddBatchBtn.setOnClickListener { onFabAction() }
        studentHomeViewModel.fetchInitialData()
        handleIntentExtras()
        observeViewModel()
    }

    fun initViewModel() {
        studentHomeViewModel = ViewModelProvider(this, viewModelFactory)[StudentHomeViewModel::class.java]
        getActivityComponent().inject(this)
    }

    /**
     * Reads launch extras. OPEN_BATCH_REQUEST opens the batch-code dialog with that value.
     * LAST_FUNNEL_ACTION sets funnelAction. PARAM_ACTIVITY_NAME equal to SCREEN_MATERIAL, in any
     * letter case, opens FreeResourcesActivity on top, passing the tab and video extras.
     */
    fun handleIntentExtras() {
        if (intent.hasExtra("OPEN_BATCH_REQUEST")) {
            try {
                showBatchCodeDialog(intent.getStringExtra("OPEN_BATCH_REQUEST"))
            } catch (e: Exception) {
                ErrorLogger.logException(e)
            }
        }

        val startActivityName = intent.getStringExtra("PARAM_ACTIVITY_NAME")
        val lastFunnelAction = intent.getStringExtra("LAST_FUNNEL_ACTION")
        funnelAction = lastFunnelAction
        if (lastFunnelAction.isNullOrEmpty()) {
            funnelAction = "default"
        }
        if (startActivityName != null &&
            startActivityName.equals("SCREEN_MATERIAL", true)
        ) {
            FreeResourcesActivity.startMe(
                this,
                intent.getStringExtra("PARAM_TAB_NAME"),
                intent.getStringExtra("PARAM_VIDEO_ID")
            )
        }
    }

    fun checkPermissions(vararg permissions: String): Array<String> =
        studentHomeViewModel.checkPermissions(*permissions)

    override fun getBottomTabs(): ArrayList<BottomTabs>? = bottomTabs

    override fun getBindingInstance(): ActivityHomeBinding = binding

    override fun getViewModel(): StudentHomeViewModel = studentHomeViewModel

    /**
     * Each lifecycle step posts a PlayerEvent with no payload on the application event bus: pause
     * from onPause and onDestroy, resume from onResume, stop from onStop.
     */
    override fun onDestroy() {
        super.onDestroy()
        (getViewContext().applicationContext as ValmeraApplication).eventBus.send(
            PlayerEvent(
                AppConstants.PlayerAction.PLAYER_ACTION_PAUSE,
                null
            )
        )
    }

    override fun onPause() {
        super.onPause()
        (getViewContext().applicationContext as ValmeraApplication).eventBus.send(
            PlayerEvent(
                AppConstants.PlayerAction.PLAYER_ACTION_PAUSE,
                null
            )
        )
    }

    override fun onResume() {
        super.onResume()
        (getViewContext().applicationContext as ValmeraApplication).eventBus.send(
            PlayerEvent(
                AppConstants.PlayerAction.PLAYER_ACTION_RESUME,
                null
            )
        )
    }

    override fun onStop() {
        super.onStop()
        (getViewContext().applicationContext as ValmeraApplication).eventBus.send(
            PlayerEvent(
                AppConstants.PlayerAction.PLAYER_ACTION_STOP,
                null
            )
        )
    }

    /**
     * Only the sticky card is fetched again; tab fragments are left as they are.
     */
    override fun onRefreshRequested() {
        studentHomeViewModel.fetchStickyCard()
    }

    /**
     * Receives the batch-status result as an Int. A value of 0 opens the batch named by
     * PARAM_BATCH_CODE through openBatchFromIntent. Any other value switches to the SCREEN_HOME
     * tab instead.
     */
    fun handleBatchCode(batchCode: Int) {
        if (batchCode == 0) {
            openBatchFromIntent()
        } else {
            selectedScreen = "SCREEN_HOME"
            selectInitialTab()
        }
    }

    /**
     * When showModal is true, the user picks a method in PaymentMethodBottomSheet, which gets this
     * activity as its GatewayMethodListener. Otherwise the default gateway is submitted with a
     * null method code.
     */
    fun showPaymentMethods(data: GatewaysPayloadData?) {
        // A coupon checkout cannot proceed without a redemption id
        if (ViewUtils.hasText(recentCourseInfo?.couponCode)
            && redemptionId.isNullOrEmpty()) {
            navigateErrorDeeplink()
            return
        }
        if (ViewUtils.asBoolean(data?.response?.showModal)) {
            val bottomSheet = PaymentMethodBottomSheet(
                this,
                data?.response?.methods
            )
            bottomSheet.show(supportFragmentManager, "PaymentMethodBottomSheet")
        } else {
            submitPayment(
                data?.response?.defaultGatewayCode,
                null
            )
        }
    }

    override fun onGatewayMethodSelected(methodModel: GatewayMethodModel) {
        submitPayment(
            methodModel.gatewayCode,
            methodModel.methodCode
        )
    }

    /**
     * Keeps only the first five tabs, since BottomNavigationView accepts at most five menu items.
     * For example, seven tabs from the server become tabs 0 to 4, and the last two get neither a
     * page nor a menu item. A null response or null tab list only hides the loader.
     */
    fun setupBottomTabs(response: BottomTabsResponse?) {
        hideLoading()
        response?.data?.tabs?.let { tabs ->
            if (ViewUtils.isGreaterThan(tabs.size, 5)) {
                val fiveTabs = ArrayList(tabs.subList(0, 5))
                populateTabs(fiveTabs, response.data?.subscription)
            } else {
                populateTabs(tabs, response.data?.subscription)
            }
        }
    }

    /**
     * Called on every page change, so chats and timetable fragments reload whichever page is
     * chosen, not only when their own tab is selected.
     */
    fun refreshChildFragments() {
        for (i in 0 until pagerAdapter.count) {
            val fragment = pagerAdapter.getItem(i)
            when (fragment) {
                is ChatsListFragment -> fragment.refreshChats()
                is TimeTableFragment -> fragment.fetchTimeTable()
            }
        }
    }

    override fun isChatsTabSelected(): Boolean {
        return (pagerAdapter.getItem(binding.viewPagerHome.currentItem) as BaseFragment) is ChatsListFragment
    }

    /**
     * Search callbacks reach only StudentProfileFragment; on any other tab they are dropped.
     */
    override fun onSearchExpanded(isSearchExpanded: Boolean) {
        val curFragment: BaseFragment =
            pagerAdapter.getItem(binding.viewPagerHome.currentItem) as BaseFragment
        if (curFragment is StudentProfileFragment) {
            curFragment.expandSearch(isSearchExpanded)
        }
    }

    override fun onBatchSearch(name: String) {
        val curFragment: BaseFragment =
            pagerAdapter.getItem(binding.viewPagerHome.currentItem) as BaseFragment
        if (curFragment is StudentProfileFragment) {
            curFragment.onBatchSearch(name)
        }
    }

    /**
     * For each tab, reuses a fragment the FragmentManager already holds for that pager slot (found
     * through BatchDetailPagerAdapter.findFragment), or builds one from the screen name, with
     * PlaceholderFragment for unknown names. Each fragment is then added to pagerAdapter under its
     * screen name. Afterwards the pager is attached, linked to the tab strip, and setupPagerAndNav
     * chooses the start tab.
     */
    fun populateTabs(
        tabs: ArrayList<BottomTabs>,
        subscription: FixedModel?
    ) {
        this.bottomTabs = tabs
        val menu: Menu = binding.bottomView.menu
        for ((i, tabData) in tabs.withIndex()) {
            val fragment: Fragment = BatchDetailPagerAdapter.findFragment(
                supportFragmentManager,
                binding.viewPagerHome.id,
                pagerAdapter.getPositionForTitle(tabData.screen)
            )
                ?: when (tabData.screen) {
                    "SCREEN_BATCHES" -> {
                        StudentBatchesFragment.getInstance(
                            batchCode,
                            selectedScreen
                        )
                    }
                    "SCREEN_PROFILE" -> {
                        StudentProfileFragment.getInstance(
                            studentHomeViewModel.getLoggedInUser().id,
                            ""
                        )
                    }
                    "SCREEN_TIMETABLE" -> {
                        TimeTableFragment.newInstance()
                    }
                    "SCREEN_REPORTS" -> {
                        StudentDashboardFragment.getInstance()
                    }
                    "SCREEN_STORE_OLD" -> {
                        StoreFragment.getInstance("")
                    }
                    "SCREEN_CHATS" -> {
                        ChatsListFragment.newInstance(chatMessage)
                    }
                    "SCREEN_STORE" -> {
                        // The second argument is false only when the store is the first tab.
                        StoreBundleFragment.getInstance(
                            tabData.query,
                            i != 0
                        )
                    }
                    "SCREEN_GROW",
                    "SCREEN_HOME" -> {
                        E78UpdateStoreFragment.getInstance(
                            tabData.query,
                            subscription,
                            false,
                            tabData.screen
                        )
                    }
                    else -> {
                        PlaceholderFragment()
                    }
                }
            pagerAdapter.addFragment(fragment, tabData.screen)

            // Menu items stop at five while pages are still added for every tab passed in.
            if (menu.size() < 5) {
                menu.add(
                    Menu.NONE,
                    AppConstants.HomeTab.getInstance(tabData.screen).value,
                    Menu.NONE,
                    tabData.name
                ).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                // menu.size() is 1 right after the first item is added, so only the first tab
                // starts with its selected icon and every later tab loads its normal icon.
                loadTabIcon(
                    if (menu.size() == 1) tabData.selectedImageUrl else tabData.imageUrl,
                    AppConstants.HomeTab.getInstance(tabData.screen).value
                )

                val menuView =
                    binding.bottomView.getChildAt(0) as? BottomNavigationMenuView
                if (tabData.isNew == AppConstants.YesNo.YES.value) {
                    val itemView = LayoutInflater.from(this)
                        .inflate(R.layout.view_new_badge, menuView, false)
                    // The new-tab badge goes on the last child of the menu view, meaning the item
                    // for the tab just added.
                    val viewItem = menuView?.getChildAt(menu.size() - 1) as? BottomNavigationItemView
                    viewItem?.addView(itemView)
                }
                if (ViewUtils.asBoolean(tabData.isHighlighted)) {
                    highlightTab(tabData)
                }
            }
        }
        binding.viewPagerHome.adapter = pagerAdapter
        // Setting the offscreen limit to the page count keeps every tab's page alive while
        // switching tabs.
        binding.viewPagerHome.offscreenPageLimit = pagerAdapter.count
        binding.tabs.setupWithViewPager(binding.viewPagerHome)
        setupPagerAndNav()
        val currentTabs = bottomTabs
        // Shows the add-batch button only when the current page is the batches tab and the
        // add-batch flag in prefs is not set; onPageSelected repeats the same rule.
        if (currentTabs != null && currentTabs[binding.viewPagerHome.currentItem].screen == "SCREEN_BATCHES") {
            if (ViewUtils.asBoolean(getViewModel().prefs().getAddBatchFlag())) {
                binding.studentAddBatchBtn.hide()
            } else {
                binding.studentAddBatchBtn.show()
            }
        }
        // Loads the visible page's data here, because setupPagerAndNav calls onPageSelected
        // directly only for positions above 0. Errors are logged, not thrown.
        try {
            var currentFragment: BaseFragment? = null
            val item = pagerAdapter.getItem(binding.viewPagerHome.currentItem)
            if (item is BaseFragment) {
                currentFragment = item
            }
            currentFragment?.loadData()
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    /**
     * Stores the list as one JSON string under "packages" in the private "blocked_packages"
     * preferences. Gson writes a null list as the text null.
     */
    override fun saveBlockedPackages(selectedPackages: ArrayList<String>?) {
        getSharedPreferences("blocked_packages", MODE_PRIVATE).edit()
            .putString("packages", Gson().toJson(selectedPackages)).apply()
    }

    /**
     * Only the batches and chats tabs open a catalog; on any other tab this does nothing.
     */
    fun openCatalog() {
        try {
            val scopeProperties = HashMap<String, Any>()
            val curFragment =
                pagerAdapter.getItem(binding.viewPagerHome.currentItem)
            if (curFragment is StudentBatchesFragment) {
                scopeProperties["fromScreen"] = "BATCHES"
                curFragment.openMyCatalog()
            } else if (curFragment is ChatsListFragment) {
                scopeProperties["fromScreen"] = "CHAT"
                curFragment.openMyCatalog()
            }
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    /**
     * Acts only on events whose context is "chat" and whose type is "message", ignoring case,
     * after the base class has handled the event. The chats tab index is looked up in the current
     * bottomTabs, so nothing happens before tabs are set.
     */
    override fun onSocketEvent(gse: GlobalSocketEvent?) {
        super.onSocketEvent(gse)
        if (gse?.context != null
            && gse.context.equals("chat", ignoreCase = true)
            && gse.type != null
            && gse.type.equals("message", ignoreCase = true)
        ) {
            val index: Int? = bottomTabs?.let { tabs ->
                getTabIndex("SCREEN_CHATS", tabs)
            }
            // Badge the chats tab only when it is not the one on screen
            if (ViewUtils.isValid(index) &&
                ((index == null) || (index != selectedTabIndex))
            ) {
                index?.let {
                    setTabBadge(it, true)
                }
            }
        }
    }

    override fun onHomeMenuClicked() {
        openHomeMenu()
    }

    /**
     * Loads the icon as a bitmap requested at 48 by 48 pixels through RequestOptions.override. The
     * menu item is found by id when the bitmap arrives, so an item removed by then is skipped. A
     * null URL leaves the current icon unchanged.
     */
    fun loadTabIcon(url: String?, menuId: Int) {
        if (url == null) return

        Glide.with(baseContext)
            .applyDefaultRequestOptions(RequestOptions().override(48))
            .asBitmap()
            .load(url)
            .into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    val item = binding.bottomView.menu.findItem(menuId)
                    item?.icon = BitmapDrawable(resources, resource)
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                    // Retry the icon over plain http
                    Glide.with(baseContext)
                        .asBitmap()
                        .load(url.replace("https://", "http://"))
                        .into(MenuIconTarget(this@StudentHomeActivity, menuId))
                }
            })
    }

    /**
     * Finds the tab by equality in bottomTabs and shows a green badge on the menu item at the same
     * index. The early return covers only a null tab list.
     */
    fun highlightTab(value: BottomTabs) {
        val index: Int? = bottomTabs?.indexOf(value)
        val menu: Menu = binding.bottomView.menu
        index ?: return
        val badgeDrawable: BadgeDrawable =
            binding.bottomView.getOrCreateBadge(menu.getItem(index).itemId)
        badgeDrawable.setVisible(true)
        badgeDrawable.setBackgroundColor(Color.GREEN)
    }

    /**
     * getOrCreateBadge returns the item's existing badge when there is one, so both calls change
     * the same BadgeDrawable. Hiding it keeps the badge object but stops it being drawn.
     */
    fun setTabBadge(index: Int, isVisible: Boolean) {
        val itemId: Int = binding.bottomView.menu.getItem(index).itemId
        binding.bottomView.getOrCreateBadge(itemId).setVisible(isVisible)
        binding.bottomView.getOrCreateBadge(itemId).setBackgroundColor(Color.GREEN)
    }

    /**
     * Attaches the page listener first so later selections reach it. When a start screen is set,
     * the tab choice is posted, and a PARAM_BATCH_CODE with text has its batch status fetched.
     * Setting selectedItemId at the end syncs the menu with the pager, and through the listener
     * set just above also runs onBottomNavItemSelected.
     */
    fun setupPagerAndNav() {
        binding.viewPagerHome.addOnPageChangeListener(pageChangeListener)
        if (selectedScreen != null) {
            selectInitialTab()
            if (intent.hasExtra("PARAM_BATCH_CODE")) {
                val code = intent.getStringExtra("PARAM_BATCH_CODE")
                if (ViewUtils.hasText(code)) getViewModel().fetchBatchStatus(code)
            }
        }
        binding.bottomView.setOnNavigationItemSelectedListener { item ->
            onBottomNavItemSelected(item)
        }

        // Position 0 gets no direct onPageSelected call here; populateTabs loads that page's data
        // itself.
        if (binding.viewPagerHome.currentItem > 0) {
            pageChangeListener.onPageSelected(binding.viewPagerHome.currentItem)
        }
        binding.bottomView.selectedItemId =
            AppConstants.HomeTab.getInstance(bottomTabs?.get(binding.viewPagerHome.currentItem)?.screen).value
    }

    /**
     * Takes the tab list now but defers the lookup with post. It therefore runs after
     * setupPagerAndNav has finished, including its own selectedItemId assignment, which this
     * selection then replaces.
     */
    fun selectInitialTab() {
        val tabs = bottomTabs
        binding.viewPagerHome.post {
            selectTabByScreen(tabs)
        }
    }

    /**
     * Selecting through selectedItemId lets onBottomNavItemSelected move the pager. Example:
     * selectedScreen "SCREEN_STORE" with tabs [SCREEN_HOME, SCREEN_STORE_OLD] has no exact match,
     * falls back to index 1, and selects that menu item. Any other unmatched name, such as
     * "ResourcesFragment", selects nothing unless a tab carries that screen name. An index at or
     * past the menu size is ignored.
     */
    private fun selectTabByScreen(tabs: ArrayList<BottomTabs>?) {
        if (tabs.isNullOrEmpty()) {
            ErrorLogger.logException(Exception("Error: Can't navigate to specific tab as tabs are empty"))
        } else {
            var selectedIndex = -1
            tabs.withIndex().firstOrNull { (_, tab) ->
                tab.screen != null && tab.screen.equals(selectedScreen, true)
            }?.let {
                selectedIndex = it.index
            }
            // The new store screen falls back to the old store tab
            if ((selectedIndex == -1)
                && (selectedScreen.equals("SCREEN_STORE", true))) {
                // forEach does not stop early, so if several tabs are SCREEN_STORE_OLD the last
                // one wins.
                tabs.withIndex().forEach { (index, tab) ->
                    if ((tab.screen != null)) {
                        if (tab.screen.equals("SCREEN_STORE_OLD", true)) {
                            selectedIndex = index
                        }
                    }
                }
            }
            // A batch's tests (a marks or test push) open through the Batches tab, which opens the handed-in batch
            if (selectedIndex == -1 && selectedScreen.equals("BatchDetailsTestsFragment", true))
                // indexOfFirst gives -1 when there is no batches tab, which the check below
                // rejects.
                selectedIndex = tabs.indexOfFirst { it.screen.equals("SCREEN_BATCHES", true) }
            if (selectedIndex != -1 && selectedIndex < binding.bottomView.menu.size()) {
                binding.bottomView.selectedItemId =
                    AppConstants.HomeTab.getInstance(tabs[selectedIndex].screen).value
            }
        }
    }

    /**
     * Only onPageSelected does any work; scroll callbacks are ignored.
     */
    private val pageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {}
        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
        }

        @SuppressLint("RestrictedApi")
        override fun onPageSelected(position: Int) {
            // Restore the unselected icon of the previously selected tab
            bottomTabs?.let { tabs ->
                loadTabIcon(
                    tabs[selectedTabIndex].imageUrl,
                    AppConstants.HomeTab.getInstance(tabs[selectedTabIndex].screen).value
                )
            }
            // Updated before setTabBadge below, which clears the badge on the newly selected tab.
            selectedTabIndex = position
            refreshChildFragments()
            clearSearch()
            val curFragment: BaseFragment =
                pagerAdapter.getItem(position) as BaseFragment
            val isHomeCardsFragment = curFragment is E78UpdateStoreFragment
            // Playback is paused on every tab except E78UpdateStoreFragment pages, which
            // populateTabs creates for SCREEN_HOME and SCREEN_GROW.
            if (!isHomeCardsFragment) {
                (getViewContext().applicationContext as ValmeraApplication).eventBus
                    .send(PlayerEvent(
                        AppConstants.PlayerAction.PLAYER_ACTION_PAUSE,
                        null
                    ))
            }
            setTabBadge(selectedTabIndex, false)
            // The sticky card is hidden on the batches tab even while loaded. isStickyCardShown
            // keeps the state, so the card shows again on other tabs.
            binding.stickyCard.cardContainer.visibility =
                ViewUtils.toVisibility(isStickyCardShown && curFragment !is StudentBatchesFragment)
            if (curFragment is StudentBatchesFragment) {
                if (ViewUtils.asBoolean(getViewModel().prefs().getAddBatchFlag())) {
                    binding.studentAddBatchBtn.hide()
                } else {
                    binding.studentAddBatchBtn.show()
                }
            } else if (curFragment is ChatsListFragment) {
                // Every selection of the chats tab notifies the fragment, records a
                // chat_icon_click event and calls openChatList.
                curFragment.onChatsTabSelected()
                binding.studentAddBatchBtn.hide()
                val scopeProperties = HashMap<String, Any>()
                scopeProperties["screen_name"] = "home"
                AnalyticsTracker.trackEvent("chat_icon_click", scopeProperties, this@StudentHomeActivity)
                openChatList()
            } else if (curFragment is StudentDashboardFragment) {
                curFragment.refreshDashboard()
                binding.studentAddBatchBtn.hide()
            } else if (isHomeCardsFragment) {
                binding.studentAddBatchBtn.hide()
            } else if (curFragment is StoreBundleFragment) {
                binding.studentAddBatchBtn.hide()
            } else if (curFragment is StudentProfileFragment) {
                binding.studentAddBatchBtn.hide()
            } else if (curFragment is StoreFragment) {
                binding.studentAddBatchBtn.hide()
            }
            // Data loads once per fragment. It is skipped once isDataLoaded is true, and skipped
            // while the fragment is not yet added.
            if (!curFragment.isDataLoaded()) {
                if (!curFragment.isAdded) return
                curFragment.loadData()
            }
        }
    }

    /**
     * Maps the menu id back to a HomeTab and smooth-scrolls the pager to the page titled with that
     * tab's name. It then loads the selected icon of the first tab whose screen equals that name.
     * Returning true tells BottomNavigationView to show the item as selected. Only the store tab
     * sends funnel and analytics events beyond the click log.
     */
    private fun onBottomNavItemSelected(menuItem: MenuItem): Boolean {
        val item = AppConstants.HomeTab.getInstance(menuItem.itemId)
        binding.viewPagerHome.setCurrentItem(pagerAdapter.getPositionForTitle(item.getName()), true)
        bottomTabs?.let {
            for (index in it.indices) {
                if (it[index].screen != null && it[index].screen == item.getName()) {
                    if (it[index].selectedImageUrl != null) {
                        loadTabIcon(it[index].selectedImageUrl, menuItem.itemId)
                    }
                    break
                }
            }
        }
        when (item) {
            AppConstants.HomeTab.BATCHES -> {
                AppConstants.logClick(this, "Batches tab click")
            }
            AppConstants.HomeTab.HOME -> {
                AppConstants.logClick(this, "Home Tab click")
            }
            AppConstants.HomeTab.STORE -> {
                trackStoreVisit("visited_store")
                getViewModel().trackEvent(
                    FunnelEvent.STORE_OVERVIEW.eventId,
                    null,
                    null,
                    null,
                    funnelAction
                )
                val properties = HashMap<String, Any>()
                AnalyticsTracker.trackEvent("store_icon_click", properties, this)
                AppConstants.logClick(this, "Store click tutor")
            }
            AppConstants.HomeTab.CHATS -> {
                AppConstants.logClick(this, "Chats tab click")
            }
            AppConstants.HomeTab.REPORTS -> {
                AppConstants.logClick(this, "Reports tab click")
            }
            else -> {}
        }
        return true
    }

    /**
     * Logs only for exactly "visited_store"; any other name, null included, is ignored.
     */
    fun trackStoreVisit(event: String?) {
        if (event == "visited_store") {
            AnalyticsLogger.logEvent(this, "visited_store", null)
        }
    }

    override fun getOrganizationDetails(): OrganizationDetails? {
        return studentHomeViewModel.getOrgDetails()
    }

    /**
     * Both outcomes broadcast CheckoutClosedEvent and open COURSE_OVERVIEW_WEBVIEW with a URL
     * taken from dataCart. On RESULT_OK the sticky card is hidden and the payment id is appended,
     * so completeUrl C and id P give "C&gatewayPaymentId=P". On RESULT_CANCELED the errorUrl is
     * used. Any other result code does nothing.
     */
    private fun handlePaymentResult(result: ActivityResult) {
        val returnDeeplink = DeeplinkModel().apply {
            screen = "COURSE_OVERVIEW_WEBVIEW"
        }
        when {
            (result.resultCode == RESULT_OK) -> {
                (getViewContext().applicationContext as ValmeraApplication).eventBus
                    .send(CheckoutClosedEvent())
                binding.stickyCard.cardContainer.visibility = View.GONE
                isStickyCardShown = false
                val paymentId = result.data?.getStringExtra("PARAM_RAZORPAY_ID")
                returnDeeplink.paramOne = "${dataCart?.completeUrl}&gatewayPaymentId=$paymentId"
                DeepLinkHandler.openDeeplink(
                    this,
                    returnDeeplink,
                    null
                )
            }
            (result.resultCode == RESULT_CANCELED) -> {
                (getViewContext().applicationContext as ValmeraApplication).eventBus
                    .send(CheckoutClosedEvent())
                returnDeeplink.paramOne = dataCart?.errorUrl
                DeepLinkHandler.openDeeplink(
                    this,
                    returnDeeplink,
                    null
                )
            }
        }
    }

    /**
     * Combines order and gateway fields from the cart with amount, coupon, redemption id and first
     * course from recentCourseInfo. The course id and timeout are built with toString, so a null
     * course list or null gatewayTimeout arrives as the text "null".
     */
    fun launchPaymentActivity(cartPayReq: DataCart?) {
        val intent = Intent(this, CommonOnlinePayActivity::class.java)
            .putExtra("PARAM_AMOUNT", recentCourseInfo?.currentAmount)
            .putExtra("PARAM_ID", cartPayReq?.orderId)
            .putExtra("PARAM_ID_LABEL", "orderId")
            .putExtra("PARAM_IS_COUPON_APPLIED", recentCourseInfo?.isCouponApplied)
            .putExtra("PARAM_COUPON_CODE", recentCourseInfo?.couponCode)
            .putExtra("PARAM_REDEMPTION_ID", redemptionId)
            .putExtra("PARAM_COURSE_ID", recentCourseInfo?.courseList?.get(0).toString())
            .putExtra("PARAM_COURSE_NAME", recentCourseInfo?.courseName)
            .putExtra("PARAM_GATEWAY_ORDER_ID", cartPayReq?.gatewayOrderId)
            .putExtra("PARAM_GATEWAY_KEY", cartPayReq?.gatewayKey)
            .putExtra("PARAM_GATEWAY_NOTES", cartPayReq?.gatewayNotes)
            .putExtra("PARAM_PREFILL_DATA", cartPayReq?.prefillData)
            .putExtra("PARAM_GATEWAY_CONFIG", cartPayReq?.gatewayConfig)
            .putExtra("PARAM_TIMEOUT", cartPayReq?.gatewayTimeout.toString())
        paymentLauncher.launch(intent)
    }

    /** The student's floating button joins a batch by its code. */
    override fun onFabAction() = showBatchCodeDialog(null)

    /**
     * A new dialog is built on every call, with msg as the last newInstance argument.
     * handleIntentExtras and the 404 branch of onBatchCodeResponse pass a code here, while
     * onFabAction passes null.
     */
    fun showBatchCodeDialog(msg: String?) {
        val dialog: InputDialogFragment = InputDialogFragment.newInstance(
            getString(R.string.enter_batch_code),
            getString(R.string.cancel),
            getString(R.string.ok),
            getString(R.string.fragment_overview_id_tv_batch_code_text),
            false,
            msg
        )
        dialog.setListener(BatchCodeDialogListener(dialog, this))
        dialog.show(supportFragmentManager, InputDialogFragment.TAG)
    }

    /**
     * Every observer is tied to this activity's lifecycle. isStickyCardShown is reset after the
     * sticky card fetch is requested but before its observer is attached, so the first result
     * delivered to onStickyCardLoaded decides whether the card is visible.
     */
    private fun observeViewModel() {
        studentHomeViewModel.bottomTabsLiveData().observe(this) { onTabsResponse(it) }
        studentHomeViewModel.categoryLiveData().observe(this) { onCategoryToggle(it) }
        studentHomeViewModel.toolbarItemsLiveData().observe(this) { onToolbarItemsResponse(it) }
        studentHomeViewModel.appSharingLiveData().observe(this) { onAppSharingResponse(it) }
        studentHomeViewModel.batchStatusLiveData().observe(this) { onBatchCodeResponse(it) }
        studentHomeViewModel.feedbackLiveData().observe(this) { onFeedbackStatus(it) }
        studentHomeViewModel.fetchStickyCard()
        isStickyCardShown = false
        studentHomeViewModel.stickyCardLiveData().observe(this) { onStickyCardLoaded(it) }
        studentHomeViewModel.stickyCardDismissLiveData().observe(this) { onMessageResponse(it) }
        studentHomeViewModel.couponLiveData().observe(this) { onCouponApplied(it) }
        studentHomeViewModel.gatewaysLiveData().observe(this) { onGatewaysResponse(it) }
        studentHomeViewModel.statusLiveData().observe(this) { onStatusResponse(it) }
        studentHomeViewModel.cartLiveData().observe(this) { onCartResponse(it) }
    }

    /**
     * Checking isLoadingShown keeps a loader that is already on screen from being shown again; the
     * same guard appears in every LOADING branch below.
     */
    private fun onTabsResponse(resource: Resource<BottomTabsResponse>) {
        when (resource.status) {
            ResourceStatus.LOADING -> if (!isLoadingShown()) showLoading()
            ResourceStatus.SUCCESS -> setupBottomTabs(resource.data)
            ResourceStatus.ERROR -> hideLoading()
            else -> Unit
        }
    }

    private fun onFeedbackStatus(resource: Resource<*>) {
        when (resource.status) {
            ResourceStatus.SUCCESS -> {
                showFeedbackIfNeeded()
            }
            else -> Unit
        }
    }

    /**
     * A SUCCESS first hides the card, then shows it again only when the response carries card
     * data, so an empty success leaves it hidden.
     */
    private fun onStickyCardLoaded(resource: Resource<DynamicCardCommonResponseModel>) {
        when (resource.status) {
            ResourceStatus.SUCCESS -> {
                binding.stickyCard.cardContainer.visibility = View.GONE
                isStickyCardShown = false
                if (resource.data?.data != null) {
                    showStickyCard(resource.data?.data)
                }
            }
            ResourceStatus.ERROR -> {
                binding.stickyCard.cardContainer.visibility = View.GONE
                isStickyCardShown = false
            }
            else -> Unit
        }
    }

    /**
     * Result of a sticky card dismissal. The card is hidden only on SUCCESS; on error it stays
     * visible and no message is shown.
     */
    private fun onMessageResponse(resource: Resource<BaseResponseModel>) {
        when (resource.status) {
            ResourceStatus.SUCCESS -> {
                isStickyCardShown = false
                if (ViewUtils.hasText(resource.data?.message)) {
                    showToast(resource.data?.message)
                }
                binding.stickyCard.cardContainer.visibility = View.GONE
            }
            else -> Unit
        }
    }

    /**
     * A non-empty errors list counts as a failed coupon even when SUCCESS is reported. Only the
     * first error's message is shown.
     */
    private fun onCouponApplied(resource: Resource<CourseCouponApplyModel>) {
        when (resource.status) {
            ResourceStatus.LOADING -> if (!isLoadingShown()) showLoading()
            ResourceStatus.SUCCESS -> {
                hideLoading()
                val errors = resource.data?.errors
                if (!errors.isNullOrEmpty()) {
                    if (ViewUtils.hasText(errors[0].message)) {
                        showToast(errors[0].message)
                    }
                    navigateErrorDeeplink()
                } else {
                    // The redemption id is stored before buyNowClicked replays the saved checkout
                    // deeplink, so submitPayment and launchPaymentActivity send it later.
                    redemptionId = resource.data?.data?.redemptionId
                    getViewModel().buyNowClicked(checkoutDeeplink)
                }
            }
            // Any failure leaves checkout through the error deeplink. A toast is added only when
            // the error is a ResourceError carrying a retrofitException.
            ResourceStatus.ERROR -> {
                hideLoading()
                navigateErrorDeeplink()
                val error = resource.error
                if (error is ResourceError && error.retrofitException != null)
                    showToast(error.retrofitException?.errorMessage)
            }
            else -> Unit
        }
    }

    /**
     * Asks the view model to remove the coupon only when the course has a coupon code and the
     * checkout deeplink supplied paramFive. It runs on every cart success before the gateway is
     * chosen, and on each path through navigateErrorDeeplink.
     */
    fun clearCoupon() {
        if (ViewUtils.hasText(recentCourseInfo?.couponCode) &&
            ViewUtils.hasText(paymentParamFive)) {
            getViewModel().removeCoupon(paymentParamFive)
        }
    }

    /**
     * Success continues to showPaymentMethods; failure leaves checkout through the error deeplink.
     */
    private fun onGatewaysResponse(resource: Resource<GatewaysPayloadData>) {
        when (resource.status) {
            ResourceStatus.LOADING -> if (!isLoadingShown()) showLoading()
            ResourceStatus.SUCCESS -> {
                hideLoading()
                showPaymentMethods(resource.data)
            }
            ResourceStatus.ERROR -> {
                hideLoading()
                navigateErrorDeeplink()
                val error = resource.error
                if (error is ResourceError && error.retrofitException != null)
                    showToast(error.retrofitException?.errorMessage)
            }
            else -> Unit
        }
    }

    private fun onStatusResponse(resource: Resource<*>) {
        when (resource.status) {
            ResourceStatus.SUCCESS -> {
                hideLoading()
            }
            ResourceStatus.ERROR -> {
                hideLoading()
                val error = resource.error
                if (error is ResourceError && error.retrofitException != null)
                    showToast(error.retrofitException?.errorMessage)
            }
            else -> Unit
        }
    }

    /**
     * Only true opens the category screen; null and false are ignored. showCategoryActivity also
     * checks and clears an application flag, so the screen opens once per time that flag is set.
     */
    private fun onCategoryToggle(cb: Boolean?) {
        if (cb == true) showCategoryActivity()
    }

    /**
     * On success, the cart is kept for handlePaymentResult and the coupon is cleared before the
     * gateway is chosen. RAZORPAY, and any unlisted or null code, open CommonOnlinePayActivity.
     * TAZAPAY and RAPIDPAY open the cart's deeplink with the logged-in user's type, and do nothing
     * when it is absent.
     */
    private fun onCartResponse(resource: Resource<DataCart>) {
        when (resource.status) {
            ResourceStatus.LOADING -> if (!isLoadingShown()) showLoading()
            ResourceStatus.SUCCESS -> {
                hideLoading()
                dataCart = resource.data
                clearCoupon()
                when (dataCart?.gatewayCode) {
                    AppConstants.PaymentGateway.RAZORPAY.value -> {
                        launchPaymentActivity(dataCart)
                    }
                    AppConstants.PaymentGateway.TAZAPAY.value -> {
                        dataCart?.deepLink?.let {
                            DeepLinkHandler.openDeeplink(
                                this,
                                it,
                                getViewModel().getLoggedInUser().type
                            )
                        }
                    }
                    AppConstants.PaymentGateway.RAPIDPAY.value -> {
                        dataCart?.deepLink?.let {
                            DeepLinkHandler.openDeeplink(
                                this,
                                it,
                                getViewModel().getLoggedInUser().type
                            )
                        }
                    }
                    else -> {
                        launchPaymentActivity(dataCart)
                    }
                }
            }
            ResourceStatus.ERROR -> {
                hideLoading()
                val error = resource.error
                if (error is ResourceError && error.retrofitException != null) {
                    // HTTP 400 leaves checkout through the error deeplink, which clears the coupon
                    // itself. Other statuses show the server message and clear the coupon
                    // directly. An error that is not a ResourceError with a retrofitException only
                    // hides the loader.
                    if (error.retrofitException?.statusCode == 400) {
                        navigateErrorDeeplink()
                    } else {
                        showToast(error.retrofitException?.errorMessage)
                        clearCoupon()
                    }
                }
            }
            else -> Unit
        }
    }

    /**
     * The coupon is cleared in every case. Without a stored errorDeeplink, nothing is opened.
     */
    fun navigateErrorDeeplink() {
        clearCoupon()
        errorDeeplink?.let {
            DeepLinkHandler.openDeeplink(
                this,
                it,
                null
            )
        }
    }

    private fun onToolbarItemsResponse(event: Event<ArrayList<ToolbarItem>>) {
        if (event.hasContent()) onToolbarItemsLoaded(event.getContent())
    }

    private fun onAppSharingResponse(event: Event<AppSharingData>) {
        if (event.hasContent()) showAppSharing(event.getContent())
    }

    /**
     * A SUCCESS payload is turned into an Int for handleBatchCode. Errors branch on HTTP status:
     * 400 shows the message, and 404 reopens the batch-code dialog with resource.data when the
     * error carries data. Any other status shows the message and falls back to the SCREEN_HOME
     * tab.
     */
    private fun onBatchCodeResponse(resource: Resource<String>) {
        when (resource.status) {
            ResourceStatus.LOADING -> {
                if (!isLoadingShown()) showLoading()
            }
            ResourceStatus.SUCCESS -> {
                hideLoading()
                resource.data?.let { handleBatchCode(it.toInt()) }
            }
            ResourceStatus.ERROR -> {
                hideLoading()
                val error = resource.error
                if (error != null) {
                    val errorModel = (error as ResourceError).retrofitException
                    if (errorModel != null) {
                        when (errorModel.statusCode) {
                            400 -> showErrorMessage(errorModel.errorMessage)
                            404 -> resource.data?.let { showBatchCodeDialog(it) }
                            else -> {
                                showErrorMessage(errorModel.errorMessage)
                                selectedScreen = "SCREEN_HOME"
                                selectInitialTab()
                            }
                        }
                    }
                }
            }
            else -> Unit
        }
    }

    /**
     * Opens PARAM_BATCH_CODE as a SCREEN_BATCH_DETAILS deeplink on PARAM_BATCH_TAB_NAME, or on
     * OVERVIEW when that is null or empty, passing PARAM_VIDEO_ID along. Without a batch code with
     * text it does nothing.
     */
    fun openBatchFromIntent() {
        val batchCode: String? = intent.getStringExtra("PARAM_BATCH_CODE")
        val batchTab: String? = intent.getStringExtra("PARAM_BATCH_TAB_NAME")
        val videoId: String? = intent.getStringExtra("PARAM_VIDEO_ID")
        var defaultBatchTab = "OVERVIEW"
        if (!batchTab.isNullOrEmpty()) defaultBatchTab = batchTab

        if (ViewUtils.hasText(batchCode)) {
            val batchDeepLinkModel = DeeplinkModel().apply {
                screen = "SCREEN_BATCH_DETAILS"
                paramOne = batchCode
                paramTwo = defaultBatchTab
                paramThree = videoId
            }
            DeepLinkHandler.openDeeplink(
                this,
                batchDeepLinkModel,
                null
            )
        }
    }

    /**
     * analyticsEventData is rebuilt from the data's own source before the dialog is shown; null
     * data shows nothing.
     */
    fun showAppSharing(data: AppSharingData?) {
        if (data != null) {
            data.analyticsEventData = AnalyticsEventData(data.source, null)
            AppSharingDialog.newInstance(this, data, this).show()
        }
    }

    /**
     * The application flag is cleared before the activity starts, so FeedbackActivity opens once
     * per true value even if several SUCCESS results arrive.
     */
    fun showFeedbackIfNeeded() {
        if ((application as ValmeraApplication).shouldShowFeedback) {
            (application as ValmeraApplication).shouldShowFeedback = false
            startActivity(
                Intent(
                    getViewContext(),
                    FeedbackActivity::class.java
                )
            )
        }
    }

    fun showCategoryActivity() {
        if ((application as ValmeraApplication).shouldShowCategory) {
            (application as ValmeraApplication).shouldShowCategory = false
            startActivity(
                Intent(getViewContext(), CategoryActivity::class.java).putExtra("IS_FROM_STUDENT", true)
            )
        }
    }

    /**
     * Parses cta2's deeplink paramFour into recentCourseInfo, replacing any course stored by an
     * earlier checkout. A parse failure is printed and the card still shows. The course name falls
     * back to the card title when empty. The buy button's visibility follows cta, while its text
     * and colours come from cta2.
     */
    fun showStickyCard(data: DynamicCardCommonDataModel?) {
        data?.card?.let { card ->
            try {
                recentCourseInfo =
                    Gson().fromJson(
                        card.cta2?.deeplink?.paramFour,
                        RecentCourseInfoCardModel::class.java
                    )
                if (recentCourseInfo?.courseName.isNullOrEmpty()) {
                    recentCourseInfo?.courseName = card.title
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            isStickyCardShown = true
            binding.stickyCard.cardContainer.apply {
                visibility = View.VISIBLE
                alpha = 0.97f
            }
            ImageLoader.setBackgroundColor(binding.stickyCard.cardContainer, data.bgColor, "#E5E5E5")
            binding.stickyCard.tvCourseTitle.text = card.title
            ImageLoader.setTextColor(
                binding.stickyCard.tvCourseTitle,
                card.titleColor,
                ImageLoader.getColor(
                    this,
                    R.color.white
                )
            )
            ImageLoader.loadImage(
                binding.stickyCard.ivCard,
                card.imageUrl,
                R.drawable.course_placeholder
            )
            card.emblem1?.let { emblem ->
                binding.stickyCard.tvTeacherName.text = emblem.text
                ImageLoader.setTextColor(
                    binding.stickyCard.tvTeacherName, emblem.color, ImageLoader.getColor(
                        this,
                        R.color.color_3C4852
                    )
                )
            }
            binding.stickyCard.btnBuy.visibility = ViewUtils.toVisibility(card.cta != null)
            card.cta2?.let { cta ->
                binding.stickyCard.btnBuy.text = cta.text
                ImageLoader.setTextColor(binding.stickyCard.btnBuy, cta.color, ImageLoader.getColor(this, R.color.white))
                ImageLoader.setDrawableBackground(
                    ErrorLogger.getDrawableCompat(
                        R.drawable.shape_rectangle_filled_primary_r4,
                        this
                    ),
                    binding.stickyCard.btnBuy,
                    cta.bgColor,
                    ImageLoader.getColor(this, R.color.colorPrimary)
                )
            }
            binding.stickyCard.btnBuy.setOnClickListener {
                onStickyCardBuyClick(card, it)
            }
            binding.stickyCard.cardContainer.setOnClickListener {
                onStickyCardClick(card, it)
            }
            binding.stickyCard.ivClose.setOnClickListener {
                onStickyCardDismiss(it)
            }
        }
    }

    /**
     * cta2 takes priority. With a deeplink there, in-app checkout starts with cta's deeplink as
     * the error deeplink, and the method returns. Otherwise cta's deeplink opens directly.
     * Example: a card with only cta set logs course_overview_sticky_card and opens that deeplink.
     */
    private fun onStickyCardBuyClick(data: CardResponseModel, view: View) {
        data.cta2?.deeplink?.let { ctaDeeplink ->
            trackStickyCardEvent("course_sticky_card_buy_now_click")
            handleCheckoutDeeplink(data.cta?.deeplink, ctaDeeplink)
            return
        }
        data.cta?.deeplink?.let {
            trackStickyCardEvent("course_overview_sticky_card")
            DeepLinkHandler.openDeeplink(
                this,
                it,
                null
            )
        }
    }

    private fun onStickyCardClick(data: CardResponseModel, view: View) {
        data.cta?.deeplink?.let {
            trackStickyCardEvent("course_overview_sticky_card")
            DeepLinkHandler.openDeeplink(
                this,
                it,
                null
            )
        }
    }

    /**
     * Only asks the view model; the card is hidden when onMessageResponse receives SUCCESS.
     */
    private fun onStickyCardDismiss(view: View) {
        studentHomeViewModel.dismissStickyCard()
    }

    /**
     * Properties come from recentCourseInfo, and null values become the text "null" through
     * toString; for example, course_price is "null" when no amount is known. course_id holds only
     * the first course, and coupon_code is added only when a coupon is applied. Failures are
     * logged and the event is dropped.
     */
    fun trackStickyCardEvent(eventName: String) {
        try {
            val properties = HashMap<String, Any>()
            if (ViewUtils.isGreaterThan(recentCourseInfo?.courseList?.size, 0)) {
                properties["course_id"] = recentCourseInfo?.courseList?.get(0).toString()
            }
            properties["course_name"] = recentCourseInfo?.courseName.toString()
            properties["course_price"] = recentCourseInfo?.currentAmount.toString()
            properties["has_coupon"] = ViewUtils.asBoolean(recentCourseInfo?.isCouponApplied).toString()
            if (ViewUtils.asBoolean(recentCourseInfo?.isCouponApplied)) properties["coupon_code"] = recentCourseInfo?.couponCode.toString()
            properties["is_installment"] = ViewUtils.asBoolean(recentCourseInfo?.installmentId).toString()
            properties["screen_name"] = "sticky_card".lowercase(Locale.ROOT)
            AnalyticsTracker.trackEvent(
                eventName,
                properties,
                this
            )
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    /**
     * Tabs come either from JSON handed over in PARAM_IS_HOME_TABS_RESPONSE or from a
     * fetchBottomTabs request. The JSON is parsed and applied at once, and also stores isReviewer
     * in prefs, with -1 when absent. A positive launchCount is then reset to 0.
     */
    override fun proceedAfterPermission() {
        if (intent.hasExtra("PARAM_IS_HOME_TABS_RESPONSE")) {
            if (!isLoadingShown()) showLoading()
            val homeTabsResponse: BottomTabsResponse =
                Gson().fromJson(
                    intent.getStringExtra("PARAM_IS_HOME_TABS_RESPONSE"),
                    BottomTabsResponse::class.java
                )
            val dataManager = studentHomeViewModel.prefs()
            dataManager.setTutorConsiderReviewer(homeTabsResponse.data?.isReviewer ?: -1)

            setupBottomTabs(homeTabsResponse)
            if (ValmeraApplication.launchCount > 0) {
                ValmeraApplication.launchCount = 0
            }
        } else studentHomeViewModel.fetchBottomTabs()
    }

    override fun onActionPerformed() {}

    fun onToolbarItemsLoaded(list: ArrayList<ToolbarItem>?) {}

    companion object
}
