/*
 * Lists a batch's test names in a ListView fed by StudentTestsViewModel's testsLiveData. It shows
 * a progress bar while loading and an empty-state text when no tests come back. Tapping a test
 * opens the tutor's screen from tutorIntent or the student's result screen, and both get the
 * tapped test and the shared batch model. That model starts with only the code from the intent and
 * takes its name from the first test. Tutors also get a button that starts CreateTestActivity, and
 * a RESULT_OK return fetches the list again.
 */
package co.valmera.app.ui.student.tests

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.student.testdetails.StudentTestPerformanceActivity
import co.valmera.app.ui.tutor.createtest.CreateTestActivity

/**
 * A batch's tests (extra "PARAM_BATCH_CODE"): for the student or parent a test opens its result
 * (StudentTestPerformanceActivity), for the batch's tutor its marks and stats (TestPerformanceActivity);
 * the tutor also sets new tests (CreateTestActivity).
 */
class BatchTestsActivity : BaseActivity() {

    private lateinit var viewModel: StudentTestsViewModel
    /**
     * One BatchBaseModel goes to every screen started from here, and tutorIntent also writes the
     * owner id and premium flag into it.
     */
    private val batch = BatchBaseModel()
    /** The test wizard; once a test is set the list is fetched again. */
    private val assignTest = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) viewModel.fetchTests(batch.batchCode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_student_tests_list)
        setTitle(R.string.student_tests_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        viewModel = ViewModelProvider(this, viewModelFactory)[StudentTestsViewModel::class.java]
        val list = findViewById<ListView>(R.id.lv_student_tests)
        val empty = findViewById<TextView>(R.id.tv_student_tests_empty)
        val progress = findViewById<ProgressBar>(R.id.pb_student_tests)
        batch.batchCode = intent.getStringExtra("PARAM_BATCH_CODE")
        // The batch's tutor sets a new test here.
        findViewById<View>(R.id.btn_assign_test).apply {
            // isTutor matches the stored user type against "TUTOR" only; every other type hides
            // the button.
            visibility = if (viewModel.isTutor()) View.VISIBLE else View.GONE
            setOnClickListener { assignTest.launch(Intent(context, CreateTestActivity::class.java).putExtra("param_batch_details", batch)) }
        }
        viewModel.testsLiveData.observe(this) { resource ->
            progress.visibility = if (resource.status == ResourceStatus.LOADING) View.VISIBLE else View.GONE
            when (resource.status) {
                ResourceStatus.SUCCESS -> {
                    val tests = resource.data.orEmpty()
                    // Only the first test's batchName is used; an empty list leaves the name
                    // unset.
                    tests.firstOrNull()?.let { batch.name = it.batchName }
                    list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, tests.map { it.testName.orEmpty() })
                    // The listener captures this emission's tests list, so position indexes the
                    // same list the adapter shows.
                    list.setOnItemClickListener { _, _, position, _ ->
                        startActivity(if (viewModel.isTutor()) viewModel.tutorIntent(this, tests[position], batch)
                            else Intent(this, StudentTestPerformanceActivity::class.java).putExtra("param_test", tests[position]).putExtra("param_batch_details", batch))
                    }
                    empty.visibility = if (tests.isEmpty()) View.VISIBLE else View.GONE
                }
                ResourceStatus.ERROR -> showErrorMessage(resource.error?.localizedMessage)
                else -> {}
            }
        }
        // After a configuration change the ViewModel already holds a value, so the list is fetched
        // only on first creation. The observer is attached before the fetch so it sees every
        // state.
        if (viewModel.testsLiveData.value == null) viewModel.fetchTests(batch.batchCode)
    }

    /**
     * Up navigation just finishes this screen, returning to whichever one started it.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
