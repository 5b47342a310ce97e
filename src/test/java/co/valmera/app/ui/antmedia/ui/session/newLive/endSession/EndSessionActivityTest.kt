/*
 * Checks what EndSessionActivity shows and where its button leads, for a tutor or a student,
 * depending on whether the tutor ended the session and how many students there were. Each test
 * first signs in against the test backend, then opens the screen through open. open builds the
 * launch Intent with EndSessionActivity.newIntent and fixes every argument except the role, the
 * tutor-ended flag and the student count. Assertions compare the views with string resources, so
 * they hold whatever text those resources contain.
 */
package co.valmera.app.ui.antmedia.ui.session.newLive.endSession

import android.view.View
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.ui.common.notifications.recieve.NotificationPanelActivity
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EndSessionActivityTest {

    private lateinit var support: AppTestSupport

    @Before
    fun setUp() {
        support = AppTestSupport()
    }

    @After
    fun tearDown() = support.close()

    /**
     * Requests an OTP, then verifies with the one the test server last issued for this number;
     * both calls run on the io scheduler and block, so the session is saved before the screen
     * opens.
     */
    private fun signIn(mobile: String) {
        val dm = support.dataManager()
        dm.requestOtp(mobile, false).subscribeOn(Schedulers.io()).blockingGet()
        dm.verifyOtp(mobile, false, support.server.lastOtpFor(mobile)).subscribeOn(Schedulers.io()).blockingGet()
    }

    /**
     * The student count is passed as a string and may be null; the title "Physics live" is what
     * later appears in the views and extras.
     */
    private fun open(isTutor: Boolean, tutorEnded: Boolean, students: String?): EndSessionActivity =
        support.launch(
            EndSessionActivity.newIntent(
                RuntimeEnvironment.getApplication(), "Physics live", isTutor, 1, tutorEnded, students,
                41, "LIVE_CLASSES", 0, null, "SCREEN_NOTIFICATIONS", "BATCH", null
            )
        )

    private fun text(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    @Test
    fun tutorEndsWithTwoParticipantsAndGoesToOverview() {
        signIn("9876543210")
        // A count of "2" is expected to give the tutor the message for more than one student and a
        // button leading to the overview.
        val screen = open(isTutor = true, tutorEnded = true, students = "2")
        assertEquals("Physics live", screen.binding.tvTitle.text.toString())
        assertEquals(text(R.string.you_ended_the_session), screen.binding.tvHeading.text.toString())
        assertEquals(text(R.string.more_then_one_studnet), screen.binding.tvMessage.text.toString())
        assertEquals(text(R.string.go_to_overview), screen.binding.tvRejoin.text.toString())
        // For the tutor that button only closes the screen.
        screen.binding.tvRejoin.performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun tutorWithNoStudentsIsToldThereIsNoRecording() {
        signIn("9876543210")
        // With "0" students the tutor is told no recording will be available.
        val screen = open(isTutor = true, tutorEnded = true, students = "0")
        assertEquals(text(R.string.video_recording_will_not_be_available), screen.binding.tvMessage.text.toString())
    }

    @Test
    fun studentWhoLeftRejoinsThroughTheSessionsScreen() {
        signIn("9876543211")
        // A student who left, rather than being ended by the tutor, gets no message text and a
        // rejoin button.
        val screen = open(isTutor = false, tutorEnded = false, students = "2")
        assertEquals(text(R.string.you_left_the_session), screen.binding.tvHeading.text.toString())
        assertEquals(View.GONE, screen.binding.tvMessage.visibility)
        screen.binding.tvRejoin.performClick()
        // Rejoining opens NotificationPanelActivity and passes the session title as
        // PARAM_BATCH_NAME.
        val next = support.nextStarted(screen, "the rejoin screen")
        assertEquals(NotificationPanelActivity::class.java.name, next.component!!.className)
        assertEquals("Physics live", next.getStringExtra("PARAM_BATCH_NAME"))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun studentOpenedWithoutACountSeesTheEndScreen() {
        signIn("9876543211")
        // A null count is accepted; the student still gets the ended heading.
        val screen = open(isTutor = false, tutorEnded = true, students = null)
        assertEquals(text(R.string.educator_has_ended_the_session), screen.binding.tvHeading.text.toString())
    }

    @Test
    fun studentWhoseTutorEndedCanOnlyExit() {
        signIn("9876543211")
        // When the tutor ended the session the separate exit view is hidden and the rejoin button
        // is relabelled as exit, closing the screen.
        val screen = open(isTutor = false, tutorEnded = true, students = "2")
        assertEquals(text(R.string.educator_has_ended_the_session), screen.binding.tvHeading.text.toString())
        assertEquals(View.GONE, screen.binding.tvExit.visibility)
        assertEquals(text(R.string.exit), screen.binding.tvRejoin.text.toString())
        screen.binding.tvRejoin.performClick()
        assertTrue(screen.isFinishing)
    }
}
