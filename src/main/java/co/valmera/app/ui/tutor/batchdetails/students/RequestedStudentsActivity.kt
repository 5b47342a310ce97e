/*
 * Hosts a StudentsFragment that lists pending join requests for either a batch or a course, with a
 * search box and an accept-all action. onCreate reads the intent extras and forces the filter to
 * REQUESTED, then builds the fragment, and the fragment reports back through
 * StudentsFragmentListener (premium flag, accept-all visibility, request count). Typing in the
 * search box restarts a 500 ms Timer, whose task hops back to the main thread through a Handler to
 * set the presenter's search text and reload. onDestroy cancels the timer and clears the handler
 * so no pending search runs after the screen is gone. Accept-all asks for confirmation, then finds
 * the fragment by its tag and calls acceptAllRequests.
 */
package co.valmera.app.ui.tutor.batchdetails.students

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.SearchView
import co.valmera.app.R
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialog
import co.valmera.app.utils.AppConstants
import kotlinx.android.synthetic.main.activity_requested_student.*
import java.util.Timer
import java.util.TimerTask

class RequestedStudentsActivity : BaseActivity(), StudentsFragment.StudentsFragmentListener {

    companion object

    private var isOnlineBatch: Boolean = false
    private var courseId: Int = 0
    private var isOnlineCourse: Boolean = false
    private var isBatchPremium: Boolean = false
    private var coownerSettings: BatchCoownerSettings? = null

    private lateinit var studentsFragment: StudentsFragment

    private var batchCode: String? = null
    private var batchName: String? = null
    private var batchShareMessage: String? = null
    private var batchId: Int = 0
    private var batchOwnerId: Int = 0
    /**
     * The CURRENT default is always overwritten with REQUESTED in onCreate before the fragment
     * reads it.
     */
    private var filterType: String? = AppConstants.StudentStatus.CURRENT.value
    /**
     * A cancelled java.util.Timer cannot schedule again, so each keystroke replaces it with a new
     * instance.
     */
    private var searchTimer = Timer()
    /**
     * Created with the constructing thread's looper and used to move Timer callbacks back onto the
     * UI thread.
     */
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_requested_student)
        setSupportActionBar(this.toolbar)
        this.batchCode = this.intent.getStringExtra("PARAM_BATCH_CODE")
        this.batchName = this.intent.getStringExtra("PARAM_BATCH_NAME")
        this.batchShareMessage = this.intent.getStringExtra("PARAM_BATCH_SHARE_MESSAGE")
        // -1 marks a missing batch id; setupFragment then builds the course variant of the
        // fragment.
        this.batchId = this.intent.getIntExtra("PARAM_BATCH_ID", -1)
        this.batchOwnerId = this.intent.getIntExtra("PARAM_BATCH_OWNER_ID", -1)
        this.isOnlineBatch = this.intent.getBooleanExtra("PARAM_IS_ONLINE_BATCH", false)
        this.coownerSettings = this.intent.getParcelableExtra("param_coowner_settings")
        this.filterType = AppConstants.StudentStatus.REQUESTED.value
        this.courseId = this.intent.getIntExtra("PARAM_COURSE_ID", -1)
        this.isOnlineCourse = this.intent.getBooleanExtra("PARAM_IS_ONLINE_COURSE", false)
        this.isBatchPremium = this.intent.getBooleanExtra("PARAM_IS_BATCH_PREMIUM", false)

        injectDependencies()
        setupFragment()
        tv_accept_all.setOnClickListener {
            showAcceptAllDialog()
        }
    }

    override fun onDestroy() {
        searchTimer.cancel()
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    fun injectDependencies() {
        getActivityComponent().inject(this)
    }

    fun setupSearchView() {

        // Gets the SearchView's internal search plate by its AppCompat id and paints its
        // background white.
        val closeButton: View = search_view.findViewById(androidx.appcompat.R.id.search_plate)
        closeButton.setBackgroundColor(resources.getColor(R.color.white))

        search_view.setOnSearchClickListener {
            tv_search.visibility = View.GONE
        }

        search_view.setOnCloseListener {
            tv_search.visibility = View.VISIBLE
            // Returning false lets the SearchView carry out its default collapse after the label
            // is shown again.
            false
        }

        search_view.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Submitting does nothing extra, because searches already run from text changes.
            override fun onQueryTextSubmit(query: String) = false

            override fun onQueryTextChange(newText: String): Boolean {

                if (newText.isEmpty()) {
                    // Clearing the text resets the search at once, with no delay, but only while
                    // the view has been laid out with a non-zero width.
                    if (search_view.width > 0) {
                        studentsFragment.presenter?.setSearch(null)
                        studentsFragment.loadStudents(true, filterType)
                    }
                } else {
                    // Restart the delay so the search runs only after typing pauses
                    searchTimer.cancel()
                    searchTimer = Timer()
                    searchTimer.schedule(object : TimerTask() {
                        override fun run() {
                            // TimerTask runs on the Timer's background thread, so fragment and
                            // view work is posted to the main-thread handler.
                            handler.post {
                                // newText is captured when the task is scheduled, so only the text
                                // from the last keystroke within 500 ms is searched.
                                studentsFragment.presenter?.setSearch(newText)
                                studentsFragment.loadStudents(
                                    true,
                                    filterType
                                )
                            }
                        }
                    }, 500)
                }
                return true
            }
        })
    }

    fun setupFragment() {

        layout_search.setOnClickListener {
            // Tapping anywhere on the search row expands a collapsed SearchView and hides the
            // placeholder label.
            if (search_view.isIconified) {
                tv_search.visibility = View.GONE
                search_view.isIconified = false
            }
        }

        // The listeners set here use the lateinit studentsFragment only when the text changes
        // later, after it is assigned below.
        setupSearchView()
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        // A valid batch id selects the batch overload; otherwise the course id and course online
        // flag are used.
        this.studentsFragment =
            if (batchId != -1) StudentsFragment.newInstance(
                batchShareMessage,
                batchCode,
                batchName,
                batchId,
                batchOwnerId,
                isOnlineBatch,
                filterType,
                coownerSettings,
                true,
                false,
                true)
            else StudentsFragment.newInstance(this.isOnlineCourse, this.courseId, filterType, coownerSettings, true, false)
        // The tag is how showAcceptAllDialog finds the fragment again.
        fragmentTransaction.replace(R.id.frame_layout, this.studentsFragment, "STUDENTS_FRAGMENT_TAG").addToBackStack("STUDENTS_FRAGMENT_TAG")
        fragmentTransaction.commit()
    }

    override fun isPremium(): Boolean {
        return isBatchPremium
    }

    override fun setAcceptAllVisible(visibility: Boolean) {
        this.tv_accept_all?.visibility = ViewUtils.toVisibility(visibility)
    }

    /**
     * Finishing outright keeps Back from popping the fragment transaction and leaving an empty
     * frame.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun updateJoinRequestCount(joinRequestCount: Int) {
        // For example, a count of 3 formats the counted label with 3, and 0 or less shows the
        // plain label.
        if (joinRequestCount > 0) {
            tv_join_request.text = getString(R.string.join_requests_count, joinRequestCount)
        } else {
            tv_join_request.text = getString(R.string.join_requests)
        }
    }

    override fun onRequestsCleared() {

    }


    fun showAcceptAllDialog() {
        val title = getString(R.string.accept_all_requests)
        val description = getString(R.string.all_students_will_be_added)


        val positiveButton = getString(R.string.accept_all)

        val confirmDialog: Dialog = ConfirmDialog(
            this,
            1,
            R.drawable.ic_alert_dialog,
            title,
            description,
            positiveButton,
            object : ConfirmDialog.ConfirmDialogListener {
                override fun onPositiveClick(type: Int) {
                    // The cast relies on the fragment added under this tag in setupFragment.
                    val fragment = supportFragmentManager.findFragmentByTag("STUDENTS_FRAGMENT_TAG") as StudentsFragment
                    fragment.acceptAllRequests()
                }

                override fun onNegativeClick(type: Int) {

                }
            },
            false,
            "",
            true
        )
        // With cancel disabled, the dialog closes only through its buttons.
        confirmDialog.setCancelable(false)
        if (!confirmDialog.isShowing) confirmDialog.show()
    }

}
