/*
 * Robolectric tests drive the batch-creation screen through its two steps, batch info and student
 * selection, and check what they leave behind against the batch list the API returns afterwards.
 * Each test gets a fresh AppTestSupport in setUp, which tearDown closes. The data manager comes
 * from the application's component, and its bearer token authorises the batches and students
 * lookups, so assertions read stored data rather than only the screen. The main looper is idled
 * after launches and step changes so posted work runs before views are read.
 */
package co.valmera.app.ui.tutor.createbatch

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.ui.shared.batch.list.HomeListsApi
import co.valmera.app.ui.tutor.batchdetails.BatchDetailsActivity
import co.valmera.app.ui.tutor.batchdetails.BatchSteps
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CreateBatchActivityTest {

    private lateinit var support: AppTestSupport
    private lateinit var dataManager: DataManager

    @Before
    fun setUp() {
        support = AppTestSupport()
        // The sign-in in open and the API lookups in batches and students all go through this one
        // data manager.
        dataManager = (RuntimeEnvironment.getApplication() as ValmeraApplication).appComponent.dataManager()
    }

    @After
    fun tearDown() = support.close()

    /** Signed in without the launcher, the screen opened directly. */
    private fun open(copyOf: BatchBaseModel? = null): CreateBatchActivity {
        // The code must be requested first, because verifyOtp is given the last code support's
        // server issued for the number. blockingGet makes both finish before the screen opens.
        dataManager.requestOtp("9876543210", false).blockingGet()
        dataManager.verifyOtp("9876543210", false, support.server.lastOtpFor("9876543210")).blockingGet()
        val intent = Intent(RuntimeEnvironment.getApplication(), CreateBatchActivity::class.java)
        // A batch passed under this key puts the screen in duplicate mode: the title becomes
        // "Duplicate batch" and the name field is prefilled with " (copy)" appended.
        if (copyOf != null) intent.putExtra("param_batch_details", copyOf)
        return support.launch<CreateBatchActivity>(intent).also { shadowOf(Looper.getMainLooper()).idle() }
    }

    /**
     * A null data list becomes empty, so a later single fails and count gives zero instead of
     * throwing a null pointer error.
     */
    private fun batches() = dataManager.api(HomeListsApi::class.java).batches(dataManager.bearer()).blockingGet().data.orEmpty()

    /**
     * Only the names of the batch's "current" students are returned, and the three optional
     * filters are left null.
     */
    private fun students(batchCode: String) = dataManager.api(HomeListsApi::class.java)
        .batchStudents(dataManager.bearer(), batchCode, null, "current", null).blockingGet().data.orEmpty().map { it.name }

    /**
     * The subject defaults to empty, so tests that only check the name leave it blank. The Next
     * click submits the batch info step.
     */
    private fun fillAndNext(screen: CreateBatchActivity, name: String, subject: String = "") {
        screen.findViewById<EditText>(R.id.et_batch_name).setText(name)
        screen.findViewById<EditText>(R.id.et_batch_subject).setText(subject)
        screen.findViewById<Button>(R.id.btn_batch_info_next).performClick()
    }

    @Test
    fun theHomesAddButtonCreatesANewBatchAndOpensIt() {
        val home = BatchSteps.batchesTab(support)
        // Waiting for an existing row first makes sure the home list has loaded before the add
        // button is tapped.
        BatchSteps.batchRow(support, home, "Maths 10")
        home.findViewById<View>(R.id.fab).performClick()
        // Robolectric does not start activities by itself, so the intent the home screen started
        // is launched by hand.
        val screen = support.launch<CreateBatchActivity>(support.nextStarted(home, "the create screen"))
        assertEquals("Create new batch", screen.supportActionBar!!.title)
        fillAndNext(screen, "Biology 9", "Biology")

        val next = support.nextStarted(screen, "the new batch")
        assertEquals(BatchDetailsActivity::class.java.name, next.component!!.className)
        // single fails on zero or several matches, so this also proves that exactly one "Biology
        // 9" was stored.
        val created = batches().single { it.name == "Biology 9" }
        assertEquals(created.code, next.getStringExtra("PARAM_BATCH_CODE"))
        assertEquals("Biology", created.subject)
        assertEquals(0, created.studentCount)
        assertTrue(screen.isFinishing)
        assertEquals("Batch created successfully", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun duplicatesABatchWithTheStudentsKept() {
        val screen = BatchSteps.tapMenu<CreateBatchActivity>(support, BatchSteps.openBatch(support, "Physics 11"), "Duplicate batch")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Duplicate batch", screen.supportActionBar!!.title)
        assertEquals("Physics 11 (copy)", screen.findViewById<EditText>(R.id.et_batch_name).text.toString())
        screen.findViewById<Button>(R.id.btn_batch_info_next).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Select students", screen.supportActionBar!!.title)

        val list = screen.findViewById<LinearLayout>(R.id.ll_select_students)
        // The students load after the step opens, so the test waits for Physics 11's two rows.
        support.waitUntil("the copied batch's students") { list.childCount == 2 }
        val boxes = (0 until list.childCount).map { list.getChildAt(it) as CheckBox }
        boxes.first { it.text == "Kabir Student" }.isChecked = false
        screen.findViewById<Button>(R.id.btn_select_students_done).performClick()

        val next = support.nextStarted(screen, "the copy")
        val copy = batches().single { it.name == "Physics 11 (copy)" }
        assertEquals(copy.code, next.getStringExtra("PARAM_BATCH_CODE"))
        assertEquals(1, students(copy.code!!).size)
        assertFalse(students(copy.code!!).contains("Kabir Student"))
    }

    @Test
    fun aMissingOrTakenNameIsRefused() {
        val screen = open()
        // The toast is read straight after the click, so a blank or whitespace-only name has to be
        // refused without waiting for any reply.
        fillAndNext(screen, "  ")
        assertEquals("Please enter the batch name", ShadowToast.getTextOfLatestToast())
        fillAndNext(screen, "Maths 10")
        // The taken-name refusal arrives later, so the test waits for its toast. The count below
        // shows that no second "Maths 10" was stored.
        support.waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "You already have a batch named Maths 10" }
        assertFalse(screen.isFinishing)
        assertEquals(1, batches().count { it.name == "Maths 10" })
    }

    @Test
    fun backFromStudentsReturnsToTheBatchInfo() {
        // A hand-built model carrying only a code and a name is enough to open duplicate mode for
        // Maths 10, which has two students.
        val screen = open(BatchBaseModel().apply { batchCode = "math10"; name = "Maths 10" })
        screen.findViewById<Button>(R.id.btn_batch_info_next).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val list = screen.findViewById<LinearLayout>(R.id.ll_select_students)
        support.waitUntil("the students") { list.childCount == 2 }
        (0 until list.childCount).forEach { (list.getChildAt(it) as CheckBox).isChecked = false }
        screen.findViewById<Button>(R.id.btn_select_students_done).performClick()
        // With every box unchecked, Done is refused and the student step stays open.
        assertEquals("Please select at least one student", ShadowToast.getTextOfLatestToast())

        // Back from the student step returns to the info step with its title and prefilled name,
        // rather than closing the screen.
        screen.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Duplicate batch", screen.supportActionBar!!.title)
        assertEquals("Maths 10 (copy)", screen.findViewById<EditText>(R.id.et_batch_name).text.toString())
    }
}
