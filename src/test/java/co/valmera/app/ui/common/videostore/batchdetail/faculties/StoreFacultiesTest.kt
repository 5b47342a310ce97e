/*
 * Tests a tutor's faculty screen for a course: listing, search, removal after a confirmation,
 * adding a recommended tutor, and the server refusing a duplicate. setUp signs the tutor in before
 * every test, and each test opens the screen through the deep link for course 501. Assertions read
 * names from the list's adapter, while actions go through the views, so each click is followed by
 * a wait for the request to answer.
 */
package co.valmera.app.ui.common.videostore.batchdetail.faculties

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.common.store.course.CourseApi
import co.valmera.app.ui.common.videostore.adapters.faculties.StoreFacultiesAdapter
import co.valmera.app.utils.DeepLinkHandler
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialog

/** A tutor's course faculty: listed and searched, added from the org's tutors, removed. */
@RunWith(RobolectricTestRunner::class)
class StoreFacultiesTest {

    private lateinit var support: AppTestSupport
    private lateinit var app: ValmeraApplication
    private lateinit var dataManager: DataManager

    @Before
    fun setUp() {
        support = AppTestSupport()
        app = RuntimeEnvironment.getApplication() as ValmeraApplication
        dataManager = app.appComponent.dataManager()
        // Signing in before any screen opens gives every test the tutor's bearer, both for the
        // screen and for the direct API call.
        dataManager.requestOtp(TUTOR, false).subscribeOn(Schedulers.io()).blockingGet()
        dataManager.verifyOtp(TUTOR, false, support.server.lastOtpFor(TUTOR)).subscribeOn(Schedulers.io()).blockingGet()
    }

    @After
    fun tearDown() = support.close()

    private fun open(): StoreFacultiesActivity {
        // Opened as a COURSE_FACULTY deep link opens it; paramOne carries course 501, the same id
        // addFaculty is sent, and the !! fails the test if the handler makes no intent.
        val screen = support.launch<StoreFacultiesActivity>(DeepLinkHandler.getDeeplinkIntent(app, DeeplinkModel().apply {
            screen = "COURSE_FACULTY"
            paramOne = "501"
        })!!)
        // The faculty starts with two members; waiting for them keeps each test from acting on an
        // empty list.
        support.waitUntil("the faculty") { names(screen).size == 2 }
        return screen
    }

    /**
     * Reads the adapter's names rather than the rows, so it follows searches and changes even
     * before rows are laid out.
     */
    private fun names(screen: StoreFacultiesActivity) =
        (screen.findViewById<RecyclerView>(R.id.rv_store_faculties).adapter as StoreFacultiesAdapter).names

    /** Presses the shown confirmation's button with this text. */
    private fun confirm(text: String) {
        // Depth-first search of the dialog's views for a Button whose text matches exactly; the
        // first match wins, and the !! below fails the test when none exists.
        fun find(view: View): Button? = when (view) {
            is Button -> view.takeIf { it.text.toString() == text }
            is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        find(ShadowDialog.getLatestDialog().window!!.decorView)!!.performClick()
    }

    @Test
    fun tutorSeesTheFacultyAndFindsOneBySearch() {
        val screen = open()
        assertEquals(listOf("Vikram Rao", "Priya Nair"), names(screen))
        screen.findViewById<SearchView>(R.id.search_view).apply {
            isIconified = false
            // A lower-case part of a name is enough, so "pri" leaves only Priya Nair.
            setQuery("pri", false)
        }
        support.waitUntil("the one searched for") { names(screen) == listOf("Priya Nair") }
    }

    @Test
    fun tutorRemovesAFacultyMember() {
        val screen = open()
        val rows = screen.findViewById<RecyclerView>(R.id.rv_store_faculties)
        // Waits on childCount rather than the adapter, because the remove link lives inside a
        // laid-out row.
        support.waitUntil("the rows") { rows.childCount == 2 }
        // Row 0 is Vikram Rao, so removing it leaves Priya Nair.
        rows.getChildAt(0).findViewById<View>(R.id.tv_remove_faculty).performClick()
        assertEquals("Remove?", (ShadowDialog.getLatestDialog() as ConfirmDialog).title)
        confirm("Yes, remove")
        support.waitUntil("one left") { names(screen) == listOf("Priya Nair") }
    }

    @Test
    fun tutorAddsATutorTheScreenRecommends() {
        val screen = open()
        screen.findViewById<View>(R.id.tv_add_faculty).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        val recommended = sheet.findViewById<RecyclerView>(R.id.rv_recommended_faculties)
        support.waitUntil("the recommended tutor") { recommended.childCount == 1 }
        // Picking the recommended tutor asks for confirmation before adding, and the new member is
        // appended after the two already listed.
        recommended.getChildAt(0).performClick()
        confirm("YES, PLEASE")
        support.waitUntil("three on the faculty") { names(screen) == listOf("Vikram Rao", "Priya Nair", "Sameer Khan") }
    }

    @Test
    fun addingSomeoneAlreadyOnTheFacultyIsRefused() {
        // The mobile sent belongs to someone already on course 501's faculty, and the server
        // refuses by naming that member.
        val body = JsonObject().apply {
            addProperty("courseId", 501)
            add("mobiles", JsonArray().apply { add("9876500301") })
        }
        val error = runCatching {
            dataManager.api(CourseApi::class.java).addFaculty(dataManager.bearer(), body).subscribeOn(Schedulers.io()).blockingGet()
        }.exceptionOrNull()
        assertEquals("Vikram Rao is already on the faculty", RetrofitException.from(error!!).errorMessage)
    }

    companion object {
        const val TUTOR = "9876543210"
    }
}
