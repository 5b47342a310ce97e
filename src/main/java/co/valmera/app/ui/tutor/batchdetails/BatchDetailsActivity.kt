package co.valmera.app.ui.tutor.batchdetails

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

/** One of the tutor's batches (extra "PARAM_BATCH_CODE"): its name, subject and students. */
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

        viewModel.detailsLiveData.observe(this) { resource ->
            progress.visibility = if (resource.status == ResourceStatus.LOADING) View.VISIBLE else View.GONE
            when (resource.status) {
                ResourceStatus.SUCCESS -> {
                    val details = resource.data ?: return@observe
                    title = details.batch.batchName
                    subject.text = getString(R.string.batch_details_subject, details.batch.subject.orEmpty())
                    subject.visibility = if (details.batch.subject.isNullOrEmpty()) View.GONE else View.VISIBLE
                    students.adapter = ArrayAdapter(
                        this, android.R.layout.simple_list_item_1, details.students.map { it.name.orEmpty() }
                    )
                    empty.visibility = if (details.students.isEmpty()) View.VISIBLE else View.GONE
                }
                ResourceStatus.ERROR -> showErrorMessage(resource.error?.localizedMessage)
                else -> {}
            }
        }
        if (viewModel.detailsLiveData.value == null) viewModel.fetchDetails(intent.getStringExtra("PARAM_BATCH_CODE"))
    }

    /** The tutor marks today's class of the batch (MarkAttendanceActivity) or announces something to it (SendNoticeActivity), or reviews its homework (BatchHomeworkActivity). */
    override fun onCreateOptionsMenu(menu: android.view.Menu): Boolean {
        menu.add(0, R.id.option_1, 0, R.string.attendance_title)
        menu.add(0, R.id.option_send_notice, 0, R.string.announcements)
        menu.add(0, R.id.option_homework, 0, R.string.batch_homework_title)
        return true
    }

    override fun onOptionsItemSelected(item: android.view.MenuItem): Boolean {
        val code = intent.getStringExtra("PARAM_BATCH_CODE")
        when (item.itemId) {
            R.id.option_1 -> startActivity(co.valmera.app.ui.tutor.attendance.mark.MarkAttendanceActivity.createIntent(this, code))
            R.id.option_send_notice -> startActivity(co.valmera.app.ui.tutor.batchdetails.announcements.SendNoticeActivity.createIntent(this, code))
            R.id.option_homework -> startActivity(co.valmera.app.ui.tutor.batchdetails.homework.BatchHomeworkActivity.createIntent(this, code))
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
