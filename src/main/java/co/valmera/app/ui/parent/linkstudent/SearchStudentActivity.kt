/*
 * Lets a parent type a mobile number, shows the student SearchStudentViewModel finds, and links
 * that student on a tap. The screen keeps no state of its own: it renders searchLiveData and
 * linkLiveData, and both observers set the one progress bar from their own status, so the latest
 * emission decides it. A successful link closes the screen with RESULT_OK; Up closes it without
 * setting a result.
 */
package co.valmera.app.ui.parent.linkstudent

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.homeshell.StudentMatch

/** A parent finds a student by mobile number and links them, closing with RESULT_OK; "param_can_go_back" false hides Up. */
class SearchStudentActivity : BaseActivity() {

    private lateinit var viewModel: SearchStudentViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_student)
        setTitle(R.string.shell_search_student_title)
        // Up is shown unless the intent passes false for "param_can_go_back"; a missing extra
        // counts as true.
        supportActionBar?.setDisplayHomeAsUpEnabled(intent.getBooleanExtra("param_can_go_back", true))
        viewModel = ViewModelProvider(this, viewModelFactory)[SearchStudentViewModel::class.java]
        val mobile = findViewById<EditText>(R.id.et_search_student_mobile)
        val search = findViewById<Button>(R.id.btn_search_student)
        val progress = findViewById<ProgressBar>(R.id.pb_search_student)
        val result = findViewById<View>(R.id.ll_search_student_result)
        val name = findViewById<TextView>(R.id.tv_search_student_name)
        val number = findViewById<TextView>(R.id.tv_search_student_mobile)
        val link = findViewById<Button>(R.id.btn_link_student)

        search.setOnClickListener {
            val typed = mobile.text.toString().trim()
            // The number is trimmed first, so input of only spaces gets the prompt and starts no
            // search.
            if (typed.isEmpty()) showToast(R.string.shell_search_student_enter_mobile) else viewModel.search(typed)
        }
        viewModel.searchLiveData.observe(this) { resource ->
            progress.visibility = if (resource.status == ResourceStatus.LOADING) View.VISIBLE else View.GONE
            // The result panel is hidden while loading and on error, so a failed search does not
            // leave the previous student showing.
            result.visibility = if (resource.status == ResourceStatus.SUCCESS) View.VISIBLE else View.GONE
            when (resource.status) {
                ResourceStatus.SUCCESS -> {
                    // A success without data leaves the fields as they were.
                    val student: StudentMatch = resource.data ?: return@observe
                    name.text = student.name
                    number.text = student.mobile
                    // A student already linked gets a disabled button with the linked label.
                    link.isEnabled = !student.linked
                    link.setText(if (student.linked) R.string.shell_search_student_linked else R.string.shell_search_student_link)
                    // Set again on each success, so a tap always links the student of the latest
                    // search.
                    link.setOnClickListener { viewModel.link(student.id) }
                }
                ResourceStatus.ERROR -> showToast(errorText(resource.error))
                else -> {}
            }
        }
        viewModel.linkLiveData.observe(this) { resource ->
            progress.visibility = if (resource.status == ResourceStatus.LOADING) View.VISIBLE else View.GONE
            // Disabled while the link call runs, so a second tap cannot start another link.
            link.isEnabled = resource.status != ResourceStatus.LOADING
            when (resource.status) {
                ResourceStatus.SUCCESS -> {
                    // Uses the name still shown from the search.
                    showToast(getString(R.string.shell_search_student_done, name.text))
                    setResult(RESULT_OK)
                    finish()
                }
                ResourceStatus.ERROR -> showToast(errorText(resource.error))
                else -> {}
            }
        }
    }

    /**
     * Only a RetrofitException's message is shown; any other error, or a null message, gets the
     * generic string.
     */
    private fun errorText(error: Throwable?): String =
        (error as? RetrofitException)?.errorMessage ?: getString(R.string.shell_something_went_wrong)

    override fun onSupportNavigateUp(): Boolean {
        // Finishing here leaves the result at Activity's default RESULT_CANCELED.
        finish()
        return true
    }
}
