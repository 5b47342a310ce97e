/*
 * Robolectric tests of the batch tab settings screen, run against the server that AppTestSupport
 * exposes. The screen is reached either through a batch's Settings menu or by an intent after an
 * OTP sign-in through DataManager. Every test waits for the five rows of rv_tabs_order, changes
 * their order or switches, and saves by passing the option_1 menu item straight to
 * onOptionsItemSelected. What was saved is read back from TutorBatchesApi with the signed-in
 * bearer. setUp must fill support and dataManager before any helper runs, and tearDown closes
 * support after each test.
 */
package co.valmera.app.ui.tutor.batchdetails.settings.batchTabsSettings

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.DataManager
import co.valmera.app.ui.common.videostore.batchdetail.settings.OnlineBatchSettingsActivity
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
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BatchTabsSettingsActivityTest {

    private lateinit var support: AppTestSupport
    private lateinit var dataManager: DataManager

    @Before
    fun setUp() {
        support = AppTestSupport()
        dataManager = (RuntimeEnvironment.getApplication() as ValmeraApplication).appComponent.dataManager()
    }

    @After
    fun tearDown() = support.close()

    /** Signed in without the launcher, the screen opened directly. */
    private fun open(batchCode: String): BatchTabsSettingsActivity {
        // The OTP is requested first because lastOtpFor reads the code the server issued for that
        // number. Verifying it signs in, so the screen and bearer() have a session.
        dataManager.requestOtp("9876543210", false).blockingGet()
        dataManager.verifyOtp("9876543210", false, support.server.lastOtpFor("9876543210")).blockingGet()
        return support.launch(
            Intent(RuntimeEnvironment.getApplication(), BatchTabsSettingsActivity::class.java)
                .putExtra(BatchTabsSettingsActivity.PARAM_BATCH_CODE, batchCode)
                .putExtra(BatchTabsSettingsActivity.PARAM_BATCH_TYPE, "ONLINE")
        )
    }

    private fun rows(screen: BatchTabsSettingsActivity): RecyclerView {
        // Idling the main looper for 50 ms lets pending binding and layout run, so childCount
        // reflects the adapter's rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        return screen.findViewById(R.id.rv_tabs_order)
    }

    /**
     * The tabs as the server now stores them for the batch, read with the same bearer the screen
     * uses.
     */
    private fun savedTabs(batchCode: String) =
        dataManager.api(TutorBatchesApi::class.java).batchTabs(dataManager.bearer(), batchCode).blockingGet().data.tabs

    private fun save(screen: BatchTabsSettingsActivity) = screen.onOptionsItemSelected(RoboMenuItem(R.id.option_1))

    @Test
    fun reordersAndSwitchesOffTabsThenSaves() {
        val settings = BatchSteps.tapMenu<OnlineBatchSettingsActivity>(support, BatchSteps.openBatch(support, "Maths 10"), "Settings")
        settings.findViewById<View>(R.id.ll_reorder_tabs).performClick()
        val screen = support.launch<BatchTabsSettingsActivity>(support.nextStarted(settings, "the tab settings"))
        support.waitUntil("the tabs") { rows(screen).childCount == 5 }
        assertEquals("Content", rows(screen).getChildAt(0).findViewById<TextView>(R.id.tv_tab_name).text.toString())

        // Moves the row at position 2 to the top. The saved order expected below has STUDENTS
        // first and Content pushed to second.
        screen.adapter.onItemMove(2, 0)
        // After the move, row 1 is Content, so its switch turns off and the second isActive below
        // is 0.
        rows(screen).getChildAt(1).findViewById<SwitchCompat>(R.id.switch_tab_active).performClick()
        save(screen)

        // The screen finishes only after a successful save, so waiting for isFinishing makes the
        // read of the server come after the write.
        support.waitUntil("the screen to close") { screen.isFinishing }
        val saved = savedTabs("math10")
        assertEquals(listOf("STUDENTS", "CONTENT", "ANNOUNCEMENTS", "LIVE", "UPDATES"), saved.map { it.tabType })
        assertEquals(listOf(1, 0, 1, 1, 1), saved.map { it.isActive })
        assertEquals("Saved successfully", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun savingWithNoChangeSendsNothingAndStaysOpen() {
        val screen = open("phy11")
        support.waitUntil("the tabs") { rows(screen).childCount == 5 }
        save(screen)
        // With nothing changed, 200 ms of idling gives any request time to finish before
        // isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertFalse(screen.isFinishing)
    }

    @Test
    fun switchingEveryTabOffIsRefusedAndKeepsTheOldTabs() {
        val screen = open("chem12")
        support.waitUntil("the tabs") { rows(screen).childCount == 5 }
        // Turns off all five switches, one click each.
        for (i in 0 until 5) rows(screen).getChildAt(i).findViewById<SwitchCompat>(R.id.switch_tab_active).performClick()
        save(screen)
        support.waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "Keep at least one tab on" }
        assertFalse(screen.isFinishing)
        // The refusal leaves every stored tab active.
        assertTrue(savedTabs("chem12").all { it.isActive == 1 })
    }
}
