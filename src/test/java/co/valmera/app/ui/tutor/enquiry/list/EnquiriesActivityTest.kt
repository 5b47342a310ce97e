/*
 * Robolectric tests of the enquiry list screen as a tutor and as a student. They cover loading,
 * the status filter, sorting, search, switching tutors, adding an enquiry, bulk assignment, the
 * details page and the refusal a student gets. The screen is always opened through DeepLinkHandler
 * with the "SCREEN_ENQUIRY" screen, and each test first signs in with the TUTOR or STUDENT number.
 * Rows are read by measuring and laying out the RecyclerView by hand, so its children exist
 * without a real window. Results from the filter, add and assign screens are handed back through
 * returnResult, because Robolectric does not deliver them.
 */
package co.valmera.app.ui.tutor.enquiry.list

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.tutor.enquiry.create.AddEnquiryActivity
import co.valmera.app.ui.tutor.enquiry.create.AssignLeadActivity
import co.valmera.app.ui.tutor.enquiry.details.EnquiryDetailsActivity
import co.valmera.app.ui.tutor.enquiry.list.filter.EnquiryFilterActivity
import co.valmera.app.utils.DeepLinkHandler
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
class EnquiriesActivityTest {

    private lateinit var support: AppTestSupport
    private lateinit var app: ValmeraApplication
    private lateinit var dataManager: DataManager

    @Before
    fun setUp() {
        support = AppTestSupport()
        // The cast gives access to the app component for the data manager, and the application
        // instance is what DeepLinkHandler is given.
        app = RuntimeEnvironment.getApplication() as ValmeraApplication
        dataManager = app.appComponent.dataManager()
    }

    @After
    fun tearDown() {
        // Lets ButterKnife's click debouncing re-arm before the next test.
        shadowOf(Looper.getMainLooper()).idle()
        // The support is closed only after the looper has been idled.
        support.close()
    }

    private fun signIn(mobile: String) {
        dataManager.requestOtp(mobile, false).subscribeOn(Schedulers.io()).blockingGet()
        dataManager.verifyOtp(mobile, false, support.server.lastOtpFor(mobile)).subscribeOn(Schedulers.io()).blockingGet()
    }

    /** The enquiries screen as the drawer's "Enquiries" item opens it, once its first page shows. */
    private fun openEnquiries(rows: Int): EnquiriesActivity {
        // The !! fails the test if the deep link yields no intent for this screen.
        val intent = DeepLinkHandler.getDeeplinkIntent(app, DeeplinkModel().apply { screen = "SCREEN_ENQUIRY" })!!
        return waitForRows(support.launch(intent), rows)
    }

    private fun waitForRows(screen: EnquiriesActivity, rows: Int): EnquiriesActivity {
        // Both conditions must hold, so a stale row count seen while the presenter is still
        // loading does not end the wait early.
        support.waitUntil("$rows enquiries") { names(screen).size == rows && screen.presenter.isLoading().not() }
        return screen
    }

    private fun rowViews(screen: EnquiriesActivity): List<View> {
        val list = screen.findViewById<RecyclerView>(R.id.rv_enquiries)
        // Without a measure and layout the list has no size and no children. A 1080 by 4000 pass
        // is tall enough for every row these tests show, so childCount equals the number of rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun names(screen: EnquiriesActivity): List<String> =
        rowViews(screen).map { it.findViewById<TextView>(R.id.tv_enquiry_name).text.toString() }

    /**
     * first throws if no row has the name, which fails the test.
     */
    private fun row(screen: EnquiriesActivity, name: String): View =
        rowViews(screen).first { it.findViewById<TextView>(R.id.tv_enquiry_name).text.toString() == name }

    private fun <T : Activity> next(from: Activity, type: Class<T>): Intent {
        val intent = support.nextStarted(from, type.simpleName)
        // Checking the class name makes a wrong screen fail here rather than at a later view
        // lookup.
        assertEquals(type.name, intent.component!!.className)
        return intent
    }

    /** Hands a finished screen's result back to the screen that started it. */
    private fun returnResult(to: Activity, request: Intent, from: Activity) {
        // The result code and data are taken from the finished screen's shadow and handed back as
        // the answer to request.
        shadowOf(to).receiveResult(request, shadowOf(from).resultCode, shadowOf(from).resultIntent)
    }

    @Test
    fun theTutorsEnquiriesAreListedAndFilteredByStatus() {
        signIn(TUTOR)
        val screen = openEnquiries(3)

        assertEquals(listOf("Sara Khan", "Priya Sharma", "Arjun Mehta"), names(screen))
        // The subtitle counts the rows shown, and it drops to 2 after the filter.
        assertEquals("3 enquiries", screen.supportActionBar!!.subtitle)
        assertEquals("converted", row(screen, "Arjun Mehta").findViewById<TextView>(R.id.tv_enquiry_status).text)

        screen.findViewById<LinearLayout>(R.id.ll_filter).performClick()
        val request = next(screen, EnquiryFilterActivity::class.java)
        val filter = support.launch<EnquiryFilterActivity>(request)
        val statuses = filter.findViewById<LinearLayout>(R.id.ll_filter_statuses)
        (0 until statuses.childCount).map { statuses.getChildAt(it) as CheckBox }.first { it.text == "Open" }.performClick()
        filter.findViewById<Button>(R.id.b_filter_apply).performClick()
        assertTrue(filter.isFinishing)
        returnResult(screen, request, filter)

        waitForRows(screen, 2)
        assertEquals(listOf("Sara Khan", "Priya Sharma"), names(screen))
        assertEquals("2 enquiries", screen.supportActionBar!!.subtitle)
    }

    @Test
    fun sortAndSearchReorderAndNarrowTheList() {
        signIn(TUTOR)
        val screen = openEnquiries(3)

        // Opens the sort sheet directly. Tapping tv_lm reverses the order to Arjun, Priya, Sara.
        screen.onSortByClicked()
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<TextView>(R.id.tv_lm).performClick()
        support.waitUntil("the list by latest change") { names(screen) == listOf("Arjun Mehta", "Priya Sharma", "Sara Khan") }

        // Passing false only types the query without submitting it, yet the list narrows. The
        // lower-case "priya" matches "Priya Sharma".
        screen.search_view.setQuery("priya", false)
        support.waitUntil("the search") { names(screen) == listOf("Priya Sharma") }
    }

    @Test
    fun switchingToAnotherTutorShowsTheirEnquiries() {
        signIn(TUTOR)
        val screen = openEnquiries(3)
        // The tutor switcher shows for this account, with "Asha Tutor" as the current tutor.
        assertEquals(View.VISIBLE, screen.cv_tutors.visibility)
        assertEquals("Asha Tutor", screen.tv_name.text.toString())

        screen.cv_tutors.performClick()
        val tutors = screen.userListSheet.findViewById<RecyclerView>(R.id.rv_users)!!
        // Zero for both specs means unspecified, so the sheet's list sizes itself before layout
        // creates its rows.
        tutors.measure(0, 0)
        tutors.layout(0, 0, 1000, 1000)
        val kiran = (0 until tutors.childCount).map { tutors.getChildAt(it) as TextView }.first { it.text == "Kiran Tutor" }
        kiran.performClick()

        // Choosing another tutor finishes this screen and starts a fresh enquiry list, which shows
        // Kiran's single enquiry.
        assertTrue(screen.isFinishing)
        val again = waitForRows(support.launch(next(screen, EnquiriesActivity::class.java)), 1)
        assertEquals(listOf("Rohan Das"), names(again))
        assertEquals("Kiran Tutor", again.tv_name.text.toString())
    }

    @Test
    fun anEnquiryAddedThroughTheFormIsListed() {
        signIn(TUTOR)
        val screen = openEnquiries(3)

        shadowOf(screen).clickMenuItem(R.id.item_add)
        val request = next(screen, AddEnquiryActivity::class.java)
        val add = support.launch<AddEnquiryActivity>(request)
        add.findViewById<EditText>(R.id.et_enquiry_name).setText("Meghna Rao")
        add.findViewById<EditText>(R.id.et_enquiry_mobile).setText("9812345679")
        add.findViewById<EditText>(R.id.et_enquiry_subject).setText("Class 8 English")
        add.findViewById<EditText>(R.id.et_enquiry_source).setText("Website")
        add.findViewById<Button>(R.id.b_submit_enquiry).performClick()
        support.waitUntil("the enquiry saved") { add.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)
        returnResult(screen, request, add)

        waitForRows(screen, 4)
        // A new enquiry is listed first. Its details line joins the subject and the source with "
        // • ".
        assertEquals("Meghna Rao", names(screen).first())
        assertEquals("Class 8 English • Website",
            row(screen, "Meghna Rao").findViewById<TextView>(R.id.tv_enquiry_details).text.toString())
    }

    @Test
    fun aFormWithoutANameIsRefused() {
        signIn(TUTOR)
        val screen = openEnquiries(3)
        shadowOf(screen).clickMenuItem(R.id.item_add)
        val add = support.launch<AddEnquiryActivity>(next(screen, AddEnquiryActivity::class.java))

        add.findViewById<EditText>(R.id.et_enquiry_mobile).setText("9812345679")
        add.findViewById<Button>(R.id.b_submit_enquiry).performClick()

        // Without a name the form refuses at once and stays open, and the list still holds 3
        // enquiries.
        assertEquals("Please enter the enquirer's name", ShadowToast.getTextOfLatestToast())
        assertFalse(add.isFinishing)
        assertEquals(3, screen.enquiries.size)
    }

    @Test
    fun enquiriesAssignedToACoOwnerShowTheAssignee() {
        signIn(TUTOR)
        val screen = openEnquiries(3)
        // Ticking two row checkboxes marks them for the bulk action reached through ll_select.
        row(screen, "Sara Khan").findViewById<CheckBox>(R.id.cb_enquiry_select).performClick()
        row(screen, "Priya Sharma").findViewById<CheckBox>(R.id.cb_enquiry_select).performClick()

        screen.ll_select.performClick()
        screen.chatsSheet.findViewById<TextView>(R.id.tv_option_1)!!.performClick()
        val request = next(screen, AssignLeadActivity::class.java)
        val assign = support.launch<AssignLeadActivity>(request)
        val people = assign.selectorFragment.rv_list
        // The assignee list loads after the screen opens, so the test waits for its three people
        // before laying it out.
        support.waitUntil("the assignees") { (people.adapter?.itemCount ?: 0) == 3 }
        people.measure(0, 0)
        people.layout(0, 0, 1000, 2000)
        (0 until people.childCount).map { people.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_item_name).text == "Nisha Counsellor" }.performClick()
        assign.findViewById<Button>(R.id.b_done).performClick()
        // The label carries the latest toast, so a refused assignment shows its message if the
        // wait fails.
        support.waitUntil("the leads assigned (${ShadowToast.getTextOfLatestToast()})") { assign.isFinishing }
        returnResult(screen, request, assign)

        support.waitUntil("the assignees shown") {
            // The list reloads after the result, so the wait needs both the full count and a
            // filled assignee label.
            names(screen).size == 3 && row(screen, "Sara Khan").findViewById<TextView>(R.id.tv_enquiry_assignee).text.isNotEmpty()
        }
        assertEquals("Assigned to Nisha Counsellor", row(screen, "Sara Khan").findViewById<TextView>(R.id.tv_enquiry_assignee).text.toString())
        assertEquals("Assigned to Nisha Counsellor", row(screen, "Priya Sharma").findViewById<TextView>(R.id.tv_enquiry_assignee).text.toString())
        // The unselected enquiry's assignee label is hidden rather than left blank.
        assertEquals(View.GONE, row(screen, "Arjun Mehta").findViewById<TextView>(R.id.tv_enquiry_assignee).visibility)
    }

    @Test
    fun assigningWithNothingSelectedOpensNoPicker() {
        signIn(TUTOR)
        val screen = openEnquiries(3)

        // With no row ticked, the assign option only shows a toast, and no screen is started.
        screen.ll_select.performClick()
        screen.chatsSheet.findViewById<TextView>(R.id.tv_option_1)!!.performClick()

        assertEquals("Please select some enquiries first", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun anEnquirysDetailsListItsFollowUps() {
        signIn(TUTOR)
        val screen = openEnquiries(3)

        row(screen, "Priya Sharma").performClick()
        val details = support.launch<EnquiryDetailsActivity>(next(screen, EnquiryDetailsActivity::class.java))
        val activities = details.findViewById<RecyclerView>(R.id.rv_enquiry_activities)
        support.waitUntil("the follow-ups") { (activities.adapter?.itemCount ?: 0) == 2 }
        activities.measure(0, 0)
        activities.layout(0, 0, 1000, 2000)
        val rows = (0 until activities.childCount).map { activities.getChildAt(it) }
        assertEquals(listOf("Demo class", "Call"), rows.map { it.findViewById<TextView>(R.id.tv_activity).text.toString() })
        // Follow-up dates show a two-digit day, a short month name and a four-digit year.
        assertEquals("05 Apr 2024", rows[0].findViewById<TextView>(R.id.tv_activity_date).text.toString())

        rows[1].findViewById<TextView>(R.id.tv_followup_status_update).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The status dialog shows the follow-up's status and note joined by a newline.
        assertEquals("done\nAsked about the fees", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun aStudentCannotSeeEnquiries() {
        signIn(STUDENT)
        val intent = DeepLinkHandler.getDeeplinkIntent(app, DeeplinkModel().apply { screen = "SCREEN_ENQUIRY" })!!
        val screen = support.launch<EnquiriesActivity>(intent)

        // A student gets a refusal toast and an empty or null list. Add is refused with its own
        // toast.
        support.waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "You cannot see these enquiries" }
        assertTrue(screen.enquiries.isNullOrEmpty())
        shadowOf(screen).clickMenuItem(R.id.item_add)
        assertEquals("You cannot add enquiries", ShadowToast.getTextOfLatestToast())
    }

    private companion object {
        /**
         * TUTOR's account sees three enquiries and can switch tutors, while STUDENT's account is
         * refused the list.
         */
        const val TUTOR = "9876543210"
        const val STUDENT = "9876543211"
    }
}
