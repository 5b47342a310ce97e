/*
 * Shows a searchable, filterable, paged list of store courses, opened either from a VIEW deep link
 * or from extras that name a tab category and a query string. Both entry paths fill queryParams,
 * through parseDeeplinkQuery or a plain tabCategoryId entry, and every later request reuses it.
 * Sub-category chips, the debounced search box, the filter bottom sheet, pull-to-refresh,
 * end-of-list scrolling and returning from a course all call presenter.loadCourses with the
 * current search text, queryParams and filterQueryMap. The presenter answers through the
 * CourseListingView callbacks, which fill either a grid adapter or a list adapter, chosen once
 * from the stored layout type.
 */
package co.valmera.app.ui.common.videostore.courseListing

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import co.valmera.app.data.analytics.events.AnalyticsTracker
import co.valmera.app.data.tracking.uxcam.UxCamManager
import co.valmera.app.data.network.config.OrgConfig
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.ui.common.store.courses.CourseClickListener
import co.valmera.app.ui.common.store.courses.CourseGridAdapter
import co.valmera.app.ui.common.store.courses.CourseListAdapter
import co.valmera.app.ui.common.filters.generic.FilterBottomSheet
import co.valmera.app.ui.common.filters.generic.FilterItem
import co.valmera.app.ui.common.filters.generic.FiltersModel
import co.valmera.app.ui.common.store.listing.CategoryAdapter
import co.valmera.app.ui.common.store.listing.CourseListingPresenter
import co.valmera.app.ui.common.store.listing.CourseListingView
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.DeepLinkHandler
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.videostore.categories.CategoryResponseModel
import co.valmera.app.data.model.videostore.course.CourseBaseModel
import co.valmera.app.data.model.videostore.course.CourseListModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_course_listing.*
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * Serves as the presenter's view and as the click listener handed to whichever course adapter is
 * built, so a tap on a course arrives in onCourseClicked.
 */
class CourseListingActivity :
    BaseActivity(), CourseListingView, CourseClickListener {

    @Inject
    lateinit var presenter: CourseListingPresenter<CourseListingView>

    @Inject
    lateinit var uxCamSingleton: UxCamManager

    /**
     * Title taken from PARAM_TAB_CATEGORY_NAME; while it is null or empty the toolbar shows the
     * generic courses string until a response supplies categoryIdHeader.
     */
    private var categoryName: String? = null
    /**
     * Stays -1 unless the extras hold an all-digit id or the parsed query has tabCategoryId;
     * setupFilters passes -1 when it is null.
     */
    private var tabCategoryId: Int? = -1
    /**
     * Written only on the extras path, because the deep-link path parses a local of the same name;
     * onCourseClicked reads it for analytics.
     */
    private var queryParam: String? = ""
    /**
     * Both coupon values are read from the extras only when PARAM_COUPON_NAME is present.
     */
    private var couponName: String? = ""
    private var couponDiscount: String? = ""

    /**
     * Key shared by deep-link parsing, chip taps and resetFilters, so that all three read and
     * write the same request entry.
     */
    private val categoryIdKey = "categoryId"

    /**
     * Ids of the chips tapped on this screen. When the set is non-empty it replaces the categoryId
     * request value; when it is empty, the deep-link categoryId set is restored.
     */
    private val selectedSubCategoryIds = HashSet<String>()
    /**
     * Single-valued request parameters sent with every loadCourses call, including multi-valued
     * entries flattened to text such as [3,7].
     */
    private val queryParams = HashMap<String, String>()
    /**
     * Multi-valued parameters from the query, kept as sets so the original categoryId choice can
     * be restored after chips or a refresh clear it.
     */
    private val selectedQueryMap = HashMap<String, HashSet<String>>()
    /**
     * Filter selections as request values, rebuilt by updateFilterIndicator from filters; its size
     * also sets the filter icon colour and the dot.
     */
    private val filterQueryMap = HashMap<String, String>()
    /**
     * Filter definitions with their current selections. The list is replaced on each load from the
     * presenter and on each apply from the bottom sheet.
     */
    val filters = ArrayList<FilterItem>()
    private val savedFilters = ArrayList<FilterItem>()

    private var categoryAdapter: CategoryAdapter? = null
    private var courseListAdapter: CourseListAdapter? = null
    private var courseGridAdapter: CourseGridAdapter? = null

    private var searchSubject: io.reactivex.subjects.PublishSubject<String>? = null
    private var searchDisposable: Disposable? = null
    private var etSearch: EditText? = null
    private var filterFragment: FilterBottomSheet? = null
    /**
     * Set when a course is opened so that the list reloads once on return, then cleared in
     * onResume.
     */
    private var shouldRefreshOnResume = false
    /**
     * True only after a VIEW intent that carries a usable query; it sends back navigation to the
     * login landing screen.
     */
    private var fromDeeplink = false
    /**
     * Decided once in onCreate. It picks which adapter is built, so only one of courseGridAdapter
     * and courseListAdapter is ever non-null.
     */
    private var isGridView = false
    private var clickedSource: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_course_listing)
        // Must run before the next line, which is the first use of the injected presenter.
        injectAndAttach()
        isGridView = ViewUtils.isGridLayout(presenter.getDataManager().getLayoutType())

        // Deep-link entry. A user who is neither logged in nor a guest, or a link with no query,
        // goes to the login landing screen. Any exception here, such as a non-numeric
        // tabCategoryId, is logged, shows an error and closes the screen before setup runs.
        if (intent.action != null && intent.action == Intent.ACTION_VIEW) {
            try {
                if (!presenter.isLoggedIn() && !presenter.isGuest()) {
                    goToLogin()
                    return
                } else {
                    val url = intent.data?.toString()
                    // A URL whose text after the first ? is tabCategoryId=5&categoryId=[3,7]
                    // yields exactly that text for parsing.
                    val queryParam = extractQueryString(url)
                    if (queryParam.isNullOrEmpty().not()) {
                        parseDeeplinkQuery(queryParam!!)
                        fromDeeplink = true
                    } else {
                        goToLogin()
                        return
                    }
                }
            } catch (e: Exception) {
                ErrorLogger.log(e)
                showToast(R.string.error_loading)
                finish()
                return
            }
        } else if (intent.hasExtra("PARAM_TAB_CATEGORY_ID") &&
            intent.hasExtra("PARAM_QUERY_PARAM")
        ) {
            queryParam = intent.getStringExtra("PARAM_QUERY_PARAM")
            if (TextUtils.isEmpty(intent.getStringExtra("PARAM_TAB_CATEGORY_ID")).not()
            ) {
                if (TextUtils.isDigitsOnly(intent.getStringExtra("PARAM_TAB_CATEGORY_ID"))) {
                    intent.getStringExtra("PARAM_TAB_CATEGORY_ID")?.let { tabCategoryId = it.toInt() }
                }
            }
            categoryName = intent.getStringExtra("PARAM_TAB_CATEGORY_NAME")
            if (!TextUtils.isEmpty(queryParam)) {
                queryParam?.let { parseDeeplinkQuery(it) }
            } else {
                queryParams["tabCategoryId"] = tabCategoryId.toString()
            }
        } else {
            // Any other intent carries nothing to list, so the screen closes before any setup.
            finish()
            return
        }
        // The order matters: setupCategories reads the selectedQueryMap filled above, and
        // setupCourseList sends the first request with the queryParams built above.
        setupToolbar()
        setupSearch()
        setupCategories()
        setupCourseList()
        setupFilters()
        setupEmptyState()
        // Guests see no filter icon unless the presenter reports filters as enabled; INVISIBLE
        // keeps the icon's layout space.
        if (presenter.isGuest() && !presenter.isFilterEnabled()) {
            iv_filter.visibility = View.INVISIBLE
        }
        if (intent.hasExtra("PARAM_COUPON_NAME")) {
            couponName = intent.getStringExtra("PARAM_COUPON_NAME")
            couponDiscount = intent.getStringExtra("PARAM_COUPON_DISCOUNT")
        }

        // A PARAM_SEARCH source, matched ignoring case, focuses the search box and opens the
        // keyboard. Any other non-empty source is kept as screen_name for course-click analytics.
        if (intent.hasExtra("PARAM_CLICKED_SOURCE") &&
            intent.getStringExtra("PARAM_CLICKED_SOURCE").equals("PARAM_SEARCH", true)
        ) {
            showKeyboard()
            etSearch?.requestFocus()
        } else if (intent.hasExtra("PARAM_CLICKED_SOURCE") &&
            ViewUtils.isNotNullAndNotEmpty(intent.getStringExtra("PARAM_CLICKED_SOURCE"))
        ) {
            clickedSource = intent.getStringExtra("PARAM_CLICKED_SOURCE")
        }
    }

    fun injectAndAttach() {
        getActivityComponent().inject(this)
        presenter.onAttach(this)
    }

    /**
     * Returns the text between the first and any second ?, or null for a null, empty or ?-less
     * URL. For a?b=1 it returns b=1; for a? it returns an empty string, which onCreate treats like
     * no query.
     */
    fun extractQueryString(url: String?): String? {
        if (url.isNullOrEmpty()) return null
        return if (url.contains("?")) {
            val parts = url.split("?")
            if (parts.size > 1) parts[1] else null
        } else null
    }

    /**
     * Opens the login landing screen and closes this one. It is used for unauthenticated deep
     * links, empty deep-link queries and back navigation after a deep link.
     */
    fun goToLogin() {
        startActivity(Intent(this, LoginLandingActivity::class.java))
        finish()
    }

    fun parseDeeplinkQuery(query: String) {
        // Prefixed with the base url so that Uri can read the query parameters
        val dummyUrl = "${OrgConfig.baseUrl()}?$query"
        // Each key keeps only its first value from getQueryParameter. A value containing [ or , is
        // split into a set after brackets and spaces are stripped, so categoryId=[3, 7] becomes
        // {3, 7}; other values go straight into queryParams.
        val uri = Uri.parse(dummyUrl)
        val paramCount = uri.queryParameterNames.size
        if (paramCount > 0) {
            uri.queryParameterNames.forEach { key ->
                val value = uri.getQueryParameter(key)
                value?.let {
                    if (it.contains("[") || it.contains(",")) {
                        val values = it.trim().replace("[", "").replace(
                            "]",
                            ""
                        ).replace(" ", "").split(",")
                        val valuesSet = HashSet(values)

                        selectedQueryMap[key] = valuesSet
                    } else {
                        queryParams[key] = it
                    }
                }
            }
        }

        // This overrides any tab id from the extras; a non-numeric value makes toInt throw
        // NumberFormatException.
        if (queryParams.containsKey("tabCategoryId")) {
            tabCategoryId = queryParams["tabCategoryId"]?.toInt()
        }

        // Flattens each set back into one request value: {3, 7} becomes [3,7], in set order,
        // overwriting any single value stored under the same key.
        selectedQueryMap.forEach { entry ->
            val key = entry.key
            val values = entry.value
            queryParams[key] = values.toString().replace(" ", "")
        }
    }

    fun setupToolbar() {
        setSupportActionBar(toolbar)
        if (TextUtils.isEmpty(categoryName).not()) {
            supportActionBar?.setTitle(categoryName)
        } else {
            supportActionBar?.setTitle(getString(R.string.courses))
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Pull-to-refresh only resets state here. The reload comes from resetFilters clearing the
        // search box, which feeds the search stream.
        swipeRefreshLayoutCourses.setOnRefreshListener {
            resetFilters()
        }
        // The sheet receives the live filters list, so it shows the selections last applied or
        // loaded.
        iv_filter.setOnClickListener {
            filterFragment?.setFilters(filters)
            filterFragment?.show(supportFragmentManager, "GENERIC_FILTER_BOTTOM_SHEET")
        }
    }

    /**
     * Returns chips, filters and search text to their opening state. Chip selections are cleared,
     * categoryId falls back to the deep-link set or is removed, and every filter's selections and
     * range are zeroed. Setting empty text fires the text watcher, whose debounced subscription
     * issues the reload 750 ms later.
     */
    private fun resetFilters() {
        selectedSubCategoryIds.clear()
        categoryAdapter?.selectedIds?.clear()
        categoryAdapter?.notifyDataSetChanged()

        if (selectedQueryMap.containsKey(categoryIdKey)) {
            val values = selectedQueryMap[categoryIdKey]
            values?.let {
                queryParams[categoryIdKey] = it.toString().replace(" ", "")
            }
        } else {
            queryParams.remove(categoryIdKey)
        }

        filterQueryMap.clear()
        filters.forEach {
            it.selectedValues.clear()
            it.selectedMin = 0
            it.selectedMax = 0
        }

        updateFilterIndicator(filters)
        etSearch?.setText("")
    }

    fun setupCategories() {
        // Deep-link categoryId values are handed to the presenter before the adapter exists.
        if (selectedQueryMap.containsKey(categoryIdKey)) {
            selectedQueryMap[categoryIdKey]?.let {
                presenter.setSubCategoryIds(ArrayList(it))
            }
        }

        categoryAdapter = CategoryAdapter(ArrayList())
        categoryAdapter?.setSubCategoryClickListener(object : CategoryAdapter.SubCategoryClickListener {

            // A tap toggles the chip's id, and the request value becomes the tapped set, so ids 4
            // and 9 give [4,9]. An empty set restores the deep-link value or drops the key. Every
            // tap reloads from the first page with the current search text.
            override fun onSubCategoryClick(subCategory: CategoryResponseModel.CategoryResponse) {
                categoryAdapter?.notifyDataSetChanged()
                val id = subCategory.id.toString()
                if (selectedSubCategoryIds.contains(id)) {
                    selectedSubCategoryIds.remove(id)
                } else {
                    selectedSubCategoryIds.add(id)
                }
                if (selectedSubCategoryIds.size == 0) {
                    if (selectedQueryMap.containsKey(categoryIdKey)) {
                        if (selectedQueryMap[categoryIdKey] != null) {
                            queryParams[categoryIdKey] =
                                selectedQueryMap[categoryIdKey].toString().replace(" ", "")
                        }
                    } else {
                        queryParams.remove(categoryIdKey)
                    }
                } else {
                    queryParams[categoryIdKey] = selectedSubCategoryIds.toString().replace(
                        " ",
                        ""
                    )
                }
                presenter.loadCourses(
                    true,
                    etSearch?.text.toString(),
                    queryParams,
                    filterQueryMap,
                    null
                )
            }
        })
        // Two horizontal rows by default; onSubCategoriesLoaded drops to one row when there are
        // ten chips or fewer.
        rvCategories?.apply {
            adapter = categoryAdapter
            layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.HORIZONTAL)
        }
    }

    fun setupSearch() {
        view_empty_margin.visibility = View.VISIBLE
        etSearch = findViewById(co.valmera.app.R.id.et_search)
        // Each change is pushed, trimmed, into searchSubject. The watcher is attached before
        // searchSubject is assigned, so a change made before then is skipped by the safe call.
        etSearch?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                searchSubject?.onNext(s.toString().trim())
            }

            override fun afterTextChanged(s: Editable?) = Unit
        })
        searchSubject = io.reactivex.subjects.PublishSubject.create()
        // Only the last text in any 750 ms quiet period reaches the handler, which logs a
        // content_market_search_course event and reloads page one on the main thread. An analytics
        // failure is logged and does not stop the reload.
        searchDisposable = searchSubject?.debounce(750, TimeUnit.MILLISECONDS)
            ?.subscribeOn(io.reactivex.schedulers.Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(
                {
                    try {
                        val course_property: HashMap<String, Any> = HashMap()
                        course_property["search_query"] = it
                        AnalyticsTracker.trackEvent("content_market_search_course", course_property, this)
                    } catch (e: Exception) {
                        ErrorLogger.log(e)
                    }
                    presenter.loadCourses(true, it, queryParams, filterQueryMap, null)
                },
                {
                    it.printStackTrace()
                }
            )
    }

    fun setupCourseList() {
        // First-page request with no search text, sent before the adapter is set on the
        // RecyclerView.
        presenter.loadCourses(true, null, queryParams, filterQueryMap, null)

        if (isGridView) {
            courseGridAdapter = CourseGridAdapter(this, ArrayList(), this)
        } else {
            courseListAdapter = CourseListAdapter(this, ArrayList(), this)
        }
        if (isGridView) {
            courseGridAdapter?.setGuestMode(presenter.isGuest())
        } else {
            courseListAdapter?.setGuestMode(presenter.isGuest())
        }
        rvCourses?.apply {
            adapter = if (isGridView) courseGridAdapter else courseListAdapter
            // Both adapters use a vertical LinearLayoutManager, which the scroll listener casts
            // to.
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
                    // Asks for the next page only when the last item is visible, no load is
                    // pending and more pages remain; with 20 items, last visible position 19
                    // triggers it. clearAndAdd false makes the result append.
                    if (linearLayoutManager.findLastVisibleItemPosition() + 1 == recyclerView.adapter?.itemCount &&
                        presenter.isLoading().not() && presenter.hasMore()
                    ) {
                        presenter.loadCourses(
                            false,
                            etSearch?.text.toString(),
                            queryParams,
                            filterQueryMap,
                            null
                        )
                    }
                }
            })
        }
    }

    /**
     * Rebuilds filterQueryMap from filters. Multi-select filters send their selected keys as a set
     * like [a,b]. A range filter is sent only when selectedMax is non-zero and the span differs
     * from min to max: min 0, max 1000 with picks 100 and 500 give [100,500], while 0 and 1000
     * drop it.
     */
    private fun updateFilterIndicator(filterList: ArrayList<FilterItem>) {
        filters.forEach { filter ->
            if (filter.selectedValues.isNotEmpty()) {
                val selectedValues = HashSet(filter.selectedValues.keys)
                filterQueryMap[filter.key] = selectedValues.toString().replace(" ", "")
            } else if (filter.type.equals("range", true)) {
                if (filter.selectedMax != 0 && (filter.selectedMin != filter.min || filter.selectedMax != filter.max)) {
                    val value = "[${filter.selectedMin},${filter.selectedMax}]"
                    filterQueryMap[filter.key] = value
                } else {
                    filterQueryMap.remove(filter.key)
                }
            } else {
                filterQueryMap.remove(filter.key)
            }
        }
        // Any entry left tints the icon with the primary colour and shows the dot; an empty map
        // greys the icon and hides the dot.
        if (filterQueryMap.size > 0) {
            iv_filter.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary))
            dot_view.visibility = View.VISIBLE
        } else {
            iv_filter.setColorFilter(ContextCompat.getColor(this, R.color.colorSecondaryText))
            dot_view.visibility = View.INVISIBLE
        }
    }

    fun setupFilters() {
        filterFragment = FilterBottomSheet()
        filterFragment?.setFilterListener(object : FilterBottomSheet.FilterListener {
            // Applying replaces filters with the returned list, rebuilds filterQueryMap and
            // reloads page one with the current search text.
            override fun onFiltersApplied(appliedFilters: ArrayList<FilterItem>) {
                filters.clear()
                filters.addAll(appliedFilters)
                updateFilterIndicator(filters)
                presenter.loadCourses(
                    true,
                    etSearch?.text.toString(),
                    queryParams,
                    filterQueryMap,
                    null
                )
            }
        })
        // A null tab id reaches the presenter as -1.
        presenter.setTabCategory(tabCategoryId ?: -1)
    }

    fun setupEmptyState() { }

    @SuppressLint("SetTextI18n")
    override fun onCoursesLoaded(clearAndAdd: Boolean, courseListModel: CourseListModel) {
        if (clearAndAdd) {
            if (isGridView) {
                courseGridAdapter?.clearCourses()
            } else {
                courseListAdapter?.clearCourses()
            }
        }
        if (isGridView) {
            courseGridAdapter?.addCourses(courseListModel.courseList.courses)
        } else {
            courseListAdapter?.addCourses(courseListModel.courseList.courses)
        }
        tv_course_count.text = String.format(
            getString(
                R.string
                    .courses_total_count
            ), courseListModel.courseList.totalCount
        )
        // A server header titles the toolbar only when no category name came with the intent.
        if (categoryName.isNullOrEmpty() && !TextUtils.isEmpty(courseListModel.courseList.categoryIdHeader)) {
            supportActionBar?.setTitle(courseListModel.courseList.categoryIdHeader)
        }
        if (if (isGridView) {
            ViewUtils.isAboveEq(
                    courseGridAdapter?.courses?.size, 1
                )
        } else {
            ViewUtils.isAboveEq(courseListAdapter?.courses?.size, 1)
        }
        ) {
            rvCourses.visibility = View.VISIBLE
            ll_no_content.visibility = View.GONE
        } else {
            rvCourses.visibility = View.GONE
            ll_no_content.visibility = View.VISIBLE
        }
    }

    /**
     * A null list changes nothing, and an empty one hides the chip row. More than ten chips keep
     * two rows; ten or fewer use one, so eight chips sit in a single row.
     */
    override fun onSubCategoriesLoaded(subCategories: ArrayList<CategoryResponseModel.CategoryResponse>?) {
        subCategories?.let {
            if (it.size > 0) {
                llSubCategories.visibility = View.VISIBLE
                categoryAdapter?.setCategories(it)
                rvCategories?.apply {
                    if (it.size > 10) {
                        (layoutManager as? StaggeredGridLayoutManager)?.spanCount = 2
                    } else {
                        if (layoutManager is StaggeredGridLayoutManager) {
                            (layoutManager as StaggeredGridLayoutManager).spanCount = 1
                        }
                    }
                }
            } else {
                llSubCategories.visibility = View.GONE
            }
        }
    }

    override fun onGenericFiltersLoaded(genericFiltersModel: FiltersModel) {
        // filters is cleared first, so a null response leaves it empty without changing rlFilters
        // visibility.
        filters.clear()
        genericFiltersModel.data?.filters?.let {
            if (it.size > 0) {
                rlFilters.visibility = View.VISIBLE
                filters.addAll(it)

            } else {
                rlFilters.visibility = View.GONE
            }
        }
    }

    override fun showRefreshing() {
        if (swipeRefreshLayoutCourses.isRefreshing.not()) {
            swipeRefreshLayoutCourses.setRefreshing(true)
        }
    }

    override fun onRefreshCheck() {
        if (swipeRefreshLayoutCourses.isRefreshing) {
            // The spinner is stopped through a Handler 500 ms later, and only when
            // swipeRefreshLayoutCourses.isRefreshing returns true.
            Handler().postDelayed(
                {
                    swipeRefreshLayoutCourses.setRefreshing(false)
                },
                500
            )
        }
    }

    override fun onBackPressed() {
        // After a deep-link entry, back opens the login landing screen instead of the previous
        // screen, and the flag is cleared.
        if (fromDeeplink) {
            goToLogin()
            fromDeeplink = false
        } else {
            super.onBackPressed()
            ViewUtils.isNotNullAndNotEmpty(couponName)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        // The toolbar's up arrow follows the same back rules.
        android.R.id.home -> {
            onBackPressed()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Reloads page one with the current search and filters once after returning from a course,
        // since onCourseClicked set the flag.
        if (shouldRefreshOnResume) {
            presenter.loadCourses(
                true,
                etSearch?.text.toString(),
                queryParams,
                filterQueryMap,
                null
            )
            shouldRefreshOnResume = false
        }
    }

    /**
     * Builds the course_overview_from_listing event, then always opens course details through
     * DeepLinkHandler with the course id and name. An analytics failure is logged and never blocks
     * navigation.
     */
    override fun onCourseClicked(course: CourseBaseModel) {
        try {
            val course_property: HashMap<String, Any> = HashMap()
            course_property["course_id"] = course.id
            course.name?.let { course_property["course_name"] = it }
            // The amount is divided by 100, so 49900 is sent as 499.0.
            course_property["final_amount"] = (course.totalPayableAmount) / 100f
            course_property["course_price"] = course.price

            // Status depends on the viewer. Logged-in users get PURCHASED or NEW; others get
            // IMPORTED or NON-IMPORTED only when isOwn is 0, and no status otherwise. The UxCam
            // event fires only for logged-in users whose queryParam contains categoryId.
            if (presenter.isLoggedIn()) {
                if (queryParam?.contains("categoryId") == true) {
                    trackFilteredCourseClick("Filtered Course Click", course.id, course.name)
                }
                course_property["course_status"] =
                    if (course.isPurchased == AppConstants.YesNo.YES.value) "PURCHASED" else "NEW"
            } else if (course.isOwn == 0) {
                course_property["course_status"] = if (course.isReselling != null &&
                    course
                        .isReselling == AppConstants.YesNo.YES.value
                ) "IMPORTED" else "NON-IMPORTED"
            }
            tabCategoryId?.let { course_property["tab_category_id"] = it.toString() }
            categoryName?.let { course_property["tab_category_name"] = it.toString() }
            queryParam?.let { course_property["tab_query_param"] = it.toString() }

            clickedSource?.let {
                course_property["screen_name"] = it
            }

            AnalyticsTracker.trackEvent(
                "course_overview_from_listing", course_property, this
            )
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
        // Set before leaving, so onResume reloads the list on return.
        shouldRefreshOnResume = true
        val deeplinkModel = DeeplinkModel()
        deeplinkModel.screen = "COURSE_DETAILS"
        deeplinkModel.paramOne = course.id.toString()
        deeplinkModel.paramTwo = course.name
        deeplinkModel.paramSource = "courseListing"
        DeepLinkHandler.openDeeplink(this, deeplinkModel)
    }

    /**
     * Sends courseId, and courseName when present, to UxCamManager under the given event name.
     */
    fun trackFilteredCourseClick(eventName: String, courseId: String, courseName: String?) {
        val properties = HashMap<String, Any>().apply {
            put("courseId", courseId)
            courseName?.let { put("courseName", it) }
        }
        uxCamSingleton.trackEvent(eventName, properties)
    }

    override fun onDestroy() {
        searchDisposable?.dispose()
        super.onDestroy()
    }

    companion object {

    }
}
