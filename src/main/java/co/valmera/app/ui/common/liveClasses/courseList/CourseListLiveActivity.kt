/*
 * Lets the user pick one or more courses for a multi-course live class and returns them to the
 * caller. It starts from the caller's selection and entity id and asks the view model for pages of
 * courses, sending the selected ids along. Results flow through the observed LiveData into the
 * adapter. Reaching the bottom of the list loads the next page, and typing a search reloads from
 * the first page after a 500 ms pause driven by searchTimer and uiHandler, which onDestroy stops.
 * Proceed merges selections from the passed list and from the adapter by course id and returns
 * them as PARAM_COURSE_LIST with RESULT_OK.
 */
package co.valmera.app.ui.common.liveClasses.courseList

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.liveClasses.courseList.CourseListModel
import co.valmera.app.data.model.liveClasses.courseList.LiveCourseModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.utils.isInvalidEntityId
import co.valmera.app.ui.common.utils.isNotSelected
import co.valmera.app.ui.common.utils.isSelected
import co.valmera.app.ui.common.utils.isValidEntityId
import co.valmera.app.ui.common.live.CourseListLiveViewModel
import co.valmera.app.ui.common.live.courses.CourseListLiveAdapter
import kotlinx.android.synthetic.main.activity_course_list_live.*
import java.util.Timer
import java.util.TimerTask

class CourseListLiveActivity : BaseActivity(), CourseListLiveAdapter.Listener {

    companion object

    private lateinit var courseListAdapter: CourseListLiveAdapter
    private lateinit var viewModel: CourseListLiveViewModel
    /**
     * The caller's selection, or an empty list. It is never null after onCreate.
     */
    private var courseList: ArrayList<LiveCourseModel>? = null
    /**
     * Replaced on every keystroke, because a java.util.Timer cannot schedule new tasks once
     * cancelled.
     */
    private var searchTimer = Timer()
    /**
     * The timer task runs on the timer thread, so it posts through this handler to reach the view
     * model and views on the UI thread.
     */
    private val uiHandler = Handler()
    private var entityId = -1
    private val pageSize = 1

    /**
     * setupViewModel has to run before setupRecyclerView and observeViewModel, since both use
     * viewModel.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_course_list_live)
        setupViewModel()
        setupToolbar()

        entityId = intent.getIntExtra("PARAM_ENTITY_ID", -1)
        if(intent.hasExtra("PARAM_COURSE_LIST")) {
            courseList = intent.getParcelableArrayListExtra("PARAM_COURSE_LIST")
            // Proceed starts disabled when no courses were passed in, and the first tap on a
            // course enables it.
            btn_proceed.isEnabled = !courseList.isNullOrEmpty()
        }
        if(courseList == null) courseList = arrayListOf()

        setupSearch()
        setupRecyclerView()
        observeViewModel()

        btn_proceed.setOnClickListener {
            if(getSelectedCourses().isEmpty()) {
                Toast.makeText(this, getString(R.string.select_at_least_one_course_msg), Toast.LENGTH_SHORT).show()
            }
            else {
                val intent = Intent()
                intent.putParcelableArrayListExtra("PARAM_COURSE_LIST", getSelectedCourses())
                setResult(RESULT_OK, intent)
                finish()
            }
        }
    }

    /**
     * Any toggle enables proceed, including a deselect. The empty check happens when proceed is
     * tapped.
     */
    override fun onCourseSelected(liveCourseModel: LiveCourseModel, position: Int, isSelected: Boolean) {
        if(!btn_proceed.isEnabled) btn_proceed.isEnabled = true
    }

    private fun fetchCourses(refreshData: Boolean) {
        viewModel.loadCourseList(refreshData, getSelectedCourseIds(), pageSize)
    }

    private fun getSelectedCourseIds(): ArrayList<Int> {
        val ids = ArrayList<Int>()
        courseList?.filter { it.isSelected.isSelected() }?.forEach {
            it.courseId?.apply {
                ids.add(this.toInt())
            }
        }
        return ids
    }

    /**
     * Keyed by course id so each course appears once, in insertion order. It starts from the
     * passed selection, adds courses the adapter shows as selected and removes ones it shows as
     * unselected. For example, passed {5,7} with 7 unselected and 9 selected in the adapter gives
     * {5,9}.
     */
    private fun getSelectedCourses(): ArrayList<LiveCourseModel> {
        val list = LinkedHashMap<Int, LiveCourseModel>()
        courseList?.forEach {
            if (it.isSelected.isSelected()) {
                it.courseId?.apply {
                    list.put(this.toInt(), it)
                }
            }
        }
        courseListAdapter.getCourses().forEach {
            val courseId = it.courseId?: -1
            if(!courseId.isInvalidEntityId()) {
                if(!list.containsKey(courseId) && it.isSelected.isSelected()) {
                    list[courseId] = it
                }
                else if(list.containsKey(courseId) && it.isSelected.isNotSelected()) {
                    list.remove(courseId)
                }
            }
        }
        return ArrayList(list.values)
    }

    private fun onCoursesLoaded(refreshData: Boolean, response: CourseListModel) {
        viewModel.setLoading(false)
        response.liveCourseListModel?.apply {
            courseListAdapter.updateCourses(refreshData, this)
        }
    }

    private fun observeViewModel() {
        viewModel.getCourseListLiveData().observe(this, Observer { resource ->
            when(resource.status) {
                ResourceStatus.LOADING -> showLoading()
                ResourceStatus.ERROR -> {
                    hideLoading()
                    val errorMsg = resource.error?.localizedMessage?: getString(R.string.some_error_occurred)
                    showError(errorMsg)
                }
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    // The unchecked cast expects SUCCESS data to be a pair of the refresh flag and
                    // the page of courses.
                    val response = resource.data as Pair<Boolean, CourseListModel>
                    onCoursesLoaded(response.first, response.second)
                }
            }
        })
    }

    private fun setupViewModel() {
        getActivityComponent()?.inject(this)
        viewModel = ViewModelProvider(this, viewModelFactory).get(CourseListLiveViewModel::class.java)
    }

    private fun setupRecyclerView() {
        rv_course_list.layoutManager = LinearLayoutManager(this)
        rv_course_list.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        courseListAdapter = CourseListLiveAdapter(arrayListOf(), this, entityId)
        rv_course_list?.adapter = courseListAdapter

        // The entity's own course goes first and is removed from the rest so it is not listed
        // twice. For example, entity 5 with a selection of [7,5] requests [5,7].
        val selectedCourseIds = getSelectedCourseIds()
        val courseIds = arrayListOf<Int>()
        if(entityId.isValidEntityId()) {
            selectedCourseIds.remove(entityId)
            courseIds.add(entityId)
        }
        courseIds.addAll(selectedCourseIds)
        viewModel.loadCourseList(false, courseIds, pageSize)

        rv_course_list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // The next page loads only when the list can no longer scroll down, has stopped,
                // is not already loading and the view model reports more items.
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE && !viewModel.isLoading() && viewModel.hasMoreItems()) {
                    fetchCourses(false)
                }
            }
        })
    }

    private fun setupSearch() {
        search_view.findViewById<View>(R.id.search_plate).setBackgroundColor(resources.getColor(R.color.white))

        // Tapping either container expands the search view and hides the hint text. Losing focus
        // with an empty query collapses it again.
        layout_search_container.setOnClickListener {
            if (search_view.isIconified) {
                tv_search.visibility = View.GONE
                search_view.isIconified = false
            }
        }

        layout_search.setOnClickListener {
            if (search_view.isIconified) {
                tv_search.visibility = View.GONE
                search_view.isIconified = false
            }
        }

        search_view.setOnSearchClickListener {
            tv_search.visibility = View.GONE
        }

        search_view.setOnQueryTextFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                if (search_view.query.length == 0) {
                    search_view.onActionViewCollapsed()
                    tv_search.visibility = View.VISIBLE
                }
            }
        }

        search_view.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {

                // An empty query cancels any pending search. It reloads without a filter only once
                // the search view has been laid out with a non-zero width.
                if (TextUtils.isEmpty(newText)) {
                    searchTimer.cancel()
                    uiHandler.removeCallbacksAndMessages(null)
                    if (search_view.width > 0) {
                        viewModel.setSearchQuery(null)
                        fetchCourses(true)
                    }
                } else {
                    // Restart the delay so the search only runs once typing pauses
                    searchTimer.cancel()
                    searchTimer = Timer()
                    searchTimer.schedule(SearchTimerTask(this@CourseListLiveActivity, newText), 500)
                }
                return true
            }
        })
    }

    /**
     * Stops pending searches so no task posts to a destroyed activity.
     */
    override fun onDestroy() {
        searchTimer.cancel()
        uiHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun setupToolbar() {
        toolbar_course_list.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar_course_list)
        supportActionBar?.title = getString(R.string.go_live)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar_course_list.setNavigationOnClickListener { onBackPressed() }
    }

    /**
     * Runs after the 500 ms delay on the timer thread, then hops to the UI thread to set the query
     * and reload from the first page.
     */
    class SearchTimerTask(private val activity: CourseListLiveActivity, private val newText : String) : TimerTask() {

        override fun run() {
            activity.uiHandler.post {
                activity.viewModel.setSearchQuery(newText)
                activity.fetchCourses(true)
            }
        }
    }

}
