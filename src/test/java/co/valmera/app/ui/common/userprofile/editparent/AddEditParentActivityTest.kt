/*
 * Tests how a student adds and edits a parent from the Profile tab. signIn logs in by calling the
 * DataManager's code request and verify directly. openProfile builds StudentHomeActivity, selects
 * the Profile tab and waits for the details list. Rows are read from the RecyclerView of
 * ProfileDetailsFragment, which is nested in StudentProfileFragment. openRow clicks a row and
 * launches the parent screen it starts, and comeBack pauses and resumes the home so the details
 * load again. The student starts with one parent already on the server, and the tests check that
 * this parent stays.
 */
package co.valmera.app.ui.common.userprofile.editparent

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.ui.common.profile.StudentProfileFragment
import co.valmera.app.ui.common.profile.details.ProfileDetailsFragment
import co.valmera.app.ui.student.home.StudentHomeActivity
import co.valmera.backend.OrgSetup
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** A student adds or edits a parent from the Profile tab of the student's home. */
@RunWith(RobolectricTestRunner::class)
class AddEditParentActivityTest {

    private lateinit var support: AppTestSupport

    @Before
    fun setUp() {
        support = AppTestSupport()
    }

    @After
    fun tearDown() = support.close()

    private fun signIn(mobile: String) {
        val dataManager = support.dataManager()
        // The code request and the verify block on the io scheduler. The verify takes the last
        // code the test server issued for that number.
        dataManager.requestOtp(mobile, false).subscribeOn(Schedulers.io()).blockingGet()
        dataManager.verifyOtp(mobile, false, support.server.lastOtpFor(mobile)).subscribeOn(Schedulers.io()).blockingGet()
    }

    /** The student's home on its Profile tab, once the details page lists its rows. */
    private fun openProfile(): ActivityController<StudentHomeActivity> {
        signIn(STUDENT)
        val home = Robolectric.buildActivity(StudentHomeActivity::class.java, Intent()).setup()
        val tabs = home.get().findViewById<BottomNavigationView>(R.id.bottom_view)
        // The Profile tab is found by its title, not by its position.
        support.waitUntil("the Profile tab") { (0 until tabs.menu.size()).any { tabs.menu.getItem(it).title == "Profile" } }
        val profileTab = (0 until tabs.menu.size()).map { tabs.menu.getItem(it) }.first { it.title == "Profile" }
        tabs.selectedItemId = profileTab.itemId
        // The "Add parent" row shows that the details page has loaded its rows.
        support.waitUntil("the profile's details") { rowTitles(home.get()).contains("Add parent") }
        return home
    }

    private fun detailsList(home: Activity): RecyclerView? {
        // Returns null while either fragment is not there yet, so that callers that poll try
        // again.
        val profile = (home as StudentHomeActivity).supportFragmentManager.fragments
            .filterIsInstance<StudentProfileFragment>().firstOrNull() ?: return null
        val details = profile.childFragmentManager.fragments.filterIsInstance<ProfileDetailsFragment>().firstOrNull()
        return (details as Fragment?)?.view?.findViewById<RecyclerView>(R.id.rv_home_tab_list)?.also {
            // Forces a 1000 by 4000 pixel measure and layout, so the adapter's rows exist as child
            // views to read. Only rows that fit in that height are read.
            it.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            it.layout(0, 0, 1000, 4000)
        }
    }

    /**
     * The list is empty when the details list is not found.
     */
    private fun rows(home: Activity): List<View> =
        detailsList(home)?.let { list -> (0 until list.childCount).map { list.getChildAt(it) } }.orEmpty()

    private fun rowTitles(home: Activity) = rows(home).map { it.findViewById<TextView>(R.id.tv_home_tab_row_title).text.toString() }

    /**
     * Each row reads as "title: subtitle", for example "Parent: <name> · <number>".
     */
    private fun rowTexts(home: Activity) = rows(home).map {
        it.findViewById<TextView>(R.id.tv_home_tab_row_title).text.toString() + ": " +
            it.findViewById<TextView>(R.id.tv_home_tab_row_subtitle).text.toString()
    }

    /**
     * A null subtitle matches any row with that title. first throws when no row matches.
     */
    private fun openRow(home: Activity, title: String, subtitle: String? = null): AddEditParentActivity {
        rows(home).first {
            it.findViewById<TextView>(R.id.tv_home_tab_row_title).text == title &&
                (subtitle == null || it.findViewById<TextView>(R.id.tv_home_tab_row_subtitle).text == subtitle)
        }.performClick()
        return support.launch(support.nextStarted(home, "the parent screen"))
    }

    private fun fill(screen: Activity, name: String, number: String) {
        screen.findViewById<EditText>(R.id.etName).setText(name)
        screen.findViewById<EditText>(R.id.etNumber).setText(number)
    }

    private fun save(screen: Activity) = screen.findViewById<Button>(R.id.btnSave).performClick()

    /** Back on the home after the parent screen: the details page asks again. */
    private fun comeBack(home: ActivityController<StudentHomeActivity>) {
        // The pause and resume run the home's onResume again. Idling the looper lets the reload
        // start.
        home.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aParentAddedWithANameAndNumberShowsOnTheProfile() {
        val home = openProfile()
        assertTrue(rowTexts(home.get()).contains("Parent: Meera Parent · 9876543212"))

        val screen = openRow(home.get(), "Add parent")
        assertEquals("Add parent", screen.supportActionBar!!.title)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.llAddFromContacts).visibility)
        fill(screen, "Kiran Parent", "9812345678")
        save(screen)
        support.waitUntil("the parent saved") { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)

        comeBack(home)
        support.waitUntil("the new parent on the profile") {
            rowTexts(home.get()).contains("Parent: Kiran Parent · 9812345678")
        }
        // Adding a parent keeps the one the student already had.
        assertTrue(rowTexts(home.get()).contains("Parent: Meera Parent · 9876543212"))
    }

    @Test
    fun anInvalidMobileNumberIsRefusedOnTheScreen() {
        val home = openProfile()
        val screen = openRow(home.get(), "Add parent")

        fill(screen, "Kiran Parent", "12345")
        save(screen)

        assertEquals("Please enter a valid mobile number", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
        // "12345" is refused on the screen, so the server's list for student "2" still holds only
        // the parent seeded at the start.
        assertEquals(listOf("Meera Parent 9876543212"), OrgSetup.parentsOf(support.server, "2"))
    }

    @Test
    fun aShortNameAndAMissingNumberAreRefusedInTurn() {
        val home = openProfile()
        val screen = openRow(home.get(), "Add parent")

        // Checks run in turn: an empty name, then an empty number. The three-character minimum on
        // the name applies only once a number is present, so "Ki" fails last.
        save(screen)
        assertEquals("Name can't be empty", ShadowToast.getTextOfLatestToast())
        fill(screen, "Ki", "")
        save(screen)
        assertEquals("Mobile number can't be empty", ShadowToast.getTextOfLatestToast())
        fill(screen, "Ki", "9812345678")
        save(screen)
        assertEquals("Name should be at least 3 characters", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
    }

    @Test
    fun aParentIsEditedFromTheProfile() {
        val home = openProfile()
        // The existing parent's row is picked by its subtitle, and it opens the screen in edit
        // mode.
        val screen = openRow(home.get(), "Parent", "Meera Parent · 9876543212")
        assertEquals("Edit parent", screen.supportActionBar!!.title)
        assertEquals("9876543212", screen.findViewById<EditText>(R.id.etNumber).text.toString())
        // Picking from contacts is offered only when adding.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.llAddFromContacts).visibility)

        fill(screen, "Meera Rao", "9876500000")
        save(screen)
        support.waitUntil("the parent saved") { screen.isFinishing }

        comeBack(home)
        support.waitUntil("the changed parent on the profile") {
            rowTexts(home.get()).contains("Parent: Meera Rao · 9876500000")
        }
    }

    @Test
    fun aNumberOfAnotherUserIsRefusedByTheBackend() {
        val home = openProfile()
        val screen = openRow(home.get(), "Add parent")

        fill(screen, "Asha Again", TUTOR)
        save(screen)

        // This refusal comes back from the server, so the test waits for the toast.
        support.waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "This number belongs to another user" }
        assertFalse(screen.isFinishing)
    }

    @Test
    fun anOrgThatSavesEmailsAsksForTheEmail() {
        // Save type 2 makes the email required and the number optional, as the visibility checks
        // below show.
        OrgSetup.setSaveUserInfoType(support.server, 2)
        val home = openProfile()
        val screen = openRow(home.get(), "Add parent")
        assertEquals(View.GONE, screen.findViewById<View>(R.id.mandatory_number).visibility)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.mandatory_email).visibility)

        fill(screen, "Kiran Parent", "")
        save(screen)
        // With save type 2, an empty email is checked first, then its format: "kiran@" is refused.
        assertEquals("Email can't be empty", ShadowToast.getTextOfLatestToast())
        screen.findViewById<EditText>(R.id.etEmail).setText("kiran@")
        save(screen)
        assertEquals("Please enter a valid email", ShadowToast.getTextOfLatestToast())
        screen.findViewById<EditText>(R.id.etEmail).setText("kiran@valmera.test")
        save(screen)
        support.waitUntil("the parent saved") { screen.isFinishing }

        comeBack(home)
        support.waitUntil("the new parent on the profile") {
            rowTexts(home.get()).contains("Parent: Kiran Parent · kiran@valmera.test")
        }
    }

    @Test
    fun aContactPickedFillsTheForm() {
        val home = openProfile()
        val screen = openRow(home.get(), "Add parent")
        screen.findViewById<View>(R.id.llAddFromContacts).performClick()
        val pick = support.nextStarted(screen, "the contacts")

        // Hands back a contact result as if the picker had returned it.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
            Intent().putExtra("name", "Kiran Parent").putExtra("number", "+91 98123-45678"))

        assertEquals("Kiran Parent", screen.findViewById<EditText>(R.id.etName).text.toString())
        // "+91 98123-45678" ends up as the ten digits 9812345678, without the +91, the space and
        // the dash.
        assertEquals("9812345678", screen.findViewById<EditText>(R.id.etNumber).text.toString())
    }

    private companion object {
        /**
         * The tutor's number is used as a parent number that belongs to another user.
         */
        const val TUTOR = "9876543210"
        const val STUDENT = "9876543211"
    }
}
