/*
 * Robolectric tests of the item picker in its single-choice and multiple-choice forms. The picker
 * is set up by intent extras: an option type, an id, and sometimes a list of items. It returns
 * choices as result extras. Tests either reach it from the batch info step's subject field or
 * build the intent by hand. Because Robolectric does not deliver activity results, each result is
 * read from the picker's shadow and handed to the caller with receiveResult. Rows in the
 * RecyclerView are read by scrolling to each position and idling until its holder is bound.
 */
package co.valmera.app.ui.tutor.createbatch.selectitem

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.ui.base.Selectable
import co.valmera.app.ui.tutor.batchdetails.settings.coownerdetails.CownerDetailsActivity
import co.valmera.app.ui.tutor.createbatch.CreateBatchActivity
import co.valmera.app.ui.tutor.feemanagement.structure.FeeStructureActivity
import co.valmera.app.ui.shared.batch.list.HomeListsApi
import co.valmera.app.utils.AppConstants.AddOptionType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SelectActivityTest {

    private lateinit var support: AppTestSupport
    /**
     * This is a getter rather than an initialised val, so support is only read after signInAsTutor
     * has set it. Reading the lateinit field at construction would throw.
     */
    private val dataManager get() = support.dataManager()

    @Before
    fun signInAsTutor() {
        support = AppTestSupport()
        // The same OTP sign-in runs before every test, with the code read back from support's
        // server.
        dataManager.requestOtp("9876543210", false).blockingGet()
        dataManager.verifyOtp("9876543210", false, support.server.lastOtpFor("9876543210")).blockingGet()
    }

    @After
    fun tearDown() = support.close()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The stored subject names come from SelectApi's "subjects" items. The !! fails the test if
     * the reply has no data.
     */
    private fun subjects() = dataManager.api(SelectApi::class.java).items(dataManager.bearer(), "subjects").blockingGet().data!!.map { it.name }

    /** The picker as the batch info step opens it for a subject. */
    private var pickerIntent = Intent()

    /**
     * Tapping the subject field starts the picker. Its intent is kept in pickerIntent so that a
     * test can hand the picker's result back as the answer to that request.
     */
    private fun openSubjectPicker(): Pair<CreateBatchActivity, SelectActivity> {
        val screen = support.launch<CreateBatchActivity>(Intent(RuntimeEnvironment.getApplication(), CreateBatchActivity::class.java))
        idle()
        screen.findViewById<EditText>(R.id.et_batch_subject).performClick()
        pickerIntent = support.nextStarted(screen, "the subject picker")
        return screen to support.launch<SelectActivity>(pickerIntent).also { idle() }
    }

    /**
     * RecyclerView only binds holders near the visible area, so each position is scrolled to and
     * the looper idled before its holder is looked up. firstNotNullOf throws if no row carries the
     * label, which fails the test.
     */
    private fun tapRow(picker: Activity, label: String) {
        val recycler = picker.findViewById<RecyclerView>(R.id.rv_list)
        (0 until recycler.adapter!!.itemCount).firstNotNullOf { position ->
            recycler.scrollToPosition(position)
            idle()
            recycler.findViewHolderForAdapterPosition(position)?.itemView
                ?.takeIf { it.findViewById<TextView>(R.id.tv_item_name).text == label }
        }.performClick()
    }

    /**
     * Uses the same scroll-and-idle walk as tapRow. The !! assumes every position has a bound
     * holder once it has been scrolled to.
     */
    private fun rowNames(picker: Activity): List<String> {
        val recycler = picker.findViewById<RecyclerView>(R.id.rv_list)
        return (0 until recycler.adapter!!.itemCount).map { position ->
            recycler.scrollToPosition(position)
            idle()
            recycler.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(R.id.tv_item_name).text.toString()
        }
    }

    /**
     * Calls the add-new menu handler directly and types into the dialog it shows. The dialog is
     * returned so tests can check whether it stayed open.
     */
    private fun addNew(picker: SelectActivity, name: String): AlertDialog {
        picker.onOptionsItemSelected(RoboMenuItem(R.id.option_add_new))
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.et_add_option)!!.setText(name)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        return dialog
    }

    @Test
    fun tutorPicksASubjectAndTheBatchGetsIt() {
        val (screen, picker) = openSubjectPicker()
        assertEquals("Select subject", picker.supportActionBar!!.title)
        // The picker keeps the order the server sends, four subjects in all, which later tests
        // count on.
        assertEquals(listOf("Mathematics", "Biology", "Physics", "Chemistry"), rowNames(picker))
        tapRow(picker, "Physics")
        picker.findViewById<Button>(R.id.b_done).performClick()

        val result = shadowOf(picker)
        assertTrue(picker.isFinishing)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // The result goes back with the very intent the screen started, so the screen handles it
        // as the reply to its subject request.
        shadowOf(screen).receiveResult(pickerIntent, result.resultCode, result.resultIntent)
        idle()
        assertEquals("Physics", screen.findViewById<EditText>(R.id.et_batch_subject).text.toString())
        screen.findViewById<EditText>(R.id.et_batch_name).setText("Physics 9")
        screen.findViewById<Button>(R.id.btn_batch_info_next).performClick()
        support.nextStarted(screen, "the new batch")
        // Re-reading the stored batches shows that the picked subject was saved with the batch,
        // not only shown in the field.
        val created = dataManager.api(HomeListsApi::class.java).batches(dataManager.bearer()).blockingGet().data!!.single { it.name == "Physics 9" }
        assertEquals("Physics", created.subject)
    }

    /** The picker as a screen opens it for several of the stand-in's courses. */
    private fun multiplePickerOfCourses(): Intent {
        // The courses are fetched first and passed in as the selectable list. With the
        // multi-select flag set, the tests read rows from the ListView lv_items, not from rv_list.
        val list = dataManager.api(SelectApi::class.java).items(dataManager.bearer(), "courses").blockingGet().data!!
        return Intent(RuntimeEnvironment.getApplication(), SelectActivity::class.java)
            .putExtra("param_add_option_type", AddOptionType.Course)
            .putExtra("param_add_option_id", 1)
            .putExtra("PARAM_MULTI_SELECTED", true)
            .putParcelableArrayListExtra("param_selectable_list", ArrayList<Selectable>(list))
    }

    @Test
    fun tutorPicksTwoItemsFromAMultiplePicker() {
        val intent = multiplePickerOfCourses()
        val picker = support.launch<SelectActivity>(intent).also { idle() }
        val rows = picker.findViewById<ListView>(R.id.lv_items)
        // Two courses are listed. The first Done, with nothing chosen, must leave the picker open.
        assertEquals(2, rows.count)
        picker.findViewById<Button>(R.id.b_done).performClick()
        assertTrue("no choice keeps the screen open", !picker.isFinishing)

        // performItemClick takes a view, a position and an id. Here it chooses positions 0 and 1.
        rows.performItemClick(rows, 0, 0)
        rows.performItemClick(rows, 1, 1)
        picker.findViewById<Button>(R.id.b_done).performClick()

        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        val chosen = shadowOf(picker).resultIntent.getParcelableArrayListExtra<Selectable>("param_selected_item")!!
        // Both choices come back in list order under "param_selected_item" as an array list.
        assertEquals(listOf("Class 10 Board", "JEE Main"), chosen.map { it.itemName })
    }

    @Test
    fun aMultiplePickerStillListsItsItemsAfterTheScreenIsMadeAnew() {
        val intent = multiplePickerOfCourses()
        // setup takes the activity through create, start and resume.
        val controller = Robolectric.buildActivity(SelectActivity::class.java, intent).setup()
        idle()
        // As a turn of the phone does: the fragment manager makes the shown list anew.
        val picker = controller.recreate().get()
        idle()
        val rows = picker.findViewById<ListView>(R.id.lv_items)
        assertEquals(2, rows.count)
        // After recreation, position 1 still maps to "JEE Main", so the rebuilt list keeps both
        // the items and their order.
        rows.performItemClick(rows, 1, 1)
        picker.findViewById<Button>(R.id.b_done).performClick()

        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        val chosen = shadowOf(picker).resultIntent.getParcelableArrayListExtra<Selectable>("param_selected_item")!!
        assertEquals(listOf("JEE Main"), chosen.map { it.itemName })
    }

    @Test
    fun tutorAddsANewSubjectAndItIsListed() {
        val (_, picker) = openSubjectPicker()
        val dialog = addNew(picker, "Economics")
        // A newly added subject is shown first, and the dialog has closed by then.
        support.waitUntil("the new subject") { rowNames(picker).firstOrNull() == "Economics" }
        assertTrue(!dialog.isShowing)
        assertTrue("Economics" in subjects())

        tapRow(picker, "Economics")
        picker.findViewById<Button>(R.id.b_done).performClick()
        val result = shadowOf(picker).resultIntent
        // A single-choice result carries the chosen item as one Parcelable. It also carries the
        // whole list under "param_selectable_list", with the new subject at its head.
        assertEquals("Economics", result.getParcelableExtra<Selectable>("param_selected_item")!!.itemName)
        assertEquals("Economics", result.getParcelableArrayListExtra<Selectable>("param_selectable_list")!!.first().itemName)
    }

    @Test
    fun anEmptyNameIsRefusedAndTheDialogStays() {
        val (_, picker) = openSubjectPicker()
        val before = subjects()
        // Whitespace alone is refused inside the dialog. The error is set on the field, the dialog
        // stays open, and the stored subjects are unchanged.
        val dialog = addNew(picker, "   ")
        assertTrue(dialog.isShowing)
        assertEquals("Enter a name", dialog.findViewById<EditText>(R.id.et_add_option)!!.error.toString())
        assertEquals(before, subjects())
    }

    @Test
    fun aSubjectAlreadyThereIsReportedNotAdded() {
        val (_, picker) = openSubjectPicker()
        // Lower-case "mathematics" matches the listed "Mathematics", so the duplicate check
        // ignores case. The toast echoes the typed text, and the list still has 4 rows.
        addNew(picker, "mathematics")
        support.waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "mathematics is already added" }
        assertEquals(4, rowNames(picker).size)
    }

    @Test
    fun feeStructuresAreFetchedAndANewOneIsListed() {
        // No list is passed for fee structures, so the picker fetches them itself and the test
        // waits for the two stored ones.
        val intent = Intent(RuntimeEnvironment.getApplication(), SelectActivity::class.java)
            .putExtra("param_add_option_type", AddOptionType.Structure)
            .putExtra("param_add_option_id", -1)
        val picker = support.launch<SelectActivity>(intent)
        support.waitUntil("the structures") { picker.findViewById<RecyclerView>(R.id.rv_list)?.adapter?.itemCount == 2 }

        // For this type, add-new starts the fee structure form instead of showing the name dialog.
        picker.onOptionsItemSelected(RoboMenuItem(R.id.option_add_new))
        val form = support.launch<FeeStructureActivity>(shadowOf(picker).nextStartedActivity)
        form.findViewById<EditText>(R.id.et_structure_name).setText("Chemistry 12 monthly")
        form.findViewById<Button>(R.id.b_save_structure).performClick()
        // A name with no amount is refused. The amount 1500 then passes the above-zero rule.
        assertEquals("Enter the name and an amount above zero", ShadowToast.getTextOfLatestToast())
        form.findViewById<EditText>(R.id.et_structure_amount).setText("1500")
        form.findViewById<Button>(R.id.b_save_structure).performClick()
        support.waitUntil("the structure saved") { form.isFinishing }

        // The form's result goes back with no data, and the picker then lists three structures
        // with the new one last. Subjects in contrast put the new one first.
        shadowOf(picker).receiveResult(Intent(picker, FeeStructureActivity::class.java), shadowOf(form).resultCode, null)
        support.waitUntil("the structures again") { rowNames(picker).size == 3 }
        assertEquals("Chemistry 12 monthly", rowNames(picker).last())
    }

    @Test
    fun aFacultyAddedManuallyIsListedFirst() {
        // A faculty picker gets the batch code as its id and two faculties up front.
        val intent = Intent(RuntimeEnvironment.getApplication(), SelectActivity::class.java)
            .putExtra("param_add_option_type", AddOptionType.Faculty)
            .putExtra("param_add_option_id", "math10")
            .putParcelableArrayListExtra("param_selectable_list", arrayListOf<Selectable>(NameId(7, "Ravi Tutor"), NameId(8, "Meena Tutor")))
        val picker = support.launch<SelectActivity>(intent).also { idle() }
        // Calls the add-faculty choice directly with true, which starts the co-owner form.
        picker.onAddFacultyChoice(true)
        val form = support.launch<CownerDetailsActivity>(shadowOf(picker).nextStartedActivity)
        form.findViewById<EditText>(R.id.et_cowner_name).setText("Dev Tutor")
        form.findViewById<EditText>(R.id.et_cowner_mobile).setText("9876500001")
        form.findViewById<Button>(R.id.b_cowner_save).performClick()
        support.waitUntil("the faculty saved") { form.isFinishing }

        // The saved faculty comes back in the form's result intent and is listed ahead of the two
        // faculties passed in.
        shadowOf(picker).receiveResult(Intent(picker, CownerDetailsActivity::class.java), shadowOf(form).resultCode, shadowOf(form).resultIntent)
        idle()
        assertEquals(listOf("Dev Tutor", "Ravi Tutor", "Meena Tutor"), rowNames(picker))
    }
}
