/*
 * Builds the parent's home screen: a bottom navigation bar and a ViewPager whose pages are created
 * from a server-supplied list of tabs. Intent extras from notifications and deep links are first
 * turned into a target tab name and batch code (setupDrawerItems). The view model then delivers
 * the tab list, which setupBottomTabs turns into fragments and menu items before setupListeners
 * wires the pager and the bar together. The pager and the bar stay in step through two listeners:
 * a page change restores icons, clears badges and lazily loads data, while a bar tap moves the
 * pager. Lifecycle callbacks and page changes post player pause, resume and stop events on the
 * application event bus.
 */
package co.valmera.app.ui.parent.home

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.analytics.events.AnalyticsTracker
import co.valmera.app.data.model.chat.DbMessage
import co.valmera.app.data.model.chatV2.events.GlobalSocketEvent
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.dynamiccards.Fixed.FixedModel
import co.valmera.app.data.model.tabs.BottomTabs
import co.valmera.app.databinding.ActivityHomeBinding
import co.valmera.app.databinding.ActivityParentHomeBinding
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.base.BaseHomeActivity
import co.valmera.app.ui.base.ResourceStatus as Status
import co.valmera.app.ui.common.BlankFragment
import co.valmera.app.ui.common.chatV2.FeedbackActivity
import co.valmera.app.ui.common.chatV2.options.CategoryActivity
import co.valmera.app.ui.common.freeresources.FreeResourcesActivity
import co.valmera.app.ui.common.home.HomeFragment
import co.valmera.app.ui.common.oldstore.OldStoreFragment
import co.valmera.app.ui.common.profile.ProfileFragment
import co.valmera.app.ui.common.profile.details.ProfileDetailsFragment
import co.valmera.app.ui.common.profile.settings.ProfileSettingsFragment
import co.valmera.app.ui.common.store.StoreFragment
import co.valmera.app.ui.common.utils.adapter.ViewPagerAdapter
import co.valmera.app.ui.common.utils.isGreaterThan
import co.valmera.app.ui.common.utils.isNotNull
import co.valmera.app.ui.common.utils.isNotNullAndEmpty
import co.valmera.app.ui.common.utils.isTrue
import co.valmera.app.ui.home.screens.ParentHomeScreensViewModel
import co.valmera.app.ui.shared.batch.list.BatchesFragment
import co.valmera.app.ui.student.attendance.StudentAttendanceFragment
import co.valmera.app.ui.student.dashboard.StudentDashboardFragment
import co.valmera.app.ui.tutor.home.chatslist.ChatsListFragment
import co.valmera.app.ui.tutor.home.timetable.list.TimeTableFragment
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.DeepLinkHandler
import co.valmera.app.utils.AppConstants.NotificationType
import co.valmera.app.utils.AppConstants.PlayerAction
import co.valmera.app.utils.AppConstants.TabScreen
import co.valmera.app.utils.AppConstants.TabType
import co.valmera.app.utils.AppConstants.YesNo
import co.valmera.app.utils.ExceptionLogger
import co.valmera.app.utils.Logger
import co.valmera.app.utils.events.PlayerEvent
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import org.json.JSONObject

class ParentHomeActivity : BaseHomeActivity(), BatchesFragment.Listener, TimeTableFragment.Listener,
    ChatsListFragment.Listener, ProfileSettingsFragment.Listener, ProfileDetailsFragment.Listener,
    ProfileFragment.Listener {

    /**
     * Assigned first in onCreate; the observers, listeners and tab helpers all read it, so nothing
     * here may run before inflation.
     */
    lateinit var binding: ActivityParentHomeBinding
    lateinit var parentHomeViewModel: ParentHomeScreensViewModel
    /**
     * Target screen taken from the intent; selectTabForScreen matches it against tab screens, and
     * BatchesFragment receives it when created.
     */
    private var tabName: String? = null
    /**
     * Message from a NEW_MESSAGE notification, passed to ChatsListFragment only when that fragment
     * is first created in setupBottomTabs.
     */
    private var pendingMessage: DbMessage? = null
    /**
     * Batch code parsed from the notification JSON, handed to BatchesFragment at creation.
     */
    private var batchCode: String? = null
    private var bottomTabs: ArrayList<BottomTabs>? = null

    override fun getBottomTabs(): ArrayList<BottomTabs>? = bottomTabs
    /**
     * Position of the page now shown; onPageSelected uses it to restore the previous tab's icon,
     * and onSocketEvent uses it to avoid badging the open chat tab.
     */
    private var selectedTabIndex: Int = 0

    /**
     * Order matters: binding must exist before anything touches views, and initViewModel must
     * assign parentHomeViewModel before observeViewModel, because getViewModel returns that
     * lateinit field.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityParentHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        initViewModel()
        setupHome()
        openFreeResourcesIfNeeded()
        observeViewModel()
    }

    fun initViewModel() {
        parentHomeViewModel =
            ViewModelProvider(this, viewModelFactory)[ParentHomeScreensViewModel::class.java]
        getActivityComponent().inject(this)
    }

    /**
     * An explicit PARAM_TAB_NAME wins and skips notification parsing. Otherwise the notification
     * type picks tabName and, from the JSON extra, batchCode; e.g. type BATCH_TEST with
     * {"batchCode":"B1"} gives batchCode "B1" and tabName "BatchDetailsTestsFragment". A missing
     * key gives "" from optString, and malformed JSON is caught below, leaving any fields set
     * earlier.
     */
    override fun setupDrawerItems() {
        try {
            if (intent != null) {
                tabName = intent.getStringExtra("PARAM_TAB_NAME")
                if (tabName.isNotNullAndEmpty()) return
                val type: String? = intent.getStringExtra("type")

                if (type != null) {
                    when (type) {
                        NotificationType.BATCH_ANNOUNCEMENT.value -> {
                            val replacedString: String? =
                                intent.getStringExtra("param_json_object")
                            if (replacedString != null) {
                                batchCode = JSONObject(replacedString)
                                    .optString("batchCode")
                            }
                            tabName = "AnnouncementHistoryFragment"
                        }
                        NotificationType.OFFLINE_PAY.value -> openPayments()
                        NotificationType.BATCH_ATTENDANCE.value, NotificationType.CLASS_FEEDBACK.value -> {
                            val replacedString: String? =
                                intent.getStringExtra("param_json_object")
                            if (replacedString != null) {
                                batchCode = JSONObject(replacedString)
                                    .optString("batchCode")
                            }
                            tabName = StudentAttendanceFragment.TAG
                        }
                        NotificationType.TEST_MARKS.value -> {
                            val replacedString: String? =
                                intent.getStringExtra("param_json_object")
                            if (replacedString != null) {
                                batchCode = JSONObject(replacedString)
                                    .optString("batchCode")
                            }
                            tabName = "BatchDetailsTestsFragment"
                        }
                        NotificationType.BATCH_TEST.value -> {
                            val replacedString: String? =
                                intent.getStringExtra("param_json_object")
                            if (replacedString != null) {
                                batchCode = JSONObject(replacedString)
                                    .optString("batchCode")
                            }
                            tabName = "BatchDetailsTestsFragment"
                        }

                        NotificationType.BATCH_TIMING.value -> {
                            val replacedString: String? =
                                intent.getStringExtra("param_json_object")
                            if (replacedString != null) {
                                batchCode = JSONObject(replacedString)
                                    .optString("batchCode")
                            }
                            // A null tabName makes setupListeners skip both the scheduled tab
                            // selection and the batch check.
                            tabName = null
                        }

                        NotificationType.NEW_MESSAGE.value -> {
                            // NEW_MESSAGE carries a parcelable message rather than JSON; the chats
                            // tab is targeted so the message can be shown there.
                            pendingMessage = intent?.getParcelableExtra("param_message")
                            tabName = TabScreen.CHATS.value
                        }
                        NotificationType.RESOURCE_ADDED.value -> {
                            val replacedString: String? =
                                intent.getStringExtra("param_json_object")
                            if (replacedString != null) {
                                batchCode = JSONObject(replacedString)
                                    .optString("batchCode")
                            }
                            tabName = "ResourcesFragment"
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Logger.logError(ParentHomeActivity::class.java.simpleName, "Handle notification ERROR : ")
            e.printStackTrace()
        }
    }

    /**
     * Four streams: the tab list builds the UI, the batch status picks the start tab, and the
     * category and feedback flags open their screens once.
     */
    private fun observeViewModel() {
        with(getViewModel()) {
            getTabsLiveData().observe(this@ParentHomeActivity) {
                when (it.status) {
                    Status.LOADING -> showLoading()
                    Status.SUCCESS -> {
                        hideLoading()
                        // At most five tabs are used; with seven, subList(0, 5) keeps the first
                        // five and is copied into a new ArrayList, because setupBottomTabs stores
                        // it as bottomTabs.
                        it.data?.data?.tabs?.let { list ->
                            val finalList = if (list.size.isGreaterThan(5))
                                ArrayList(list.subList(0, 5))
                            else list
                            setupBottomTabs(
                                finalList,
                                it.data?.data?.subscription
                            )
                        }
                    }

                    Status.ERROR -> hideLoading()
                    else -> {}
                }
            }

            getBatchStatusLiveData().observe(this@ParentHomeActivity) { r ->
                when (r.status) {
                    Status.LOADING -> showLoading()
                    Status.SUCCESS -> {
                        hideLoading()
                        // The result is converted to Int: 0 opens the batch details deep link, any
                        // other value targets SCREEN_HOME.
                        r.data?.let { handleInitialTab(it.toInt()) }
                    }

                    Status.ERROR -> hideLoading()
                    else -> {}
                }
            }

            // Comparing with true also treats a null flag as false.
            getShowCategoryLiveData().observe(this@ParentHomeActivity) { flag ->
                if (flag == true) showCategoryIfPending()
            }

            getFeedbackLiveData().observe(this@ParentHomeActivity) { it ->
                when (it.status) {
                    // Only a successful result checks the pending feedback flag; loading and
                    // errors are ignored.
                    Status.SUCCESS -> openFeedbackIfPending()
                    else -> {}
                }
            }
        }
    }

    /**
     * Only onPageSelected does work; the other two callbacks are required by the interface.
     */
    private val pageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
        }

        // Steps run in order: restore the old tab's icon while selectedTabIndex still points at
        // it, record the new index, reset list fragments, pause playback when leaving
        // HomeFragment, clear the new tab's badge, apply per-fragment handling, then lazily load
        // data.
        @SuppressLint("RestrictedApi")
        override fun onPageSelected(position: Int) {
            // Restore the unselected icon of the tab being left
            bottomTabs?.let { tabs ->
                loadTabIcon(
                    tabs[selectedTabIndex].imageUrl,
                    TabType.getInstance(tabs[selectedTabIndex].screen).value
                )
            }

            selectedTabIndex = position

            refreshFragments()
            clearSearch()
            // Every page is assumed to be a BaseFragment; any other page type would throw here.
            val fragment = pagerAdapter.getItem(position) as BaseFragment
            if (fragment !is HomeFragment) {
                (getViewContext().applicationContext as ValmeraApplication).getEventBus()
                    .send(PlayerEvent(PlayerAction.PLAYER_ACTION_PAUSE, null))
            }

            setTabBadgeVisible(selectedTabIndex, false)

            when (fragment) {
                is ChatsListFragment -> {
                    fragment.onTabSelected()
                    AnalyticsTracker.trackEvent("chat_icon_click", HashMap<String, Any>().apply {
                        put("screen_name", "home")
                    }, this@ParentHomeActivity)
                    openChatList()
                }

                is StudentDashboardFragment -> {
                    fragment.onTabSelected()
                    binding.fab.hide()
                }
                is HomeFragment -> {
                    binding.fab.hide()
                }
                is StoreFragment -> {
                    binding.fab.hide()
                }
                is ProfileFragment -> {
                    binding.fab.hide()
                }
                is OldStoreFragment -> {
                    binding.fab.hide()
                }

            }
            // Data loads only on the first visit and only once the fragment is attached, so
            // revisiting a page does not reload it.
            if (!fragment.isDataLoaded() && fragment.isAdded) fragment.loadData()

        }

        override fun onPageScrollStateChanged(state: Int) {

        }
    }

    /**
     * The tab must be in bottomTabs (found by equals), and its index there is used as the menu
     * position, so both lists must be in the same order.
     */
    fun highlightTab(bottomTab: BottomTabs) {
        bottomTabs?.let { tabs ->
            val index = tabs.indexOf(bottomTab)
            val menu = binding.bottomView.menu
            val itemId: Int = menu.getItem(index).itemId
            val badge = binding.bottomView.getOrCreateBadge(itemId)
            badge.setVisible(true )
            badge.setBackgroundColor(Color.GREEN)
        }
    }

    /**
     * itemId is the TabType value used as the menu item id. When the bitmap arrives it becomes
     * that item's icon; findItem returning null means a removed item is skipped.
     */
    fun loadTabIcon(url: String?, itemId: Int) {
        Glide.with(baseContext).asBitmap().apply(RequestOptions().override(48)).load(url).into(object : SimpleTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                binding.bottomView.menu.findItem(itemId)?.icon = BitmapDrawable(resources, resource)
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                super.onLoadFailed(errorDrawable)
                // Retry the icon over plain http
                Glide.with(baseContext).asBitmap()
                    .load(url?.replace("https://", "http://", false))
                    .into(object : SimpleTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            binding.bottomView.menu.findItem(itemId)?.icon =
                                BitmapDrawable(resources, resource)
                        }
                    })
            }
        })
    }

    /**
     * Runs once the base class reports permission granted, and starts the data fetch whose tab
     * list drives setupBottomTabs.
     */
    override fun proceedAfterPermission() {
        getViewModel().fetchData()
    }

    /**
     * Walks every page; chat and timetable lists are reset on each page change, and batches are
     * left as they are.
     */
    fun refreshFragments() {
        pagerAdapter.run {
            for (i in 0 until count) {
                val fragment = pagerAdapter.getItem(i)
                when (fragment) {

                    is ChatsListFragment -> {
                        fragment.resetView()
                    }
                    is BatchesFragment -> { }
                    is TimeTableFragment -> fragment.resetView()
                }
            }
        }

    }

    /**
     * Compares the fragment type of the current pager page, not the bottom bar's selection.
     */
    override fun isChatsTabSelected(): Boolean {
        return pagerAdapter.getItem(binding.viewPagerHome.currentItem) as BaseFragment is ChatsListFragment
    }

    /**
     * Only a ProfileFragment on the current page receives the new name; other pages ignore the
     * query.
     */
    override fun onQueryChanged(name: String) {
        (pagerAdapter.getItem(binding.viewPagerHome.currentItem) as BaseFragment).takeIf { it is ProfileFragment }
            .run { (this as? ProfileFragment)?.updateName(name) }
    }

    /**
     * Passes visibility changes only to a ProfileFragment on the current page.
     */
    override fun onCurrentFragmentVisibility(isVisible: Boolean) {
        (pagerAdapter.getItem(binding.viewPagerHome.currentItem) as BaseFragment)
            .run { (this as? ProfileFragment)?.onVisibilityChanged(isVisible) }
    }

    /**
     * Case-insensitive match on the activity name; the tab name and video id are forwarded even
     * when null.
     */
    fun openFreeResourcesIfNeeded() {
        val activityName = intent.getStringExtra("PARAM_ACTIVITY_NAME")
        if (activityName != null && activityName.equals("SCREEN_MATERIAL", true)) {
            FreeResourcesActivity.start(
                this,
                intent.getStringExtra("PARAM_TAB_NAME"),
                intent.getStringExtra("PARAM_VIDEO_ID")
            )
        }
    }

    /**
     * id comes from the batch status stream: 0 means open batch details, anything else falls back
     * to the home tab after the current layout pass.
     */
    fun handleInitialTab(id: Int) {
        if (id == 0) {
            openBatchDetailsDeeplink()
        } else {
            tabName = "SCREEN_HOME"
            scheduleTabSelection()
        }
    }

    /**
     * batchTab falls back to "OVERVIEW" both when the extra is missing and when it is empty; e.g.
     * PARAM_BATCH_TAB_NAME "" gives "OVERVIEW". Nothing opens without a non-empty batch code.
     */
    fun openBatchDetailsDeeplink() {
        val batchCode = intent.getStringExtra("PARAM_BATCH_CODE")
        val batchTab = intent.getStringExtra("PARAM_BATCH_TAB_NAME")?.ifEmpty {
            "OVERVIEW"
        } ?: "OVERVIEW"
        val videoId = intent.getStringExtra("PARAM_VIDEO_ID")
        if (batchCode.isNullOrEmpty().not()) {
            DeepLinkHandler.openDeeplink(this, DeeplinkModel().apply {
                screen = "SCREEN_BATCH_DETAILS"
                paramOne = batchCode
                paramTwo = batchTab
                paramThree = videoId
            }, null)
        }
    }

    /**
     * Only chat/message events, matched case-insensitively, badge the SCREEN_CHATS tab, and only
     * when that tab is not the one shown.
     */
    override fun onSocketEvent(event: GlobalSocketEvent?) {
        super.onSocketEvent(event)

        if (event != null && event.context != null) {
            if (event.context.equals("chat", true)) {
                if (event.type != null) {
                    if (event.type.equals("message", true)) {

                        val index: Int? =
                            bottomTabs?.let { getTabIndex("SCREEN_CHATS", it) }
                        if (index.isNotNull()) {
                            if (index != selectedTabIndex)
                                index?.let { setTabBadgeVisible(index, true) }
                        }
                    }
                }
            }

        }
    }

    /**
     * id is a menu position, not an item id; it is turned into the item id before the badge is
     * fetched or created.
     */
    fun setTabBadgeVisible(id: Int, badgeVisible: Boolean) {
        val tabId = binding.bottomView.menu.getItem(id).itemId
        binding.bottomView.getOrCreateBadge(tabId).setVisible(badgeVisible)
        binding.bottomView.getOrCreateBadge(tabId).setBackgroundColor(Color.GREEN)
    }

    /**
     * Matches tabName case-insensitively against tab screens. If SCREEN_STORE is absent, the last
     * SCREEN_STORE_OLD tab is used instead. Setting selectedItemId fires the bar listener, which
     * moves the pager; an index beyond the menu size is ignored.
     */
    private fun selectTabForScreen() {

        bottomTabs?.takeIf { it.isNotEmpty() }?.let { bottomTabs ->

            var index = bottomTabs.indexOfFirst { it.screen != null && it.screen.equals(tabName, true) }
            if (index == -1 && tabName.equals("SCREEN_STORE", true)) {
                for (i in bottomTabs.indices) {
                    if (bottomTabs[i].screen != null && bottomTabs[i].screen.equals("SCREEN_STORE_OLD", true))
                        index = i
                }
            }
            // A batch's tests (a marks or test push) open through the Batches tab, which opens the handed-in batch
            if (index == -1 && tabName.equals("BatchDetailsTestsFragment", true))
                index = bottomTabs.indexOfFirst { it.screen.equals("SCREEN_BATCHES", true) }
            if (index != -1 && index < binding.bottomView.menu.size())
                binding.bottomView.selectedItemId = TabType.getInstance(bottomTabs[index].screen).value
        } ?: run {
            ExceptionLogger.log(Exception("Error: Can't navigate to specific tab as tabs are empty"))
        }

    }

    /**
     * Posting to the pager delays the selection until queued work, including adapter setup, has
     * run.
     */
    fun scheduleTabSelection() {
        binding.viewPagerHome.post { selectTabForScreen() }
    }

    /**
     * For each tab, a fragment restored by the fragment manager is reused, otherwise a new one is
     * made by screen type. Every fragment goes into the pager adapter keyed by screen, while at
     * most five become menu items. Unknown screens get a BlankFragment.
     */
    fun setupBottomTabs(
        updatedBottomTabs: ArrayList<BottomTabs>?,
        subscription: FixedModel?
    ) {
        // Never changes from 0, so StoreFragment gets true unless the store is the first tab
        // (index 0).
        var numberOfOldStackTabs = 0;

        updatedBottomTabs ?: return
        bottomTabs = updatedBottomTabs
        val menu = binding.bottomView.menu
        updatedBottomTabs.forEachIndexed { index, it ->
            var fragment =
                ViewPagerAdapter.findFragment(
                    supportFragmentManager,
                    binding.viewPagerHome.id,
                    pagerAdapter.getPosition(it.screen)
                )
            if (fragment == null)
                fragment = when (it.screen) {
                    "SCREEN_GROW" -> HomeFragment.newInstance(it.query, subscription,false,it.screen)
                    "SCREEN_HOME" -> HomeFragment.newInstance(it.query, subscription,false,it.screen)
                    "SCREEN_REPORTS_TUTOR" -> StudentDashboardFragment.newInstance()
                    "SCREEN_BATCHES" -> BatchesFragment.newInstance(batchCode, tabName)
                    "SCREEN_CHATS" -> ChatsListFragment.newInstance(pendingMessage)
                    "SCREEN_STORE" -> StoreFragment.newInstance(it.query, index != numberOfOldStackTabs)
                    "SCREEN_STORE_OLD" -> OldStoreFragment.newInstance("")
                    "SCREEN_TIMETABLE" -> TimeTableFragment.newInstance()
                    "SCREEN_PROFILE" -> ProfileFragment.newInstance(
                        getViewModel().getUser().id, ""
                    )
                    else -> BlankFragment()
                }
            pagerAdapter.addFragment(fragment, it.screen)
            // The bar takes at most five items; further tabs still get pager pages but no menu
            // entry.
            if (menu.size() < 5) {
                menu.add(0, TabType.getInstance(it.screen).value, 0, it.name)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                // After add, a menu size of 1 means this is the first item, which starts with its
                // selected icon.
                loadTabIcon(
                    if (menu.size() == 1) it.selectedImageUrl else it.imageUrl,
                    TabType.getInstance(it.screen).value
                )

                val menuView = binding.bottomView.getChildAt(0) as BottomNavigationMenuView
            val itemView =
                menuView.getChildAt(menu.size() - 1) as BottomNavigationItemView

                // The badge view is added to the item view of the tab just added.
                if(it.isNew == YesNo.YES.value)
            LayoutInflater.from(this)
                .inflate(
                    R.layout.view_new_badge, menuView, false
                ).also { badgeView ->
                    itemView.addView(badgeView)
                }


            // Highlighted tabs get a green badge through highlightTab.
            if(it.isHighlighted.isTrue()){
                highlightTab(it)
            }
        }

    }

    // The adapter is attached only after every fragment is added, and the offscreen limit equals
    // the page count, so all pages stay alive.
    binding.viewPagerHome.adapter =
    pagerAdapter
    binding.viewPagerHome.offscreenPageLimit = pagerAdapter.count
    binding.tabLayout.setupWithViewPager(binding.viewPagerHome)
    setupListeners()
    // The current page's screen decides whether the fab call is made for store, profile and
    // home-style pages.
    updatedBottomTabs[binding.viewPagerHome.currentItem].screen?.let {
        when (it) {
            "SCREEN_STORE",
            "SCREEN_PROFILE",
            "SCREEN_STORE_OLD",
            "SCREEN_GROW",
            "SCREEN_HOME"
            -> binding.fab.hide()
        }
    }

    // The current page loads its data at once if attached; failures are logged, not thrown.
    try {

        (pagerAdapter.getItem(binding.viewPagerHome.currentItem) as? BaseFragment)?.run {
            if (isAdded) loadData()


        }
    } catch (ex: java.lang.Exception) {
        ExceptionLogger.log(ex)
    }

}

/**
 * Must run after the adapter and menu exist, since both listeners index into them.
 */
fun setupListeners() {
    binding.viewPagerHome.removeOnPageChangeListener(pageChangeListener)
    binding.viewPagerHome.addOnPageChangeListener(pageChangeListener)

    // With a target tab, selection is deferred; a non-empty PARAM_BATCH_CODE also triggers a batch
    // check, whose result reaches handleInitialTab.
    tabName?.let {
        scheduleTabSelection()
        if (intent.hasExtra("PARAM_BATCH_CODE")) {
            intent.getStringExtra("PARAM_BATCH_CODE").takeIf { it.isNotNullAndEmpty() }?.let {
                parentHomeViewModel.checkBatch(it)
            }
        }
    }

    // Maps the item id back to a TabType, moves the pager to that screen's page, swaps in the
    // selected icon and logs analytics. Returning true lets the item show as selected.
    binding.bottomView.setOnNavigationItemSelectedListener { item ->
        val screen = TabType.getInstance(item.itemId)
        binding.viewPagerHome.setCurrentItem(pagerAdapter.getPosition(screen.getName()), true)

        bottomTabs?.firstOrNull { it.screen != null && it.screen == screen.getName() }?.let {
            loadTabIcon(it.selectedImageUrl, item.itemId)
        }

        when (screen) {
            TabType.HOME -> {
                (item as MenuItem).run { AppConstants.trackEvent(this@ParentHomeActivity, "Home Tab click") }
            }
            TabType.STORE -> {
                AnalyticsTracker.trackEvent("store_icon_click", HashMap<String, Any>(), this@ParentHomeActivity)
            }
            TabType.BATCHES -> {
                (item as MenuItem).run { AppConstants.trackEvent(this@ParentHomeActivity, "Batches tab click") }

            }
            TabType.REPORTS -> {
                (item as MenuItem).run { AppConstants.trackEvent(this@ParentHomeActivity, "Reports tab click") }
            }
            TabType.CHATS -> {
                (item as MenuItem).run { AppConstants.trackEvent(this@ParentHomeActivity, "Chats tab click") }
            }
            else -> {}
        }
        return@setOnNavigationItemSelectedListener true
    }

    // A listener added after the pager already sits on a page gets no callback for it, so the
    // current page is replayed by hand when it is past the first.
    if (binding.viewPagerHome.currentItem > 0) pageChangeListener
        .onPageSelected(binding.viewPagerHome.currentItem)

    // Syncs the bar's selection to the pager's current page.
    bottomTabs?.get(binding.viewPagerHome.currentItem)?.let { binding.bottomView.selectedItemId = TabType.getInstance(it.screen).value }

}

/**
 * The flag is cleared before starting the screen, so it opens only once per pending request.
 */
fun showCategoryIfPending() {
    if ((application as ValmeraApplication).isCategoryPending) {
        (application as ValmeraApplication).isCategoryPending = false
        startActivity(Intent(getViewContext(), CategoryActivity::class.java))
    }
}

/**
 * Same one-shot pattern as the category flag, for the feedback screen.
 */
fun openFeedbackIfPending() {
    if ((application as ValmeraApplication).isFeedbackPending) {
        (application as ValmeraApplication).isFeedbackPending = false
        startActivity(Intent(getViewContext(), FeedbackActivity::class.java))
    }
}

override fun refreshHome() {
    getViewModel().fetchData()
}

/**
 * Fab taps go to the current page: batches show a warning, chats handle the tap, other pages do
 * nothing. Errors are logged.
 */
override fun onFabAction() {
    try {
        (pagerAdapter.getItem(binding.viewPagerHome.currentItem)).let {
            when (it) {
                is BatchesFragment -> showMessage(getString(R.string.label_warning_only_student_can_request_batch))
                is ChatsListFragment -> it.onFabClicked()
            }
        }
    } catch (e: Exception) {
        ExceptionLogger.log(e)
    }
}

override fun getViewModel(): ParentHomeScreensViewModel =
    parentHomeViewModel

override fun getBindingInstance(): ActivityHomeBinding = ActivityHomeBinding.bind(binding.root)

/**
 * Playback is paused when the activity goes away.
 */
override fun onDestroy() {
    super.onDestroy()
    (getViewContext().applicationContext as ValmeraApplication).getEventBus()
        .send(PlayerEvent(PlayerAction.PLAYER_ACTION_PAUSE, null))
}

/**
 * Pausing the activity pauses playback, matching the resume event sent in onResume.
 */
override fun onPause() {
    super.onPause()
    (getViewContext().applicationContext as ValmeraApplication).getEventBus()
        .send(PlayerEvent(PlayerAction.PLAYER_ACTION_PAUSE, null))
}

override fun onResume() {
    super.onResume()
    (getViewContext().applicationContext as ValmeraApplication).getEventBus()
        .send(PlayerEvent(PlayerAction.PLAYER_ACTION_RESUME, null))
}

/**
 * Stopping the activity sends a stop event, after the pause already sent in onPause.
 */
override fun onStop() {
    super.onStop()
    (getViewContext().applicationContext as ValmeraApplication).getEventBus()
        .send(PlayerEvent(PlayerAction.PLAYER_ACTION_STOP, null))
}

}
