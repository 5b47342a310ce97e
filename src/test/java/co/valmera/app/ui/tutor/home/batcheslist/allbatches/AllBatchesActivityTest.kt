/*
 * Robolectric tests for the tutor's batch list screen in its two modes: the intent's int extra 1
 * gives archived batches, and 0 gives all the batches that are not archived. Tests sign in
 * straight through DataManager and change server state with post() before the screen opens, using
 * the same bearer token the app holds. shownBatches() idles the main looper and reads the names of
 * the attached rows. The tests cover the archived filter, narrowing by search, order and opening a
 * batch's details, and paging.
 */
package co.valmera.app.ui.tutor.home.batcheslist.allbatches

import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.DataManager
import co.valmera.app.ui.tutor.batchdetails.BatchDetailsActivity
import co.valmera.app.ui.tutor.batchdetails.BatchSteps
import com.google.gson.JsonObject
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AllBatchesActivityTest {

    private lateinit var support: AppTestSupport
    private lateinit var dataManager: DataManager

    @Before
    fun setUp() {
        support = AppTestSupport()
        // Taken from the application's component; signIn and post both go through it, so they
        // share its session.
        dataManager = (RuntimeEnvironment.getApplication() as ValmeraApplication).appComponent.dataManager()
    }

    /** Signs in without the launcher, for the screen opened directly. */
    private fun signIn() {
        dataManager.requestOtp(TUTOR_MOBILE, false).blockingGet()
        // verifyOtp needs the OTP the test server recorded during requestOtp, so the two calls
        // have to run in this order.
        dataManager.verifyOtp(TUTOR_MOBILE, false, support.server.lastOtpFor(TUTOR_MOBILE)).blockingGet()
    }

    @After
    fun tearDown() = support.close()

    /** Posts as the tutor, as he would from another screen (or the web dashboard). */
    private fun post(path: String, body: JsonObject) {
        // The request is built by hand with the bearer token; the !! makes the test fail at once
        // if no one is signed in.
        val request = Request.Builder()
            .url(support.server.baseUrl() + path)
            .header("Authorization", dataManager.bearer()!!)
            .post(RequestBody.create(MediaType.get("application/json"), body.toString()))
            .build()
        // A failed response fails the test with the server's body as the message, and use closes
        // the response either way.
        OkHttpClient().newCall(request).execute().use { assertTrue(it.body()!!.string(), it.isSuccessful) }
    }

    private fun archive(batchCode: String) = post("v1/batch/archive", JsonObject().apply {
        addProperty("batchCode", batchCode)
        addProperty("archived", true)
    })

    /** The batch names the list shows, once it has laid them out. */
    private fun shownBatches(activity: AllBatchesActivity): List<String> {
        // Idling the main looper for 50 ms lets pending list updates apply; only attached rows are
        // read, not the whole adapter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        val list = activity.findViewById<RecyclerView>(R.id.rv_batches)
        return (0 until list.childCount).map {
            list.getChildAt(it).findViewById<TextView>(R.id.tv_batch_listing_name).text.toString()
        }
    }

    private fun waitForBatches(activity: AllBatchesActivity, what: String, expected: List<String>) {
        // The lists are compared sorted, so these checks ignore order; the latest-first test
        // compares the order exactly.
        support.waitUntil(what) { shownBatches(activity).sorted() == expected.sorted() }
    }

    @Test
    fun listsArchivedBatchesAndSearchNarrowsThem() {
        signIn()
        archive("math10")
        archive("phy11")
        archive("jee-phy")
        // Extra 1 opens the archived mode, which the title "Archived batches" confirms.
        val activity = support.launch<AllBatchesActivity>(AllBatchesActivity.createIntent(RuntimeEnvironment.getApplication(), 1))
        assertEquals("Archived batches", activity.supportActionBar!!.title)
        waitForBatches(activity, "the archived batches", listOf("Maths 10", "Physics 11", "JEE Physics Crash Course"))
        assertEquals("3 archived batches", activity.findViewById<TextView>(R.id.tv_archived_count).text.toString())

        activity.findViewById<View>(R.id.search_button).performClick()
        // Opening search hides the title layout.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.title_layout).visibility)
        activity.findViewById<SearchView>(R.id.search_view).setQuery("phy", false)
        // "phy" keeps "Physics 11" and "JEE Physics Crash Course" but drops "Maths 10", so the
        // match ignores case; the count label then falls from 3 to 2.
        waitForBatches(activity, "the search to narrow the list", listOf("Physics 11", "JEE Physics Crash Course"))
        assertEquals("2 archived batches", activity.findViewById<TextView>(R.id.tv_archived_count).text.toString())
    }

    @Test
    fun theHomesAllBatchesListsTheActiveOnesSortedAndOpensOne() {
        // The home screen is reached through BatchSteps, and its button's intent is taken from
        // what home started, not built here.
        val home = BatchSteps.batchesTab(support)
        archive("chem12")
        home.findViewById<View>(R.id.btn_all_batches).performClick()
        val activity = support.launch<AllBatchesActivity>(support.nextStarted(home, "all batches"))
        assertEquals("All batches", activity.supportActionBar!!.title)
        // Recently added first, and only batches that are not archived.
        support.waitUntil("the batches, latest first") {
            shownBatches(activity) == listOf("JEE Physics Crash Course", "Physics 11", "Maths 10")
        }
        assertEquals("3 batches", activity.findViewById<TextView>(R.id.tv_archived_count).text.toString())

        val list = activity.findViewById<RecyclerView>(R.id.rv_batches)
        // Row 1 in latest-first order is "Physics 11", so the started intent has to carry the code
        // phy11.
        list.getChildAt(1).performClick()
        val next = support.nextStarted(activity, "the batch's details")
        assertEquals(BatchDetailsActivity::class.java.name, next.component!!.className)
        assertEquals("phy11", next.getStringExtra("PARAM_BATCH_CODE"))

        val details = support.launch<BatchDetailsActivity>(next)
        support.waitUntil("the batch's details") { details.title == "Physics 11" }
        assertEquals("Subject: Physics", details.findViewById<TextView>(R.id.tv_batch_details_subject).text.toString())
        val students = details.findViewById<ListView>(R.id.lv_batch_details_students).adapter
        assertEquals(listOf("Kabir Student", "Ravi Student"), (0 until students.count).map { students.getItem(it).toString() })
    }

    @Test
    fun searchInAllBatchesLeavesArchivedOnesOut() {
        signIn()
        // With phy11 and chem12 archived, the all-batches mode shows two batches, and searching
        // "phy" has to leave out the archived "Physics 11".
        archive("phy11")
        archive("chem12")
        val activity = support.launch<AllBatchesActivity>(AllBatchesActivity.createIntent(RuntimeEnvironment.getApplication(), 0))
        waitForBatches(activity, "the batches", listOf("Maths 10", "JEE Physics Crash Course"))
        activity.findViewById<View>(R.id.search_button).performClick()
        activity.findViewById<SearchView>(R.id.search_view).setQuery("phy", false)
        support.waitUntil("the search's answer") {
            // The main looper clock moves 100 ms in each poll, so search work scheduled with a
            // delay still gets to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            shownBatches(activity) == listOf("JEE Physics Crash Course")
        }
    }

    @Test
    fun loadsTheNextPageAtTheEndOfTheList() {
        signIn()
        // The server starts with four batches (three shown and chem12), so 22 more make 26; the
        // first page shows 20 of them.
        for (number in 1..22) post("v1/home/batches", JsonObject().apply { addProperty("name", "Batch $number") })
        val activity = support.launch<AllBatchesActivity>(AllBatchesActivity.createIntent(RuntimeEnvironment.getApplication(), 0))
        val list = activity.findViewById<RecyclerView>(R.id.rv_batches)
        support.waitUntil("the first page") { list.adapter!!.itemCount == 20 }

        // Bringing position 19, the last row of the first page, into view is what asks for the
        // next page.
        list.scrollToPosition(19)
        support.waitUntil("the second page") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            list.adapter!!.itemCount == 26
        }
    }

    private companion object {
        const val TUTOR_MOBILE = "9876543210"
    }
}
