/*
 * Robolectric test of the path from a batch's menu to one of its tests. It opens "Physics 11"
 * through BatchSteps, taps "Tests", picks the only listed test, launches the screen that click
 * started and waits for the stats fragment to show the test's average.
 */
package co.valmera.app.ui.tutor.testdetails

import android.widget.ListView
import android.widget.TextView
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.ui.student.tests.BatchTestsActivity
import co.valmera.app.ui.tutor.batchdetails.BatchSteps
import co.valmera.app.ui.tutor.testdetails.stats.TestStatsFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BatchTestsOpenerTest {

    private lateinit var support: AppTestSupport

    @Before
    fun setUp() {
        support = AppTestSupport()
    }

    @After
    fun tearDown() = support.close()

    /** The batch's tests, from its menu, open a test's marks and stats. */
    @Test
    fun aTutorOpensATestOfHisBatchAndSeesItsStats() {
        // BatchSteps opens the batch, taps its "Tests" menu item and launches the
        // BatchTestsActivity that this starts.
        val list = BatchSteps.tapMenu<BatchTestsActivity>(support, BatchSteps.openBatch(support, "Physics 11"), "Tests")
        val view = list.findViewById<ListView>(R.id.lv_student_tests)
        // The adapter is set only once the tests have arrived, so its presence is the sign to
        // read.
        support.waitUntil("the batch's tests") { view.adapter != null }
        assertEquals(listOf("Electricity quiz"), (0 until view.adapter.count).map { view.adapter.getItem(it) })
        // A click at position 0 with no view is enough to open the first test.
        view.performItemClick(null, 0, 0)
        val screen = support.launch<TestPerformanceActivity>(support.nextStarted(list, "the test's marks"))
        // The fragment is found by tag and has no view until it is created, so every step is
        // null-safe; the wait allows up to 30 000 ms.
        support.waitUntil("the test's stats", 30_000) {
            (screen.supportFragmentManager.findFragmentByTag(TestStatsFragment.TAG) as TestStatsFragment?)?.view
                ?.findViewById<TextView>(R.id.tv_avg_marks)?.text?.toString() == "38.50"
        }
    }
}
