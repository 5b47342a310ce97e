/*
 * Tests the student picker screen in two roles: choosing students of a batch for a homework, and
 * approving the submissions of a homework. Most tests sign in and launch the screen directly with
 * extras; one walks from the launcher through BatchSteps menus. The picker's list is awaited until
 * it has items, and then the whole window is measured and laid out so view holders exist for
 * reading names and ticking boxes. Choices come back in the finishing activity's result intent,
 * and approvals are checked against HomeworkApi's list of submissions still waiting.
 */
package co.valmera.app.ui.tutor.batchdetails.homework.selectStudent

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.DataManager
import co.valmera.app.ui.tutor.batchdetails.BatchSteps
import co.valmera.app.ui.tutor.batchdetails.homework.BatchHomeworkActivity
import co.valmera.app.ui.tutor.batchdetails.homework.HomeworkApi
import com.google.android.material.bottomsheet.BottomSheetDialog
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SelectHomeworkStudentActivityTest {

    private lateinit var support: AppTestSupport
    private lateinit var app: ValmeraApplication
    /**
     * Taken from the application's dependency component rather than from support.
     */
    private lateinit var dataManager: DataManager

    @Before
    fun setUp() {
        support = AppTestSupport()
        app = RuntimeEnvironment.getApplication() as ValmeraApplication
        dataManager = app.appComponent.dataManager()
    }

    @After
    fun tearDown() = support.close()

    /** Signed in without the launcher, the screen opened directly. */
    private fun open(intent: Intent): SelectHomeworkStudentActivity {
        dataManager.requestOtp(TUTOR, false).subscribeOn(Schedulers.io()).blockingGet()
        dataManager.verifyOtp(TUTOR, false, support.server.lastOtpFor(TUTOR)).subscribeOn(Schedulers.io()).blockingGet()
        // Signing in must come before launching, since the screen loads its students on opening.
        return shown(support.launch(intent))
    }

    private fun shown(screen: SelectHomeworkStudentActivity): SelectHomeworkStudentActivity {
        // Layout has to wait for items: laying out an empty list would leave no holders for name
        // and tick.
        support.waitUntil("the students") { rows(screen).adapter!!.itemCount > 0 }
        layOut(screen)
        return screen
    }

    private fun rows(screen: Activity): RecyclerView = screen.findViewById(R.id.rv_select_students)

    private fun layOut(screen: Activity) {
        // The decor view is measured at 1080 by 1920; without layout,
        // findViewHolderForAdapterPosition returns null, and the !! in name and tick would throw.
        val root = screen.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
    }

    private fun name(screen: Activity, position: Int): String =
        rows(screen).findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(R.id.tv_student_name).text.toString()

    private fun tick(screen: Activity, position: Int) {
        rows(screen).findViewHolderForAdapterPosition(position)!!.itemView.findViewById<CheckBox>(R.id.cb_student).performClick()
    }

    /** The submissions of a homework still waiting for approval. */
    private fun waiting(homeworkId: Int): List<String?> = dataManager.api(HomeworkApi::class.java)
        .homeworkStudents(dataManager.bearer(), homeworkId, 1, null).subscribeOn(Schedulers.io()).blockingGet()
        .data!!.students!!.map { it.name }

    @Test
    fun aTutorChoosesStudentsOfABatchForAHomework() {
        // The total count of 2 matches the batch's two students.
        val screen = open(Intent(app, SelectHomeworkStudentActivity::class.java).putExtra("EXTRA_BATCH_CODE", "math10")
            .putExtra("EXTRA_TOTAL_STUDENTS_COUNT", 2))

        assertEquals("Select students", screen.supportActionBar!!.title)
        assertEquals(2, rows(screen).adapter!!.itemCount)
        assertEquals("Nisha Student", name(screen, 0))
        assertEquals("Ravi Student", name(screen, 1))

        // Ticking position 1 (Ravi) returns [2], so the result carries a student id rather than a
        // list position; Ravi's id is 2, as the last test shows.
        tick(screen, 1)
        screen.findViewById<Button>(R.id.btnDone).performClick()

        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val result = shadowOf(screen).resultIntent
        assertEquals(arrayListOf(2), result.getIntegerArrayListExtra("EXTRA_SELECTED_ITEMS"))
        // Defaults that differ from the expected values make a missing extra fail the assertions.
        assertFalse(result.getBooleanExtra("EXTRA_IS_ALL_SELECTED", true))
    }

    @Test
    fun selectAllFromTheMenuIsReturnedWithTheChoice() {
        val screen = open(Intent(app, SelectHomeworkStudentActivity::class.java).putExtra("EXTRA_BATCH_CODE", "math10")
            .putExtra("EXTRA_TOTAL_STUDENTS_COUNT", 2))

        // option_1 is the select-all menu item.
        shadowOf(screen).clickMenuItem(R.id.option_1)
        screen.findViewById<Button>(R.id.btnDone).performClick()

        assertTrue(screen.isFinishing)
        assertTrue(shadowOf(screen).resultIntent.getBooleanExtra("EXTRA_IS_ALL_SELECTED", false))
    }

    @Test
    fun doneWithNobodyChosenIsRefused() {
        // Without any tick, Done is refused with a toast, and the screen stays open.
        val screen = open(Intent(app, SelectHomeworkStudentActivity::class.java).putExtra("EXTRA_BATCH_CODE", "math10"))

        screen.findViewById<Button>(R.id.btnDone).performClick()

        assertEquals("Please select at least one student", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
    }

    @Test
    fun aTutorApprovesAllSubmissionsOfAHomeworkFromTheBatchsHomework() {
        val homework = BatchSteps.tapMenu<BatchHomeworkActivity>(support, BatchSteps.openBatch(support, "Maths 10"), "Homework")
        support.waitUntil("the homework") { homework.findViewById<ListView>(R.id.lv_batch_homework).adapter != null }
        // The homework screen's menu item titled "Approve: " plus the homework title opens the
        // picker in approve mode.
        val screen = shown(BatchSteps.tapMenu(support, homework, "Approve: Quadratic equations worksheet"))

        assertEquals("Approve", screen.findViewById<Button>(R.id.btnDone).text.toString())
        assertEquals("2 Students", screen.findViewById<TextView>(R.id.tvStudentsCount).text.toString())
        // Tapping select all marks both students and flips the label to UNSELECT ALL.
        screen.findViewById<TextView>(R.id.tvSelectUnselectAll).performClick()
        assertEquals("UNSELECT ALL", screen.findViewById<TextView>(R.id.tvSelectUnselectAll).text.toString())
        screen.findViewById<Button>(R.id.btnDone).performClick()

        // In approve mode Done opens a bottom sheet with the assigned and approved counts, 2 and 2
        // here; Apply sends the approval.
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertTrue(sheet.isShowing)
        assertEquals("2", sheet.findViewById<TextView>(R.id.tv_assigned)!!.text.toString())
        assertEquals("2", sheet.findViewById<TextView>(R.id.tv_approved)!!.text.toString())
        sheet.findViewById<Button>(R.id.btn_apply)!!.performClick()

        support.waitUntil("the approval") { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // After approval, homework 301 has no submission left waiting.
        assertEquals(emptyList<String>(), waiting(301))
    }

    @Test
    fun aSubmissionAlreadyApprovedIsNotApprovedAgain() {
        // For homework 302 only Kabir is waiting, so Ravi's submission is not waiting.
        val screen = open(Intent(app, SelectHomeworkStudentActivity::class.java).putExtra("EXTRA_HOMEWORK_ID", 302)
            .putExtra("EXTRA_IS_APPROVE", true).putExtra("EXTRA_TOTAL_STUDENTS_COUNT", 2))
        assertEquals(listOf("Kabir Student"), waiting(302))

        // The presenter is called directly with Ravi's id 2, which the server refuses with a
        // message naming him.
        screen.presenter.approveHomework(302, listOf(2), emptyList(), false, 0)

        support.waitUntil("the refusal") {
            ShadowToast.getTextOfLatestToast() == "The homework of Ravi Student is not waiting for approval"
        }
        assertFalse(screen.isFinishing)
        assertEquals(listOf("Kabir Student"), waiting(302))
    }

    private companion object {
        /**
         * The mobile number the tutor signs in with.
         */
        const val TUTOR = "9876543210"
    }
}
