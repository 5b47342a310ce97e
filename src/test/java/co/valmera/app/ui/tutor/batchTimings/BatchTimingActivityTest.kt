/*
 * Exercises the batch timings screen, a seven-page ViewPager with one page per weekday starting at
 * Monday, and the edit screen that adds a class to chosen days. One test walks from the launcher
 * through BatchSteps. The others sign in through the data manager and start BatchTimingActivity
 * directly, passing the batch code, name, ids and edit permission as extras. Pages are read
 * through the pager adapter's fragments, whose rows show "start – end topic", and stored classes
 * are checked through TutorBatchesApi.timings. A saved class reaches the timings screen only after
 * the edit screen's result is handed back to it.
 */
package co.valmera.app.ui.tutor.batchTimings

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.DataManager
import co.valmera.app.ui.tutor.batchdetails.BatchSteps
import co.valmera.app.ui.tutor.batchdetails.TutorBatchesApi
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BatchTimingActivityTest {

    private lateinit var support: AppTestSupport
    /**
     * Taken from the application's dependency component rather than from support.
     */
    private lateinit var dataManager: DataManager

    @Before
    fun setUp() {
        support = AppTestSupport()
        dataManager = (RuntimeEnvironment.getApplication() as ValmeraApplication).appComponent.dataManager()
    }

    @After
    fun tearDown() = support.close()

    /** Signed in without the launcher, the screen opened directly. */
    private fun open(batchCode: String, editPerm: Int = 1): BatchTimingActivity {
        // These calls have no subscribeOn, so they run and block on the test thread.
        dataManager.requestOtp("9876543210", false).blockingGet()
        dataManager.verifyOtp("9876543210", false, support.server.lastOtpFor("9876543210")).blockingGet()
        // editPerm defaults to 1; passing 0 hides the page's add button, as the last test checks.
        return support.launch(
            Intent(RuntimeEnvironment.getApplication(), BatchTimingActivity::class.java)
                .putExtra("PARAM_BATCH_CODE", batchCode)
                .putExtra("PARAM_BATCH_NAME", "Maths 10")
                .putExtra("PARAM_BATCH_ID", 1)
                .putExtra("PARAM_BATCH_OWNER_ID", 1)
                .putExtra("PARAM_HAS_EDIT_PERM", editPerm)
        )
    }

    /** The classes the day's page shows, as "start – end" with the topic. */
    private fun shownOn(screen: BatchTimingActivity, position: Int): List<String> {
        // Advances the main looper by 50 ms of simulated time, so work posted by the pages runs
        // before their rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // A page whose fragment has no view yet yields an empty list, so waitUntil keeps polling
        // rather than failing.
        val page = screen.pagerAdapter!!.getItem(position).view ?: return emptyList()
        val list = page.findViewById<RecyclerView>(R.id.rv_timings)
        // childCount covers only the rows attached to the list, not every item in its adapter.
        return (0 until list.childCount).map {
            val row = list.getChildAt(it)
            row.findViewById<TextView>(R.id.tv_home_row_title).text.toString() + " " +
                row.findViewById<TextView>(R.id.tv_home_row_subtitle).text.toString()
        }
    }

    private fun select(screen: BatchTimingActivity, position: Int) {
        screen.findViewById<ViewPager>(R.id.viewPager).currentItem = position
    }

    /**
     * Weekdays here run one above the page position: page 1 (Tuesday) is weekday 2. orEmpty turns
     * missing data into an empty list.
     */
    private fun day(batchCode: String, weekday: Int) =
        dataManager.api(TutorBatchesApi::class.java).timings(dataManager.bearer(), batchCode, weekday).blockingGet().data.orEmpty()

    @Test
    fun showsEachWeekdaysClasses() {
        val screen = BatchSteps.tapMenu<BatchTimingActivity>(support, BatchSteps.openBatch(support, "Maths 10"), "Batch timings")
        // Seven pages, one per weekday, with Monday at position 0.
        assertEquals(7, screen.pagerAdapter!!.count)
        select(screen, 0)
        support.waitUntil("Monday's class") { shownOn(screen, 0) == listOf("16:00 – 17:00 Quadratic equations") }
        select(screen, 2)
        support.waitUntil("Wednesday's class") { shownOn(screen, 2) == listOf("16:00 – 17:00 Arithmetic progressions") }
        select(screen, 4)
        // An empty day is recognised by its tv_no_timings view being shown, not by an empty list.
        support.waitUntil("Friday's empty page") {
            screen.pagerAdapter!!.getItem(4).view?.findViewById<TextView>(R.id.tv_no_timings)?.isShown == true
        }
    }

    @Test
    fun addsAClassOnTwoDaysAndTheTabsShowIt() {
        val screen = open("math10")
        select(screen, 1)
        support.waitUntil("Tuesday's page") { screen.pagerAdapter!!.getItem(1).view != null }
        screen.pagerAdapter!!.getItem(1).view!!.findViewById<Button>(R.id.btn_add_timing).performClick()
        val editIntent = support.nextStarted(screen, "the edit screen")
        val edit = support.launch<EditBatchTimingActivity>(editIntent)

        val days = edit.findViewById<LinearLayout>(R.id.ll_days)
        // Opened from Tuesday's page, the edit screen starts with Tuesday's box (child 1) ticked;
        // ticking Thursday (child 3) saves the class for two days.
        assertTrue((days.getChildAt(1) as CheckBox).isChecked)
        (days.getChildAt(3) as CheckBox).isChecked = true
        edit.findViewById<EditText>(R.id.et_start_time).setText("18:00")
        // An end of 17:00 before the 18:00 start is refused by a toast, and the edit screen stays
        // open.
        edit.findViewById<EditText>(R.id.et_end_time).setText("17:00")
        edit.findViewById<EditText>(R.id.et_topic).setText("Statistics")
        edit.findViewById<Button>(R.id.btn_save_timing).performClick()
        assertEquals("The class must end after it starts", ShadowToast.getTextOfLatestToast())
        assertFalse(edit.isFinishing)

        edit.findViewById<EditText>(R.id.et_end_time).setText("19:00")
        edit.findViewById<Button>(R.id.btn_save_timing).performClick()
        support.waitUntil("the save") { edit.isFinishing }
        // Weekday 2 is Tuesday and weekday 4 is Thursday.
        assertEquals(listOf("Statistics"), day("math10", 2).map { it.topic })
        assertEquals(listOf("Statistics"), day("math10", 4).map { it.topic })

        // The two activities were launched separately, so the edit screen's result is handed to
        // the timings screen by hand before Thursday's page is awaited.
        val result = shadowOf(edit).resultIntent
        shadowOf(screen).receiveResult(editIntent, Activity.RESULT_OK, result)
        support.waitUntil("Thursday's new class") { shownOn(screen, 3) == listOf("18:00 – 19:00 Statistics") }
    }

    @Test
    fun aClassThatClashesIsRefused() {
        val screen = open("math10")
        select(screen, 0)
        support.waitUntil("Monday's page") { screen.pagerAdapter!!.getItem(0).view != null }
        screen.pagerAdapter!!.getItem(0).view!!.findViewById<Button>(R.id.btn_add_timing).performClick()
        val edit = support.launch<EditBatchTimingActivity>(support.nextStarted(screen, "the edit screen"))
        // 16:30 to 17:30 overlaps Monday's 16:00 to 17:00 class; the refusal arrives
        // asynchronously, so it is waited for, and weekday 1 still holds one class.
        edit.findViewById<EditText>(R.id.et_start_time).setText("16:30")
        edit.findViewById<EditText>(R.id.et_end_time).setText("17:30")
        edit.findViewById<Button>(R.id.btn_save_timing).performClick()
        support.waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "The batch already has a class at that time" }
        assertFalse(edit.isFinishing)
        assertEquals(1, day("math10", 1).size)
    }

    @Test
    fun withoutEditPermissionNothingCanBeAddedAndAMissingBatchCloses() {
        // phy11 is opened with no edit permission; its Monday class is still shown.
        val screen = open("phy11", editPerm = 0)
        select(screen, 0)
        support.waitUntil("Monday's class") { shownOn(screen, 0) == listOf("18:00 – 19:00 Electricity") }
        assertFalse(screen.pagerAdapter!!.getItem(0).view!!.findViewById<Button>(R.id.btn_add_timing).isShown)

        // Without a batch code the screen finishes as it is created and shows an error toast.
        val noBatch = support.launch<BatchTimingActivity>(
            Intent(RuntimeEnvironment.getApplication(), BatchTimingActivity::class.java).putExtra("PARAM_BATCH_ID", 1)
        )
        assertTrue(noBatch.isFinishing)
        assertEquals("The batch's timings cannot be shown", ShadowToast.getTextOfLatestToast())
    }
}
