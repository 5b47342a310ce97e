/*
 * Robolectric tests of adding students to a batch, either typed in on AddContactManuallyActivity
 * or picked on AddStudentFromContactsActivity, and of fixing refused entries. setUp registers
 * FakeContacts under the contacts authority and grants READ_CONTACTS, so the contacts screen lists
 * four fixed entries as checkboxes in ll_contacts. A successful submission finishes the screen
 * with RESULT_OK and puts the added students in the "param_added_students" extra. A refused one
 * shows StudentErrorDialogFragment, whose view button starts StudentErrorListInfoActivity, where
 * mobiles are edited and sent again. Every outcome is checked against the batch's "current"
 * students, read through HomeListsApi.
 */
package co.valmera.app.ui.tutor.batchdetails.students.addstudent

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.ui.shared.batch.list.HomeListsApi
import co.valmera.app.ui.tutor.batch.students.errors.StudentErrorDialogFragment
import co.valmera.app.ui.tutor.batchdetails.BatchDetailsActivity
import co.valmera.app.ui.tutor.batchdetails.BatchSteps
import co.valmera.app.ui.tutor.batchdetails.students.addstudent.addfromcontacts.AddStudentFromContactsActivity
import co.valmera.app.ui.tutor.batchdetails.students.addstudent.addmanually.AddContactManuallyActivity
import co.valmera.app.ui.tutor.batchdetails.students.bau.StudentErrorListInfoActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AddStudentsTest {

    private lateinit var support: AppTestSupport
    private lateinit var dataManager: DataManager
    /**
     * Read on each use from the Robolectric application and cast to ValmeraApplication for its
     * appComponent.
     */
    private val app get() = RuntimeEnvironment.getApplication() as ValmeraApplication

    /** The phone's contacts, as the contacts provider answers a query of numbers. */
    class FakeContacts : ContentProvider() {
        /**
         * Returning true marks the provider as loaded.
         */
        override fun onCreate() = true

        /**
         * Every query gets the same four rows, whatever the uri, selection or sort, in the order
         * Zoya, Arjun, Old Landline, Asha. MatrixCursor.addRow throws unless the projection has
         * exactly two columns. The screen shows the first value as the name and the second as the
         * number.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(projection).apply {
                addRow(arrayOf("Zoya Khan", "98765 00021"))
                addRow(arrayOf("Arjun Mehta", "+91 98765-00022"))
                // A five-digit number, which the tests expect to be refused.
                addRow(arrayOf("Old Landline", "12345"))
                // The number signIn uses. The error list refuses it with "This number belongs to a
                // tutor account".
                addRow(arrayOf("Asha At Work", "9876543210"))
            }

        /**
         * The provider is read-only: writes change nothing and report zero rows.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Before
    fun setUp() {
        support = AppTestSupport()
        dataManager = app.appComponent.dataManager()
        // Contacts queries to ContactsContract.AUTHORITY now reach FakeContacts.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, FakeContacts())
        // Granted up front so the screen reads contacts without asking for the permission.
        shadowOf(app as Application).grantPermissions(Manifest.permission.READ_CONTACTS)
    }

    /** Signs in without the launcher, for a screen opened directly. */
    private fun signIn() {
        // Request comes before verify, since lastOtpFor returns the code the request produced.
        // Screens opened directly need this session.
        dataManager.requestOtp("9876543210", false).blockingGet()
        dataManager.verifyOtp("9876543210", false, support.server.lastOtpFor("9876543210")).blockingGet()
    }

    @After
    fun tearDown() = support.close()

    /**
     * Names of the batch's "current" students on the server, or an empty list when data is null.
     */
    private fun students(batchCode: String) = dataManager.api(HomeListsApi::class.java)
        .batchStudents(dataManager.bearer(), batchCode, null, "current", null).blockingGet().data.orEmpty().map { it.name }

    /**
     * The added students the finished screen set as its result. The !! fails the test when the
     * extra is missing.
     */
    private fun addedStudents(activity: Activity): List<String?> =
        shadowOf(activity).resultIntent.getParcelableArrayListExtra<StudentBaseModel>("param_added_students")!!.map { it.name }

    private fun openManual(batchCode: String): AddContactManuallyActivity = signIn().let {
        support.launch(Intent(app, AddContactManuallyActivity::class.java).putExtra("PARAM_BATCH_CODE", batchCode).putExtra("param_add_type", 4))
    }

    private fun openContacts(batchCode: String): AddStudentFromContactsActivity = signIn().let {
        // Idling lets the contacts load into checkboxes before the test reads them.
        support.launch<AddStudentFromContactsActivity>(Intent(app, AddStudentFromContactsActivity::class.java).putExtra("PARAM_BATCH_CODE", batchCode))
            .also { shadowOf(Looper.getMainLooper()).idle() }
    }

    /**
     * Every child of ll_contacts is cast to CheckBox and indexed in the order shown.
     */
    private fun contacts(screen: Activity): List<CheckBox> {
        val list = screen.findViewById<LinearLayout>(R.id.ll_contacts)
        return (0 until list.childCount).map { list.getChildAt(it) as CheckBox }
    }

    /** The error dialog's list of the contacts refused, opened. */
    private fun openErrors(screen: Activity): StudentErrorListInfoActivity {
        val fragments = (screen as androidx.fragment.app.FragmentActivity).supportFragmentManager
        // The dialog is found with its class name as the tag, once the refused submission has
        // answered.
        support.waitUntil("the error dialog") { fragments.findFragmentByTag(StudentErrorDialogFragment::class.java.name) != null }
        (fragments.findFragmentByTag(StudentErrorDialogFragment::class.java.name) as StudentErrorDialogFragment)
            .requireView().findViewById<Button>(R.id.btn_student_errors_view).performClick()
        // The view button starts the error list, which is launched from the intent it sent.
        return support.launch(support.nextStarted(screen, "the error list"))
    }

    private fun type(screen: AddContactManuallyActivity, name: String, mobile: String) {
        screen.findViewById<EditText>(R.id.et_name).setText(name)
        screen.findViewById<EditText>(R.id.et_mobile).setText(mobile)
        // Saving goes through the option_1 menu item, as the toolbar action would.
        screen.onOptionsItemSelected(RoboMenuItem(R.id.option_1))
    }

    @Test
    fun addsAStudentTypedInAndTheBatchPageListsHim() {
        val home = BatchSteps.batchesTab(support)
        BatchSteps.batchRow(support, home, "Maths 10").performClick()
        // The batch page is built through a controller so that pause().resume() can later make it
        // reload.
        val batch = Robolectric.buildActivity(BatchDetailsActivity::class.java, support.nextStarted(home, "the batch's details")).setup()
        val students = batch.get().findViewById<ListView>(R.id.lv_batch_details_students)
        // The students list's adapter is null until the students arrive, and its count is read
        // later.
        support.waitUntil("the batch's students") { students.adapter != null }
        val screen = BatchSteps.tapMenu<AddContactManuallyActivity>(support, batch.get(), "Add manually")
        assertEquals("Add student", screen.supportActionBar!!.title)
        // "Ab" has two characters, under the three a name needs, so the screen shows a toast and
        // stays open.
        type(screen, "Ab", "9876500011")
        assertEquals("Name should be at least 3 characters", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)

        type(screen, "Meera Joshi", "9876500011")
        support.waitUntil("the student added") { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(listOf("Meera Joshi"), addedStudents(screen))
        assertTrue(students("math10").contains("Meera Joshi"))

        // Pausing and resuming the batch page makes it load its students again. The list items
        // compare equal to plain names.
        batch.pause().resume()
        support.waitUntil("the student on the batch page") { (0 until students.adapter.count).any { students.adapter.getItem(it) == "Meera Joshi" } }
    }

    @Test
    fun aStudentAlreadyInTheBatchIsFixedOnTheErrorList() {
        val screen = openManual("math10")
        // 9876543221 already belongs to a student of math10, so the server refuses this entry as
        // already in the batch.
        type(screen, "Nisha Again", "9876543221")
        support.waitUntil("the error dialog") {
            screen.supportFragmentManager.findFragmentByTag(StudentErrorDialogFragment::class.java.name) != null
        }
        assertFalse(screen.isFinishing)
        val dialog = screen.supportFragmentManager.findFragmentByTag(StudentErrorDialogFragment::class.java.name) as StudentErrorDialogFragment
        dialog.requireView().findViewById<Button>(R.id.btn_student_errors_view).performClick()

        val errorsIntent = support.nextStarted(screen, "the error list")
        val errors = support.launch<StudentErrorListInfoActivity>(errorsIntent)
        // One refused entry gives "Errors (1)".
        assertEquals("Errors (1)", errors.findViewById<TextView>(R.id.tv_errors).text.toString())
        val list = errors.findViewById<RecyclerView>(R.id.rv_error_list)
        // Idles so the first error row is bound before getChildAt(0) reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        val row = list.getChildAt(0)
        assertEquals("Already in the batch", row.findViewById<TextView>(R.id.tv_error_reason).text.toString())
        val button = errors.findViewById<TextView>(R.id.mtv_footer_button)
        assertEquals("UPDATE", button.text.toString())

        // A new number on the row, then UPDATE sends it again. Success finishes the list with
        // RESULT_OK, and the student joins under the typed name.
        row.findViewById<EditText>(R.id.et_error_mobile).setText("9876500033")
        button.performClick()
        support.waitUntil("the update") { errors.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(errors).resultCode)
        assertTrue(students("math10").contains("Nisha Again"))
    }

    @Test
    fun theErrorListSaysWhyAndKeepsOnlyTheContactsStillRefused() {
        val screen = openContacts("chem12")
        // In the sorted order shown, index 1 is Asha At Work and index 2 is Old Landline. Both are
        // refused, which gives two errors.
        contacts(screen)[1].isChecked = true
        contacts(screen)[2].isChecked = true
        screen.findViewById<Button>(R.id.btn_contacts_done).performClick()
        val errors = openErrors(screen)
        assertEquals("Errors (2)", errors.findViewById<TextView>(R.id.tv_errors).text.toString())
        val list = errors.findViewById<RecyclerView>(R.id.rv_error_list)
        fun row(name: String): View {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // Measuring and laying out at a fixed 1000×4000 px keeps every row attached, so a row
            // can be picked by name instead of by position.
            list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1000, 4000)
            return (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<EditText>(R.id.et_error_name).text.toString() == name }
        }
        // Only Old Landline gets a valid number. The resend still refuses Asha At Work with the
        // tutor-account reason, so the count drops to one and the list stays open.
        row("Old Landline").findViewById<EditText>(R.id.et_error_mobile).setText("9876500044")
        errors.findViewById<TextView>(R.id.mtv_footer_button).performClick()
        support.waitUntil("the reason") { ShadowToast.getTextOfLatestToast() == "This number belongs to a tutor account" }
        assertEquals("Errors (1)", errors.findViewById<TextView>(R.id.tv_errors).text.toString())
        assertFalse(errors.isFinishing)

        // With Asha fixed as well, no entry is refused, the list finishes, and both join chem12
        // under their contact names.
        row("Asha At Work").findViewById<EditText>(R.id.et_error_mobile).setText("9876500055")
        errors.findViewById<TextView>(R.id.mtv_footer_button).performClick()
        support.waitUntil("the update") { errors.isFinishing }
        assertTrue(students("chem12").containsAll(listOf("Old Landline", "Asha At Work")))
    }

    @Test
    fun addsStudentsPickedFromThePhonesContacts() {
        val screen = BatchSteps.tapMenu<AddStudentFromContactsActivity>(support, BatchSteps.openBatch(support, "Chemistry 12"), "Add from contacts")
        shadowOf(Looper.getMainLooper()).idle()
        val boxes = contacts(screen)
        // The screen orders the contacts by name, unlike the provider's row order. It shows each
        // number as stored, spaces, dashes and prefix included.
        assertEquals(listOf("Arjun Mehta (+91 98765-00022)", "Asha At Work (9876543210)", "Old Landline (12345)", "Zoya Khan (98765 00021)"),
            boxes.map { it.text.toString() })

        screen.findViewById<Button>(R.id.btn_contacts_done).performClick()
        // Done with nothing checked is refused with a toast and adds nobody.
        assertEquals("Please pick at least one contact", ShadowToast.getTextOfLatestToast())

        // Index 0 is Arjun Mehta and index 3 is Zoya Khan, so those two come back in that order.
        boxes[0].isChecked = true
        boxes[3].isChecked = true
        screen.findViewById<Button>(R.id.btn_contacts_done).performClick()
        support.waitUntil("the students added") { screen.isFinishing }
        assertEquals(listOf("Arjun Mehta", "Zoya Khan"), addedStudents(screen))
        assertTrue(students("chem12").containsAll(listOf("Arjun Mehta", "Zoya Khan")))
    }

    @Test
    fun aContactWithABadNumberOpensTheErrorDialog() {
        val screen = openContacts("chem12")
        // Index 2 is Old Landline, whose five-digit number is refused.
        contacts(screen)[2].isChecked = true
        screen.findViewById<Button>(R.id.btn_contacts_done).performClick()
        support.waitUntil("the error dialog") {
            screen.supportFragmentManager.findFragmentByTag(StudentErrorDialogFragment::class.java.name) != null
        }
        val dialog = screen.supportFragmentManager.findFragmentByTag(StudentErrorDialogFragment::class.java.name) as StudentErrorDialogFragment
        assertEquals("Errors (1)", dialog.requireView().findViewById<TextView>(R.id.tv_student_errors_count).text.toString())
        // The dialog shows its header and a count of one, and the contacts screen stays open
        // behind it.
        assertEquals(View.VISIBLE, dialog.requireView().findViewById<TextView>(R.id.tv_student_errors_header).visibility)
        assertFalse(screen.isFinishing)
    }
}
