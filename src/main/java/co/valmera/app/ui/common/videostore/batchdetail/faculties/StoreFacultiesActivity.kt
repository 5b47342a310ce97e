/*
 * Shows a course's faculty list with paging, a delayed search, a bottom sheet for adding faculty
 * from recommendations or contacts, and confirm dialogs for removal. onCreate wires the views and
 * then the observers, and every load goes through the view model's fetchFaculties with the course
 * id. Results arrive on allFacultiesLiveData and are drawn by updateFacultiesUi. Adding, removing,
 * a server message and a return from the contacts screen all end in a refreshing fetch (true),
 * which clears the cached permission and recommendation data. Back navigation reports RESULT_OK
 * once any refreshed result has been shown.
 */
package co.valmera.app.ui.common.videostore.batchdetail.faculties

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.contact.ContactModel
import co.valmera.app.data.model.videostore.overview.faculty.AllFacultiesModel
import co.valmera.app.data.model.videostore.overview.faculty.FacultiesInfoModel
import co.valmera.app.data.model.videostore.overview.faculty.FacultyAddedResponseModel
import co.valmera.app.data.model.videostore.overview.faculty.FacultyPermissionModel
import co.valmera.app.data.model.videostore.overview.faculty.RecommendedFacultyModel
import co.valmera.app.data.model.videostore.overview.faculty.UpdateFacultyModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.videostore.batchdetail.faculties.permissions.StoreFacultyPermissionActivity
import co.valmera.app.ui.tutor.batchdetails.students.addstudent.addfromcontacts.AddStudentFromContactsActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialog
import co.valmera.app.ui.common.videostore.adapters.faculties.RecommendedFacultiesAdapter
import co.valmera.app.ui.common.videostore.adapters.faculties.StoreFacultiesAdapter
import co.valmera.app.ui.common.videostore.viewmodel.StoreFacultiesViewModel
import kotlinx.android.synthetic.main.activity_store_faculties.*
import java.util.Timer
import java.util.TimerTask

class StoreFacultiesActivity : BaseActivity(), StoreFacultiesAdapter.Listener, RecommendedFacultiesAdapter.Listener {

    companion object {
        const val RC_ADD_FACULTY = 111
        const val PARAM_ADD_FACULTY = "param_add_faculty"
        const val PARAM_FACULTY_PERMISSION = "param_faculty_permission"
    }

    /**
     * Set to true by every refreshed result, including the ones caused by searching or clearing
     * the search, and never reset, so onBackPressed returns RESULT_OK after any of them.
     */
    private var facultyChanged: Boolean = false
    /**
     * Read only when a SUCCESS arrives. LiveData delivers to observers only after the activity has
     * started, so assigning this at the end of onCreate still happens before the first delivery.
     */
    private var openAddFacultyOnStart = false
    private lateinit var viewModel: StoreFacultiesViewModel
    private lateinit var storeFacultiesAdapter: StoreFacultiesAdapter
    private var recommendedFacultiesAdapter: RecommendedFacultiesAdapter? = null
    /**
     * Null until the first result carries one, and set back to null on every refresh so the next
     * result replaces it.
     */
    private var facultyPermissionModel: FacultyPermissionModel? = null
    private var bottomSheetDialog: BottomSheetDialog? = null
    private var bottomSheetView: View? = null
    /**
     * Cache shown in the bottom sheet. It is filled only while empty, so later pages don't append
     * duplicates, and it is cleared on refresh.
     */
    private var recommendedFaculties: ArrayList<RecommendedFacultyModel> = ArrayList()

    /**
     * Stays -1 when the launching intent has no course id extra.
     */
    private var courseId: Int = -1
    /**
     * A cancelled Timer can't take new tasks, so each keystroke cancels the old timer and builds a
     * new one.
     */
    private var searchTimer = Timer()
    /**
     * Created with the activity on the main thread, so posted work runs on the UI thread.
     */
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_faculties)

        setupViewModel()
        setupToolbar()

        // Must be read before setupRecyclerView, because that method issues the first fetch with
        // this id.
        courseId = intent.getIntExtra("param_course_id", -1)
        tv_view_faculty_permission.setOnClickListener {
            val intent = Intent(this, StoreFacultyPermissionActivity::class.java)
            // May pass null if the user taps before the first result with permission data has
            // arrived.
            intent.putExtra(StoreFacultiesActivity.PARAM_FACULTY_PERMISSION, facultyPermissionModel)
            startActivity(intent)
        }
        setupBottomSheet()
        setupSearch()
        setupRecyclerView()
        observeAllFaculties()
        observeAddFaculty()
        observeMessages()
        if (intent.hasExtra(PARAM_ADD_FACULTY)) {
            openAddFacultyOnStart = intent.getBooleanExtra(PARAM_ADD_FACULTY, false)
        }
    }

    private fun setupViewModel() {
        // The injection supplies viewModelFactory, so it has to run before the ViewModelProvider
        // call.
        activityComponent?.inject(this)
        viewModel = ViewModelProvider(this, viewModelFactory).get(StoreFacultiesViewModel::class.java)
    }

    private fun setupToolbar() {
        val toolbar = toolbar_store_faculties
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.store_faculties)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        toolbar.setNavigationOnClickListener {
           onBackPressed()
        }
    }

    private fun setupRecyclerView() {
        rv_store_faculties.layoutManager = LinearLayoutManager(this)
        rv_store_faculties.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        storeFacultiesAdapter = StoreFacultiesAdapter(ArrayList(), this)
        rv_store_faculties?.adapter = storeFacultiesAdapter

        // The first page is requested with false, which comes back as isRefreshed false in
        // updateFacultiesUi.
        viewModel.fetchFaculties(false, courseId)

        // Loads the next page once the list is scrolled to the bottom
        rv_store_faculties.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // canScrollVertically(1) is false only at the bottom edge. Checking for the idle
                // state makes a fling trigger one request, not one per scroll step.
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // The loading check stops duplicate page requests while one is in flight, and
                    // hasMoreData stops requests after the last page.
                    if (!viewModel.isLoading() && viewModel.hasMoreData()) {
                        viewModel.fetchFaculties(false, courseId)
                    }
                }
            }
        })
    }

    private fun setupSearch() {
        val searchPlate = search_view.findViewById<View>(R.id.search_plate)
        // Replaces the default underline background of the query plate with white.
        searchPlate.setBackgroundColor(resources.getColor(R.color.white))

        // Both containers expand the search view and hide the placeholder label, so a tap anywhere
        // in the search area opens it.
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

        this.search_view.setOnSearchClickListener {
            tv_search.visibility = View.GONE
        }

        search_view.setOnQueryTextFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                // Holds the current query text. The view collapses and the placeholder comes back
                // only when the field loses focus with nothing typed.
                val cancelBtn = search_view.query.toString()
                if (cancelBtn.isEmpty()) {
                    search_view.onActionViewCollapsed()
                    tv_search.visibility = View.VISIBLE
                }
            }
        }

        search_view.setOnQueryTextListener(object : androidx.appcompat.widget.SearchView.OnQueryTextListener {

            // Returning false leaves submit to the SearchView's default handling, because
            // searching already runs on text change.
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Clearing the text reloads the full list at once. The width check skips this when
                // the view has no width, so an empty-text callback then doesn't cause a reload.
                if (TextUtils.isEmpty(newText)) {
                    searchTimer.cancel()
                    if (search_view.width > 0) {
                        viewModel.setSearchQuery(null)
                        viewModel.fetchFaculties(true, courseId)
                    }
                } else {
                    // Restarts the delay so the search only runs after typing pauses
                    searchTimer.cancel()
                    searchTimer = Timer()
                    // For example, if "a" is typed at 0 ms and "ab" at 200 ms, the first task is
                    // cancelled and only "ab" is searched, at 700 ms.
                    searchTimer.schedule(SearchFacultyTask(this@StoreFacultiesActivity, newText), 500L)
                }
                return true
            }
        })
    }

    /**
     * run executes on the Timer's background thread, so the view model calls are posted to the
     * activity's main-thread handler.
     */
    private class SearchFacultyTask(private val activity: StoreFacultiesActivity, private val newText: String) : TimerTask() {

        override fun run() {
            activity.handler.post {
                activity.viewModel.setSearchQuery(newText)
                activity.viewModel.fetchFaculties(true, activity.courseId)
            }
        }
    }

    private fun observeAllFaculties() {
        viewModel.allFacultiesLiveData().observe(this, Observer {
            when(it.status) {
                ResourceStatus.LOADING -> showLoading()
                ResourceStatus.ERROR -> hideLoading()
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    // data is a pair whose first value is the refresh flag and whose second is the
                    // page model. A SUCCESS with null data throws here.
                    updateFacultiesUi(it.data?.first!!, it.data!!.second)
                    if (openAddFacultyOnStart) {
                        // Opens the add-faculty sheet once, after the first successful load, so
                        // the recommendations are already cached.
                        tv_add_faculty.performClick()
                        openAddFacultyOnStart = false
                    }
                    // The add button is visible only when hasMoreData is false, that is, once the
                    // last page has been loaded.
                    tv_add_faculty.visibility = ViewUtils.toVisibility(viewModel.hasMoreData().not())
                }
            }
        })
    }

    private fun updateFacultiesUi(isRefreshed: Boolean, model: AllFacultiesModel) {
        // Clears the loading flag that the scroll listener checks, so the next page can be
        // requested.
        viewModel.setLoading(false)

        if (isRefreshed) {
            facultyChanged = true
            facultyPermissionModel = null
            recommendedFaculties.clear()
        }

        // The header texts are taken from the first result that fills them and are not overwritten
        // by later pages.
        if (tv_faculties_course.text.isEmpty()) {
            tv_faculties_course.text = model.facultiesModel?.text
        }

        if (tv_view_faculty_permission.text.isEmpty()) {
            tv_view_faculty_permission.text = model.facultyPermissionModel?.text
        }

        if (facultyPermissionModel == null && model.facultyPermissionModel != null) {
            facultyPermissionModel = model.facultyPermissionModel
        }

        if (recommendedFaculties.isEmpty() && model.recommendedFacultiesList != null) {
            recommendedFaculties.addAll(model.recommendedFacultiesList!!)
        }

        model.facultiesModel?.facultiesInfoList?.let {
            // The refresh flag is passed on to the adapter, so refreshed and paged results reach
            // it the same way.
            storeFacultiesAdapter.setFaculties(isRefreshed, it)
        }
    }

    private fun showMessageAndReload(message: String) {
        showMessage(message)
        // Used for messageLiveData successes: the message is shown, then the list reloads from the
        // first page.
        viewModel.fetchFaculties(true, courseId)
    }

    private fun setupBottomSheet() {
        // The sheet and its horizontal recommendations list are built once in onCreate and reused
        // every time the add button is tapped.
        bottomSheetDialog = BottomSheetDialog(this)
        bottomSheetView = layoutInflater.inflate(R.layout.layout_bottomsheet_add_faculty, null)
        bottomSheetDialog?.setContentView(bottomSheetView!!)
        val rvRecommendedFaculties = bottomSheetView?.findViewById<RecyclerView>(R.id.rv_recommended_faculties)
        rvRecommendedFaculties?.isNestedScrollingEnabled = false
        rvRecommendedFaculties?.setHasFixedSize(true)
        rvRecommendedFaculties?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        recommendedFacultiesAdapter = RecommendedFacultiesAdapter(ArrayList(), this)
        rvRecommendedFaculties?.adapter = recommendedFacultiesAdapter
        bottomSheetView?.findViewById<TextView>(R.id.tv_add_from_contacts)?.setOnClickListener {
            bottomSheetDialog?.dismiss()
            // The course id is read from the intent again, which gives the same value as courseId.
            // The result comes back through onActivityResult with RC_ADD_FACULTY.
            startActivityForResult(Intent(this, AddStudentFromContactsActivity::class.java)
                    .putExtra("param_course_id", intent.getIntExtra("param_course_id", -1))
                    .putExtra("PARAM_ADD_FACULTY", true), RC_ADD_FACULTY)
        }
        bottomSheetView?.findViewById<TextView>(R.id.tv_cancel_faculty_contacts)?.setOnClickListener {
            bottomSheetDialog?.dismiss()
        }

        tv_add_faculty.setOnClickListener {
            bottomSheetDialog?.show()
            // Rebinds the adapter to the cached list each time the sheet opens, so it shows the
            // recommendations from the latest refresh.
            updateRecommendedFaculties(recommendedFaculties)
        }
    }

    private fun updateRecommendedFaculties(list: ArrayList<RecommendedFacultyModel>) {
        recommendedFacultiesAdapter?.setFaculties(list)
    }

    override fun onAddRecommendedFaculty(recommendedFacultyModel: RecommendedFacultyModel) {
        // Turns the chosen recommendation into a single-entry contact list holding its name and
        // mobile, the form addFaculty takes.
        val contacts = ArrayList<ContactModel>()
        val contactModel = ContactModel()
        contactModel.name = recommendedFacultyModel.name.orEmpty()
        contactModel.mobile = recommendedFacultyModel.mobile.orEmpty()
        contacts.add(contactModel)

        val dialog = ConfirmDialog(this, 3, R.drawable.ic_publish_dialog,
                getString(R.string.add_faculty_confirmation),
                getString(R.string.add_faculty_msg), getString(R.string.yes_please),
                object : ConfirmDialog.ConfirmDialogListener {
                    override fun onPositiveClick(from: Int) {
                        // The result comes back on addFacultyLiveData, where showFacultyAdded
                        // shows the message and refreshes the list.
                        viewModel.addFaculty(courseId, contacts)
                        dismissBottomSheet()
                    }

                    override fun onNegativeClick(from: Int) {

                    }
                },
                true, getString(R.string.cancel))
        dialog.show()
    }

    private fun dismissBottomSheet() {
        bottomSheetDialog?.dismiss()
    }

    private fun observeAddFaculty() {
        viewModel.addFacultyLiveData().observe(this, Observer {
            when(it.status) {
                ResourceStatus.LOADING -> showLoading()
                ResourceStatus.ERROR -> hideLoading()
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    showFacultyAdded(it.data!!)
                }
            }
        })
    }

    private fun showFacultyAdded(model: FacultyAddedResponseModel) {
        showMessage(model.message)
        // Refreshes from the first page, so the new faculty and the reset recommendations and
        // permissions are loaded.
        viewModel.fetchFaculties(true, courseId)
    }

    private fun observeMessages() {
        viewModel.messageLiveData().observe(this, Observer {
            when(it.status) {
                ResourceStatus.LOADING -> showLoading()
                ResourceStatus.ERROR -> hideLoading()
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    showMessageAndReload(it.data!!)
                }
            }
        })
    }

    override fun onRemoveFacultyClick(facultiesInfoModel: FacultiesInfoModel, position: Int) {
        val dialog = ConfirmDialog(this, 1, R.drawable.ic_delete_dialog,
                getString(R.string.remove_confirmation), getString(R.string.remove_tutor_from_faculty),
                getString(R.string.yes_remove),
                RemoveFacultyClickListener(facultiesInfoModel, this),
                true,
                getString(R.string.cancel))
        // Can't be dismissed by tapping outside; only the dialog's buttons close it.
        dialog.setCancelable(false)
        if (!dialog.isShowing) {
            dialog.show()
        }
    }

    /**
     * A nested listener that holds the activity so the positive click can reach the view model and
     * the course id.
     */
    private class RemoveFacultyClickListener(private val model: FacultiesInfoModel, private val activity: StoreFacultiesActivity) : ConfirmDialog.ConfirmDialogListener {

        override fun onNegativeClick(from: Int) {

        }

        override fun onPositiveClick(from: Int) {
            val list = ArrayList<UpdateFacultyModel>()
            // Throws if the faculty model has no id. The request carries that single faculty id.
            list.add(UpdateFacultyModel(model.id!!, 0))
            // The outcome is expected on messageLiveData, whose success handler shows the message
            // and reloads.
            activity.viewModel.removeFaculty(activity.courseId, list)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Refreshes only when the contacts screen reports RESULT_OK for this request code. A
        // cancel leaves the list as it is.
        if (requestCode == RC_ADD_FACULTY && resultCode == Activity.RESULT_OK) {
            viewModel.fetchFaculties(true, courseId)
        }
    }

    override fun onBackPressed() {
        // Returns RESULT_OK so the caller knows the list changed. Otherwise default back handling
        // runs and no result is set.
        if (facultyChanged) {
            setResult(Activity.RESULT_OK)
            finish()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        searchTimer.cancel()
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        val id = menuItem.itemId

        if (id == android.R.id.home) {
            // Finishes without setting a result, then passes the item to the default handling.
            finish()
        }
        return super.onOptionsItemSelected(menuItem)
    }
}
