/*
 * Robolectric tests for the test performance screen, which switches between an
 * EditTestMarksFragment and a TestStatsFragment. setUp signs the tutor in. open() passes a
 * parcelled test, batch and co-owner settings the way a batch's test list would. setMaximum() sets
 * 50 maximum marks and lays out the student rows, so row() can find a row by name. Tests cover
 * entering and refusing marks, stats and the chart, deleting a test, the premium gate, an
 * absent-then-present student, and edit before the stats arrive. The server's API is also called
 * directly to check what was saved.
 */
package co.valmera.app.ui.tutor.testdetails

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.common.utils.dialog.ConfirmDialogFragment
import co.valmera.app.ui.tutor.testdetails.editmarks.EditTestMarksFragment
import co.valmera.app.ui.tutor.testdetails.stats.TestStatsFragment
import com.github.mikephil.charting.charts.PieChart
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TestPerformanceActivityTest {

    private lateinit var support: AppTestSupport
    private lateinit var app: ValmeraApplication
    private lateinit var dataManager: DataManager

    @Before
    fun setUp() {
        support = AppTestSupport()
        app = RuntimeEnvironment.getApplication() as ValmeraApplication
        dataManager = app.appComponent.dataManager()
        // Signing in here, in order, gives every test the tutor's bearer token and tutorId.
        dataManager.requestOtp("9876543210", false).subscribeOn(Schedulers.io()).blockingGet()
        dataManager.verifyOtp("9876543210", false, support.server.lastOtpFor("9876543210")).subscribeOn(Schedulers.io()).blockingGet()
    }

    @After
    fun tearDown() = support.close()

    /** The screen as a batch's test list opens it, for a stand-in test of the tutor's batch. */
    private fun open(batchTestId: Int, batchCode: String, premium: Int = 1): TestPerformanceActivity {
        val test = TestBaseModel().apply {
            this.batchTestId = batchTestId
            this.batchCode = batchCode
            testName = "Algebra unit test"
            testType = 1
            tutorName = "Asha Tutor"
            startTime = "2024-06-10T10:00:00.000Z"
        }
        val batch = BatchBaseModel().apply {
            this.batchCode = batchCode
            name = "Maths 10"
            ownerId = dataManager.tutorId
            // ownerId is the signed-in tutor, so the batch is the tutor's own; premium 0 is used
            // to test the upgrade gate.
            ownerPremiumStatus = premium
        }
        val intent = Intent(app, TestPerformanceActivity::class.java)
            .putExtra("param_test", test).putExtra("param_batch_details", batch)
            .putExtra("param_coowner_settings", BatchCoownerSettings()).putExtra("param_is_ongoing", false)
        return support.launch(intent)
    }

    private fun marksScreen(activity: TestPerformanceActivity): View? =
        (activity.supportFragmentManager.findFragmentByTag(EditTestMarksFragment.TAG) as EditTestMarksFragment?)?.view

    private fun statsScreen(activity: TestPerformanceActivity): View? =
        (activity.supportFragmentManager.findFragmentByTag(TestStatsFragment.TAG) as TestStatsFragment?)?.view

    private fun row(list: RecyclerView, name: String): View {
        // Layout at fixed sizes of 1080 × 1600 is forced only when fewer than two rows are
        // attached.
        if (list.childCount < 2) {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1600)
        }
        for (i in 0 until list.childCount) {
            val child = list.getChildAt(i)
            if (child.findViewById<TextView>(R.id.tv_student_name).text == name) return child
        }
        throw AssertionError("no row for $name")
    }

    /** Sets 50 maximum marks, then shows the students' rows. */
    private fun setMaximum(activity: TestPerformanceActivity): RecyclerView {
        // The form starts with 100 maximum marks, which is the sign that it is ready to change.
        support.waitUntil("the maximum marks step") { marksScreen(activity)?.findViewById<EditText>(R.id.et_total_marks)?.text?.toString() == "100" }
        marksScreen(activity)!!.findViewById<EditText>(R.id.et_total_marks).setText("50")
        marksScreen(activity)!!.findViewById<Button>(R.id.b_upload_marks).performClick()
        // The wait needs both students in the adapter and the student list visible, with up to 30
        // s allowed.
        support.waitUntil("the students to mark", 30_000) {
            marksScreen(activity)?.findViewById<RecyclerView>(R.id.rv_students_marks)?.adapter?.itemCount == 2 &&
                marksScreen(activity)!!.findViewById<View>(R.id.ll_student_list).visibility == View.VISIBLE
        }
        val list = marksScreen(activity)!!.findViewById<RecyclerView>(R.id.rv_students_marks)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1600)
        // The list is looked up again so the caller gets the one now in the fragment.
        return marksScreen(activity)!!.findViewById(R.id.rv_students_marks)
    }

    @Test
    fun tutorSetsTheMaximumEntersMarksAndSeesTheStatsWhileMarksAboveTheMaximumAreRefused() {
        val activity = open(801, "math10")
        val rows = setMaximum(activity)
        val field = row(rows, "Ravi Student").findViewById<EditText>(R.id.et_student_marks)
        field.setText("60")
        // 60 is above the maximum of 50, so the field shows the error from the resource formatted
        // with 50.
        assertEquals(app.getString(R.string.marks_cannot_exceed_max, 50), field.error.toString())
        row(rows, "Nisha Student").findViewById<EditText>(R.id.et_student_marks).setText("30")
        marksScreen(activity)!!.findViewById<Button>(R.id.b_upload_marks).performClick()
        // The bottom sheet's save confirms the upload.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn_bottom_sheet_save).performClick()

        // Only the second student's 30 is saved, so one student appeared, the average is 30, and
        // 30 of 50 shows as 60% in the chart.
        support.waitUntil("the test's stats", 30_000) { statsScreen(activity)?.findViewById<TextView>(R.id.tv_appeared_students)?.text?.toString() == "1" }
        val stats = statsScreen(activity)!!
        assertEquals("30", stats.findViewById<TextView>(R.id.tv_avg_marks).text.toString())
        assertEquals("50", stats.findViewById<TextView>(R.id.tv_total_marks).text.toString())
        assertEquals("60%", stats.findViewById<PieChart>(R.id.chart_batch_test_stats).centerText.toString())
    }

    @Test
    fun aTestWithMarksOpensOnItsStatsAndCanBeDeleted() {
        val activity = open(802, "phy11")
        support.waitUntil("the test's stats", 30_000) { statsScreen(activity)?.findViewById<TextView>(R.id.tv_avg_marks)?.text?.toString() == "38.50" }
        // Delete asks for confirmation through a ConfirmDialogFragment, whose dialog exists only
        // once it is shown.
        shadowOf(activity).clickMenuItem(R.id.option_delete)
        support.waitUntil("the delete confirmation") {
            (activity.supportFragmentManager.findFragmentByTag(ConfirmDialogFragment.TAG) as ConfirmDialogFragment?)?.dialog != null
        }
        val dialog = (activity.supportFragmentManager.findFragmentByTag(ConfirmDialogFragment.TAG) as ConfirmDialogFragment).dialog as androidx.appcompat.app.AlertDialog
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        support.waitUntil("the screen to close") { activity.isFinishing }
        assertEquals(4544, shadowOf(activity).resultCode)
        // After the delete, the test's stats come back as 404; runCatching keeps the error so
        // RetrofitException can read its status.
        val gone = runCatching {
            dataManager.api(TestsApi::class.java).stats(dataManager.bearer(), 802, 1).subscribeOn(Schedulers.io()).blockingGet()
        }.exceptionOrNull()
        assertEquals(404, RetrofitException.from(gone!!).statusCode)
    }

    @Test
    fun theStandInRefusesMarksAboveTheMaximumAndStudentsOutsideTheTest() {
        val api = dataManager.api(TestsApi::class.java)
        fun marks(studentId: String, marks: Double) = JsonObject().apply {
            addProperty("batchTestId", 802)
            add("marks", JsonArray().apply { add(JsonObject().apply { addProperty("studentId", studentId); addProperty("marks", marks) }) })
        }
        // 51 is above the maximum of 50, and student 201 is not in the test, so both saves are
        // refused and the average stays 38.5.
        val above = runCatching { api.saveMarks(dataManager.bearer(), marks("2", 51.0)).subscribeOn(Schedulers.io()).blockingGet() }.exceptionOrNull()
        assertEquals("Ravi Student's marks should be between 0 and 50", RetrofitException.from(above!!).errorMessage)
        val outside = runCatching { api.saveMarks(dataManager.bearer(), marks("201", 10.0)).subscribeOn(Schedulers.io()).blockingGet() }.exceptionOrNull()
        assertEquals("This student is not in the test", RetrofitException.from(outside!!).errorMessage)
        assertEquals(38.5, api.stats(dataManager.bearer(), 802, 1).subscribeOn(Schedulers.io()).blockingGet().data!!.averageMarks, 0.0)
    }

    @Test
    fun aBatchWhoseOwnerIsNotPremiumCannotHaveItsMarksEdited() {
        val activity = open(801, "math10", premium = 0)
        // With the owner's premium status at 0, the upgrade fragment is shown.
        support.waitUntil("the upgrade offer") { activity.supportFragmentManager.findFragmentByTag("UpgradeProTutorFragment") != null }
        support.waitUntil("the maximum marks step") { marksScreen(activity) != null }
        marksScreen(activity)!!.findViewById<Button>(R.id.b_upload_marks).performClick()
        support.waitUntil("the click to be handled") { true }
        val stats = dataManager.api(TestsApi::class.java).stats(dataManager.bearer(), 801, 1).subscribeOn(Schedulers.io()).blockingGet()
        // A maximum of 0.0 on the server shows the upload saved nothing for test 801.
        assertEquals(0.0, stats.data!!.maxMarks, 0.0)
    }

    @Test
    fun marksOfAStudentMarkedAbsentAndPresentAgainAreNotUploaded() {
        val activity = open(801, "math10")
        val rows = setMaximum(activity)
        row(rows, "Ravi Student").findViewById<EditText>(R.id.et_student_marks).setText("30")
        row(rows, "Ravi Student").findViewById<CheckBox>(R.id.cb_present).performClick()
        row(rows, "Ravi Student").findViewById<CheckBox>(R.id.cb_present).performClick()
        // Marking the student absent and then present clears the marks already typed.
        assertEquals("", row(rows, "Ravi Student").findViewById<EditText>(R.id.et_student_marks).text.toString())
        row(rows, "Nisha Student").findViewById<EditText>(R.id.et_student_marks).setText("20")
        marksScreen(activity)!!.findViewById<Button>(R.id.b_upload_marks).performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn_bottom_sheet_save).performClick()

        support.waitUntil("the test's stats", 30_000) { statsScreen(activity)?.findViewById<TextView>(R.id.tv_appeared_students)?.text?.isNotEmpty() == true }
        assertEquals("1", statsScreen(activity)!!.findViewById<TextView>(R.id.tv_appeared_students).text.toString())
        // Only the 20 is counted, so one student appeared with an average of 20.
        assertEquals("20", statsScreen(activity)!!.findViewById<TextView>(R.id.tv_avg_marks).text.toString())
    }

    @Test
    fun theChartShowsTheAverageAsAShareOfTheMaximum() {
        val activity = open(802, "phy11")
        support.waitUntil("the test's stats", 30_000) { statsScreen(activity)?.findViewById<TextView>(R.id.tv_avg_marks)?.text?.toString() == "38.50" }
        val chart = statsScreen(activity)!!.findViewById<PieChart>(R.id.chart_batch_test_stats)
        // 38.5 of 50 is 77%, and the chart's second slice holds the other 23.
        assertEquals("77%", chart.centerText.toString())
        assertEquals(listOf(77f, 23f), chart.data!!.dataSet.values.map { it.value })
    }

    @Test
    fun editBeforeTheStatsHaveArrivedDoesNothing() {
        // The server is closed before the screen opens, so the stats never arrive and edit has
        // nothing to open.
        support.server.close()
        val activity = open(802, "phy11")
        shadowOf(activity).clickMenuItem(R.id.option_edit)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
