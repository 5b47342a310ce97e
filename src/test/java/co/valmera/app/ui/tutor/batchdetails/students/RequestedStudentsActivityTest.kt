/*
 * Robolectric tests of a batch's join-request list. It is shown by RequestedStudentsActivity in
 * the fragment tagged STUDENTS_FRAGMENT_TAG and reached from the batch menu, from a deep link, or
 * after the batch is gone. The shown names come from the attached rows of rv_home_list. The
 * server's state is read through HomeListsApi with the "requested" filter and the signed-in
 * bearer. The tests accept all requests through a confirmation dialog, reload during that accept,
 * narrow the list by search, and check that the dialog ignores back. support is built in setUp and
 * closed in tearDown around each test.
 */
package co.valmera.app.ui.tutor.batchdetails.students

import android.app.Dialog
import android.widget.Button
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.DataManager
import co.valmera.app.ui.shared.batch.list.HomeListsApi
import co.valmera.app.ui.tutor.batchdetails.BatchDetailsActivity
import co.valmera.app.ui.tutor.batchdetails.BatchSteps
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.utils.DeepLinkHandler
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RequestedStudentsActivityTest {

    private lateinit var support: AppTestSupport
    private lateinit var dataManager: DataManager

    @Before
    fun setUp() {
        support = AppTestSupport()
        dataManager = (RuntimeEnvironment.getApplication() as ValmeraApplication).appComponent.dataManager()
    }

    @After
    fun tearDown() = support.close()

    /** From the launcher, the batch's join requests as its menu opens them. */
    private fun open(batchName: String): RequestedStudentsActivity =
        BatchSteps.tapMenu(support, BatchSteps.openBatch(support, batchName), "Join requests")

    private fun shownNames(activity: RequestedStudentsActivity): List<String> {
        // Idling first lets pending list updates bind before the rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // Before the list view exists the helper returns an empty list, so waitUntil keeps polling
        // instead of failing.
        val list = activity.findViewById<RecyclerView>(R.id.rv_home_list) ?: return emptyList()
        // Only attached children are read, so this lists the rows laid out rather than all of the
        // adapter's data.
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_home_row_title).text.toString() }
    }

    /**
     * data.orEmpty turns a null data into an empty list, so no requests and no data both read as
     * empty.
     */
    private fun requested(batchCode: String) = dataManager.api(HomeListsApi::class.java)
        .batchStudents(dataManager.bearer(), batchCode, null, "requested", null).blockingGet().data.orEmpty()

    @Test
    fun showsTheRequestsAndAcceptsThemAll() {
        val screen = open("Physics 11")
        support.waitUntil("the two requests") { shownNames(screen) == listOf("Nisha Student", "Tara Student") }
        // While requests remain, the header carries their count, here "Join requests (2)". It
        // drops the count once they are gone, as checked below.
        assertEquals("Join requests (2)", screen.findViewById<TextView>(R.id.tv_join_request).text.toString())
        val acceptAll = screen.findViewById<TextView>(R.id.tv_accept_all)
        assertEquals(View.VISIBLE, acceptAll.visibility)

        acceptAll.performClick()
        // The confirmation's button is found by its text, "Accept all".
        clickButton(ShadowDialog.getLatestDialog(), "Accept all")

        // Waits both for the server's list to empty and for the accept-all link to hide.
        support.waitUntil("the emptied list") { requested("phy11").isEmpty() && acceptAll.visibility == View.GONE }
        assertEquals("Join requests", screen.findViewById<TextView>(R.id.tv_join_request).text.toString())
    }

    @Test
    fun aRefreshWhileAcceptingAllStillTellsTheResult() {
        val screen = open("Physics 11")
        support.waitUntil("the two requests") { shownNames(screen).size == 2 }
        screen.findViewById<TextView>(R.id.tv_accept_all).performClick()
        clickButton(ShadowDialog.getLatestDialog(), "Accept all")
        (screen.supportFragmentManager.findFragmentByTag("STUDENTS_FRAGMENT_TAG") as StudentsFragment).loadStudents(true, "requested")

        // The reload of "requested" ran while the accept was still in flight. The result toast, "2
        // requests accepted", must still arrive.
        support.waitUntil("the result") { ShadowToast.getTextOfLatestToast() == "2 requests accepted" }
        assertTrue(requested("phy11").isEmpty())
    }

    /** A join request's link (SCREEN_BATCH_DETAILS at the STUDENTS tab) opens the batch at its requests. */
    @Test
    fun theJoinRequestLinkOpensTheBatchAtItsRequests() {
        val home = BatchSteps.batchesTab(support)
        // paramOne carries the batch code and paramTwo the tab to open.
        val link = DeeplinkModel().apply { screen = "SCREEN_BATCH_DETAILS"; paramOne = "math10"; paramTwo = "STUDENTS" }
        // openDeeplink returns true when it handled the link.
        assertTrue(DeepLinkHandler.openDeeplink(home, link))
        val details = support.launch<BatchDetailsActivity>(support.nextStarted(home, "the batch"))
        // The details screen itself starts the request list, so the link takes two hops to reach
        // it.
        val screen = support.launch<RequestedStudentsActivity>(support.nextStarted(details, "its join requests"))
        support.waitUntil("the request") { shownNames(screen) == listOf("Kabir Student") }
    }

    @Test
    fun aBatchDeletedMeanwhileSaysSo() {
        val details = BatchSteps.openBatch(support, "Chemistry 12")
        // Deletes the batch on the server directly over OkHttp with the same bearer, while the
        // details screen stays open on it.
        val delete = Request.Builder().url(support.server.baseUrl() + "v1/store/batch?batchCode=chem12").header("Authorization", dataManager.bearer()!!).delete().build()
        OkHttpClient().newCall(delete).execute().use { assertTrue(it.isSuccessful) }
        BatchSteps.tapMenu<RequestedStudentsActivity>(support, details, "Join requests")
        // Opening the join requests of the deleted batch shows the server's reason as a toast.
        support.waitUntil("the reason") { ShadowToast.getTextOfLatestToast() == "No such batch" }
    }

    /**
     * Collects the dialog's views whose text matches. single fails the test unless exactly one
     * Button among them has that text.
     */
    private fun clickButton(dialog: Dialog, text: String) {
        val buttons = ArrayList<View>()
        dialog.window!!.decorView.findViewsWithText(buttons, text, View.FIND_VIEWS_WITH_TEXT)
        buttons.filterIsInstance<Button>().single().performClick()
    }

    @Test
    fun searchNarrowsTheRequestsAndTheDialogMustBeAnswered() {
        val screen = open("Physics 11")
        support.waitUntil("the two requests") { shownNames(screen).size == 2 }
        val search = screen.findViewById<SearchView>(R.id.search_view)
        // The search view is expanded before the query is set.
        search.isIconified = false
        search.setQuery("tara", false)
        // Each poll advances the main looper 600 ms so delayed search work can run, within a 5 000
        // ms limit.
        support.waitUntil("one match", 5_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
            shownNames(screen) == listOf("Tara Student")
        }

        screen.findViewById<TextView>(R.id.tv_accept_all).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Back on the confirmation does not dismiss it, and no request is accepted: both stay on
        // the server.
        dialog.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(dialog.isShowing)
        assertEquals(2, requested("phy11").size)
    }
}
