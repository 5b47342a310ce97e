/*
 * Shows one batch and its students, fetching them again on every resume from the
 * "PARAM_BATCH_CODE" extra. Each successful answer sets the title, subject and student list, then
 * opens the screen that a link's tab extra names, once only, since the extra is removed. The
 * options menu has three fixed items, plus one item per entry of batchScreens(), whose ids are
 * Menu.FIRST plus the entry's index. The intents are rebuilt when an item is picked, so they carry
 * the latest batch details.
 */
package co.valmera.app.ui.tutor.batchdetails

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus

/**
 * One of the tutor's batches (extra "PARAM_BATCH_CODE"): its name, subject and students; a link's tab
 * (extra "PARAM_BATCH_TAB_NAME") opens on its screen.
 */
class BatchDetailsActivity : BaseActivity() {

    private lateinit var viewModel: BatchDetailsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_batch_details)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        viewModel = ViewModelProvider(this, viewModelFactory)[BatchDetailsViewModel::class.java]
        val progress = findViewById<ProgressBar>(R.id.pb_batch_details)
        val subject = findViewById<TextView>(R.id.tv_batch_details_subject)
        val empty = findViewById<TextView>(R.id.tv_batch_details_no_students)
        val students = findViewById<ListView>(R.id.lv_batch_details_students)

        // Driven by fetchDetails in onResume; the progress bar shows only while loading.
        viewModel.detailsLiveData.observe(this) { resource ->
            progress.visibility = if (resource.status == ResourceStatus.LOADING) View.VISIBLE else View.GONE
            when (resource.status) {
                ResourceStatus.SUCCESS -> {
                    // A success without data leaves the screen as it was.
                    val details = resource.data ?: return@observe
                    title = details.batch.batchName
                    subject.text = getString(R.string.batch_details_subject, details.batch.subject.orEmpty())
                    // The subject line is hidden when it is null or empty.
                    subject.visibility = if (details.batch.subject.isNullOrEmpty()) View.GONE else View.VISIBLE
                    // A student with no name shows as an empty row.
                    students.adapter = ArrayAdapter(
                        this, android.R.layout.simple_list_item_1, details.students.map { it.name.orEmpty() }
                    )
                    empty.visibility = if (details.students.isEmpty()) View.VISIBLE else View.GONE
                    // Called after each success, but acts only on the first, as it removes the
                    // extra.
                    openNamedTab()
                }
                ResourceStatus.ERROR -> showErrorMessage(resource.error?.localizedMessage)
                else -> {}
            }
        }
    }

    /** The batch is fetched each time the tutor comes to it, so students added from its menu show. */
    override fun onResume() {
        super.onResume()
        // Fetched on each resume, so every return to the screen sends a new request.
        viewModel.fetchDetails(intent.getStringExtra("PARAM_BATCH_CODE"))
    }

    /** The tab a link named (extra "PARAM_BATCH_TAB_NAME"), opened once the batch is in: its join requests or its tests. */
    private fun openNamedTab() {
        val tab = intent.getStringExtra("PARAM_BATCH_TAB_NAME")
        // Removed so that the next resume's success does not open the screen again.
        intent.removeExtra("PARAM_BATCH_TAB_NAME")
        // Join requests for StudentsFragment.TAB_NAME, tests for "BatchDetailsTestsFragment"; any
        // other name, or none, opens nothing.
        val screen = when (tab) {
            co.valmera.app.ui.tutor.batchdetails.students.StudentsFragment.TAB_NAME -> R.string.join_requests
            "BatchDetailsTestsFragment" -> R.string.student_tests_title
            else -> return
        }
        // Both titles are in batchScreens(), so first() finds a match.
        startActivity(batchScreens().first { it.first == screen }.second)
    }

    /** The batch's other screens by their menu titles, each with the extras its code reads. */
    private fun batchScreens(): List<Pair<Int, Intent>> {
        val code = intent.getStringExtra("PARAM_BATCH_CODE")
        // Before details arrive, a BatchInfo with only the code is used: the name and subject are
        // null, and both ids are -1.
        val batch = viewModel.detailsLiveData.value?.data?.batch ?: BatchInfo(code)
        // A copy of the batch for the duplicate screen, filled with its code, name and subject.
        val copy = co.valmera.app.data.model.base.BatchBaseModel().apply { batchCode = code; name = batch.batchName; subject = batch.subject }
        // Every screen but duplicate gets the code, name, batch id and owner id.
        fun open(screen: Class<*>) = Intent(this, screen).putExtra("PARAM_BATCH_CODE", code).putExtra("PARAM_BATCH_NAME", batch.batchName)
            .putExtra("PARAM_BATCH_ID", batch.batchId).putExtra("PARAM_BATCH_OWNER_ID", batch.ownerId)
        // Menu ids come from this order, so menu and selection stay in step only while both build
        // the list here.
        return listOf(
            R.string.batch_timing_title to open(co.valmera.app.ui.tutor.batchTimings.BatchTimingActivity::class.java).putExtra("PARAM_HAS_EDIT_PERM", 1),
            R.string.join_requests to open(co.valmera.app.ui.tutor.batchdetails.students.RequestedStudentsActivity::class.java),
            R.string.add_from_contacts to open(co.valmera.app.ui.tutor.batchdetails.students.addstudent.addfromcontacts.AddStudentFromContactsActivity::class.java),
            R.string.add_manually to open(co.valmera.app.ui.tutor.batchdetails.students.addstudent.addmanually.AddContactManuallyActivity::class.java).putExtra("param_add_type", 4),
            R.string.student_tests_title to open(co.valmera.app.ui.student.tests.BatchTestsActivity::class.java),
            R.string.duplicate_batch to Intent(this, co.valmera.app.ui.tutor.createbatch.CreateBatchActivity::class.java).putExtra("param_batch_details", copy),
            R.string.settings to open(co.valmera.app.ui.common.videostore.batchdetail.settings.OnlineBatchSettingsActivity::class.java)
        )
    }

    /**
     * The tutor marks today's class of the batch (MarkAttendanceActivity) or announces something to
     * it (SendNoticeActivity), or reviews its homework (BatchHomeworkActivity); the other items open
     * batchScreens().
     */
    override fun onCreateOptionsMenu(menu: android.view.Menu): Boolean {
        // Fixed items with their own R.id values, handled first in onOptionsItemSelected.
        menu.add(0, R.id.option_1, 0, R.string.attendance_title)
        menu.add(0, R.id.option_send_notice, 0, R.string.announcements)
        menu.add(0, R.id.option_homework, 0, R.string.batch_homework_title)
        // Ids start at Menu.FIRST (1): join requests, second in the list, gets id 2.
        batchScreens().forEachIndexed { index, (title, _) -> menu.add(0, android.view.Menu.FIRST + index, 0, title) }
        return true
    }

    /**
     * An id outside the list goes to the base handler; otherwise the intent is built anew from the
     * current details.
     */
    override fun onOptionsItemSelected(item: android.view.MenuItem): Boolean {
        val code = intent.getStringExtra("PARAM_BATCH_CODE")
        when (item.itemId) {
            R.id.option_1 -> startActivity(co.valmera.app.ui.tutor.attendance.mark.MarkAttendanceActivity.createIntent(this, code))
            R.id.option_send_notice -> startActivity(co.valmera.app.ui.tutor.batchdetails.announcements.SendNoticeActivity.createIntent(this, code))
            R.id.option_homework -> startActivity(co.valmera.app.ui.tutor.batchdetails.homework.BatchHomeworkActivity.createIntent(this, code))
            else -> startActivity(batchScreens().getOrNull(item.itemId - android.view.Menu.FIRST)?.second ?: return super.onOptionsItemSelected(item))
        }
        // Every handled item is reported as consumed.
        return true
    }

    /**
     * Up closes the screen instead of going to a parent.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
