/*
 * Shows a paged, searchable and filterable list of students for a coupon, and submits the result
 * together with a log of the user's actions. onCreate wires up the presenter, toolbar, search,
 * filter sheet and list. It then reads intent extras that pick one of three modes: creating or
 * editing a coupon, editing the student list of an existing coupon code, or a read-only list of
 * eligible students. Search text and applied filters both feed searchQuery and filterParams, which
 * every fetch reuses. The presenter calls back into onStudentsLoaded to replace or append rows.
 * Each search, filter, check and select-all action is added to analyticsEvents, which goes out on
 * submit.
 */
package co.valmera.app.ui.tutor.couponManagement.couponStudentSelection

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.valmera.app.R
import co.valmera.app.data.model.coupon.CouponCreateModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel
import co.valmera.app.ui.tutor.couponManagement.coupondetails.CouponDetails

import co.valmera.app.data.analytics.events.AnalyticsTracker
import co.valmera.app.ui.common.filters.generic.FilterBottomSheet
import co.valmera.app.ui.common.filters.generic.FilterItem
import co.valmera.app.ui.common.filters.generic.FiltersModel

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import com.google.android.material.bottomsheet.BottomSheetDialog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit
import javax.inject.Inject

import kotlin.math.abs

import kotlinx.android.synthetic.main.coupon_student_selection.*

class CouponStudentSelection : BaseActivity(), StudentSelectionView, StudentSelectionAdapter.Listener {

    @Inject
    lateinit var presenter: CouponStudentPresenter<StudentSelectionView>
    private var studentInfoDialog: BottomSheetDialog? = null

    // Count from the first refreshed load only. Later refreshes after a search or filter leave it
    // unchanged, so it stays the unfiltered total.
    private var totalStudents = 0
    // Set to 1 on the first refreshed load. It tells onStudentsLoaded whether to set totalStudents
    // or only eligibleCount.
    private var loadCount = 0
    // Total count from the latest refreshed load, for the current search and filters. The
    // select-all and deselect-all counts are built from it.
    private var eligibleCount = 0
    private var couponModel: CouponCreateModel? = null
    // Last debounced search text. Both refreshes and page fetches pass it, so paging keeps the
    // active search.
    private var searchQuery: String? = null
    private var editCoupon: Boolean = false
    private var courseEdit: Boolean = false
    private var couponCode: String? = null
    private var detailsScreen: Boolean = false

    private var adapter: StudentSelectionAdapter? = null
    private var filterSheet: FilterBottomSheet? = null
    // Receives the trimmed search text on every keystroke. setupSearch assigns it, so
    // onTextChanged calls before that assignment are dropped by the safe call.
    private var searchSubject: io.reactivex.subjects.PublishSubject<String>? = null
    private var searchDisposable: Disposable? = null
    private val filters = arrayListOf<FilterItem>()
    // Filter key mapped to a bracketed id list or range string, built by updateFilterParams.
    // Entries persist across fetches until a later apply removes them.
    private val filterParams = HashMap<String, String>()
    private val gson = Gson()
    // Ordered log of JSON objects, each with an "event" name and a "data" string. It only grows
    // during the screen's life and is attached to the coupon or sent with the student update on
    // submit.
    private val analyticsEvents = JsonArray()
    // Read once in setupRecyclerView. Changing it later does not affect the adapter.
    var selectable = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.coupon_student_selection)
        setupInjection()
        setupToolbar()
        // The presenter fetch starts before the adapter exists. Rows arrive through
        // onStudentsLoaded, which writes through adapter?.
        loadStudents()
        trackInitialFilter()
        setupFilterClick()
        setupSearch()
        setupFilterSheet()
        // Parsed before the mode checks. Submit returns this object, so a missing extra leaves it
        // null.
        couponModel = gson.fromJson(this.intent.getStringExtra("PARAM_COUPON_BUNDLE"), CouponCreateModel::class.java)
        editCoupon = intent.getBooleanExtra("PARAM_EDIT_COUPON", false)

        detailsScreen = intent.getBooleanExtra("COUPON_DETAILS_SCREEN", false)
        // The title is set in setupToolbar and then overridden by edit mode, course-edit mode and
        // details mode, in that order. The last matching mode wins.
        if (editCoupon) supportActionBar?.title = getString(R.string.edit_coupon_code)

        courseEdit = intent.getBooleanExtra("PARAM_COUPON_COURSE_EDIT", false)
        if (courseEdit) {
            supportActionBar?.title = getString(R.string.edit_student_list)
            selectedStudents.text = getString(R.string.select_student)
            couponCode = intent.getStringExtra("PARAM_COUPON_CODE")
        }

        // Details mode is read-only: it hides submit and selection controls and clears selectable.
        // This must happen before setupRecyclerView, which passes selectable to the adapter.
        if (detailsScreen) {

            button_container.visibility = View.GONE
            title_eligible.visibility = View.VISIBLE
            title_eligible.text = getString(R.string.student_list)
            selectStudentsTag.visibility = View.GONE
            countSelectedLayout.visibility = View.GONE
            selectable = false
            supportActionBar?.title = getString(R.string.eligible_students)

        }


        setupRecyclerView()
        selectdeselectStudent.setOnClickListener(this::onSelectDeselectClick)
        button.setOnClickListener(this::onSubmitClick)
    }

    private fun setupInjection() {
        getActivityComponent().inject(this)
        // Attach happens right after injection, so the presenter has its view before the fetches
        // that onCreate makes next.
        presenter.onAttach(this)
    }

    private fun setupToolbar() {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.create_coupon_code)
    }

    private fun loadStudents() {
        presenter.fetchStudents(isRefresh = true, searchQuery = searchQuery, params = filterParams)
    }

    private fun trackInitialFilter() {
        // This local JSON object shadows the filterParams field. It only records the default
        // "APP_DOWNLOADS" filter as the first analytics event.
        val filterParams = JsonObject().also {
            it.addProperty("appDownloads", "APP_DOWNLOADS")
        }
        val event = JsonObject().also {
            it.addProperty("event", "FILTER")
            it.addProperty("data", filterParams.toString())
        }
        analyticsEvents.add(event)
    }

    private fun setupFilterClick() {
        tvFilter.setOnClickListener(this::onFilterClick)
    }

    private fun setupRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).also {
            adapter = StudentSelectionAdapter(this) { showStudentInfoDialog() }
            adapter?.setSelectable(selectable)
            it.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            it.adapter = adapter
            it.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Despite its name, this holds the layout manager. The last visible position
                    // is read from it.
                    val visibleItemCount = recyclerView.layoutManager as LinearLayoutManager
                    val pastVisiblesItems = visibleItemCount.findLastVisibleItemPosition()
                    recyclerView.adapter?.let { adapter ->
                        if (pastVisiblesItems + 1 == adapter.itemCount && !presenter.isLoading() && presenter.hasMoreItems()) {
                            presenter.fetchStudents(
                                false,
                                searchQuery,
                                filterParams
                            )
                        }
                    }
                }
            })
        }
    }

    private fun setupSearch() {
        findViewById<AppCompatEditText>(R.id.et_search).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = Unit
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                searchSubject?.onNext(s.toString().trim())
            }
        })

        // The stream waits for 750 ms without new text before it emits. Typing "ab" quickly
        // therefore gives one fetch for "ab", not one for "a" and another for "ab". Results are
        // delivered on the main thread because the callback touches views and fields.
        searchSubject = io.reactivex.subjects.PublishSubject.create()
        searchDisposable = searchSubject
            ?.debounce(750, TimeUnit.MILLISECONDS)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(
                {
                    searchQuery = it
                    trackEvent("SEARCH", it)
                    // A search always refreshes from the first page and keeps the current
                    // filterParams.
                    presenter.fetchStudents(true, searchQuery, filterParams)
                },
                { logError(it) }
            )
    }

    private fun logError(it: Throwable?) {
        it?.printStackTrace()
    }

    private fun setupFilterSheet() {
        filterSheet = FilterBottomSheet()
        // Server filters arrive later through onFiltersLoaded, which fills the filters list that
        // the sheet is given when opened.
        presenter.fetchFilters()

        filterSheet?.setFilterListener(object : FilterBottomSheet.FilterListener {
            override fun onFiltersApplied(selectedFilters: ArrayList<FilterItem>) {
                // The applied selection replaces the list. The params are then rebuilt and logged
                // before a refreshed fetch uses them.
                filters.clear()
                filters.addAll(selectedFilters)
                updateFilterParams(filters)
                trackFilterEvent(filterParams)
                presenter.fetchStudents(true, searchQuery, filterParams)
            }
        })
    }

    // A refreshed load replaces the rows and resets the select-all label, since earlier selection
    // labels no longer match the new list. A non-refresh load only appends a page.
    override fun onStudentsLoaded(isRefresh: Boolean, couponSelectionModel: CouponSelectionModel) {
        if (isRefresh) {
            if (loadCount == 0) {
                loadCount++
                totalStudents = couponSelectionModel.getData()?.getTotalCount() ?: 0
                eligibleCount = totalStudents
            } else {
                eligibleCount = couponSelectionModel.getData()?.getTotalCount() ?: 0
            }
            adapter?.getCheckedCount()

            adapter?.setStudents(couponSelectionModel.getData()?.getStudents())
            selectdeselectStudent.text = getString(R.string.select_all)
            selectedStudents.text = getString(R.string.eligible_students)

            // In details mode the heading shows totalStudents, which is the first unfiltered count
            // and not the current eligibleCount.
            if (detailsScreen) title_eligible.text = getString(R.string.student_list_num, totalStudents)


        } else {
            adapter?.addStudents(couponSelectionModel.getData()?.getStudents())
        }
    }

    override fun onDestroy() {
        // Disposed before super so that a pending debounced search cannot call the presenter after
        // the activity is gone.
        searchDisposable?.run {
            if (!isDisposed) dispose()
        }
        super.onDestroy()
    }

    // The button label is the state. Its text decides between select-all and deselect-all and is
    // then flipped. The count is set after selectAll but before deselectAll.
    fun onSelectDeselectClick(view: View?) {
        if (selectdeselectStudent.text.toString().contentEquals(getString(R.string.select_all))) {
            trackEvent("SELECT_ALL", true.toString())
            selectdeselectStudent.text = getString(R.string.deselect_all)
            adapter?.selectAll()
            adapter?.setSelectedCount(getSelectedCount())

        } else {
            trackEvent("DESELECT_ALL", true.toString())
            selectdeselectStudent.text = getString(R.string.select_all)
            adapter?.setSelectedCount(getDeselectedCount())
            adapter?.deselectAll()

        }
    }

    // Adds the adapter's checked count to eligibleCount, capped at totalStudents. With eligible
    // 40, checked 5 and total 100 the result is 45; with total 42 it is 42.
    fun getSelectedCount(): Int {
        val selectedCount = eligibleCount + (adapter?.getCheckedCount() ?: 0)
        return when {
            selectedCount > totalStudents -> totalStudents
            else -> selectedCount
        }
    }

    fun getDeselectedCount(): Int {
        // Absolute difference, so it is never negative: eligible 40 and checked 5 give 35, and
        // eligible 3 and checked 5 give 2.
        return abs(eligibleCount - (adapter?.getCheckedCount() ?: 0))
    }

    fun onSubmitClick(view: View) {
        // In course-edit mode, submit sends the log under couponCode and does nothing if the extra
        // was missing. Otherwise the coupon model, with the log attached, is created or updated.
        if (courseEdit == true) {
            couponCode?.let {
                trackEvent("SUBMIT", true.toString())
                presenter.updateCouponStudents(analyticsEvents, it)
            }
        } else presenter.submitCoupon(buildCouponModel(), editCoupon = editCoupon)
    }

    // With clear true, as used by "skip anyway", the applied-filters log is set to null and no
    // SUBMIT event is added. Otherwise a SUBMIT event is added first, so the attached log ends
    // with it.
    private fun buildCouponModel(clear: Boolean = false): CouponCreateModel? {
        if (clear) {
            couponModel?.setAppliedFiltersUsers(null)
        } else {
            trackEvent("SUBMIT", true.toString())
            couponModel?.setAppliedFiltersUsers(analyticsEvents)
        }
        return couponModel
    }

    fun onFilterClick(view: View) {
        filterSheet?.setFilters(filters)
        filterSheet?.show(supportFragmentManager, FILTER_BOTTOM_SHEET)
    }

    // Replaces any local filters with the server list. An empty or missing list leaves filters
    // empty.
    override fun onFiltersLoaded(genericFiltersModel: FiltersModel) {
        filters.clear()
        genericFiltersModel.getData()?.getFilters()?.let {
            if (it.isNotEmpty()) filters.addAll(it)
        }
    }

    override fun onCouponCreated(model: CouponBaseModel?) {
        model?.let {
            val bundle = hashMapOf<String, Any>()
            // The analytics bundle takes the code from the server response. The details screen
            // below is opened with the code from the local couponModel.
            it.getData()?.getCoupon()?.getCode()?.let {
                bundle["coupon_code"] = it
            }

            bundle["screen_name"] = "course"
            presenter.isTutor().let {
                if (it) {
                    bundle["tutor_id"] = presenter.getDataManager().getTutorId()
                }
            }

            if (editCoupon)
                showToast(R.string.coupon_updated_successfully)
            else {
                showToast(R.string.coupon_created_successfully)
                // The creation analytics event is logged only for new coupons, not for edits.
                AnalyticsTracker.logEvent("coupon_created", bundle, this)
            }


            val intent = Intent(this, CouponDetails::class.java)
            intent.putExtra("PARAM_COUPON_CODE", couponModel?.getCode().toString())
            intent.putExtra("PARAM_IS_EDITABLE", true)
            startActivity(intent)
        } ?: showToast(R.string.something_went_wrong)
    }

    // A null model means failure and shows a generic error. Otherwise the details screen opens for
    // couponCode.
    override fun onCouponStudentsUpdated(model: CouponBaseModel?) {
        model?.let {
            showMessage(getString(R.string.coupon_students_updated_successfully))
            val intent = Intent(this, CouponDetails::class.java)
            intent.putExtra("PARAM_COUPON_CODE", couponCode)
            intent.putExtra("PARAM_IS_EDITABLE", true)
            startActivity(intent)
        } ?: showToast(R.string.something_went_wrong)
    }

    // StudentSelectionAdapter.Listener
    override fun onStudentChecked(id: String) {
        trackEvent("CHECK", id)
    }

    override fun onStudentUnchecked(id: String) {
        trackEvent("UNCHECK", id)
    }

    private fun trackEvent(action: String, id: String) {
        val event = JsonObject().also {
            it.addProperty("event", action)
            it.addProperty("data", id)
        }
        analyticsEvents.add(event)
    }

    private fun trackFilterEvent(filterParams: HashMap<String, String>?) {
        filterParams?.let {
            // Each param value is a bracketed list such as "[3,7]". A missing key gives an empty
            // array.
            val courseIds = parseIdList(filterParams["courseId"])
            val batchIds = parseIdList(filterParams["batchId"])
            val appDownloads = parseIdList(filterParams["appDownloadId"])

            val event = JsonObject().also {
                val appDownloadValue = JsonObject()
                appDownloadValue.addProperty("appDownloads", getAppDownloadsValue(appDownloads))
                appDownloadValue.add("courses", courseIds)
                appDownloadValue.add("batches", batchIds)
                it.addProperty("event", "FILTER")
                it.addProperty("data", appDownloadValue.toString())
            }

            analyticsEvents.add(event)
        }
    }

    // The last array element wins. Each element's JSON text has its first and last characters
    // stripped, so "\"2\"" becomes "2". Only "2" maps to NEW_APP_DOWNLOADS; anything else,
    // including an empty array, gives APP_DOWNLOADS.
    private fun getAppDownloadsValue(appDownloads: JsonArray?): String {
        var id = "APP_DOWNLOADS"
        appDownloads?.forEach {
            id = it.toString().substring(1, it.toString().length - 1)
        }

        return if (id == "2")
            "NEW_APP_DOWNLOADS"
        else
            "APP_DOWNLOADS"
    }

    // Drops the first and last characters and splits on commas, so "[3,7]" gives ["3","7"]. Null
    // or empty input gives an empty array. Values are kept as strings.
    private fun parseIdList(id: String?): JsonArray {
        val ids = JsonArray()
        id?.let {
            if (it.isEmpty()) {
                return ids
            }
            val list = it.substring(1, it.length - 1).split(",")
            list.forEach { id ->
                ids.add(id)
            }
        }
        return ids
    }

    private fun showSkipDialog() {
        val builder = AlertDialog.Builder(this)
        // The dialog cannot be cancelled by tapping outside. The positive button just closes it,
        // and the negative button submits without the filter log.
        builder.setMessage(getString(R.string.coupon_skip_students))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.select_student_caps)) { dialog, id ->
                dismissDialog(dialog, id)
            }
            .setNegativeButton(getString(R.string.skip_anyway)) { dialog, id ->
                onSkipAnyway(dialog, id)
            }

        val alert = builder.create()
        if (!alert.isShowing) alert.show()
    }

    private fun dismissDialog(dialog: DialogInterface?, id: Int) {
        dialog?.dismiss()
    }

    private fun onSkipAnyway(dialog: DialogInterface?, id: Int) {
        presenter.submitCoupon(buildCouponModel(true), editCoupon = editCoupon)
        dialog?.dismiss()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_single_option, menu)
        menu.findItem(R.id.option_1)?.title = getString(R.string.skip)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // "Skip" is offered only when creating or editing a coupon, not in course-edit or details
        // mode.
        menu?.findItem(R.id.option_1)?.isVisible = !courseEdit && !detailsScreen
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed(); return true
            }
            R.id.option_1 -> {
                showSkipDialog(); return true
            }
            else -> Unit
        }
        // The else branch does nothing. Unhandled items reach super through this
        // return.
        return super.onOptionsItemSelected(item)
    }


    override fun onError(code: Int) {

    }

    // A new sheet is built on every tap and replaces the stored reference. Its name, courses and
    // batches come from the adapter's selected student.
    private fun showStudentInfoDialog() {

        studentInfoDialog = BottomSheetDialog(this)

        val sheetView = layoutInflater.inflate(R.layout.coupon_about_student, null)
        studentInfoDialog?.setContentView(sheetView)

        val cancelBtn = sheetView.findViewById<View>(R.id.cancel) as Button
        val studentName = sheetView.findViewById<View>(R.id.studentName) as TextView
        val courses = sheetView.findViewById<View>(R.id.courses) as TextView
        val batches = sheetView.findViewById<View>(R.id.batches) as TextView
        studentName.text = adapter?.getSelectedStudentName()
        courses.text = adapter?.getSelectedStudentCourses()?.joinNames()
        batches.text = adapter?.getSelectedStudentBatches()?.joinNames()
        cancelBtn.setOnClickListener(this::onStudentInfoCancel)
        studentInfoDialog?.show()
    }

    // Comma-joins the names, so ["Math","Physics"] becomes "Math, Physics".
    private fun ArrayList<String>.joinNames() = joinToString(separator = ", ")

    /*
     * Get all filters which are applied by user
     * Map from filter id to list of selected filter item ids.
    */
    private fun updateFilterParams(filters: ArrayList<FilterItem>) {
        // Only keys of filters in the list are updated. A key whose filter is absent keeps its
        // earlier value.
        for (filter in filters) {
            if (filter.getSelectedItems().isNotEmpty()) {
                val selectedIds = filter.getSelectedItems().keys
                // The selected ids are copied into a HashSet, so order is not kept, and spaces are
                // removed: ids a and b become "[a,b]".
                val filterValue = HashSet(selectedIds).toString().replace(" ", "")
                filterParams[filter.getFilterKey()] = filterValue
            } else if (filter.getFilterType().equals("range", true)) {
                // A range is dropped when its max is 0 or when it covers the full min-to-max span.
                // Otherwise it is sent as "[min,max]", so 10 to 50 gives "[10,50]".
                if (filter.getSelectedMax() == 0 || (filter.getSelectedMin() == filter.getMinValue() && filter.getSelectedMax() == filter.getMaxValue())) {
                    filterParams.remove(filter.getFilterKey())
                } else {
                    filterParams[filter.getFilterKey()] = "[" + filter.getSelectedMin() + "," + filter.getSelectedMax() + "]"
                }
            } else {
                filterParams.remove(filter.getFilterKey())
            }
        }
    }

    fun onStudentInfoCancel(view: View) {
        studentInfoDialog?.dismiss()
    }

    companion object {
        /**
         * Tag under which the filter sheet is shown in the fragment manager.
         */
        private const val FILTER_BOTTOM_SHEET = "GENERIC_FILTER_BOTTOM_SHEET"
    }
}
