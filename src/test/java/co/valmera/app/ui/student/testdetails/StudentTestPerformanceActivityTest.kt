/*
 * Checks the student test result screen reached three ways: a batch's tests deep link, the home's
 * Batches tab, and a tapped FCM push. The push lands on a home activity, which then opens the
 * batch's tests by itself. Every path ends in openResult. It finds the test row by name, clicks
 * it, launches the started intent and waits until either the marks card or the absent card has
 * text. Tests sign in quietly through the data manager with signIn when only a screen is needed,
 * or through the app's login with support.logIn when a home activity must exist. They then assert
 * on marks, rank, the leaderboard, the WhatsApp share intent and how the screens close.
 */
package co.valmera.app.ui.student.testdetails

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.cloudmessaging.handle.FcmMessagingService
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.common.deeplink.NotificationLandingActivity
import co.valmera.app.ui.common.leaderboard.LeaderBoardActivity
import co.valmera.app.ui.parent.home.ParentHomeActivity
import co.valmera.app.ui.student.home.StudentHomeActivity
import co.valmera.app.ui.student.tests.BatchTestsActivity
import co.valmera.app.utils.DeepLinkHandler
import com.google.firebase.messaging.RemoteMessage
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StudentTestPerformanceActivityTest {

    private lateinit var support: AppTestSupport

    @Before
    fun setUp() {
        // No sign-in here; each test chooses its own account.
        support = AppTestSupport()
    }

    @After
    fun tearDown() = support.close()

    private fun signIn(mobile: String) {
        val dataManager = support.dataManager()
        dataManager.requestOtp(mobile, false).subscribeOn(Schedulers.io()).blockingGet()
        dataManager.verifyOtp(mobile, false, support.server.lastOtpFor(mobile)).subscribeOn(Schedulers.io()).blockingGet()
    }

    /** A batch's tests as a link to the batch opens them for a student or parent (SCREEN_BATCH_DETAILS). */
    private fun testsOf(batchCode: String): BatchTestsActivity {
        // paramTwo names the batch page to show; the link becomes an intent directly instead of
        // going through openDeeplink.
        val link = DeeplinkModel().apply { screen = "SCREEN_BATCH_DETAILS"; paramOne = batchCode; paramTwo = "BatchDetailsTestsFragment" }
        // The !! fails the test if the handler yields no intent for this link.
        return support.launch(DeepLinkHandler.getDeeplinkIntent(RuntimeEnvironment.getApplication(), link)!!)
    }

    /** Taps a test in the list and waits for its result. */
    private fun openResult(list: Activity, testName: String): StudentTestPerformanceActivity {
        val view = list.findViewById<ListView>(R.id.lv_student_tests)
        // The list loads asynchronously, so wait for an adapter with at least one row.
        support.waitUntil("the tests") { view.adapter != null && view.adapter.count > 0 }
        // Items are compared directly with the name, so each adapter item is the test's name;
        // first throws if the test is absent.
        val position = (0 until view.adapter.count).first { view.adapter.getItem(it) == testName }
        // Clicks the row by position, passing null as the item view and 0 as its id.
        view.performItemClick(null, position, 0)
        val screen = support.launch<StudentTestPerformanceActivity>(support.nextStarted(list, "the test's result"))
        // Both cards show before the answer comes: wait for the marks, or the absent card's label.
        support.waitUntil("the result") { screen.firstDoneObtainedMarks.text.isNotEmpty() || screen.tvAbsentLabel.text.isNotEmpty() }
        return screen
    }

    /** A push of this type about the batch reaches the phone (FCM's step), is tapped, and opens the home it lands on. */
    private fun <T : Activity> tapPush(type: String, batchCode: String, home: Class<T>): T {
        // The service is created and handed the message directly, skipping delivery; the data
        // carries type, message and batchCode.
        Robolectric.setupService(FcmMessagingService::class.java).onMessageReceived(RemoteMessage.Builder("valmera@fcm.googleapis.com")
            .setData(mapOf("type" to type, "message" to "News of your batch's tests", "batchCode" to batchCode)).build())
        val app = RuntimeEnvironment.getApplication()
        // single() fails the test unless exactly one notification was posted.
        val push = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        // The intent saved inside the notification's content PendingIntent is launched to stand
        // for the tap.
        val landing = support.launch<NotificationLandingActivity>(shadowOf(push.contentIntent).savedIntent)
        val next = support.nextStarted(landing, "the home")
        // The landing screen must route to the home class the test expects.
        assertEquals(home.name, next.component!!.className)
        return support.launch(next)
    }

    /** The batch's tests, which the home opens by itself over it. */
    private fun testsOpenedBy(home: Activity, batchCode: String): BatchTestsActivity {
        val next = support.nextStarted(home, "the batch's tests")
        // The home must pass the push's batch code in PARAM_BATCH_CODE.
        assertEquals(batchCode, next.getStringExtra("PARAM_BATCH_CODE"))
        return support.launch(next)
    }

    @Test
    fun aStudentOpensABatchFromTheBatchesTabAndSeesTheirMarksAndRankAndTheLeaderboard() {
        val home = support.logIn("9876543222", StudentHomeActivity::class.java)
        support.tapTab(home, "Batches")
        support.tapRow(home, R.id.rv_home_list, "Physics 11")
        val screen = openResult(support.launch(support.nextStarted(home, "the batch's tests")), "Electricity quiz")
        assertEquals("35.00", screen.firstDoneObtainedMarks.text.toString())
        // Max marks are shown with a leading " /", so the two views read as "35.00 /50.00".
        assertEquals(" /50.00", screen.firstDoneMaxMarks.text.toString())
        assertEquals("2", screen.firstDoneRank.text.toString())
        assertEquals("42.00", screen.firstDoneHighestMarks.text.toString())

        // This button opens the leaderboard rather than a solution.
        screen.firstDoneViewSolution.performClick()
        val board = support.launch<LeaderBoardActivity>(support.nextStarted(screen, "the leaderboard"))
        val rows = board.findViewById<ListView>(R.id.lv_student_tests)
        support.waitUntil("the leaderboard's rows") { rows.adapter != null }
        // Rows are in rank order, each formatted as rank, name and marks.
        assertEquals(listOf("1. Ravi Student: 42.00", "2. Kabir Student: 35.00"), (0 until rows.adapter.count).map { rows.adapter.getItem(it) })
    }

    @Test
    fun aStudentSharesTheScoreCardToWhatsApp() {
        signIn("9876543222")
        val screen = openResult(testsOf("phy11"), "Electricity quiz")
        assertEquals(View.VISIBLE, screen.clShareWhatsapp.visibility)
        // The share card shows one decimal, unlike the two on the marks card, and the share text
        // uses whole numbers: 35 of 50.
        assertEquals("35.0", screen.tvTitle4.text.toString())
        screen.llShareWhatsAppButton.performClick()
        val share = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        // The share intent is pinned to the WhatsApp package.
        assertEquals("com.whatsapp", share.`package`)
        assertEquals("I scored 35/50 in Electricity quiz", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aParentTapsTheMarksPushAndSeesTheChildsResult() {
        support.logIn("9876543212", ParentHomeActivity::class.java)
        val home = tapPush("TEST_MARKS", "phy11", ParentHomeActivity::class.java)
        val screen = openResult(testsOpenedBy(home, "phy11"), "Electricity quiz")
        assertEquals("42.00", screen.firstDoneObtainedMarks.text.toString())
        // The parent sees the child's result of 42.00 at rank 1, not the rank 2 result of the
        // other student.
        assertEquals("1", screen.firstDoneRank.text.toString())
    }

    @Test
    fun aStudentTapsTheMarksPushAndSeesTheirResultThenBackIsTheHome() {
        support.logIn("9876543211", StudentHomeActivity::class.java)
        val home = tapPush("TEST_MARKS", "phy11", StudentHomeActivity::class.java)
        val list = testsOpenedBy(home, "phy11")
        val screen = openResult(list, "Electricity quiz")
        assertEquals("42.00", screen.firstDoneObtainedMarks.text.toString())
        // Back twice closes the result, then the list, leaving the home running beneath them.
        screen.onBackPressedDispatcher.onBackPressed()
        list.onBackPressedDispatcher.onBackPressed()
        assertTrue(screen.isFinishing && list.isFinishing)
        assertFalse(home.isFinishing)
    }

    @Test
    fun aStudentsTestPushOpensItsBatchWhereATestNotMarkedYetSaysSo() {
        support.logIn("9876543211", StudentHomeActivity::class.java)
        val home = tapPush("BATCH_TEST", "math10", StudentHomeActivity::class.java)
        val screen = openResult(testsOpenedBy(home, "math10"), "Algebra unit test")
        // A test without marks yet shows the empty card with this label instead of marks.
        assertEquals(View.VISIBLE, screen.cvEmptyDone.visibility)
        assertEquals("Marks not uploaded yet", screen.tvAbsentLabel.text.toString())
    }

    @Test
    fun withoutItsBatchTheScreenSaysSoAndCloses() {
        signIn("9876543211")
        val intent = Intent(RuntimeEnvironment.getApplication(), StudentTestPerformanceActivity::class.java)
            .putExtra("param_test", TestBaseModel().apply { batchTestId = 802 })
        // Built with setup, so create, start and resume all run before the checks.
        val screen = Robolectric.buildActivity(StudentTestPerformanceActivity::class.java, intent).setup().get()
        assertTrue(screen.isFinishing)
        // The missing batch shows this error toast and finishes the screen.
        assertEquals(screen.getString(R.string.error_showing_stats_exclamation_try_again), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aPushAboutABatchTheStudentIsNotInOpensNoBatch() {
        support.logIn("9876543221", StudentHomeActivity::class.java)
        val home = tapPush("TEST_MARKS", "phy11", StudentHomeActivity::class.java)
        // The Batches tab opens with the student's own batches; none of them is the push's.
        support.tapRow(home, R.id.rv_home_list, "Maths 10")
        val opened = support.nextStarted(home, "the tapped batch")
        // Only the tapped row's batch opens; the push's batch code is not among the student's
        // batches.
        assertEquals("math10", opened.getStringExtra("PARAM_BATCH_CODE"))
        // Nothing further was started, so the push opened no batch on its own.
        assertNull(shadowOf(home).nextStartedActivity)
    }

    @Test
    fun aStudentOutsideTheBatchSeesNoTests() {
        signIn("9876543221")
        val list = testsOf("phy11")
        // For a student outside the batch, the empty view shows and the list stays at zero rows.
        support.waitUntil("the empty list") { list.findViewById<TextView>(R.id.tv_student_tests_empty).visibility == View.VISIBLE }
        assertEquals(0, list.findViewById<ListView>(R.id.lv_student_tests).adapter.count)
    }
}
