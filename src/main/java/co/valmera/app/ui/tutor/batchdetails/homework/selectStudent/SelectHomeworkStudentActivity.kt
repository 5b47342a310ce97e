/*
 * Lets the user pick students, either from a batch or, in approve mode, from one homework's
 * students, and then returns the choice or submits an approval. onCreate reads the launch extras,
 * wires the search box and the list, and asks the presenter for the first page; results come back
 * through the HomeworkStudentView callbacks, which replace or append rows in
 * StudentSelectionAdapter. Selection is kept as an all-selected flag plus lists of selected and
 * unselected ids, so a select-all also covers students not yet paged in. Done either returns those
 * three values as the result or, in approve mode, opens a bottom sheet whose button calls
 * presenter.approveHomework.
 */
package co.valmera.app.ui.tutor.batchdetails.homework.selectStudent

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog

import co.valmera.app.R
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.homework.AssignmentStudentDetailsModel
import co.valmera.app.ui.base.BaseActivity

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_select_homework_student.*

import java.util.concurrent.TimeUnit

import javax.inject.Inject

class SelectHomeworkStudentActivity : BaseActivity(), HomeworkStudentView {

    // ───── Selection State ─────
    private var selectAllActive: Boolean = false
    /**
     * Starting select-all state from the caller; onDoneClicked and both count helpers read it, and
     * toggleSelectAll changes it.
     */
    private var isAllSelected: Boolean = false

    /**
     * Count from the latest homework-details response, used by getSelectedStudentCount;
     * totalStudentsCount is the count from the launch intent instead.
     */
    private var totalStudents = 0
    /**
     * Chooses between homework approval, with a bottom sheet and homework loading, and plain batch
     * selection that returns a result.
     */
    private var isApprove = false
    private var approveBottomSheet: BottomSheetDialog? = null
    /**
     * These views live in the bottom sheet and are filled in each time Done is pressed in approve
     * mode.
     */
    private var submittedByView: TextView? = null
    private var approvedView: TextView? = null

    @Inject
    lateinit var presenter: HomeworkStudentPresenter<HomeworkStudentView>

    private var adapter: StudentSelectionAdapter? = null
    /**
     * Stays -1 when no homework id extra is read.
     */
    private var homeworkId = -1
    private var batchCode: String? = null

    // ───── Lifecycle ─────
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_homework_student)

        injectDependencies()
        setupToolbar()

        // Only the first matching extra is read, so when a batch code is present the homework id
        // is not read.
        when {
            intent.hasExtra("EXTRA_BATCH_CODE")    -> batchCode   = intent.getStringExtra("EXTRA_BATCH_CODE")
            intent.hasExtra("EXTRA_HOMEWORK_ID")   -> homeworkId  = intent.getIntExtra("EXTRA_HOMEWORK_ID", -1)
            else -> finish()
        }

        if (intent.hasExtra("EXTRA_IS_ALL_SELECTED")) {
            isAllSelected = intent.getBooleanExtra("EXTRA_IS_ALL_SELECTED", false)
        }

        // Ids from an earlier pick are collected here and copied into the adapter by
        // setupRecyclerView, which must run after these lines.
        if (intent.hasExtra("EXTRA_SELECTED_ITEMS")) {
            selectedItems.addAll(intent.getIntegerArrayListExtra("EXTRA_SELECTED_ITEMS") ?: arrayListOf())
        }
        if (intent.hasExtra("EXTRA_UNSELECTED_ITEMS")) {
            unselectedItems.addAll(intent.getIntegerArrayListExtra("EXTRA_UNSELECTED_ITEMS") ?: arrayListOf())
        }
        if (intent.hasExtra("EXTRA_TOTAL_STUDENTS_COUNT")) {
            totalStudentsCount = intent.getIntExtra("EXTRA_TOTAL_STUDENTS_COUNT", 0)
        }
        if (intent.hasExtra("EXTRA_IS_APPROVE")) {
            isApprove = intent.getBooleanExtra("EXTRA_IS_APPROVE", false)
        }


        // Tapping anywhere on the search row expands a collapsed SearchView and hides the
        // placeholder label.
        layout_search.setOnClickListener { search_view.let {
            if (it.isIconified) {
                tv_search.visibility = View.GONE
                it.isIconified = false
            }
        } }

        setupSearch()
        setupRecyclerView()

        btnDone.setOnClickListener { onDoneClicked() }
        // Approve mode shows the header with its own select-all link and builds the sheet now,
        // after totalStudentsCount has been read from the intent; the scroll listener passes false
        // for later pages where this first load passes true.
        if (isApprove){
            llSelectionHeader.visibility = View.VISIBLE
            tvSelectUnselectAll.setOnClickListener { toggleSelectAll() }
            setupApproveBottomSheet()
            tvStudentsCount.text = getString(R.string.students_count, totalStudentsCount)
            btnDone.text = getString(R.string.approve)
            presenter.fetchStudentsByHomework(homeworkId, true,null)
        } else {
            presenter.fetchStudentsByBatch(batchCode!!, true,null)
        }
    }

    override fun onDestroy() {
        searchDisposable?.dispose()
        presenter.detachView()
        super.onDestroy()
    }

    // ───── Setup ─────
    fun injectDependencies() {
        getActivityComponent().inject(this)
        presenter.attachView(this)
    }

    fun setupToolbar() {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.text_select_student)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_single_option, menu)
        val selectItem = menu.findItem(R.id.option_1)
        // In approve mode the header link replaces the menu's select-all item.
        if (isApprove){
            selectItem.isVisible = false
        }

        // The title follows selectAllActive; invalidateOptionsMenu in the adapter listener re-runs
        // this method to refresh it.
        selectItem?.title = if (selectAllActive) getString(R.string.unselect_all_caps) else getString(R.string.select_all_caps)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> { onBackPressed(); true }
        R.id.option_1     -> { toggleSelectAll(); true }
        else              -> super.onOptionsItemSelected(item)
    }

    fun setupRecyclerView() {
        adapter = StudentSelectionAdapter(arrayListOf()).also { ad ->
            ad.setOnSelectAllListener(object : StudentSelectionAdapter.OnSelectAllListener {
                // The adapter reports whether every row is now selected; that value drives the
                // menu title and the header text.
                override fun onAllSelectedChanged(isAll: Boolean) {
                    selectAllActive = isAll
                    invalidateOptionsMenu()
                    tvSelectUnselectAll.text =
                        if (isAll) getString(R.string.unselect_all_caps)
                        else       getString(R.string.select_all_caps)
                }
            })
            // Restored ids are added before setAllSelected so the flag is applied on top of the
            // restored lists.
            selectedItems.forEach   { ad.selectedIds?.add(it) }
            unselectedItems.forEach { ad.unselectedIds?.add(it) }
            ad.setAllSelected(isAllSelected)
        }

        rv_select_students.layoutManager = LinearLayoutManager(this)
        rv_select_students.adapter       = adapter
        rv_select_students.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(rv, dx, dy)
                val lm          = rv.layoutManager as LinearLayoutManager
                val lastVisible = lm.findLastVisibleItemPosition()
                // Loads the next page when the last row is visible, no request is running and the
                // presenter reports more data. With 20 rows, last visible index 19 gives 19 + 1 ==
                // 20 and triggers a load.
                if (rv.adapter != null &&
                    lastVisible + 1 == rv.adapter!!.itemCount &&
                    !presenter.isLoading && presenter.hasMoreData
                ) {
                    if (isApprove) {
                        presenter.fetchStudentsByHomework(homeworkId, false, search_view.query?.toString())
                    } else {
                        // Batch and homework paging pass the current query so that later pages
                        // match the filter.
                        presenter.fetchStudentsByBatch(batchCode!!, false, search_view.query?.toString())
                    }
                }
            }
        })
    }

    private var searchSubject: io.reactivex.subjects.PublishSubject<String>? = null
    private var searchDisposable: Disposable?     = null

    fun setupSearch() {
        // Gives the search plate a white background.
        val editText = search_view.findViewById<View>(androidx.appcompat.R.id.search_plate)
        editText.setBackgroundColor(ContextCompat.getColor(this, R.color.white))
        search_view.setOnSearchClickListener { tv_search.visibility = View.GONE }
        search_view.setOnCloseListener {
            tv_search.visibility = View.VISIBLE
            // Returning false lets SearchView run its default close handling after the label is
            // shown again.
            false
        }
        search_view.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean = false
            override fun onQueryTextChange(newText: String): Boolean {
                // Every edit is pushed trimmed; the debounced subscription below turns bursts into
                // one request.
                searchSubject?.onNext(newText.trim())
                return true
            }
        })

        searchSubject  = io.reactivex.subjects.PublishSubject.create<String>()
        // Only text that stays unchanged for 750 ms is used: typing "ab" and then "abc" within
        // that window sends only "abc". Results are handled on the main thread, and an error is
        // printed and ends the stream, so later edits no longer search.
        searchDisposable = searchSubject
            ?.debounce(750L, TimeUnit.MILLISECONDS)
            ?.subscribeOn(io.reactivex.schedulers.Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(
                { text ->
                    if (isApprove) {
                        // true restarts the list with the filtered results.
                        presenter.fetchStudentsByHomework(homeworkId, true, text)
                    }
                    else {
                        presenter.fetchStudentsByBatch(batchCode!!, true, text)
                    }
                },
                { it.printStackTrace() }
            )
    }

    // ───── HomeworkStudentView ─────

    override fun onStudentDetailsLoaded(isReplace:Boolean,studentReportModel: AssignmentStudentDetailsModel?) {
        // Tells the adapter whether a query is active, judged by the SearchView text.
        adapter?.setSearching(!TextUtils.isEmpty(search_view.query))
        studentReportModel?.let { model ->
            totalStudents = model.totalStudents
            tvStudentsCount.text = getString(R.string.students_count,totalStudents)

            model.students?.let { students ->
                if (isReplace) {
                    // Only a replacing load toggles the no-data panel and the buttons; appended
                    // pages leave them as they are.
                    if (students.size == 0) {
                        ll_no_data.visibility = View.VISIBLE
                        button_container.visibility = View.GONE
                    } else {
                        ll_no_data.visibility = View.GONE
                        button_container.visibility = View.VISIBLE
                    }
                    adapter?.setItems(students)
                    adapter?.notifyDataChanged()
                } else {
                    adapter?.addItems(students)
                }
            }
        }
    }

    /**
     * Same handling as the homework callback, but the student count is not updated.
     */
    override fun onStudentsLoaded(isReplace: Boolean, studentBaseModelList: ArrayList<StudentBaseModel>) {
        adapter?.setSearching(!TextUtils.isEmpty(search_view.query))
        if (isReplace){
            if (studentBaseModelList.size == 0) {
                ll_no_data.visibility = View.VISIBLE
                button_container.visibility = View.GONE
            } else {
                ll_no_data.visibility = View.GONE
                button_container.visibility = View.VISIBLE
            }
            adapter?.setItems(studentBaseModelList)
            adapter?.notifyDataChanged()
        }
        else{
            adapter?.addItems(studentBaseModelList)
        }
    }

    /**
     * Reached after approval; finishes with RESULT_OK and no data.
     */
    override fun onSubmitSuccess() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    // ───── Select All / Deselect All Logic ─────

    fun toggleSelectAll() {
        // The flag is flipped in both cases. With no rows loaded, onSelectAllChanged updates the
        // labels; otherwise the adapter's selectAll fires its listener, which updates
        // selectAllActive.
        if (adapter?.hasItems() != true) {
            isAllSelected = !selectAllActive
            onSelectAllChanged(isAllSelected)
        } else {
            isAllSelected = !selectAllActive
            adapter?.selectAll(isAllSelected)
        }
    }

    @SuppressLint("SetTextI18n")
    fun onSelectAllChanged(isAll: Boolean) {
        // Labels are chosen from the new value passed in.
        if (isAll) {
            toolbar.menu.findItem(R.id.option_1).title = getString(R.string.unselect_all_caps)
            tvSelectUnselectAll.text = getString(R.string.unselect_all_caps)
        } else {
            toolbar.menu.findItem(R.id.option_1).title = getString(R.string.select_all_caps)
            tvSelectUnselectAll.text = getString(R.string.select_all_caps)
        }
        adapter?.selectAll(isAll)
    }

    // ───── Helpers ─────
    fun onDoneClicked() {
        // Refuses Done when select-all is off and the adapter holds no selected ids.
        if (!isAllSelected && adapter?.selectedIds?.isEmpty() == true) {
            showSpecificMessage(R.string.please_select_student)
            return
        }
        val resultIntent = Intent().apply {
            // Copies the adapter's ids into the activity lists, which both count helpers and
            // approveHomework read.
            selectedItems.clear()
            adapter?.selectedIds?.forEach { selectedItems.add(it) }
            unselectedItems.clear()
            adapter?.unselectedIds?.forEach { unselectedItems.add(it) }

            if (isApprove){
                // Approve mode returns nothing here; it fills the sheet's counts and waits for its
                // apply button.
                val approvedCount = getSelectedStudentCount()
                submittedByView?.text = totalStudents.toString()
                approvedView?.text = approvedCount.toString()
                approveBottomSheet?.show()
            } else {
                // Batch mode returns the three selection values only when at least one student
                // counts as selected.
                if(getSelectedTotalCount() > 0) {
                    putExtra("EXTRA_IS_ALL_SELECTED", isAllSelected)
                    putExtra("EXTRA_SELECTED_ITEMS", selectedItems)
                    putExtra("EXTRA_UNSELECTED_ITEMS", unselectedItems)

                    setResult(Activity.RESULT_OK, this)
                    finish()
                } else {
                    showSpecificMessage(R.string.please_select_student)
                }
            }


        }
    }

    /**
     * Initialised during construction, before onCreate runs, so onCreate can fill them.
     */
    private val selectedItems: ArrayList<Int>   = ArrayList()
    private val unselectedItems: ArrayList<Int> = ArrayList()
    private var totalStudentsCount: Int         = 0

    companion object

    /**
     * With select-all on, 30 students and 4 unselected gives 26. With select-all off, 5 selected
     * ids gives 5, because both branches of the second choice come to selectedItems.size.
     */
    fun getSelectedTotalCount(): Int {
        var totalCount = 0
        if (isAllSelected) {
            totalCount =
                if (unselectedItems.size > 0) (totalStudentsCount - unselectedItems.size) else totalStudentsCount
        } else {
            totalCount =
                if (selectedItems.size == totalStudentsCount) totalStudentsCount else selectedItems.size
        }
        return totalCount
    }

    /**
     * Uses the same rule as getSelectedTotalCount but counts from the server's totalStudents, so
     * an approval count reflects the latest response.
     */
    fun getSelectedStudentCount(): Int {
        return  if (isAllSelected) {
            if (unselectedItems.size > 0) {
                totalStudents - unselectedItems.size
            } else {
                totalStudents
            }
        } else  {
            selectedItems.size
        }
    }


    /**
     * The assigned count comes from the intent and is set once; the submitted and approved counts
     * are refreshed on every Done.
     */
    fun setupApproveBottomSheet() {
        approveBottomSheet = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.layout_assignment_status_bottom_sheet,null)
        val tvAssigned = view.findViewById<TextView>(R.id.tv_assigned)
        submittedByView = view.findViewById(R.id.tv_submittedBy)
        approvedView = view.findViewById(co.valmera.app.R.id.tv_approved)
        val checkBox = view.findViewById<CheckBox>(co.valmera.app.R.id.cb_send_sms)
        val applyBtn = view.findViewById<Button>(R.id.btn_apply)
        tvAssigned.text = totalStudentsCount.toString()
        approveBottomSheet?.setContentView(view)

        applyBtn.setOnClickListener {
            approveBottomSheet?.dismiss()
            // sendSms is 1 when the box is checked, else 0; the lists are the ones copied by the
            // latest onDoneClicked.
            presenter.approveHomework(homeworkId, selectedItems, unselectedItems, isAllSelected, sendSms = if (checkBox.isChecked) 1 else 0)
        }
    }
}
