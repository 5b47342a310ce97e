/*
 * Runs the course step of creating or editing a tutor's coupon, and also serves as a read-only
 * list of a coupon's eligible courses. The coupon arrives as JSON in the intent, and a coupon type
 * string decides the layout, the submit path and whether Skip is offered. Courses load in pages
 * through the presenter, using the search text, the generic filter map and a "[min,max]" price
 * range built from the coupon's minimum cart value. Check, uncheck, select-all, search, filter and
 * submit actions each append a JSON event to courseEvents. On submit that list is attached to the
 * coupon and forwarded to student selection, saved, or sent as a course update, and the presenter
 * answers through the CourseView callbacks.
 */
package co.valmera.app.ui.tutor.couponManagement.couponCourseDetails

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.coupon.CouponCreateModel
import co.valmera.app.data.model.videostore.course.CourseBaseModel
import co.valmera.app.data.model.videostore.course.CourseListModel
import co.valmera.app.rx.events.StudyTabRxEvent
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.filters.generic.FilterBottomSheet
import co.valmera.app.ui.common.filters.generic.FilterItem
import co.valmera.app.ui.common.filters.generic.FiltersModel
import co.valmera.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity
import co.valmera.app.ui.tutor.courses.list.CourseListAdapter
import co.valmera.app.ui.tutor.courses.list.CourseView
import co.valmera.app.ui.tutor.courses.list.CourseViewPresenter
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel
import co.valmera.app.ui.tutor.couponManagement.couponStudentSelection.CouponStudentSelection
import co.valmera.app.ui.tutor.couponManagement.coupondetails.CouponDetails
import co.valmera.app.data.analytics.events.AnalyticsTracker
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class CouponCourseDetails : BaseActivity(), CourseListAdapter.CourseClickListener, CourseView {

    @Inject
    lateinit var presenter: CourseViewPresenter<CourseView>
    private val gson = Gson()
    /**
     * Read only by onSearchTextChanged, which copies each non-null value into its local map.
     */
    private var courseTabCategoryId: Int? = -1
    private var courseTabCategoryName: String? = null
    private var courseTabQueryParam: String? = ""
    private var courseFilterSheet: FilterBottomSheet? = null
    private var courseAdapter: CourseListAdapter? = null
    /**
     * Holds the model last forwarded to CouponStudentSelection, which is the same instance as
     * couponCreateModel because prepareCouponModel returns that object.
     */
    private var selectedCouponCreateCouponModel: CouponCreateModel? = null
    /**
     * Created in setupSearch; the text watcher pushes trimmed text into it, and a 750 ms debounce
     * turns bursts of typing into a single search.
     */
    private var courseSearchSubject: io.reactivex.subjects.PublishSubject<String>? = null
    private var courseDisposable: Disposable? = null
    /**
     * Set by applyScreenSettings and read once by setupCoursesList, so onCreate must call
     * applyScreenSettings first.
     */
    private var isCourseSelectionEnabled = false
    private var isEditCoupon = false
    private var isCouponCourseEdit = false
    /**
     * Used only in course-edit mode, where it replaces the coupon model's minimum as the adapter's
     * cart threshold.
     */
    private var editCourseMinimumCartValue: Float? = null
    private var couponCode: String? = null
    /**
     * Filled by onCreateOptionsMenu; onPrepareOptionsMenu looks the item up again in a local of
     * the same name.
     */
    private var menuSkip: MenuItem? = null
    /**
     * Unrecognised values match no branch in applyScreenSettings or onSubmitClick, so the layout
     * keeps its defaults and submit does nothing.
     */
    private var couponType: String = ""
    /**
     * The two bounds form the priceRange filter "[min,max]"; a minimum of 499.9 becomes 499
     * through toInt(), giving "[499,2000000]".
     */
    private var courseMinCartValue: String = "0"
    /**
     * onGenericFiltersApplied can replace this with the server's maximum and resets it to this
     * value on failure.
     */
    private var courseMaxCartValue: String = "2000000"
    /**
     * Filter parameters passed to every fetchCourses call, holding priceRange and any key produced
     * by updateFilterState.
     */
    private var paramsGenericFilter: HashMap<String, String> = hashMapOf()
    /**
     * Current filter items, handed back to the bottom sheet each time it opens so it shows the
     * existing choices.
     */
    private var appliedFilters: ArrayList<FilterItem> = arrayListOf()
    // Selection, search and filter events, sent along with the coupon as its course filters
    private var courseEvents = JsonArray()
    private var queryParams: HashMap<String, String> = hashMapOf()
    /**
     * The last debounced search text, reused by paging and filter fetches so that they keep the
     * active search.
     */
    private var courseSearchQuery: String? = null
    /**
     * Parsed from PARAM_COUPON_BUNDLE; Gson returns null when the extra is absent, and every use
     * is null-safe.
     */
    private var couponCreateModel: CouponCreateModel? = null

    companion object {
        @JvmField
        val PARAM_IS_EDITABLE: String = "PARAM_IS_EDITABLE"

        @JvmField
        val PARAM_EDIT_COUPON: String = "PARAM_EDIT_COUPON"

        @JvmField
        val PARAM_COUPON_COURSE_EDIT: String = "PARAM_COUPON_COURSE_EDIT"

        @JvmField
        val PARAM_COUPON_BUNDLE: String = "PARAM_COUPON_BUNDLE"

        @JvmField
        val PARAM_COUPON_TYPE = "PARAM_COUPON_TYPE"

        @JvmField
        val PARAM_COUPON_CODE = "PARAM_COUPON_CODE"

        @JvmField
        val PARAM_MINIMUM_CART_VALUE = "PARAM_MINIMUM_CART_VALUE"

        @JvmField
        val COUPON_DETAILS_SCREEN = "COUPON_DETAILS_SCREEN"

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.coupon_course_details)
        injectAndAttachPresenter()
        setupToolbar()
        // The model must be parsed before setupCoursesList, which hands its minimum cart value to
        // the adapter.
        couponCreateModel = gson.fromJson(intent.getStringExtra(PARAM_COUPON_BUNDLE), CouponCreateModel::class.java)
        couponType = intent.getStringExtra(PARAM_COUPON_TYPE) ?: ""
        couponCreateModel?.let {
            // Besides setting the price range, this records the initial range as a FILTER event,
            // so courseEvents already holds one entry before the tutor acts.
            courseMinCartValue = it.minimumCartValueAllowed.toInt().toString()
            paramsGenericFilter["priceRange"] = "[$courseMinCartValue,$courseMaxCartValue]"
            updateFilterEvent(courseMinCartValue)
        }
        isEditCoupon = intent.getBooleanExtra(PARAM_EDIT_COUPON, false)
        if (isEditCoupon) {
            supportActionBar?.setTitle(getString(R.string.edit_coupon_code))
        }
        isCouponCourseEdit = intent.getBooleanExtra(PARAM_COUPON_COURSE_EDIT, false)
        // When both edit flags are set, this title wins because it is set last.
        if (isCouponCourseEdit) {
            supportActionBar?.setTitle(getString(R.string.edit_course_list))
            // Defaults to 0.0f when the extra is missing.
            editCourseMinimumCartValue = intent.getFloatExtra(PARAM_MINIMUM_CART_VALUE, 0.0f)
            couponCode = intent.getStringExtra(PARAM_COUPON_CODE)
        }
        // applyScreenSettings may reset paramsGenericFilter and the minimum, so it has to run
        // after the defaults above and before the first fetch in setupCoursesList.
        applyScreenSettings(couponType)
        setupCoursesList()
        bindFilterClick()
        setupSearch()
        setupFilterSheet()

        // These entries are in place for the fetches made later from the scroll, search and filter
        // callbacks.
        queryParams["tabCategoryId"] = "1"
        queryParams["filterId"] = ""
        findViewById<Button>(R.id.button).setOnClickListener {
            onSubmitClick(it)
        }
    }

    /**
     * Shows Skip only for the two specific-course types, because only those let the tutor pick
     * courses, and hides it for every other type.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val menuSkip = menu?.findItem(R.id.option_1)
        when (couponType) {
            "PRIVATE_STUDENT_SPECIFIC_COURSES", "PUBLIC_STUDENT_SPECIFIC_COURSES" -> {
                menuSkip?.run {
                    isVisible = true
                }
            }
            else -> {
                menuSkip?.run {
                    isVisible = false
                }
            }
        }
        return true
    }

    /**
     * Reuses a generic single-option menu and relabels its one item as Skip.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_single_option, menu)
        menuSkip = menu.findItem(R.id.option_1)
        menuSkip?.title = getString(R.string.skip)
        return true
    }

    /**
     * The Skip item opens a confirmation dialog instead of skipping straight away.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
            R.id.option_1 -> {
                showSkipDialog(couponType)
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Injection must come before onAttach, because presenter is lateinit and reading it earlier
     * throws.
     */
    private fun injectAndAttachPresenter() {
        activityComponent.inject(this)
        presenter.onAttach(this)
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(getString(R.string.create_coupon_code))
    }

    /**
     * Builds the adapter, gives it the cart-value threshold and issues the first page request with
     * clearList false, then adds infinite scrolling.
     */
    private fun setupCoursesList() {
        courseAdapter = CourseListAdapter(this, arrayListOf(), this)
        courseAdapter?.setSelectionEnabled(isCourseSelectionEnabled)
        if (isCouponCourseEdit) {
            // In course-edit mode the float extra is used, and the adapter gets no value when it
            // is null; otherwise the coupon model's minimum is passed and may be null.
            editCourseMinimumCartValue?.let { courseAdapter?.setMinCartValue(it) }
        } else courseAdapter?.setMinCartValue(couponCreateModel?.minimumCartValueAllowed)
        presenter.fetchCourses(false, courseSearchQuery, queryParams, paramsGenericFilter, null)
        val rvCourses: RecyclerView? = findViewById(R.id.rvCourses)
        rvCourses?.run {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            adapter = courseAdapter
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)

                    val manager: LinearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
                    val totalItemCount = recyclerView.adapter?.itemCount

                    val lastItemPosition: Int = manager.findLastVisibleItemPosition()

                    // Loads the next page once the last row is visible; with 20 rows, a last
                    // visible position of 19 gives 19 + 1 == 20 and triggers a fetch.
                    if (totalItemCount != null && (lastItemPosition + 1 == totalItemCount)) {
                        // isLoading stops repeated scroll events from requesting the same page
                        // twice, and hasMore stops requests after the final page.
                        if (!presenter.isLoading()) {
                            if (presenter.hasMore()) {
                                presenter.fetchCourses(false, courseSearchQuery, queryParams, paramsGenericFilter, null)
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * Configures the screen per coupon type: button label, which panels are hidden, whether rows
     * can be checked, and for the details and course-edit types a fresh price range read from the
     * intent.
     */
    private fun applyScreenSettings(couponType: String) {
        when {
            couponType == COUPON_DETAILS_SCREEN -> {
                findViewById<CardView>(R.id.button_container).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ll_courseSelection).visibility = View.GONE
                findViewById<LinearLayout>(R.id.tag).visibility = View.GONE
                isCourseSelectionEnabled = false
                supportActionBar?.setTitle(getString(R.string.eligible_courses))
                // Read as a String here with "0" as fallback, while onCreate's course-edit branch
                // reads the same key through getFloatExtra.
                courseMinCartValue = intent.getStringExtra(PARAM_MINIMUM_CART_VALUE) ?: "0"
                // Clearing drops the range onCreate derived from the coupon model, so the intent's
                // minimum alone decides which courses are listed.
                paramsGenericFilter.clear()
                paramsGenericFilter["priceRange"] = "[$courseMinCartValue,$courseMaxCartValue]"
                // Appends a second FILTER event after the one onCreate may already have added.
                updateFilterEvent(courseMinCartValue)
            }
            couponType == "PUBLIC_STUDENT_ALL_COURSES" -> {
                findViewById<Button>(R.id.button).text = getString(R.string.finish)
                findViewById<LinearLayout>(R.id.ll_courseSelection).visibility = View.GONE
                isCourseSelectionEnabled = false
            }
            couponType == "SPECIFIC_COURSE_EDIT" -> {
                findViewById<Button>(R.id.button).text = getString(R.string.finish)
                findViewById<TextView>(R.id.selectedCourses).text = getString(R.string.all_courses)
                findViewById<LinearLayout>(R.id.ll_course_details).visibility = View.GONE
                courseMinCartValue = intent.getStringExtra(PARAM_MINIMUM_CART_VALUE) ?: "0"
                // The three specific-course branches install select-all handlers whose bodies are
                // identical; only the attached method differs.
                findViewById<TextView>(R.id.selectDeselectCourses).setOnClickListener {
                    onPublicSelectDeselectClick(it)
                }
                isCourseSelectionEnabled = true
                paramsGenericFilter.clear()
                paramsGenericFilter["priceRange"] = "[$courseMinCartValue,$courseMaxCartValue]"
                updateFilterEvent(courseMinCartValue)
            }
            couponType == "PRIVATE_STUDENT_ALL_COURSES" -> {
                findViewById<Button>(R.id.button).text = getString(R.string.label_next)
                findViewById<LinearLayout>(R.id.ll_courseSelection).visibility = View.GONE
                isCourseSelectionEnabled = false
            }
            couponType == "PUBLIC_STUDENT_SPECIFIC_COURSES" -> {
                findViewById<Button>(R.id.button).text = getString(R.string.finish)
                findViewById<TextView>(R.id.selectedCourses).text = getString(R.string.all_courses)
                findViewById<LinearLayout>(R.id.ll_course_details).visibility = View.GONE
                findViewById<TextView>(R.id.selectDeselectCourses).setOnClickListener {
                    onPublicSpecificSelectClick(it)
                }
                isCourseSelectionEnabled = true
            }
            couponType == "PRIVATE_STUDENT_SPECIFIC_COURSES" -> {
                findViewById<Button>(R.id.button).text = getString(R.string.label_next)
                findViewById<TextView>(R.id.selectedCourses).text = getString(R.string.all_courses)
                findViewById<LinearLayout>(R.id.ll_course_details).visibility = View.GONE
                findViewById<TextView>(R.id.selectDeselectCourses).setOnClickListener {
                    onPrivateSpecificSelectClick(it)
                }
                isCourseSelectionEnabled = true
            }
        }
    }

    /**
     * Toggles by the label's current text: "Select all" records SELECT_ALL and selects every row,
     * while any other text records DESELECT_ALL and clears the selection.
     */
    private fun onPrivateSpecificSelectClick(view: View) {
        val selectDeselect = findViewById<TextView>(R.id.selectDeselectCourses)
        if (selectDeselect.text.toString().contentEquals(getString(R.string.select_all))) {
            sendEvent("SELECT_ALL", "true")
            selectDeselect.text = getString(R.string.deselect_all)
            courseAdapter?.selectAll()
        } else {
            sendEvent("DESELECT_ALL", "true")
            selectDeselect.text = getString(R.string.select_all)
            courseAdapter?.deselectAll(0)
            courseAdapter?.clearSelection()
        }
    }

    /**
     * PRIVATE types pass the coupon on to student selection, PUBLIC types save it here, and course
     * edit sends only the event list with the coupon code.
     */
    private fun onSubmitClick(view: View) {
        when (couponType) {
            "PRIVATE_STUDENT_SPECIFIC_COURSES" -> {
                val intent = Intent(this, CouponStudentSelection::class.java)
                // prepareCouponModel(false) first appends a SUBMIT event, so the attached array
                // ends with SUBMIT; every further tap appends another one.
                selectedCouponCreateCouponModel = prepareCouponModel(false)
                intent.putExtra(PARAM_COUPON_BUNDLE, gson.toJson(selectedCouponCreateCouponModel))
                intent.putExtra(PARAM_EDIT_COUPON, isEditCoupon)
                startActivity(intent)
            }
            "PUBLIC_STUDENT_SPECIFIC_COURSES", "PUBLIC_STUDENT_ALL_COURSES" -> {
                presenter.saveCoupon(prepareCouponModel(false), isEditCoupon)
            }
            "PRIVATE_STUDENT_ALL_COURSES" -> {
                val intent = Intent(this, CouponStudentSelection::class.java)
                selectedCouponCreateCouponModel = prepareCouponModel(false)
                intent.putExtra(PARAM_COUPON_BUNDLE, gson.toJson(selectedCouponCreateCouponModel))
                intent.putExtra(PARAM_EDIT_COUPON, isEditCoupon)
                startActivity(intent)
            }
            "SPECIFIC_COURSE_EDIT" -> {
                // Does nothing when no coupon code arrived in the intent.
                couponCode?.let {
                    sendEvent("SUBMIT", "true")
                    // The course-edit branch appends SUBMIT itself because it sends courseEvents
                    // directly and never calls prepareCouponModel.
                    presenter.updateCouponCourses(courseEvents, couponCode!!)
                }
            }
        }
    }

    private fun onPublicSpecificSelectClick(view: View) {
        val selectDeselect = findViewById<TextView>(R.id.selectDeselectCourses)
        if (selectDeselect.text.toString().contentEquals(getString(R.string.select_all))) {
            sendEvent("SELECT_ALL", "true")
            selectDeselect.text = getString(R.string.deselect_all)
            courseAdapter?.selectAll()
        } else {
            sendEvent("DESELECT_ALL", "true")
            selectDeselect.text = getString(R.string.select_all)
            courseAdapter?.deselectAll(0)
            courseAdapter?.clearSelection()
        }
    }

    /**
     * Passes the current filters before showing the sheet, so the sheet reflects what is already
     * applied.
     */
    private fun onFilterClick(view: View) {
        courseFilterSheet?.setAppliedFilters(appliedFilters)
        courseFilterSheet?.show(supportFragmentManager, "GENERIC_FILTER_BOTTOM_SHEET")
    }

    private fun onPublicSelectDeselectClick(view: View) {
        val selectDeselect = findViewById<TextView>(R.id.selectDeselectCourses)
        if (selectDeselect.text.toString().contentEquals(getString(R.string.select_all))) {
            sendEvent("SELECT_ALL", "true")
            selectDeselect.text = getString(R.string.deselect_all)
            courseAdapter?.selectAll()
        } else {
            sendEvent("DESELECT_ALL", "true")
            selectDeselect.text = getString(R.string.select_all)
            courseAdapter?.deselectAll(0)
            courseAdapter?.clearSelection()
        }
    }

    /**
     * Records a SEARCH event with the query, which is an empty string once the box is cleared
     * after trimming, then reloads from the first page with clearList true.
     */
    private fun onSearchTextChanged(transactionSearchQuery: String) {
        val m = HashMap<String, Any>()
        m["ACTION"] = "Courses Search"
        m["searchTerm"] = transactionSearchQuery
        // Stored so that later paging and filter fetches repeat the same search.
        courseSearchQuery = transactionSearchQuery
        sendEvent("SEARCH", transactionSearchQuery)
        courseTabCategoryId?.let {
            m["tabCategoryId"] = it.toString()
        }
        courseTabCategoryName?.let {
            m["tabCategoryName"] = it.toString()
        }
        courseTabQueryParam?.let {
            m["tabQueryParam"] = it.toString()
        }
        presenter.fetchCourses(true, transactionSearchQuery, queryParams, paramsGenericFilter, null)
    }

    private fun onSearchError(throwable: Throwable) {
        throwable.printStackTrace()
    }

    /**
     * Handler for the "assign courses" button: it only closes the dialog and leaves the tutor on
     * this screen to choose courses.
     */
    private fun dismissDialog(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }

    /**
     * skip = true nulls appliedFiltersCourses. The dialog can open only while one of the two
     * specific-course types is active, so the else branch serves PUBLIC_STUDENT_SPECIFIC_COURSES.
     */
    private fun onSkipAnywayClick(couponType: String, dialog: DialogInterface?, which: Int) {
        when (couponType) {
            "PRIVATE_STUDENT_SPECIFIC_COURSES" -> {
                val intent = Intent(this, CouponStudentSelection::class.java)
                selectedCouponCreateCouponModel = prepareCouponModel(true)
                intent.putExtra(PARAM_COUPON_BUNDLE, gson.toJson(selectedCouponCreateCouponModel))
                intent.putExtra(PARAM_EDIT_COUPON, isEditCoupon)
                startActivity(intent)
            }
            else -> {
                presenter.saveCoupon(prepareCouponModel(true), isEditCoupon)
            }
        }
        dialog?.dismiss()
    }

    /**
     * The sheet's listener copies the chosen filters, rebuilds paramsGenericFilter, logs them as a
     * FILTER event and reloads from the first page.
     */
    private fun setupFilterSheet() {
        courseFilterSheet = FilterBottomSheet()
        courseFilterSheet?.setListener(object : FilterBottomSheet.FilterListener {
            override fun onFiltersApplied(filters: ArrayList<FilterItem>) {
                appliedFilters.clear()
                appliedFilters.addAll(filters)
                updateFilterState(appliedFilters)
                // Logs the whole map, including the priceRange entry set in onCreate or
                // applyScreenSettings.
                sendFilterEvent(paramsGenericFilter)
                presenter.fetchCourses(true, courseSearchQuery, queryParams, paramsGenericFilter, null)
            }
        })
        // The result comes back through onGenericFiltersApplied.
        presenter.fetchGenericFilters(1)
    }

    /**
     * Replaces appliedFilters with the server's filters, then takes courseMaxCartValue from the
     * first item titled "PRICE RANGE", compared without regard to case.
     */
    override fun onGenericFiltersApplied(genericFiltersModel: FiltersModel) {
        appliedFilters.clear()
        val list = genericFiltersModel.data?.filters
        if (list != null) {
            if (list.size > 0) {
                appliedFilters.addAll(list)
            }
            try {
                list.forEach {
                    if (it.title.equals("PRICE RANGE", true)) {
                        // The last option holds the price range as "min,max"
                        val options = it.options
                        if (options != null) {
                            val str = options[options.lastIndex].getName()
                            val priceRange = str.split(",")
                            // Takes the text after the last comma, so a name of "0,15000" sets the
                            // maximum to "15000".
                            courseMaxCartValue = priceRange[priceRange.lastIndex]
                        }
                        // This return leaves onGenericFiltersApplied itself, not just the lambda,
                        // because forEach is inline; later items are never checked.
                        return
                    }
                }
            } catch (e: Exception) {
                // Covers failures such as an empty options list, where options[-1] throws, by
                // restoring the default maximum.
                courseMaxCartValue = "2000000"
            }
        }
    }

    private fun bindFilterClick() {
        findViewById<TextView>(R.id.tvFilter).setOnClickListener { onFilterClick(it) }
    }

    private fun setupSearch() {
        val etSearch: AppCompatEditText = findViewById(R.id.et_search)
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Trims before emitting, so a query of only spaces searches as an empty string.
                courseSearchSubject?.onNext(s.toString().trim())
            }
        })
        courseSearchSubject = io.reactivex.subjects.PublishSubject.create()
        // Debounces on the io scheduler and delivers on the main thread, because
        // onSearchTextChanged touches views and the presenter.
        courseDisposable = courseSearchSubject
            ?.debounce(750, TimeUnit.MILLISECONDS)
            ?.subscribeOn(io.reactivex.schedulers.Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(
                { transactionSearchQuery -> onSearchTextChanged(transactionSearchQuery) },
                { throwable -> onSearchError(throwable) }
            )
    }

    override fun onCourseClicked(courseBaseModel: CourseBaseModel) {
        startActivity(
            Intent(this, OnlineBatchDetailActivity::class.java)
                .putExtra("PARAM_COURSE_NAME", courseBaseModel.getName())
                .putExtra("PARAM_COURSE_ID", courseBaseModel.getId())
        )
    }

    /**
     * Only records the event; which rows are checked is tracked by the adapter.
     */
    override fun onCourseChecked(id: String) {
        sendEvent("CHECK", "$id")
    }

    override fun onCourseUnchecked(id: String) {
        sendEvent("UNCHECK", "$id")
    }

    /**
     * Rebuilds paramsGenericFilter from appliedFilters and marks the filter icon active when any
     * filter narrows results; the parameter is the same list at the sheet callback's call site.
     */
    private fun updateFilterState(filters: ArrayList<FilterItem>) {
        var isActive = false
        appliedFilters.forEach {
            if (it.selectedItems.isNotEmpty()) {
                isActive = true
                // Selected option keys become a bracketed list with spaces removed: keys a and b
                // give "[a, b]" then "[a,b]", and the order follows HashSet iteration.
                paramsGenericFilter[it.key] = HashSet(it.selectedItems.keys).toString().replace(" ", "")

            } else if (it.type.equals("range", true)) {
                // A range counts as unset when selectedMax is 0 or spans the full min to max, and
                // its key is then dropped; otherwise it becomes, for example, "[100,500]".
                if (it.selectedMax == 0 || (it.selectedMin == it.minValue && it.selectedMax == it.maxValue)) {
                    paramsGenericFilter.remove(it.key)
                } else {
                    isActive = true
                    paramsGenericFilter[it.key] = "[" + it.selectedMin + "," + it.selectedMax + "]"
                }
            } else {
                paramsGenericFilter.remove(it.key)
            }
        }

        // Tints the filter icon and shows the dot only while at least one filter is active.
        if (isActive) {
            findViewById<ImageView>(R.id.iv_filter)
                .setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary))
            findViewById<View>(R.id.dot_view).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.iv_filter)
                .setColorFilter(ContextCompat.getColor(this, R.color.colorSecondaryText))
            findViewById<View>(R.id.dot_view).visibility = View.INVISIBLE
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside it, so the tutor has to pick one of the
     * two buttons.
     */
    private fun showSkipDialog(couponType: String) {
        val builder = AlertDialog.Builder(this).setMessage(getString(R.string.coupon_skip_courses))
            .setCancelable(false).setPositiveButton(getString(R.string.assign_courses)) { dialog, which ->
                dismissDialog(dialog, which)
            }.setNegativeButton(getString(R.string.skip_anyway)) { dialog, which ->
                onSkipAnywayClick(couponType, dialog, which)
            }
        val alert = builder.create()
        if (!alert.isShowing) alert.show()
    }

    /**
     * Disposing stops a pending debounced search from calling into the destroyed activity.
     */
    override fun onDestroy() {
        if (courseDisposable != null && !courseDisposable?.isDisposed!!)
            courseDisposable?.dispose()
        super.onDestroy()
    }

    /**
     * A null coupon only shows an error toast. Otherwise it logs analytics for new coupons only,
     * posts a StudyTabRxEvent on the app's bus and opens CouponDetails.
     */
    override fun onCouponSaved(coupon: CouponBaseModel?) {
        coupon?.let {
            val map = HashMap<String, Any>()
            // The code comes from the local model, not from the returned coupon.
            map["coupon_code"] = couponCreateModel?.code.toString()
            map["screen_name"] = "course"
            if (presenter.isTutor()) {
                map["tutor_id"] = presenter.dataManager.tutorId
            }
            if (isEditCoupon) showToast(getString(R.string.coupon_updated_successfully))
            else {
                AnalyticsTracker.logEvent("coupon_created", map, this)
                showToast(getString(R.string.coupon_created_successfully))
            }
            var app: ValmeraApplication = applicationContext as ValmeraApplication
            app.rxBus.send(StudyTabRxEvent())

            val intent = Intent(this, CouponDetails::class.java)
            intent.putExtra(PARAM_COUPON_CODE, couponCreateModel?.code.toString())
            intent.putExtra(PARAM_IS_EDITABLE, true)
            startActivity(intent)
        } ?: showToast(getString(R.string.something_went_wrong))
    }

    override fun onCouponCourseUpdated(coupon: CouponBaseModel?) {
        coupon?.let {
            showToast(getString(R.string.coupon_course_updated))
            val intent = Intent(this, CouponDetails::class.java)
            intent.putExtra(PARAM_COUPON_CODE, couponCode)
            intent.putExtra(PARAM_IS_EDITABLE, true)
            startActivity(intent)
        } ?: showMessage(R.string.something_went_wrong)
    }

    /**
     * clearList true means a new search or filter, so the toggle label resets and the list is
     * replaced or the empty state shown; false appends a page.
     */
    override fun onCoursesLoaded(clearList: Boolean, courses: CourseListModel) {
        if (clearList) {
            val selectDeselect = findViewById<TextView>(R.id.selectDeselectCourses)
            selectDeselect.text = getString(R.string.select_all)
            // When the course list is null, neither the list nor the empty state changes.
            courses.getCourseList().getCourses()?.let { courseList ->
                if (courseList.size > 0) {
                    findViewById<RecyclerView>(R.id.rvCourses).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.ll_no_content).visibility = View.GONE
                    courseAdapter?.setCourses(courseList)
                } else {
                    findViewById<RecyclerView>(R.id.rvCourses).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.ll_no_content).visibility = View.VISIBLE
                }
            }
        } else {
            // The first fetch from setupCoursesList passes false, so its page also arrives through
            // this branch.
            courseAdapter?.addCourses(courses.getCourseList().getCourses())
        }
    }

    /**
     * Mutates and returns the shared couponCreateModel instead of a copy, and returns null when no
     * model was parsed.
     */
    private fun prepareCouponModel(skip: Boolean): CouponCreateModel? {
        if (skip) {
            couponCreateModel?.appliedFiltersCourses = null
        } else {
            sendEvent("SUBMIT", "true")
            couponCreateModel?.appliedFiltersCourses = courseEvents
        }
        return couponCreateModel
    }

    /**
     * Appends an {"event", "data"} object; the array is never cleared, so every action accumulates
     * in order for the life of the screen.
     */
    private fun sendEvent(event: String, value: String) {
        val eventEmitter = JsonObject()
        eventEmitter.addProperty("event", event)
        eventEmitter.addProperty("data", value)
        courseEvents.add(eventEmitter)
    }

    /**
     * Records the whole filter map as one FILTER event whose data is a JSON object serialised into
     * a string, with tabCategoryId fixed to "1".
     */
    private fun sendFilterEvent(params: HashMap<String, String>?) {
        val eventEmitter = JsonObject()
        eventEmitter.addProperty("event", "FILTER")
        val m = JsonObject()
        m.addProperty("tabCategoryId", "1")
        params?.forEach { (key, value) ->
            // Strip the surrounding brackets
            var data = value.substring(1, value.length - 1)
            m.addProperty(key, data)
        }
        eventEmitter.addProperty("data", m.toString())
        courseEvents.add(eventEmitter)
    }

    /**
     * Unlike sendFilterEvent, this keeps the brackets and fixes the upper bound at 2000000
     * regardless of courseMaxCartValue.
     */
    private fun updateFilterEvent(minValue: String) {
        val eventEmitter = JsonObject()
        eventEmitter.addProperty("event", "FILTER")
        val m = JsonObject()
        m.addProperty("tabCategoryId", "1")
        m.addProperty("priceRange", "[" + minValue + ",2000000]")
        eventEmitter.addProperty("data", m.toString())
        courseEvents.add(eventEmitter)
    }


}
