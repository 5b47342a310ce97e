/*
 * Hosts a tutor's home screen: a ViewPager of tab fragments driven by a BottomNavigationView, plus
 * a floating action button and a toolbar of server-supplied icons. Tabs come either as JSON in the
 * launch intent or from TutorHomeViewModel through LiveData, and setupBottomTabs builds pages,
 * menu items and icons from them before setupViewPager wires navigation. Selecting a menu item
 * moves the pager, and the page listener then refreshes fragments, adjusts the FAB, clears badges
 * and swaps icons. Intent extras and notification types parsed in setupDrawerItems set batchCode,
 * tabName and message, which must be filled before the tabs are built. Lifecycle callbacks
 * broadcast player actions on the application event bus.
 */
package co.valmera.app.ui.tutor.home

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.analytics.events.AnalyticsTracker
import co.valmera.app.data.model.base.ToolbarItem
import co.valmera.app.data.model.chat.DbMessage
import co.valmera.app.data.model.chatV2.events.GlobalSocketEvent
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.dynamiccards.Fixed.FixedModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.tabs.BottomTabs
import co.valmera.app.data.model.tabs.BottomTabsResponse
import co.valmera.app.data.model.tabs.CallHelpModel
import co.valmera.app.databinding.ActivityHomeBinding
import co.valmera.app.databinding.ToolbarImageBinding
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.base.BaseHomeActivity
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.EmptyFragment
import co.valmera.app.ui.common.appSharability.data.AnalyticsEventData
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import co.valmera.app.ui.common.chatV2.FeedbackActivity
import co.valmera.app.ui.common.chatV2.options.CategoryActivity
import co.valmera.app.ui.common.freeresources.FreeResourcesActivity
import co.valmera.app.ui.common.grow.GrowFragment
import co.valmera.app.ui.common.oldstore.OldStoreFragment
import co.valmera.app.ui.common.profile.ProfileFragment
import co.valmera.app.ui.common.profile.options.OptionsFragment
import co.valmera.app.ui.common.profile.reports.ReportsFragment
import co.valmera.app.ui.common.sharing.HomeCallbacks
import co.valmera.app.ui.common.appSharability.bottomsheet.AppSharingDialog
import co.valmera.app.ui.common.store.StoreFragment
import co.valmera.app.ui.common.utils.adapter.BatchDetailPagerAdapter
import co.valmera.app.ui.common.utils.isAtLeast
import co.valmera.app.ui.common.utils.isInternational
import co.valmera.app.ui.common.utils.isNotEmpty
import co.valmera.app.ui.common.utils.isTrue
import co.valmera.app.ui.tutor.batchdetails.students.StudentsFragment
import co.valmera.app.ui.tutor.coachmark.tooltip.TooltipHelper
import co.valmera.app.ui.tutor.home.chatslist.ChatsListFragment
import co.valmera.app.ui.tutor.home.dashboard.DashboardFragment
import co.valmera.app.ui.tutor.home.timetable.list.TimeTableFragment
import co.valmera.app.ui.tutor.main.TutorHomeViewModel
import co.valmera.app.ui.shared.batch.list.BatchesFragment
import co.valmera.app.ui.tutor.upgradepro.UpgradeProTutorFragment
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.DateUtils
import co.valmera.app.utils.DeepLinkHandler
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.utils.Logger
import co.valmera.app.utils.events.SingleEvent
import co.valmera.app.utils.loadImage
import co.valmera.app.utils.events.PlayerEvent
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import io.intercom.android.sdk.Intercom
import javax.inject.Inject
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Also serves as the listener for several child fragments and as HomeCallbacks for the sharing
 * dialog, so those fragments and the dialog call back into this activity.
 */
class HomeActivity : BaseHomeActivity(), BatchesFragment.Listener,
    TimeTableFragment.Listener,
    ChatsListFragment.Listener,
    OptionsFragment.Listener,
    ReportsFragment.Listener,
    ProfileFragment.Listener,
    HomeCallbacks {

    /**
     * Set from a batch-request notification's JSON and passed to BatchesFragment when the batches
     * page is created, so it has to be set before setupBottomTabs runs.
     */
    private var batchCode: String? = null
    /**
     * Screen name of the tab to open at startup. It comes from the PARAM_TAB_NAME extra, a
     * notification type, or handleBatchTab, and is matched case-insensitively against each tab's
     * screen in selectTabByName.
     */
    private var tabName: String? = null
    /**
     * Chat message taken from a new-message notification and handed to
     * ChatsListFragment.newInstance when the chats page is built.
     */
    private var message: DbMessage? = null
    /**
     * Assigned in initViewModel during onCreate. Any access before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var tutorHomeViewModel: TutorHomeViewModel
    /**
     * Taken from the tabs response when present. A non-null value is what lets the Grow page show
     * the call FAB, and onFabAction forwards it to GrowFragment.
     */
    private var callHelp: CallHelpModel? = null

    /**
     * Reads the organization from the view model, which fetchOrganization in onCreate requests. It
     * may be null until that data arrives.
     */
    override fun getOrganizationDetails(): OrganizationDetails? = tutorHomeViewModel.getOrganizationDetailsValue()

    /**
     * Forwards the name only when the page currently shown is the profile page. On any other page
     * the call does nothing.
     */
    override fun updateFragmentName(name: String) {
        val fragment = pagerAdapter.getItem(binding.viewPagerHome.currentItem) as BaseFragment
        if (fragment is ProfileFragment) {
            fragment.setFragmentName(name)
        }
    }

    /**
     * Filled by getActivityComponent().inject in initViewModel and used by showCoachMark to draw
     * tooltips.
     */
    @Inject
    lateinit var tooltipHelper: TooltipHelper
    /**
     * Tab list in server order, trimmed to at most five entries by applyTabsResponse. Its indices
     * are pager positions and, for the first five, bottom menu positions.
     */
    private var bottomTabs: ArrayList<BottomTabs>? = null
    /**
     * Index of the selected page, updated in onPageSelected. Until then it holds the page that was
     * selected before, which is why the old tab's icon can be restored first.
     */
    private var tabPosition: Int = 0
    /**
     * Returns the same list instance that the fragments and setupBottomTabs see. It stays null
     * until tabs have been applied.
     */
    override fun getBottomTabs(): ArrayList<BottomTabs>? = bottomTabs

    fun setBottomTabs(tabs: ArrayList<BottomTabs>?) {
        bottomTabs = tabs
    }

    lateinit var binding: ActivityHomeBinding

    /**
     * Drives everything that must happen when the visible page changes, whether through a swipe, a
     * menu selection, or the manual call in setupViewPager.
     */
    private val pageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        @SuppressLint("RestrictedApi")
        override fun onPageSelected(position: Int) {
            binding.apply {
                // tabPosition still points at the page being left here, so this reloads that tab's
                // unselected imageUrl onto its menu item. The bottom navigation listener loads the
                // selected image for the new tab.
                bottomTabs?.apply {
                    loadToolbarIcon(this[tabPosition].imageUrl, AppConstants.ScreenType.getInstance(this[tabPosition].screen).value)
                }
                // Updated before the refresh and badge calls, so those act on the newly selected
                // page.
                tabPosition = position
                refreshFragments()
                clearSearch()

                val fragment = pagerAdapter.getItem(position)
                val baseFragment = fragment as BaseFragment
                tutorHomeViewModel.recordPageView()

                // Any page other than Grow sends a pause, so playback started on the Grow page
                // stops when the user leaves it.
                if (baseFragment !is GrowFragment) {
                    ((viewContext.applicationContext as ValmeraApplication).eventBus).apply {
                        send(PlayerEvent(AppConstants.PlayerAction.PLAYER_ACTION_PAUSE, null))
                    }
                }
                // Opening a tab hides its badge, including a chat badge set by onSocketEvent.
                setBadgeVisible(tabPosition, false)

                // FAB state is reset on every page change. Each branch decides whether to show the
                // button and which icon it carries, and onFabAction later dispatches the tap by
                // the same fragment type.
                when (baseFragment) {
                    is BatchesFragment -> {
                        // Admins and view-only faculty members get no add button on the batches
                        // page. Everyone else gets the plus icon.
                        if (tutorHomeViewModel.hasAdminRights() || tutorHomeViewModel.hasRestrictedAccess()) {
                            fab.hide()
                        } else {
                            fab.setImageDrawable(resources.getDrawable(R.drawable.ic_add_plus))
                            fab.show()
                        }
                    }
                    is DashboardFragment -> {
                        baseFragment.refreshData()
                        fab.hide()
                    }
                    is GrowFragment -> {
                        // The call FAB needs four things at once: the view model reports search is
                        // allowed, the tab's screen maps to GROW rather than HOME (both use
                        // GrowFragment), the organization is international, and callHelp is set.
                        // Otherwise the button is hidden.
                        if (tutorHomeViewModel.isSearchable()) {
                            val tab = bottomTabs?.get(tabPosition)?.screen
                            if (AppConstants.ScreenType.getInstance(tab).value == AppConstants.ScreenType.GROW.value) {
                                val international = isInternational(getViewModel().getOrganizationDetails()?.isInternational)
                                if (international && callHelp != null) {
                                    fab.show()
                                    fab.setImageDrawable(resources.getDrawable(R.drawable.ic_call))
                                } else {
                                    fab.hide()
                                }
                            } else {
                                fab.hide()
                            }
                        } else {
                            fab.hide()
                        }
                    }

                    is OldStoreFragment -> {
                        fab.hide()
                    }

                    is TimeTableFragment -> {
                        fab.setImageDrawable(resources.getDrawable(R.drawable.ic_add_plus))
                        fab.show()
                    }

                    is ChatsListFragment -> {
                        (baseFragment as ChatsListFragment).onTabSelected()
                        fab.hide()

                        // Event properties: screen_name is always "home", and tutor_id is added
                        // only for tutors.
                        val props = HashMap<String, Any>()
                        props["screen_name"] = "home"
                        if (tutorHomeViewModel.isTutor()) props["tutor_id"] = tutorHomeViewModel.getDataManager().userId
                        AnalyticsTracker.track(
                            "chat_icon_click",
                            props,
                            this@HomeActivity
                        )

                        // Opening the chats page also records the click and calls openChatList, so
                        // every arrival on this tab produces both effects.
                        openChatList()
                    }

                    is StoreFragment -> {
                        fab.hide()
                        AnalyticsTracker.track(
                            "store_icon_click",
                            HashMap(),
                            this@HomeActivity
                        )
                    }

                    is ProfileFragment -> {
                        fab.hide()
                    }
                }

                // onResumeFragment is only called for a fragment that is attached and not paused.
                // A page that is not yet added gets no callback.
                val currentFragment: BaseFragment? = if (baseFragment?.isPaused == false && baseFragment.isAdded) {
                    baseFragment
                } else {
                    null
                }
                currentFragment?.onResumeFragment()
            }
        }
    }

    /**
     * Each LiveData is observed with the activity as lifecycle owner, so callbacks stop once it is
     * destroyed. SingleEvent wrappers keep toolbar items and sharing data from being handled
     * again.
     */
    private fun bindViewModelObservers() {
        tutorHomeViewModel.apply {
            tabsLiveData.observe(this@HomeActivity) { handleTabsState(it) }
            toolbarLiveData.observe(this@HomeActivity) { handleToolbarItems(it) }
            categoryFlagLiveData.observe(this@HomeActivity) { handleCategoryFlag(it) }
            appSharingLiveData.observe(this@HomeActivity) { handleAppSharingData(it) }
            batchCountLiveData.observe(this@HomeActivity) { handleBatchCount(it) }
            feedbackLiveData.observe(this@HomeActivity) { handleFeedbackState(it) }
        }
    }

    /**
     * Passes the permission names through to the view model and returns the array it produces.
     */
    fun requestPermissions(vararg permissions: String): Array<String> {
        return tutorHomeViewModel.requestPermissionsFor(*permissions)
    }

    /**
     * Loading shows the progress view. Success hands the response to applyTabsResponse, which
     * hides it again, and an error only hides it.
     */
    private fun handleTabsState(resource: Resource<BottomTabsResponse>) {
        when (resource.status) {
            ResourceStatus.LOADING -> showLoading()
            ResourceStatus.SUCCESS -> applyTabsResponse(resource.data)
            ResourceStatus.ERROR -> hideLoading()
            else -> {}
        }
    }

    /**
     * Acts only when the event still carries a value.
     */
    private fun handleToolbarItems(event: SingleEvent<ArrayList<ToolbarItem>>) {
        if (event.hasValue()) showToolbarItems(event.value)
    }

    /**
     * A null or false flag is ignored. Only true checks the pending category flag.
     */
    private fun handleCategoryFlag(flag: Boolean?) {
        if (flag == true) showCategoryIfPending()
    }

    private fun handleAppSharingData(event: SingleEvent<AppSharingData>) {
        if (event.hasValue()) showAppSharing(event.value)
    }

    /**
     * The batch count arrives as a string and is parsed to an Int before it chooses the target in
     * handleBatchTab. A null data field on success does nothing beyond hiding loading.
     */
    private fun handleBatchCount(resource: Resource<String>) {
        when (resource.status) {
            ResourceStatus.LOADING -> showLoading()
            ResourceStatus.SUCCESS -> {
                hideLoading()
                resource.data?.let { handleBatchTab(Integer.parseInt(it)) }
            }
            ResourceStatus.ERROR -> hideLoading()
            else -> {}
        }
    }

    /**
     * Only success opens the feedback screen, which then checks its own one-shot flag.
     */
    private fun handleFeedbackState(resource: Resource<Unit>) {
        when (resource.status) {
            ResourceStatus.SUCCESS -> showFeedbackScreen()
            else -> {}
        }
    }

    /**
     * Reads the launch intent to decide the starting tab or an immediate action. Any exception,
     * such as a JSONException from malformed notification JSON, is logged and the activity
     * continues with whatever was set so far.
     */
    @SuppressLint("RtlHardcoded")
    override fun setupDrawerItems() {
        try {
            if (intent == null) return
            tabName = intent.getStringExtra("PARAM_TAB_NAME")
            // An explicit tab name takes priority, and the notification type is then not read at
            // all.
            if (!TextUtils.isEmpty(tabName)) {
                return
            }

            // Some notification types only set batchCode, tabName or message for later tab setup.
            // Others act right away by opening payments, SMS recharge, the drawer or the Intercom
            // messenger.
            val key = intent.getStringExtra("type")
            key?.let {
                when (key) {
                    AppConstants.NotificationType.BATCH_REQUEST.value -> {
                        val jsonObject = intent.getStringExtra("param_json_object")
                        jsonObject?.let {
                            // optString returns an empty string, not null, when batchCode is
                            // missing from the JSON.
                            val jsonObj = JSONObject(jsonObject)
                            batchCode = jsonObj.optString("batchCode")
                        }
                        tabName = StudentsFragment.TAB_NAME
                    }
                    AppConstants.NotificationType.SMS_REMINDER.value -> {
                        openSmsRecharge()
                    }

                    AppConstants.NotificationType.FEES_PAID_ONLINE.value -> {
                        openPayments()
                    }
                    AppConstants.NotificationType.PREMIUM_EXPIRY_REMIND.value -> {
                        binding.drawerLayout.openDrawer(Gravity.LEFT)
                    }
                    AppConstants.NotificationType.HELP_SUPPORT.value -> {
                        Intercom.client().displayMessenger()
                    }
                    AppConstants.NotificationType.HELP_SUPPORT_CHAT.value -> {
                        Intercom.client().displayMessageComposer("")
                    }
                    AppConstants.ChatNotificationType.NEW_MESSAGE.value -> {
                        // Both the message and the chats tab name are stored here, so the chats
                        // page is created with this message and then selected.
                        message = intent.getParcelableExtra("param_message")
                        tabName = AppConstants.ChatTabs.CHATS.value
                    }
                }
            }
        } catch (e: Exception) {
            // Only a fixed text is logged here, while the exception itself goes to ErrorLogger.
            Logger.log(HomeActivity::class.java.simpleName, "Handle notification ERROR : ")
            ErrorLogger.log(e)
        }
    }

    /**
     * A null argument does nothing. Otherwise the data gets analytics info built from its name,
     * the dialog is shown with this activity as both context and callbacks, and the achievement is
     * logged.
     */
    fun showAppSharing(appSharingData: AppSharingData?) {
        appSharingData?.also {
            it.analyticsEventData = AnalyticsEventData(it.name, null)
            AppSharingDialog.create(this, it, this).show()
            logShareAchievement(it.name, it.templateData?.achievedNumber)
        }
    }

    /**
     * Items without an icon URL are skipped. Each other item gets its own inflated view appended
     * to toolbarContainer, with a click handler and an optional coach mark.
     */
    fun showToolbarItems(toolbarItems: ArrayList<ToolbarItem>?) {
        toolbarItems?.apply {
            if (isEmpty().not()) {
                forEach {
                    if (it.iconUrl.isNullOrEmpty().not()) {
                        val toolbarImageBinding = ToolbarImageBinding.inflate(LayoutInflater.from(this@HomeActivity))
                        toolbarImageBinding.apply {
                            val itemView = toolbarImage
                            itemView.loadImage(it.iconUrl)
                            binding.toolbarContainer.addView(root)
                            // The click passes the ToolbarItem captured for this view, not the
                            // view's position, so each icon opens its own deeplink.
                            itemView.setOnClickListener { view -> onToolbarItemClick(it, view) }
                            setupCoachMark(it, itemView)
                        }
                    }
                }
            }
        }
    }

    /**
     * When the item has a deeplink, it is opened with this activity as context and null as the
     * third argument.
     */
    private fun onToolbarItemClick(toolbarItem: ToolbarItem, view: View) {
        val deeplink = toolbarItem.deeplink
        deeplink?.let { DeepLinkHandler.openDeeplink(this@HomeActivity, it, null) }
        if (deeplink?.screen != null && deeplink.screen == "SCREEN_MARKETING_COLLATERAL") {
        }
    }

    /**
     * Compares the type of the currently shown page. Callers get true only while ChatsListFragment
     * is on screen.
     */
    override fun isChatsTabSelected(): Boolean {
        return (pagerAdapter.getItem(binding.viewPagerHome.currentItem) as BaseFragment) is ChatsListFragment
    }

    /**
     * Swipe control is passed on only when the profile page is current.
     */
    override fun setChildSwipeEnabled(setEnabled: Boolean) {
        val fragment = pagerAdapter.getItem(binding.viewPagerHome.currentItem) as BaseFragment
        if (fragment is ProfileFragment) {
            fragment.setSwipeEnabled(setEnabled)
        }
    }

    /**
     * Calls refresh on every batches, chats and timetable page, not just the visible one. All
     * pages are retained because offscreenPageLimit equals the page count. An exception ends the
     * loop and is logged.
     */
    fun refreshFragments() {
        try {
            for (i in 0 until pagerAdapter.count) {
                val fragment = pagerAdapter.getItem(i)
                if (fragment is BatchesFragment) {
                    (fragment as BatchesFragment).refreshData()
                }
                if (fragment is ChatsListFragment) {
                    (fragment as ChatsListFragment).refreshChats()
                }
                if (fragment is TimeTableFragment) {
                    (fragment as TimeTableFragment).refreshData()
                }
            }
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
    }

    /**
     * The flag is cleared before CategoryActivity starts, so repeated true emissions open it only
     * once per time the flag is set.
     */
    fun showCategoryIfPending() {
        if ((application as ValmeraApplication).isScreenSharing) {
            (application as ValmeraApplication).isScreenSharing = false
            startActivity(Intent(viewContext, CategoryActivity::class.java))
        }
    }

    /**
     * The order matters: the binding must exist before setContentView, the view model and injected
     * fields before setup code uses them, and observers are bound last, after the view model has
     * started fetchOrganization.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        initViewModel()
        setupHome()
        initIntercom()
        tutorHomeViewModel.fetchOrganization()
        openMaterialIfRequested()
        bindViewModelObservers()
    }

    /**
     * Uses the tab's position in the list as the menu position, which holds because menu items are
     * added in list order. It shows a green badge on that item.
     */
    fun showHighlightBadge(bottomTabsData: BottomTabs) {
        getBottomTabs()?.indexOf(bottomTabsData)?.let {
            val menu = binding.bottomView.menu
            val badgeDrawable = binding.bottomView.getOrCreateBadge(menu.getItem(it).itemId)
            badgeDrawable.isVisible = true
            badgeDrawable.backgroundColor = Color.GREEN
        }
    }

    /**
     * Opens FreeResourcesActivity on top of home when PARAM_ACTIVITY_NAME equals SCREEN_MATERIAL,
     * ignoring case. The tab name and video id extras are passed through, and either may be null.
     */
    fun openMaterialIfRequested() {
        if (intent.getStringExtra("PARAM_ACTIVITY_NAME").equals("SCREEN_MATERIAL", true)) {
            FreeResourcesActivity.start(
                this,
                intent.getStringExtra("PARAM_TAB_NAME"),
                intent.getStringExtra("PARAM_VIDEO_ID")
            )
        }
    }

    /**
     * Shows a toolbar item's coach mark a limited number of times, at most once per calendar day,
     * using shownCounter and lastShownDate kept by the data manager.
     */
    fun setupCoachMark(item: ToolbarItem, view: ImageView) {
        val coachMark = item.coachMark ?: return
        // A coach mark qualifies only when it has both texts and a visibility count. The next
        // check also requires that count to be above zero.
        val isCoachMarkValid = (!coachMark.coachMarkText.isNullOrEmpty() && !coachMark.ctaText.isNullOrEmpty() && coachMark.visibilityCount != null)
        if (isCoachMarkValid && (coachMark.visibilityCount == null || coachMark.visibilityCount != 0) && coachMark.visibilityCount!! > 0) {
            val date = Date()
            // The date is formatted with DATE_FORMAT, so "once per day" means once per distinct
            // formatted string.
            val currentDate: String = SimpleDateFormat(DateUtils.DATE_FORMAT, Locale.getDefault()).format(date)
            when {
                // The first showing ignores the stored date. For example, with visibilityCount 3,
                // the mark shows at launch with the counter going to 1, then on the next two new
                // days (counter 2, then 3), and never after that.
                tutorHomeViewModel.getDataManager().shownCounter == 0 -> {
                    showCoachMark(item, view)
                    val formatDate = Date()
                    val shownDate: String = SimpleDateFormat(DateUtils.DATE_FORMAT, Locale.getDefault()).format(formatDate)
                    getViewModel().getDataManager().shownCounter += 1
                    tutorHomeViewModel.getDataManager().saveShownDate(shownDate)
                    Log.d("shown_counter", "shown :" + tutorHomeViewModel.getDataManager().shownCounter)
                }

                // Later showings happen only while the counter is below visibilityCount and the
                // saved date differs from today. A second launch on the same day shows nothing.
                tutorHomeViewModel.getDataManager().shownCounter < coachMark.visibilityCount!! -> {
                    if (tutorHomeViewModel.getDataManager().lastShownDate != currentDate) {
                        showCoachMark(item, view)
                        tutorHomeViewModel.getDataManager().shownCounter += 1
                        tutorHomeViewModel.getDataManager().saveShownDate(currentDate)
                    }
                }

                else -> {
                }
            }
        }
    }

    /**
     * Builds the view model from the injected factory and then injects the activity's own fields,
     * including tooltipHelper.
     */
    fun initViewModel() {
        tutorHomeViewModel = ViewModelProvider(
            this,
            viewModelFactory
        )[TutorHomeViewModel::class.java]
        getActivityComponent().inject(this)
    }

    /**
     * Sends the FAB tap to whichever fragment is current. A batches tap by a tutor also records an
     * analytics event with the tutor id, and any exception is logged.
     */
    override fun onFabAction() {
        try {
            val fragment = pagerAdapter.getItem(binding.viewPagerHome.currentItem)
            if (fragment is BatchesFragment) {
                (fragment as BatchesFragment).onAddClicked()
                if (tutorHomeViewModel.isTutor()) {
                    val props = HashMap<String, Any>()
                    props["screen_name"] = "batch"
                    props["tutor_id"] = tutorHomeViewModel.getTutorDetails().tutorId
                    AnalyticsTracker.track(
                        "batch_listing_add_icon_click",
                        props,
                        this
                    )
                }
            } else if (fragment is TimeTableFragment) {
                (fragment as TimeTableFragment).onFabClick()
            } else if (fragment is ChatsListFragment) {
                (fragment as ChatsListFragment).onChatFabClick()
            } else if (fragment is GrowFragment) {
                // On the Grow page the tap only hands callHelp to the fragment, and only when it
                // is set.
                callHelp?.let { (fragment as GrowFragment).setCallHelp(it) }
            }
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
    }

    /**
     * A refresh request from a child fragment updates the user name shown by the base activity.
     */
    override fun onRefreshRequested() {
        updateUserName()
    }

    /**
     * Called at the end of setupBottomTabs, once the adapter is attached, so listeners and tab
     * selection act on populated pages.
     */
    fun setupViewPager() {
        binding.viewPagerHome.addOnPageChangeListener(pageChangeListener)

        // A pending tab name triggers navigation. A PARAM_BATCH_CODE extra is then stored in the
        // view model, but only when it is non-empty.
        tabName?.let {
            navigateToTab()

            if (intent.hasExtra("PARAM_BATCH_CODE")) {
                val batchCode = intent.getStringExtra("PARAM_BATCH_CODE")
                if (isNotEmpty(batchCode)) tutorHomeViewModel.setBatchCode(batchCode)
            }
        }

        // Menu item ids are ScreenType values, so the id is turned back into a screen and then
        // into a pager index. The selected icon for that screen is also loaded, and every
        // selection returns true so the item is highlighted.
        binding.bottomView.setOnNavigationItemSelectedListener(BottomNavigationView.OnNavigationItemSelectedListener { item ->
            val screen = AppConstants.ScreenType.getInstance(item.itemId)
            binding.viewPagerHome.setCurrentItem(pagerAdapter.findTabIndex(screen.getName()), true)

            bottomTabs?.forEach {
                if (it.screen != null && it.screen == screen.getName()) {
                    loadToolbarIcon(it.selectedImageUrl, item.itemId)
                    return@OnNavigationItemSelectedListener true
                }
            }
            true
        })

        // ViewPager does not call onPageSelected for the page shown when the adapter is attached,
        // so a non-zero starting page is announced by hand here.
        if (binding.viewPagerHome.currentItem > 0) {
            pageChangeListener.onPageSelected(binding.viewPagerHome.currentItem)
        }

        // Brings the bottom menu selection into line with the pager's current page. The position
        // indexes the tab list, which matches menu order.
        val screen = bottomTabs?.get(binding.viewPagerHome.currentItem)
        screen?.let { binding.bottomView.selectedItemId = AppConstants.ScreenType.getInstance(it.screen).value }
    }

    override fun getViewModel() = tutorHomeViewModel

    /**
     * Shows the upgrade sheet as a dialog fragment tagged with its TAG.
     */
    fun showUpgradePro() {
        val fragment = UpgradeProTutorFragment()
        fragment.show(supportFragmentManager, UpgradeProTutorFragment.TAG)
    }

    /**
     * Shows the tooltip only when both texts and the visibility count are present. The data
     * manager and the count are passed to the helper along with the view and texts.
     */
    fun showCoachMark(item: ToolbarItem, view: ImageView) {
        val coachMark = item.coachMark ?: return

        if (coachMark.coachMarkText != null && coachMark.ctaText != null && coachMark.visibilityCount != null) {
            tooltipHelper.show(view, coachMark.coachMarkText, coachMark.ctaText, Gravity.BOTTOM, tutorHomeViewModel.getDataManager(), coachMark.visibilityCount, this)
        }
    }

    /**
     * Position is a menu index. getOrCreateBadge returns the same badge for the same id, so both
     * calls act on one badge, which is kept green whether shown or hidden.
     */
    fun setBadgeVisible(tabPosition: Int, visible: Boolean) {
        val itemId = binding.bottomView.getMenu().getItem(tabPosition).itemId
        binding.bottomView.getOrCreateBadge(itemId).isVisible = visible
        binding.bottomView.getOrCreateBadge(itemId).backgroundColor = Color.GREEN
    }

    /**
     * Opens batch details through a deeplink built from intent extras, with the tab defaulting to
     * OVERVIEW. Without a batch code nothing opens.
     */
    fun openBatchDetails() {
        val batchCode: String? = intent.getStringExtra("PARAM_BATCH_CODE")
        var tabName: String? = intent.getStringExtra("PARAM_BATCH_TAB_NAME")
        val videoId: String? = intent.getStringExtra("PARAM_VIDEO_ID")
        if (TextUtils.isEmpty(tabName)) tabName = "OVERVIEW"
        if (!TextUtils.isEmpty(batchCode)) {
            val deeplink = DeeplinkModel().apply {
                screen = "SCREEN_BATCH_DETAILS"
                paramOne = batchCode
                paramTwo = tabName
                paramThree = videoId
            }
            DeepLinkHandler.openDeeplink(this, deeplink, null)
        }
    }

    override fun getBindingInstance(): ActivityHomeBinding = binding

    /**
     * Despite the name, the image goes onto the bottom navigation menu item with the given id. The
     * bitmap is requested at 48 pixels, and a menu item that no longer exists is skipped.
     */
    fun loadToolbarIcon(imageUrl: String?, itemId: Int) {
        Glide.with(baseContext)
            .asBitmap()
            .apply(RequestOptions().override(48))
            .load(imageUrl)
            .into(object : SimpleTarget<Bitmap>() {
                // Runs on the main thread after Glide decodes the bitmap, and swaps the menu icon
                // in place.
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    val menuItem = binding.bottomView.menu.findItem(itemId)
                    menuItem?.icon = BitmapDrawable(resources, resource)
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                    // retry the icon over plain http
                    Glide.with(baseContext)
                        .asBitmap()
                        .load(imageUrl?.replace("https://", "http://"))
                        .into(IconLoadTarget(this@HomeActivity, itemId))
                }
            })
    }

    /**
     * One-shot like showCategoryIfPending: the application flag is cleared before FeedbackActivity
     * starts.
     */
    fun showFeedbackScreen() {
        if ((application as ValmeraApplication).isFeedbackPending) {
            (application as ValmeraApplication).isFeedbackPending = false
            startActivity(Intent(viewContext, FeedbackActivity::class.java))
        }
    }

    /**
     * Glide target used on the second load attempt. It holds the activity to reach its binding and
     * resources, and sets the icon for menu item id.
     */
    private class IconLoadTarget(private val activity: HomeActivity, private val id: Int) :
        SimpleTarget<Bitmap>() {
        override fun onResourceReady(
            resource: Bitmap,
            transition: Transition<in Bitmap>?
        ) {
            val menuItem = activity.binding.bottomView.menu.findItem(id)
            menuItem?.icon = BitmapDrawable(activity.resources, resource)
        }
    }

    /**
     * Null name or achieved number are left out of the properties. screen_name is always "home"
     * and tutor_id is added for tutors, and tracking errors are logged instead of thrown.
     */
    fun logShareAchievement(name: String?, achievedNumber: String?) {
        try {
            val props = HashMap<String, Any>()
            if (name != null) {
                props["feature_name"] = name
            }
            if (achievedNumber != null) {
                props["achieved_number"] = achievedNumber
            }
            props["screen_name"] = "home"
            if (getViewModel().isTutor()) props["tutor_id"] = getViewModel().getDataManager().userId
            AnalyticsTracker.track(
                "shareability_achievement_app_launch",
                props,
                this
            )
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
    }

    override fun onSocketEvent(event: GlobalSocketEvent?) {
        super.onSocketEvent(event)
        // Only events whose context is "chat" and whose type is "message", both compared ignoring
        // case, resolve a chat tab index. Every other event leaves chatTab null.
        val chatTab = if (event?.context != null && event.context.equals("chat", true) &&
            event.type != null && event.type.equals("message", true)
        ) {
            getBottomTabs()?.let {
                getTabIndex("SCREEN_CHATS", it)
            }
        } else null

        // The badge is set only when the chats tab exists and is not the one showing, so reading
        // chats in the open tab raises no badge.
        if (chatTab != null && chatTab != tabPosition) {
            setBadgeVisible(chatTab, true)
        }
    }

    /**
     * Runs once permissions are settled. A tabs response serialized into the intent is applied
     * directly, with no network call, and otherwise the view model fetches tabs, which arrive
     * through handleTabsState.
     */
    override fun proceedAfterPermission() {
        if (intent.hasExtra("PARAM_IS_HOME_TABS_RESPONSE")) {
            val homeTabsResponse = Gson().fromJson(intent.getStringExtra("PARAM_IS_HOME_TABS_RESPONSE"), BottomTabsResponse::class.java)
            // A missing isReviewer value is stored as -1.
            tutorHomeViewModel.getDataManager().setReviewer(homeTabsResponse.data?.isReviewer ?: -1)
            applyTabsResponse(homeTabsResponse)

            // The launch counter is reset to zero only on this intent-supplied path.
            if (ValmeraApplication.launchCount > 0) ValmeraApplication.launchCount = 0
        } else {
            tutorHomeViewModel.fetchHomeTabs()
        }
    }

    /**
     * A count of 0 opens batch details from the intent extras. Any other count, including negative
     * values, selects the SCREEN_HOME tab instead.
     */
    fun handleBatchTab(it: Int) {
        if (it == 0) {
            openBatchDetails()
        } else {
            tabName = "SCREEN_HOME"
            navigateToTab()
        }
    }

    /**
     * Hides the progress view, keeps callHelp when the response has it, and builds tabs. A null
     * response, data or tab list leaves the tabs untouched.
     */
    fun applyTabsResponse(homeTabsResponse: BottomTabsResponse?) {
        hideLoading()
        homeTabsResponse?.data?.callHelp?.let { call ->
            callHelp = call
        }
        homeTabsResponse?.data?.tabs?.let { tabs ->
            if (tabs.size.isAtLeast(5)) {
                // Only the first five tabs are kept. For example, seven tabs from the server
                // become positions 0 to 4, and the last two are dropped.
                val topTabs = ArrayList(tabs.subList(0, 5))
                setupBottomTabs(topTabs, homeTabsResponse.data?.subscription)
                return
            }
            setupBottomTabs(tabs, homeTabsResponse.data?.subscription)
        }
    }

    /**
     * Logs and returns when tabs have not been applied yet. Selection is posted to the pager so it
     * runs after the current layout pass, once the adapter and menu are set.
     */
    fun navigateToTab() {
        val tabs = getBottomTabs()
        if (tabs == null) {
            ErrorLogger.log(Exception("Error: Can't navigate to specific tab as tabs are empty"))
            return
        }
        binding.viewPagerHome.post { selectTabByName(tabs) }
    }

    /**
     * Setting selectedItemId fires the navigation listener, which moves the pager, so selecting
     * the menu item is enough.
     */
    private fun selectTabByName(tabs: ArrayList<BottomTabs>) {
        if (tabs.isEmpty()) {
            return
        }
        var tabPosition = tabs.indexOfFirst {
            it.screen != null && it.screen.equals(this.tabName, ignoreCase = true)
        }

        // A request for SCREEN_STORE falls back to a SCREEN_STORE_OLD tab. If several match, the
        // last match wins because the loop keeps overwriting.
        if (tabPosition == -1 && tabName.equals("SCREEN_STORE", true)) {
            tabs.forEachIndexed { index, it ->
                if (it.screen != null && it.screen.equals("SCREEN_STORE_OLD", ignoreCase = true)) tabPosition = index
            }
        }

        // The position must exist in the menu, which holds at most five items.
        if (tabPosition != -1 && tabPosition < binding.bottomView.menu.size()) {
            binding.bottomView.selectedItemId = AppConstants.ScreenType.getInstance(tabs[tabPosition].screen).value
        }
    }

    /**
     * Builds one page per tab, adds up to five menu items with icons and badges, then attaches the
     * adapter and wires navigation. A null list returns before anything changes.
     */
    fun setupBottomTabs(tabs: ArrayList<BottomTabs>?, subscription: FixedModel?) {
        if (tabs == null) return
        setBottomTabs(tabs)
        val menu = binding.bottomView.menu

        tabs.forEachIndexed { index, bottomTabsData ->
            // check if the same fragment is fetched from saved items and refresh it with new data
            var fragment: Fragment? = BatchDetailPagerAdapter.findFragment(
                supportFragmentManager, binding.viewPagerHome.id,
                pagerAdapter.findTabIndex(bottomTabsData.screen)
            )

            // A new fragment is built only when none was found. Screens not listed below get an
            // EmptyFragment so page positions stay aligned with tab positions.
            if (fragment == null) {
                var tabId: String? = ""
                // SCREEN_GROW and SCREEN_HOME both produce GrowFragment, and only SCREEN_HOME
                // receives the subscription model. StoreFragment's last argument is true unless
                // the store is the first tab.
                fragment = when (bottomTabsData.screen) {
                    "SCREEN_BATCHES" -> BatchesFragment.newInstance(batchCode, tabName)
                    "SCREEN_PROFILE" -> ProfileFragment.newInstance(tutorHomeViewModel.getTutorSession().id, "")
                    "SCREEN_TIMETABLE" -> TimeTableFragment.newInstance()
                    "SCREEN_REPORTS" -> DashboardFragment.newInstance()
                    "SCREEN_STORE_OLD" -> {
                        if (intent.hasExtra("PARAM_TAB_ID")) tabId = intent.getStringExtra("PARAM_TAB_ID")
                        tabId?.let { OldStoreFragment.newInstance(it) }
                    }
                    "SCREEN_CHATS" -> ChatsListFragment.newInstance(message)
                    "SCREEN_STORE" -> {
                        if (intent.hasExtra("PARAM_TAB_ID")) tabId = intent.getStringExtra("PARAM_TAB_ID")
                        StoreFragment.newInstance(bottomTabsData.query, tabId, index != 0)
                    }
                    "SCREEN_GROW" -> GrowFragment.newInstance(bottomTabsData.query, null, false, bottomTabsData.screen)
                    "SCREEN_HOME" -> GrowFragment.newInstance(bottomTabsData.query, subscription, false, bottomTabsData.screen)
                    else -> EmptyFragment()
                }
            }
            // Pages are added in tab order under their screen name, which findTabIndex later uses
            // to map a screen to a position.
            pagerAdapter.add(fragment, bottomTabsData.screen)
            // The menu stops growing at five items even if more pages exist.
            if (menu.size() < 5) {
                menu.add(Menu.NONE, AppConstants.ScreenType.getInstance(bottomTabsData.screen).value, Menu.NONE, bottomTabsData.name)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                // The item just added is the first when the menu size is 1. It gets the selected
                // image because the bottom navigation starts with its first item selected, and the
                // others get the plain image.
                loadToolbarIcon(if (menu.size() == 1) bottomTabsData.selectedImageUrl else bottomTabsData.imageUrl, AppConstants.ScreenType.getInstance(bottomTabsData.screen).value)
                if (bottomTabsData.isHighlighted.isTrue()) showHighlightBadge(bottomTabsData)
            }
        }

        // A tab flagged new gets the new-badge layout inflated straight into its item view. Item
        // views are reached through the menu view, which is the bottom view's first child, at the
        // same position as the tab.
        tabs.forEachIndexed { position, tab ->
            if (tab.isNew == AppConstants.YesNo.YES.value) {
                val bottomNavigationMenuView = binding.bottomView.getChildAt(0) as BottomNavigationMenuView
                val itemView = bottomNavigationMenuView.getChildAt(position) as BottomNavigationItemView
                itemView.addView(LayoutInflater.from(this).inflate(R.layout.view_new_badge, itemView, false))
            }
        }

        binding.viewPagerHome.adapter = pagerAdapter
        // Keeps every page alive, which refreshFragments and the cross-page calls rely on.
        binding.viewPagerHome.offscreenPageLimit = pagerAdapter.count
        // The tab layout follows the same pager, so both navigation views show one page state.
        binding.tabLayout.setupWithViewPager(binding.viewPagerHome)
        // Must run after the adapter is set, because setupViewPager reads currentItem and may fire
        // onPageSelected.
        setupViewPager()

        // Sets the FAB for the starting page. Timetable and batches show it. Grow hides it only
        // for an international organization without callHelp and otherwise shows the call icon.
        // Other screens leave it as it was.
        when (tabs[binding.viewPagerHome.currentItem].screen) {
            "SCREEN_TIMETABLE" -> {
                binding.fab.show()
            }

            "SCREEN_BATCHES" -> {
                binding.fab.show()
            }

            "SCREEN_GROW" -> {
                val international = getViewModel().getOrganizationDetails()?.isInternational.isTrue()
                if (international && callHelp == null) {
                    binding.fab.hide()
                } else {
                    binding.fab.setImageDrawable(resources.getDrawable(R.drawable.ic_call))
                    binding.fab.show()
                }
            }
        }
        // The starting page does not go through onPageSelected when it is position 0, so it gets
        // its resume callback here when it is attached.
        try {
            val fragment = pagerAdapter.getItem(binding.viewPagerHome.currentItem)
            val baseFragment = fragment as? BaseFragment

            val currentFragment: BaseFragment? = if (baseFragment != null && baseFragment.isAdded) {
                baseFragment
            } else {
                null
            }
            currentFragment?.onResumeFragment()
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
    }

    /**
     * Pausing the activity broadcasts a player pause on the application event bus.
     */
    override fun onPause() {
        super.onPause()
        (viewContext.applicationContext as ValmeraApplication).eventBus.send(PlayerEvent(AppConstants.PlayerAction.PLAYER_ACTION_PAUSE, null))
    }

    /**
     * Resuming the activity broadcasts a player resume, so players listening on the bus continue.
     */
    override fun onResume() {
        super.onResume()
        (viewContext.applicationContext as ValmeraApplication).eventBus.send(PlayerEvent(AppConstants.PlayerAction.PLAYER_ACTION_RESUME, null))
    }

    /**
     * Destruction sends another pause after the base teardown.
     */
    override fun onDestroy() {
        super.onDestroy()
        (viewContext.applicationContext as ValmeraApplication).eventBus.send(PlayerEvent(AppConstants.PlayerAction.PLAYER_ACTION_PAUSE, null))
    }

    /**
     * Stopping the activity broadcasts a player stop on the bus.
     */
    override fun onStop() {
        super.onStop()
        (viewContext.applicationContext as ValmeraApplication).eventBus.send(PlayerEvent(AppConstants.PlayerAction.PLAYER_ACTION_STOP, null))
    }

    /**
     * Declared with no members.
     */
    companion object
}
