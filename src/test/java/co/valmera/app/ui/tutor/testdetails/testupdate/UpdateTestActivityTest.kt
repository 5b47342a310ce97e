/*
 * Checks, under Robolectric, that a tutor can go from a test's performance screen to its edit
 * screen and save it. setUp signs the tutor in through the test server's OTP request and verify
 * calls. The test then launches the details screen with a test and batch in its extras and picks
 * Edit. It launches the intent that this starts, steps from the type page to the timings page and
 * presses Done.
 */
package co.valmera.app.ui.tutor.testdetails.testupdate

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.ui.tutor.createtest.testtimings.TestTimingsFragment
import co.valmera.app.ui.tutor.createtest.testtype.TestTypeFragment
import co.valmera.app.ui.tutor.testdetails.TestPerformanceActivity
import co.valmera.app.ui.tutor.testdetails.stats.TestStatsFragment
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTestActivityTest {

    private lateinit var support: AppTestSupport
    private val app get() = RuntimeEnvironment.getApplication() as ValmeraApplication

    @Before
    fun setUp() {
        support = AppTestSupport()
        val dataManager = support.dataManager()
        // The code must be requested first, because the verify call reads it back from the server
        // with lastOtpFor. blockingGet makes each call finish before the next step runs.
        dataManager.requestOtp("9876543210", false).subscribeOn(Schedulers.io()).blockingGet()
        dataManager.verifyOtp("9876543210", false, support.server.lastOtpFor("9876543210")).subscribeOn(Schedulers.io()).blockingGet()
    }

    @After
    fun tearDown() = support.close()

    @Test
    fun tutorOpensTheEditOfAnOfflineTestAtItsTimings() {
        val test = TestBaseModel().apply {
            batchTestId = 802; batchCode = "phy11"; testName = "Electricity quiz"; testType = 1
            tutorName = "Asha Tutor"; startTime = "2024-06-12T10:00:00.000Z"
        }
        // ownerId is the signed-in tutor's id, so the batch is that tutor's own.
        val batch = BatchBaseModel().apply { batchCode = "phy11"; name = "Physics 11"; ownerId = support.dataManager().tutorId; ownerPremiumStatus = 1 }
        val details = support.launch<TestPerformanceActivity>(
            Intent(app, TestPerformanceActivity::class.java).putExtra("param_test", test).putExtra("param_batch_details", batch)
                .putExtra("param_coowner_settings", BatchCoownerSettings()).putExtra("param_is_ongoing", false)
        )
        // The menu is clicked only once the stats fragment has a view, so the screen has loaded;
        // this wait allows up to 30 seconds.
        support.waitUntil("the test's stats", 30_000) { details.supportFragmentManager.findFragmentByTag(TestStatsFragment.TAG)?.view != null }
        shadowOf(details).clickMenuItem(R.id.option_edit)
        val intent = support.nextStarted(details, "the edit screen")
        assertEquals(UpdateTestActivity::class.java.name, intent.component!!.className)

        // The captured intent is launched unchanged, so the test and batch extras reach the edit
        // screen.
        val edit = support.launch<UpdateTestActivity>(intent)
        // The double-bang calls fail the test at once if the type step is not shown right after
        // launch.
        val type = edit.supportFragmentManager.findFragmentByTag(TestTypeFragment.TAG)!!.view!!
        assertEquals("Electricity quiz", type.findViewById<EditText>(R.id.et_test_name).text.toString())
        // For this test's type, the online choice is expected to be locked.
        assertFalse(type.findViewById<TextView>(R.id.rb_online).isEnabled)
        type.findViewById<Button>(R.id.btn_next).performClick()
        support.waitUntil("the timings step") { edit.supportFragmentManager.findFragmentByTag(TestTimingsFragment.TAG)?.view != null }
        val timings = edit.supportFragmentManager.findFragmentByTag(TestTimingsFragment.TAG)!!.view!!
        // The timings step should show the date part of startTime as day, short month and year.
        assertEquals("12 Jun 2024", timings.findViewById<TextView>(R.id.tv_select_date).text.toString())

        timings.findViewById<android.view.View>(R.id.btnDone).performClick()
        // Saving does not finish the activity at once, so the test waits for it to finish before
        // reading its result code.
        support.waitUntil("the test saved") { edit.isFinishing }
        assertEquals(5022, shadowOf(edit).resultCode)
    }
}
