/*
 * Turns a batch's homeworks into two views. One is a flat list of submission rows. The other is an
 * options menu with one approve item per homework. Both are rebuilt each time the presenter
 * delivers assignments. Both child screens are started under the same request code, and an OK
 * result from either one fetches the homeworks again.
 */
package co.valmera.app.ui.tutor.batchdetails.homework

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.model.homework.AssignmentStudentDetail
import co.valmera.app.data.model.homework.HomeworkAssignment
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.batchdetails.homework.selectStudent.SelectHomeworkStudentActivity
import co.valmera.app.ui.tutor.batchdetails.homework.studenthw.HomeworkStudentPresenter
import co.valmera.app.ui.tutor.batchdetails.homework.studenthw.HomeworkStudentView
import co.valmera.app.ui.tutor.batchdetails.homework.studenthw.StudentHwActivity
import javax.inject.Inject

/**
 * A batch's homeworks (extra "PARAM_BATCH_CODE"), a row for each student's submission with its
 * status; a row opens the student's homework (StudentHwActivity), a homework's menu item approves
 * its submissions (SelectHomeworkStudentActivity), and the list reloads when either saved something.
 */
class BatchHomeworkActivity : BaseActivity(), HomeworkStudentView {

    /**
     * It must be injected before onAttach and before any fetch, so that results reach this view.
     */
    @Inject
    lateinit var presenter: HomeworkStudentPresenter<HomeworkStudentView>

    /**
     * Holds one entry per submission, in server order, so a list position maps straight to its
     * homework and submission.
     */
    private val rows = ArrayList<Pair<HomeworkAssignment, AssignmentStudentDetail>>()
    /**
     * Backs the options menu: an item's id is Menu.FIRST plus an index into this list.
     */
    private val homeworks = ArrayList<HomeworkAssignment>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_batch_homework)
        setTitle(R.string.batch_homework_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        getActivityComponent().inject(this)
        presenter.onAttach(this)
        findViewById<ListView>(R.id.lv_batch_homework).setOnItemClickListener { _, _, position, _ ->
            val (homework, submission) = rows[position]
            startActivityForResult(
                Intent(this, StudentHwActivity::class.java).putExtra("PARAM_STUDENT_HW_ID", submission.id)
                    .putExtra("PARAM_HW_ID", homework.id).putExtra("PARAM_BATCH_ID", homework.batchId),
                REQUEST_STUDENT_HW
            )
        }
        // A missing batch code extra is sent as an empty string.
        presenter.fetchAssignment(intent.getStringExtra("PARAM_BATCH_CODE").orEmpty())
    }

    override fun onAssignmentsLoaded(assignments: ArrayList<HomeworkAssignment>) {
        rows.clear()
        homeworks.clear()
        homeworks.addAll(assignments)
        // Rebuilds the menu from the new homeworks. Before the first load the menu has no approve
        // items.
        invalidateOptionsMenu()
        // A homework without submissions adds no row. For example, homeworks with 3 and 0
        // submissions give 3 rows.
        assignments.forEach { homework -> homework.submissions.orEmpty().forEach { rows.add(homework to it) } }
        findViewById<ListView>(R.id.lv_batch_homework).adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, rows.map { (homework, submission) ->
            getString(R.string.batch_homework_row, homework.title, submission.studentName, submission.statusValueToShow)
        })
        // The empty message shows when there are no submission rows, even if homeworks exist.
        findViewById<TextView>(R.id.tv_batch_homework_empty).visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
    }

    /** One item for each homework: approve its submissions (SelectHomeworkStudentActivity). */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // For example, the third homework gets the id Menu.FIRST + 2, which onOptionsItemSelected
        // maps back to index 2.
        homeworks.forEachIndexed { index, homework -> menu.add(0, Menu.FIRST + index, 0, getString(R.string.batch_homework_approve, homework.title)) }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Ids that are not a homework index, such as the up button, fall through to the default
        // handling.
        val homework = homeworks.getOrNull(item.itemId - Menu.FIRST) ?: return super.onOptionsItemSelected(item)
        startActivityForResult(
            Intent(this, SelectHomeworkStudentActivity::class.java).putExtra("EXTRA_HOMEWORK_ID", homework.id)
                .putExtra("EXTRA_IS_APPROVE", true).putExtra("EXTRA_TOTAL_STUDENTS_COUNT", homework.submissions.orEmpty().size),
            REQUEST_STUDENT_HW
        )
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result reloads the list. A cancelled child screen leaves it as it is.
        if (requestCode == REQUEST_STUDENT_HW && resultCode == RESULT_OK) {
            presenter.fetchAssignment(intent.getStringExtra("PARAM_BATCH_CODE").orEmpty())
        }
    }

    /**
     * These single-submission callbacks have nothing to update on this list screen.
     */
    override fun studentDetailLoaded(studentHomework: AssignmentStudentDetail?) {}

    override fun onStatusSaved() {}

    override fun onSaveSuccess() {}

    override fun onDestroy() {
        // Detaching disposes any pending request, so no result arrives after the activity is gone.
        presenter.detachView()
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        /**
         * This code is shared by the row screen and the approve screen.
         */
        private const val REQUEST_STUDENT_HW = 1020

        fun createIntent(context: Context, batchCode: String?): Intent =
            Intent(context, BatchHomeworkActivity::class.java).putExtra("PARAM_BATCH_CODE", batchCode)
    }
}
