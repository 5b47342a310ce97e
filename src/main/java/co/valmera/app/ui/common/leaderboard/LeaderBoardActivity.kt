/*
 * Shows a batch test's leaderboard as a plain list of formatted rows, reusing the student tests
 * list layout. It reads the test id and row limit from the intent and asks the
 * StudentTestsViewModel for the leaderboard. It redraws on each resource the view model posts: a
 * spinner while loading, the rows on success, an error message on failure.
 */
package co.valmera.app.ui.common.leaderboard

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
import co.valmera.app.ui.student.tests.StudentTestsViewModel
import java.util.Locale

/** A batch test's leaderboard (extras PARAM_BATCH_TEST_ID, PARAM_LIMIT): rank, name and marks. */
class LeaderBoardActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_student_tests_list)
        setTitle(R.string.leaderboard_title)
        val viewModel = ViewModelProvider(this, viewModelFactory)[StudentTestsViewModel::class.java]
        val list = findViewById<ListView>(R.id.lv_student_tests)
        val progress = findViewById<ProgressBar>(R.id.pb_student_tests)
        viewModel.leaderboardLiveData.observe(this) { resource ->
            progress.visibility = if (resource.status == ResourceStatus.LOADING) View.VISIBLE else View.GONE
            when (resource.status) {
                ResourceStatus.SUCCESS -> list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, resource.data.orEmpty().map {
                    // Marks print with two decimals in the device locale, so 7.5 becomes "7.50";
                    // missing marks show as "0.00".
                    getString(R.string.leaderboard_row, it.rank, it.studentName.orEmpty(), String.format(Locale.getDefault(), "%.2f", it.marks ?: 0.0))
                })
                ResourceStatus.ERROR -> showErrorMessage(resource.error?.localizedMessage)
                else -> {}
            }
        }
        findViewById<TextView>(R.id.tv_student_tests_empty).visibility = View.GONE
        // The fetch runs only while the LiveData has no value yet, so after a rotation the
        // ViewModel's earlier result is reused. The limit defaults to 10 rows.
        if (viewModel.leaderboardLiveData.value == null) {
            viewModel.fetchLeaderboard(intent.getIntExtra("PARAM_BATCH_TEST_ID", 0), intent.getIntExtra("PARAM_LIMIT", 10))
        }
    }
}
