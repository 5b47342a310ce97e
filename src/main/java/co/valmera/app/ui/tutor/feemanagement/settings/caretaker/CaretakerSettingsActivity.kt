/*
 * Observes CaretakerSettingsViewModel and rebuilds a plain list on each success, one line per
 * assignee. The progress bar shows only while loading, and the empty message shows when there are
 * no assignees. The fetch runs only when the LiveData has no value yet, so a ViewModel kept across
 * a configuration change reuses its last result. Errors are shown with the throwable's localized
 * message.
 */
package co.valmera.app.ui.tutor.feemanagement.settings.caretaker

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

/** The caretakers of the tutor's enquiries ("PARAM_VIEW_TYPE" 102): each one's name and mobile. */
class CaretakerSettingsActivity : BaseActivity() {

    private lateinit var viewModel: CaretakerSettingsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shell_list)
        setTitle(R.string.enquiry_caretakers)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        viewModel = ViewModelProvider(this, viewModelFactory)[CaretakerSettingsViewModel::class.java]
        val progress = findViewById<ProgressBar>(R.id.pb_shell_list)
        val empty = findViewById<TextView>(R.id.tv_shell_list_empty)
        empty.setText(R.string.enquiry_no_caretakers)
        val list = findViewById<ListView>(R.id.lv_shell_list)
        viewModel.caretakersLiveData.observe(this) { resource ->
            progress.visibility = if (resource.status == ResourceStatus.LOADING) View.VISIBLE else View.GONE
            when (resource.status) {
                ResourceStatus.SUCCESS -> {
                    // A missing response or assignee list is treated as empty, which shows the
                    // empty message.
                    val caretakers = resource.data?.assignees.orEmpty()
                    list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
                        caretakers.map { listOfNotNull(it.name, it.mobile).joinToString(" · ") })
                    empty.visibility = if (caretakers.isEmpty()) View.VISIBLE else View.GONE
                }
                ResourceStatus.ERROR -> showErrorMessage(resource.error?.localizedMessage)
                else -> {}
            }
        }
        if (viewModel.caretakersLiveData.value == null) viewModel.fetchCaretakers()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
