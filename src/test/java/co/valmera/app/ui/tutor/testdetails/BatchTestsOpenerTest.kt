package co.valmera.app.ui.tutor.testdetails

import android.widget.ListView
import android.widget.TextView
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.student.tests.BatchTestsActivity
import co.valmera.app.ui.tutor.testdetails.stats.TestStatsFragment
import co.valmera.app.utils.DeepLinkHandler
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BatchTestsOpenerTest {

    private lateinit var support: AppTestSupport

    @Before
    fun setUp() {
        support = AppTestSupport()
        val dataManager = support.dataManager()
        dataManager.requestOtp("9876543210", false).subscribeOn(Schedulers.io()).blockingGet()
        dataManager.verifyOtp("9876543210", false, support.server.lastOtpFor("9876543210")).subscribeOn(Schedulers.io()).blockingGet()
    }

    @After
    fun tearDown() = support.close()

    /** The batch's tests tab, as the tutor's home opens it (PARAM_BATCH_TAB_NAME), opens a test's marks and stats. */
    @Test
    fun aTutorOpensATestOfHisBatchAndSeesItsStats() {
        val link = DeeplinkModel().apply { screen = "SCREEN_BATCH_DETAILS"; paramOne = "phy11"; paramTwo = "BatchDetailsTestsFragment" }
        val list = support.launch<BatchTestsActivity>(DeepLinkHandler.getDeeplinkIntent(RuntimeEnvironment.getApplication(), link)!!)
        val view = list.findViewById<ListView>(R.id.lv_student_tests)
        support.waitUntil("the batch's tests") { view.adapter != null }
        assertEquals(listOf("Electricity quiz"), (0 until view.adapter.count).map { view.adapter.getItem(it) })
        view.performItemClick(null, 0, 0)
        val screen = support.launch<TestPerformanceActivity>(support.nextStarted(list, "the test's marks"))
        support.waitUntil("the test's stats", 30_000) {
            (screen.supportFragmentManager.findFragmentByTag(TestStatsFragment.TAG) as TestStatsFragment?)?.view
                ?.findViewById<TextView>(R.id.tv_avg_marks)?.text?.toString() == "38.50"
        }
    }
}
