/*
 * Lets a tutor choose the subjects a batch is taught in. It shows every subject as a
 * multiple-choice list, ticks the ones the batch already has, and sends the ticked ids when the
 * tutor saves. Three observers share the local subjects list, whose order matches the list rows,
 * so a row position maps straight to a subject. The batch's own subjects can only be ticked once
 * that list is filled. A successful save returns the batch to the caller and closes the screen.
 */
package co.valmera.app.ui.tutor.createbatch.batchupdate

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.NameId
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.tutor.createtest.SyllabusViewModel

/**
 * A batch's details (extra "param_batch_details"): the subjects it is taught in. Saving answers
 * RESULT_BATCH_UPDATED with the batch.
 */
class UpdateBatchActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_batch)
        setTitle(R.string.update_batch_title)
        // Without the batch extra there is nothing to edit, so the screen closes at once.
        val batch = intent.getParcelableExtra<BatchBaseModel>("param_batch_details") ?: return finish()
        findViewById<TextView>(R.id.tv_update_batch_name).text = batch.name
        val list = findViewById<ListView>(R.id.lv_update_batch_subjects)
        // Multiple choice mode is what lets the save click read each row with isItemChecked.
        list.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        val viewModel = ViewModelProvider(this, viewModelFactory)[SyllabusViewModel::class.java]
        // This list is shared by all three observers and the click listener, and its index i is
        // row i of the adapter.
        var subjects: List<NameId> = emptyList()
        viewModel.subjectsLiveData.observe(this) { resource ->
            if (resource.status == ResourceStatus.SUCCESS) {
                subjects = resource.data
                list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, subjects.map { it.name })
            } else if (resource.status == ResourceStatus.ERROR) showErrorMessage(resource.error?.localizedMessage)
        }
        viewModel.batchSubjectsLiveData.observe(this) { resource ->
            if (resource.status == ResourceStatus.SUCCESS) {
                val taught = resource.data.map { it.id }
                // A row is ticked exactly when its subject id is among the batch's ids. For
                // example, with subjects [id 3, id 5] and taught [5], row 0 is cleared and row 1
                // is ticked. If subjects is still empty, nothing is ticked.
                subjects.forEachIndexed { at, subject -> list.setItemChecked(at, subject.id in taught) }
            }
        }
        viewModel.savedLiveData.observe(this) { resource ->
            when (resource.status) {
                ResourceStatus.LOADING -> showLoading()
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    // The result carries the batch object that came in, not a fresh copy from the
                    // server.
                    setResult(RESULT_BATCH_UPDATED, Intent().putExtra("param_batch_details", batch))
                    finish()
                }
                else -> {
                    hideLoading()
                    showErrorMessage(resource.error?.localizedMessage)
                }
            }
        }
        findViewById<TextView>(R.id.btn_update_batch_save).setOnClickListener {
            // The ids come out in row order, keeping only ticked rows. With rows [3, 5, 8] and
            // rows 0 and 2 ticked, this sends [3, 8].
            val picked = subjects.filterIndexed { at, _ -> list.isItemChecked(at) }.map { it.id }
            // An empty choice never reaches the server; the tutor only gets a message.
            if (picked.isEmpty()) showMessage(R.string.please_select_batch_subject) else viewModel.saveBatchSubjects(batch.batchCode, picked)
        }
        // The ViewModel outlives a recreated activity, so a stored value means the lists are
        // already loaded and need no second fetch.
        if (viewModel.subjectsLiveData.value == null) viewModel.fetchSubjects(batch.batchCode)
    }

    companion object {
        /** The result code the test wizard waits for. */
        const val RESULT_BATCH_UPDATED = 12311
    }
}
