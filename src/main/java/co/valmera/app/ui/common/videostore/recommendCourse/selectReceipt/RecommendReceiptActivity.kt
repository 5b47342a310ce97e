/*
 * Shows a paged, searchable and filterable list of users for a course and returns the users the
 * user picks to the calling activity. The intent's extras set the course, title, type and
 * preselected users, and the injected presenter loads the pages and the filter definitions. Typing
 * in the search box goes through a debounced stream, while filter, refresh and scroll events call
 * the presenter directly. The presenter reports back through the view callbacks, which fill the
 * adapter, the count label and the filter list. Tapping done returns the adapter's selected users
 * as the activity result.
 */
package co.valmera.app.ui.common.videostore.recommendCourse.selectReceipt

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.recommendCourse.RecommendUser
import co.valmera.app.data.model.videostore.recommendCourse.RecommendUserResponseModel
import co.valmera.app.di.component.ActivityComponent
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.filters.generic.FilterBottomSheet
import co.valmera.app.ui.common.filters.generic.FilterItem
import co.valmera.app.ui.common.filters.generic.FiltersModel
import io.reactivex.subjects.PublishSubject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_recommend_receipt.*
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class RecommendReceiptActivity : BaseActivity(),
    ReceiptView,
    FilterBottomSheet.FilterListener {

    companion object {
        /**
         * The extra keys here must match the ones readIntentExtras reads; the course id key is the
         * only upper-case one.
         */
        fun createIntent(
            context: Context,
            courseId: Int,
            title: String,
            type: Int,
            selectedItem: java.util.ArrayList<RecommendUser>
        ): Intent {
            return Intent(context, RecommendReceiptActivity::class.java)
                .putExtra("extra_type", type)
                .putExtra("EXTRA_COURSE_ID", courseId)
                .putExtra("extra_title", title)
                .putExtra("extra_selected_items", selectedItem)
        }
    }

    @Inject
    lateinit var presenter: ReceiptPresenter<ReceiptView>

    private var filterSheet: FilterBottomSheet? = null
    /**
     * Holds the debounced search subscription so onDestroy can dispose it.
     */
    private var binding: Disposable? = null
    private var searchSubject: PublishSubject<String>? = null
    private var adapter: RecommendUserAdapter? = null
    private var title: String? = null
    /**
     * Users passed in as already chosen; they are handed to the adapter once, after it is created.
     */
    private var selectedUsers: java.util.ArrayList<RecommendUser> = arrayListOf()
    /**
     * Only type 1 loads or shows users; any other value makes searches, paging and results do
     * nothing.
     */
    private var type: Int = 1
    private var count: Int? = -1
    /**
     * Stays -1 when the intent has no course id, and -1 is then sent to the presenter as is.
     */
    private var courseId: Int? = -1
    /**
     * Maps a filter key to its chosen option keys as one string, rebuilt by updateFilterIndicator
     * and sent with every filtered fetch.
     */
    private val selectedFilters: HashMap<String, String> = HashMap()
    /**
     * Filter definitions from the presenter, whose selected options are edited by the bottom sheet
     * and read back here.
     */
    private val filters: ArrayList<FilterItem> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recommend_receipt)

        // Extras must be read before the toolbar uses the title, and the presenter must be
        // injected before the search, list and filter steps call it.
        readIntentExtras()
        setupToolbar()
        attachPresenter()
        setupSearch()
        setupRecyclerView()
        setupFilterSheet()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Completing the subject and then disposing the subscription stops debounced searches from
        // reaching a destroyed activity.
        searchSubject?.onComplete()
        binding?.run {
            if (!isDisposed) {
                dispose()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun showSwipeRefresh() {
        swipe_refresh_layout?.run {
            if (!this.isRefreshing) {
                this.isRefreshing = true
            }
        }
    }

    override fun hideSwipeRefresh() {
        swipe_refresh_layout?.run {
            if (this.isRefreshing) {
                this.isRefreshing = false
            }
        }
    }

    override fun showStudents(
        isRefreshing: Boolean,
        response: RecommendUserResponseModel.RecommendUserResponse?
    ) {
        // Results that arrive for any type other than 1 are dropped, and the loading flag is then
        // left as it was.
        if (type != 1) {
            return
        }
        // Clearing the loading flag lets the scroll listener ask for the next page.
        presenter.setLoading(false)

        // The adapter gets false when this is a refresh and true when it is a page load.
        if (isRefreshing) {
            response?.list?.run {
                adapter?.updateUsers(false, this)
            }
        } else {
            response?.list?.run {
                adapter?.updateUsers(true, this)
            }
        }

        // Takes the server count. The label is hidden only when the count is exactly -1.
        count = response?.count
        if (count != -1) {
            tv_count.visibility = View.VISIBLE
            tv_count.text = getString(R.string.student_count, count)
        } else {
            tv_count.visibility = View.GONE
        }

    }


    override fun onFiltersLoaded(genericFiltersModel: FiltersModel) {
        val data = genericFiltersModel.getData()
        data?.getFilters()?.run {
            // Appends to the existing list, so each call adds the given filters after any already
            // loaded.
            filters.addAll(this)
        }
    }

    private fun onSearchTextChanged(s: String) {
        // Starts a fresh first-page fetch with the current filters. A missing course id is sent as
        // -1.
        if (type == 1) {
            presenter.fetchRecommendUsers(true, courseId ?: -1, s, selectedFilters)
        }
    }

    private fun onSearchError(throwable: Throwable) {
        throwable.printStackTrace()
    }

    private fun onFilterTextClick(view: View) {
        filterSheet?.setFilters(filters)
        filterSheet?.show(supportFragmentManager, "GENERIC_FILTER_BOTTOM_SHEET")
    }

    private fun onFilterIconClick(view: View) {
        filterSheet?.setFilters(filters)
        filterSheet?.show(supportFragmentManager, "GENERIC_FILTER_BOTTOM_SHEET")
    }

    /**
     * Swipe-to-refresh clears the search text and every chosen filter option, then rebuilds the
     * filter map, which is then empty, before fetching page one again.
     */
    private fun onRefreshSearch() {
        // Clearing the field also goes through the text watcher, so the debounced search can run
        // on its own after this.
        et_search.setText("")
        filters.forEach {
            it.getSelectedOptions().clear()
        }
        updateFilterIndicator(filters)
        courseId?.run {
            presenter.fetchRecommendUsers(true, this, et_search.text.toString(), selectedFilters)
        }
        // The spinner is turned off at once instead of waiting for hideSwipeRefresh.
        swipe_refresh_layout.isRefreshing = false
        adapter?.reset()
    }

    private fun onDoneClick(view: View) {
        returnSelection()
    }

    private fun returnSelection() {
        val list = adapter?.getSelectedUsers()
        // With nothing selected the activity stays open and only shows a toast.
        if (list.isNullOrEmpty()) {
            showToast(getString(R.string.please_select_atleast_one_recipient))
        } else {
            val intent = Intent()
            // Uses the same extra key the caller used to pass in preselected users.
            intent.putParcelableArrayListExtra("extra_selected_items", list)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    private fun readIntentExtras() {
        // Extras that are missing leave the field defaults in place: type 1, no title and course
        // id -1.
        if (intent.hasExtra("extra_type")) {
            type = intent.getIntExtra("extra_type", -1)
        }
        if (intent.hasExtra("extra_selected_items")) {
            // Copies the parcelable list into a new ArrayList so the activity owns its own list.
            selectedUsers =
                ArrayList(intent.getParcelableArrayListExtra<RecommendUser>("extra_selected_items"))
        }
        if (intent.hasExtra("extra_title")) {
            title = intent.getStringExtra("extra_title")
        }
        if (intent.hasExtra("EXTRA_COURSE_ID")) {
            courseId = intent.getIntExtra("EXTRA_COURSE_ID", -1)
        }
    }

    private fun attachPresenter() {
        val mActivityComponent: ActivityComponent? = this.getActivityComponent()
        // Injection sets the lateinit presenter. Calling onAttach before injection has run would
        // throw.
        mActivityComponent?.inject(this)
        presenter.onAttach(this)
    }

    private fun setupFilterSheet() {
        filterSheet = FilterBottomSheet()
        filterSheet?.setListener(this)

        // The answer arrives in onFiltersLoaded, which fills the filter list the sheet later
        // shows.
        presenter.fetchFilters()
    }

    private fun setupSearch() {
        searchSubject = PublishSubject.create()
        et_search?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Each keystroke pushes the trimmed text, and the debounce below drops the earlier
                // values.
                searchSubject?.onNext(s.toString().trim())
            }

        })

        // Only a value followed by 750 ms of quiet gets through. Typing "abc" quickly gives one
        // search for "abc" 750 ms after the last key. Results are handled on the main thread.
        binding = searchSubject?.debounce(750, TimeUnit.MILLISECONDS)
            ?.subscribeOn(io.reactivex.schedulers.Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(
                { this.onSearchTextChanged(it) },
                { this.onSearchError(it) }
            )
    }

    private fun setupToolbar() {
        val mTitle =
            if (TextUtils.isEmpty(title)) getString(R.string.select_recipients) else title
        toolbar.title = mTitle
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupRecyclerView() {
        adapter = RecommendUserAdapter(this, true)
        rv_data.layoutManager = LinearLayoutManager(this)
        rv_data.adapter = this.adapter
        // Loads the next page once the last item becomes visible
        rv_data.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val lastVisibleItemPosition =
                    layoutManager.findLastVisibleItemPosition()
                // Scroll events can arrive before injection, so this skips them until the
                // presenter exists.
                if (!this@RecommendReceiptActivity::presenter.isInitialized) {
                    return
                }
                val adapter = recyclerView.adapter
                // Fires when the last item shows. With 20 items, the last visible position 19 plus
                // 1 equals 20, so the next page loads.
                if ((adapter != null) && ((lastVisibleItemPosition + 1) == adapter.itemCount)) {
                    // The loading and has-more checks keep repeated scroll events from asking for
                    // the same page twice.
                    if (!presenter.isLoading() && presenter.hasMoreItems()) {
                        if (type == 1) {
                            courseId?.run {
                                presenter.fetchRecommendUsers(
                                    false,
                                    this,
                                    et_search.text.toString().trim(),
                                    selectedFilters
                                )
                            }
                        }
                    }
                }
            }
        })
        // The first load uses an empty query and an empty filter map, not selectedFilters.
        courseId?.run { presenter.fetchRecommendUsers(false, this, "", hashMapOf()) }

        adapter?.let { recommendUserAdapter ->
            recommendUserAdapter.setSelectedUsers(selectedUsers)
        }

        // The filter text and the filter icon both open the same sheet with the current filters.
        tvFilter.setOnClickListener {
            this.onFilterTextClick(it)
        }
        ivFilter.setOnClickListener {
            this.onFilterIconClick(it)
        }
        swipe_refresh_layout.setOnRefreshListener {
            this.onRefreshSearch()
        }
        btn_done.setOnClickListener {
            this.onDoneClick(it)
        }
    }


    private fun updateFilterIndicator(list: ArrayList<FilterItem>) {
        filters.forEach {
            if (!it.getSelectedOptions().isEmpty()) {
                // The value is the set of option keys with its spaces removed, so keys 3 and 7
                // become "[3,7]".
                selectedFilters[it.getKey()] =
                    it.getSelectedOptions().keys.toString().replace(" ", "")
            } else {
                selectedFilters.remove(it.getKey())
            }
        }
        // Colors the icon and shows the dot whenever at least one filter has a selection.
        if (selectedFilters.size > 0) {
            ivFilter.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary))
            dotView.visibility = View.VISIBLE
        } else {
            ivFilter.setColorFilter(ContextCompat.getColor(this, R.color.colorSecondaryText))
            dotView.visibility = View.INVISIBLE
        }
    }

    override fun showError(errorMessage: String) {
        showToast(errorMessage)
        // An error toasts its message and then leaves the screen.
        onBackPressed()
    }

    override fun onFiltersApplied(filters: ArrayList<FilterItem>) {
        // Replaces the whole filter list with the sheet's result before rebuilding the selection
        // map and refetching page one with the untrimmed search text.
        this.filters.clear()
        this.filters.addAll(filters)
        updateFilterIndicator(this.filters)
        presenter.fetchRecommendUsers(
            true,
            courseId ?: -1,
            et_search.text.toString(),
            selectedFilters
        )
    }


}
