/*
 * Tests the screen for one student's submission of a homework, where the tutor approves or rejects
 * it with a remark, or reminds a student who has not yet submitted. The tutor signs in before each
 * test, reaches Maths 10's homework list through the batch details' homework menu, and opens a row
 * by its "homework · student: status" text. Results are read from the dialogs Robolectric
 * recorded, from toasts, and from HomeworkApi.submission. Where the student's view matters, the
 * submission is read again after signing in as the student.
 */
package co.valmera.app.ui.tutor.batchdetails.homework.studenthw

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialog
import co.valmera.app.ui.tutor.batchdetails.BatchDetailsActivity
import co.valmera.app.ui.tutor.batchdetails.homework.BatchHomeworkActivity
import co.valmera.app.ui.tutor.batchdetails.homework.HomeworkApi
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
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StudentHwActivityTest {

    private lateinit var support: AppTestSupport

    @Before
    fun setUp() {
        support = AppTestSupport()
        // signIn can be called again later in a test to read as the student.
        signIn(TUTOR)
    }

    @After
    fun tearDown() = support.close()

    private fun signIn(mobile: String) {
        val dataManager = support.dataManager()
        dataManager.requestOtp(mobile, false).subscribeOn(Schedulers.io()).blockingGet()
        // Verification uses the code the test server last issued for this number, so the request
        // must come first.
        dataManager.verifyOtp(mobile, false, support.server.lastOtpFor(mobile)).subscribeOn(Schedulers.io()).blockingGet()
    }

    /**
     * Reads a single submission by homework id and student homework id; data!! fails the test if
     * it is missing.
     */
    private fun submission(hwId: Int, studentHwId: Int) = support.dataManager().api(HomeworkApi::class.java)
        .submission(support.dataManager().bearer(), hwId, studentHwId).subscribeOn(Schedulers.io()).blockingGet().data!!

    /** Maths 10's homework list, as the batch's details open it. */
    private fun openHomeworkList(): BatchHomeworkActivity {
        val details = support.launch<BatchDetailsActivity>(
            Intent(RuntimeEnvironment.getApplication(), BatchDetailsActivity::class.java).putExtra("PARAM_BATCH_CODE", "math10")
        )
        details.onOptionsItemSelected(RoboMenuItem(R.id.option_homework))
        val list = support.launch<BatchHomeworkActivity>(support.nextStarted(details, "the homework list"))
        // Four rows means two submissions for each of the two homeworks, as the first test lists.
        support.waitUntil("the submissions") { list.findViewById<ListView>(R.id.lv_batch_homework).adapter?.count == 4 }
        return list
    }

    /** The student's homework of the list's row. */
    private fun openRow(list: BatchHomeworkActivity, row: String): StudentHwActivity {
        val rows = list.findViewById<ListView>(R.id.lv_batch_homework)
        // Rows are matched by the adapter item's toString, and first throws if no row has that
        // text.
        val position = (0 until rows.adapter.count).first { rows.adapter.getItem(it).toString() == row }
        // Passing a null view, the position and id 0 fires the list's item-click listener, which
        // starts the student's screen.
        rows.performItemClick(null, position, 0)
        val screen = support.launch<StudentHwActivity>(support.nextStarted(list, "the student's homework"))
        // A filled-in student name means the submission has loaded.
        support.waitUntil("the student's homework") { screen.findViewById<TextView>(R.id.tv_student_name).text.isNotEmpty() }
        return screen
    }

    private fun confirmDialog(title: String): ConfirmDialog? =
        ShadowDialog.getShownDialogs().filterIsInstance<ConfirmDialog>().lastOrNull { it.title == title && it.isShowing }

    /**
     * Searches the view tree depth-first and returns the first Button whose text matches, or null
     * when there is none.
     */
    private fun button(view: View, text: String): Button? = when {
        view is Button && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { button(view.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun aTutorApprovesAHomeworkWithARemarkAndTheStudentSeesIt() {
        val list = openHomeworkList()
        assertEquals(
            listOf("Quadratic equations worksheet · Ravi Student: Submitted", "Quadratic equations worksheet · Nisha Student: Submitted",
                "Trigonometry identities · Ravi Student: Rejected", "Trigonometry identities · Nisha Student: Pending"),
            (0 until 4).map { list.findViewById<ListView>(R.id.lv_batch_homework).adapter.getItem(it).toString() }
        )
        val screen = openRow(list, "Quadratic equations worksheet · Ravi Student: Submitted")
        // The heading counts 3 answers, but only 2 are listed until "view more" is tapped.
        assertEquals("Answers (3)", screen.findViewById<TextView>(R.id.tv_answer_heading).text.toString())
        assertEquals(2, screen.findViewById<RecyclerView>(R.id.rv_answers).adapter!!.itemCount)
        screen.findViewById<TextView>(R.id.tv_answers_view_more).performClick()
        assertEquals(3, screen.findViewById<RecyclerView>(R.id.rv_answers).adapter!!.itemCount)

        // Approving with a remark opens a confirm dialog titled "Assignment status saved";
        // dismissing it finishes the screen with RESULT_OK.
        screen.findViewById<TextView>(R.id.tv_approved).performClick()
        screen.findViewById<EditText>(R.id.et_remarks).setText("Neat work")
        screen.findViewById<TextView>(R.id.btn_save_status).performClick()
        support.waitUntil("the saved status") { confirmDialog("Assignment status saved") != null }
        button(confirmDialog("Assignment status saved")!!.window!!.decorView, "Dismiss")!!.performClick()
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)

        // Reading as the student shows that the approval and the remark are stored where the
        // student sees them.
        signIn(STUDENT)
        val seen = submission(301, 3011)
        assertEquals("approved", seen.status)
        assertEquals("Neat work", seen.tutorRemarks)
    }

    @Test
    fun aTutorRemindsAStudentWhoHasNotSubmittedOnceADay() {
        val screen = openRow(openHomeworkList(), "Trigonometry identities · Nisha Student: Pending")
        // For a pending submission, the remind row is shown and the save-status row is hidden.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.ll_remind_submit).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.ll_save_status).visibility)

        screen.findViewById<View>(R.id.ll_remind_submit).performClick()
        // A successful reminder closes the screen and toasts the student's name.
        support.waitUntil("the reminder") { screen.isFinishing }
        assertEquals("Reminder sent to Nisha Student", ShadowToast.getTextOfLatestToast())

        // The same reminder on the same day is refused, and the screen stays open.
        val again = openRow(openHomeworkList(), "Trigonometry identities · Nisha Student: Pending")
        again.findViewById<View>(R.id.ll_remind_submit).performClick()
        support.waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "Nisha Student was already reminded today" }
        assertFalse(again.isFinishing)
    }

    @Test
    fun savingWithNothingChangedDoesNothingAndARejectionWaitsForConfirmation() {
        val screen = openRow(openHomeworkList(), "Quadratic equations worksheet · Nisha Student: Submitted")
        screen.findViewById<TextView>(R.id.btn_save_status).performClick()
        // Idling the main looper lets any posted dialog appear before the check that none was
        // shown.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(ShadowDialog.getShownDialogs().none { it is ConfirmDialog })
        assertFalse(screen.isFinishing)

        screen.findViewById<TextView>(R.id.tv_rejected).performClick()
        screen.findViewById<TextView>(R.id.btn_save_status).performClick()
        // Rejecting asks for confirmation; CANCEL leaves the screen open and the stored status
        // still "submitted".
        val confirm = confirmDialog("Reject submission?")!!
        button(confirm.window!!.decorView, "CANCEL")!!.performClick()
        assertFalse(screen.isFinishing)
        assertEquals("submitted", submission(301, 3012).status)
    }

    @Test
    fun aStudentsHomeworkOpenedWithoutItsIdsCloses() {
        // Only the homework id is given, so the screen finishes as it opens and shows an error
        // toast.
        val screen = support.launch<StudentHwActivity>(
            Intent(RuntimeEnvironment.getApplication(), StudentHwActivity::class.java).putExtra("PARAM_HW_ID", 301)
        )
        assertTrue(screen.isFinishing)
        assertEquals("Could not load the homework, please try again", ShadowToast.getTextOfLatestToast())
    }

    private companion object {
        /**
         * The tutor's mobile number, signed in before each test.
         */
        const val TUTOR = "9876543210"
        /**
         * The student signed in after the approval, to read the submission as the student sees it.
         */
        const val STUDENT = "9876543211"
    }
}
