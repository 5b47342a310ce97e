/*
 * Covers a tutor inside a joined live room: ending or cancelling through the end dialog, the Leave
 * button, exiting after an SDK error, and the camera, camera-switch and speaker buttons. Each test
 * starts from joinedRoom, which returns only once SessionHolder's SDK holds a room. Effects on
 * other peers are observed through Student, a second HMSSDK that records what it hears as strings.
 * SessionHolder is static and shared across tests, so it is released both before and after each
 * test. Work the room posts with a delay is reached through waitWithClock, which advances the main
 * looper's clock on each poll.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.Manifest
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.app.AlertDialog
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.antmedia.ui.session.helpers.participants.SessionHolder
import co.valmera.app.ui.antmedia.ui.session.newLive.endSession.EndSessionActivity
import co.valmera.app.ui.common.liveClasses.AgoraLiveClassesActivity
import co.valmera.app.ui.common.utils.dialogs.ConfirmationDialog
import co.valmera.app.utils.DeepLinkHandler
import io.reactivex.schedulers.Schedulers
import live.hms.video.error.HMSException
import live.hms.video.error.HMSProtocolError
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRemovedFromRoom
import live.hms.video.sdk.models.HMSRoleChangeRequest
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Leaving and ending the live room, the end screen, and the room's camera, video and speaker buttons. */
@RunWith(RobolectricTestRunner::class)
class LiveSessionEndTest {

    private lateinit var support: AppTestSupport
    private lateinit var app: ValmeraApplication
    private lateinit var dataManager: DataManager

    @Before
    fun setUp() {
        // The one SDK and the participants of a room left over from an earlier test are let go.
        SessionHolder.release()
        support = AppTestSupport()
        app = RuntimeEnvironment.getApplication() as ValmeraApplication
        dataManager = app.appComponent.dataManager()
    }

    @After
    fun tearDown() {
        // Released again so a later test class also starts without this test's room.
        SessionHolder.release()
        support.close()
    }

    /**
     * Every test that reads the SDK's room or local peer relies on this wait having finished.
     */
    private fun joinedRoom(title: String): LiveSessionActivity {
        val room = support.tutorGoesLive(title)
        support.waitUntil("the room joined") { SessionHolder.getHmsSdk()?.getRoom() != null }
        return room
    }

    /** The room's end dialog, once it shows. */
    private fun endDialog(room: LiveSessionActivity): AlertDialog {
        // Kept outside the lambda so the dialog found on the last poll is the one returned.
        var dialog: ConfirmationDialog? = null
        support.waitUntil("the end dialog") {
            // The fragment is looked up with the localized exit string as its tag. Finding it is
            // not enough: its inner dialog must also be showing.
            dialog = room.supportFragmentManager.findFragmentByTag(room.getString(R.string.exit)) as? ConfirmationDialog
            dialog?.dialog?.isShowing == true
        }
        // ConfirmationDialog is expected to build an android.app.AlertDialog, unlike the appcompat
        // dialog in the SDK-error test.
        return dialog!!.dialog as AlertDialog
    }

    /** Like waitUntil, but the main looper's clock moves on too, for work posted with a delay. */
    private fun waitWithClock(what: String, condition: () -> Boolean) =
        support.waitUntil(what) {
            // Each poll moves the clock 100 ms, so work delayed by n ms becomes due after about
            // n/100 polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            condition()
        }

    /** A student in the same room, through the SDK stand-in: what they hear of the room. */
    private class Student : HMSUpdateListener {
        /**
         * A separate SDK built on the application, so it joins as a peer distinct from the tutor's
         * SDK in SessionHolder.
         */
        val sdk: HMSSDK = HMSSDK.Builder(RuntimeEnvironment.getApplication()).build()
        /**
         * Plain strings, so tests can check with contains and print the whole list as the failure
         * message.
         */
        val heard = mutableListOf<String>()
        /**
         * HMSConfig's second argument is the auth token; building it from the tutor's room id puts
         * this student in the same room.
         */
        fun join(roomId: String) = sdk.join(HMSConfig("Asha", "$roomId:student:stu-7"), this)
        override fun onJoin(room: HMSRoom) { heard += "joined" }
        /**
         * Peer updates are recorded as "name TYPE" and track updates as "name trackId TYPE"; the
         * camera test matches these exact forms.
         */
        override fun onPeerUpdate(type: HMSPeerUpdate, peer: HMSPeer) { heard += "${peer.name} $type" }
        override fun onRoomUpdate(type: HMSRoomUpdate, hmsRoom: HMSRoom) {}
        override fun onTrackUpdate(type: HMSTrackUpdate, track: HMSTrack, peer: HMSPeer) { heard += "${peer.name} ${track.trackId} $type" }
        override fun onMessageReceived(message: HMSMessage) {}
        override fun onRoleChangeRequest(request: HMSRoleChangeRequest) {}
        override fun onError(error: HMSException) { heard += "error ${error.code}" }
        /**
         * roomWasEnded separates a room ended for everyone from one peer being removed. The end
         * test expects "removed, ended true".
         */
        override fun onRemovedFromRoom(notification: HMSRemovedFromRoom) { heard += "removed, ended ${notification.roomWasEnded}" }
    }

    /**
     * The shadow records which resource id a drawable was made from, so icons are compared by id
     * rather than by pixels.
     */
    private fun drawableOf(view: ImageView) = shadowOf(view.drawable).createdFromResId

    @Test
    fun tutorEndsTheSessionAndSeesItsSummary() {
        val room = joinedRoom("Algebra doubts")
        // The extra is a string, converted here to compare with the int extra and the reply below;
        // toInt throws if it is not numeric.
        val sessionId = room.intent.getStringExtra("LIVE_SESSION_ID")!!.toInt()
        // The student joins before the end so the test can see the end reach another peer.
        val student = Student().apply { join(SessionHolder.getHmsSdk()!!.getRoom()!!.roomId) }

        room.findViewById<View>(R.id.ivEndCall).performClick()
        // Positive confirms the end; the negative button is the cancel path tested next.
        endDialog(room).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // The backend stand-in answers the end call with the session's summary.
        support.waitUntil("the end call answered") { room.mLiveSessionViewModel.getEndSessionResponse().value != null }
        // The server's reply, compared with the end screen's extras below.
        val ended = room.mLiveSessionViewModel.getEndSessionResponse().value!!
        var summary: android.content.Intent? = null
        // The end screen starts only after delayed work, hence the clock. nextStartedActivity
        // consumes one started intent per call, so intents started earlier are passed over on
        // successive polls.
        waitWithClock("the end screen") {
            summary = shadowOf(room).nextStartedActivity
            summary?.component?.className == EndSessionActivity::class.java.name
        }
        assertTrue(room.isFinishing)
        // The tutor's end ends the room the student is in.
        assertTrue(student.heard.toString(), student.heard.contains("removed, ended true"))
        // A default of false makes a missing extra fail.
        assertTrue(summary!!.getBooleanExtra("PARAM_IS_TUTOR", false))
        // No student came through the backend, and the end screen is told so as a number.
        assertEquals("0", summary!!.getStringExtra("PARAM_IS_STUDENT_COUNT"))
        // A default of -2 means a missing extra cannot match a real session id.
        assertEquals(sessionId, summary!!.getIntExtra("LIVE_SESSION_ID", -2))
        assertEquals(sessionId, ended.data!!.liveSessionId)
        assertEquals(0, ended.data!!.studentCount)

        val end = support.launch<EndSessionActivity>(summary!!)
        assertEquals(room.getString(R.string.you_ended_the_session), end.binding.tvHeading.text.toString())
        assertEquals(room.getString(R.string.video_recording_will_not_be_available), end.binding.tvMessage.text.toString())
        // A tutor's end screen goes back to the overview: it closes.
        assertEquals(room.getString(R.string.go_to_overview), end.binding.tvRejoin.text.toString())
        end.binding.tvRejoin.performClick()
        assertTrue(end.isFinishing)
    }

    @Test
    fun tutorWhoCancelsTheEndDialogStaysInTheRoom() {
        val room = joinedRoom("Geometry")
        room.findViewById<View>(R.id.ivEndCall).performClick()
        // Cancelling is expected to send no end request.
        endDialog(room).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Dismissal may be posted, so the clock is advanced while waiting.
        waitWithClock("the dialog gone") {
            (room.supportFragmentManager.findFragmentByTag(room.getString(R.string.exit)) as? ConfirmationDialog)?.dialog?.isShowing != true
        }
        // A null response shows no end call reached the view model.
        assertNull(room.mLiveSessionViewModel.getEndSessionResponse().value)
        assertFalse(room.isFinishing)
        // The SDK still holds a room, so the tutor is still joined.
        assertTrue(SessionHolder.getHmsSdk()?.getRoom() != null)
    }

    @Test
    fun tutorsLeaveButtonAsksToEndTheSession() {
        val room = joinedRoom("Mensuration")
        // The tutor's Leave button is expected to open the same end dialog as the end-call button;
        // endDialog waits until it shows.
        room.binding!!.tvLeave.performClick()
        assertTrue(endDialog(room).isShowing)
    }

    @Test
    fun exitOnTheSdkErrorDialogClosesTheRoom() {
        val room = joinedRoom("Statistics")
        // Calls the room's update listener directly with an error whose code is 500, as the SDK
        // would report it; no real media failure occurs.
        room.onError(HMSException(500, "UNKNOWN", "Media update failed", HMSProtocolError("room_service", "MODIFY_MEDIA")))
        // The expected message is the error label formatted with the code as a string, so the
        // dialog is matched by its exact text.
        val shown = room.getString(R.string.label_error_live_error, "500")
        support.waitUntil("the retry dialog") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text == shown }
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // The close may be posted with a delay, so the clock is advanced until the activity
        // finishes.
        waitWithClock("the room closed") { room.isFinishing }
    }

    @Test
    fun tutorTurnsTheCameraOffAndOn() {
        val room = joinedRoom("Trigonometry")
        // The same track object is read after each click, so the button is expected to mute and
        // unmute this track rather than replace it.
        val video = SessionHolder.getHmsSdk()!!.getLocalPeer()!!.videoTrack!!
        val icon = room.findViewById<ImageView>(R.id.ivNewVideoStatus)
        assertFalse(video.isMute)
        // Joined after the initial state is read, so its list will hold the mute and unmute
        // updates.
        val student = Student().apply { join(SessionHolder.getHmsSdk()!!.getRoom()!!.roomId) }
        val tutorName = SessionHolder.getHmsSdk()!!.getLocalPeer()!!.name

        room.findViewById<View>(R.id.ivVideoStatus).performClick()
        assertTrue(video.isMute)
        // The off icon is expected on ivNewVideoStatus, although the click went to ivVideoStatus.
        assertEquals(R.drawable.ic_new_video_of, drawableOf(icon))
        // Some status text is expected while the camera is off; only that it is non-empty is
        // checked.
        assertTrue(room.findViewById<TextView>(R.id.statusTextView).text.isNotEmpty())
        // Passing heard as the message prints everything the student received if the check fails.
        assertTrue(student.heard.toString(), student.heard.contains("$tutorName ${video.trackId} TRACK_MUTED"))

        room.findViewById<View>(R.id.ivVideoStatus).performClick()
        assertFalse(video.isMute)
        assertEquals(R.drawable.ic_new_video, drawableOf(icon))
        assertTrue(student.heard.toString(), student.heard.contains("$tutorName ${video.trackId} TRACK_UNMUTED"))
        // Only the student's SDK leaves here; the tutor's is released in tearDown.
        student.sdk.leave()
    }

    @Test
    fun tutorSwitchesToTheOtherCamera() {
        val room = joinedRoom("Vectors")
        // Facing is read from the track's settings after each click, since the switch is expected
        // to update them.
        val before = SessionHolder.getHmsSdk()!!.getLocalPeer()!!.videoTrack!!.settings.cameraFacing
        room.findViewById<View>(R.id.ivRotateCamera).performClick()
        val after = SessionHolder.getHmsSdk()!!.getLocalPeer()!!.videoTrack!!.settings.cameraFacing
        assertNotEquals(before, after)
        // A second switch returns to the starting facing.
        room.findViewById<View>(R.id.ivRotateCamera).performClick()
        assertEquals(before, SessionHolder.getHmsSdk()!!.getLocalPeer()!!.videoTrack!!.settings.cameraFacing)
        // Whatever the starting facing, the value after one switch must be front or back.
        assertTrue(after == HMSVideoTrackSettings.CameraFacing.BACK || after == HMSVideoTrackSettings.CameraFacing.FRONT)
    }

    @Test
    fun speakerButtonShowsAndHidesTheVolumeControl() {
        val room = joinedRoom("Probability")
        val speaker = room.findViewById<View>(R.id.ivSpeaker)
        // volumeControl is an included layout, and its root is the view whose visibility toggles.
        val control = room.binding!!.volumeControl.root
        speaker.performClick()
        assertEquals(View.VISIBLE, control.visibility)
        speaker.performClick()
        // Not VISIBLE accepts either GONE or INVISIBLE.
        assertNotEquals(View.VISIBLE, control.visibility)
    }
}
