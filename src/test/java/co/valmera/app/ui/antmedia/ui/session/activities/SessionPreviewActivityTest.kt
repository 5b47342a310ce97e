/*
 * Drives a tutor's path from a course's go-live form through the session preview into the live
 * room and its end-of-session summary, under Robolectric. Each test runs as the tutor signed in
 * during setUp. It uses goLive to fill the form and capture the Intent the form starts, then
 * builds SessionPreviewActivity from that Intent through a controller so it can drive the
 * preview's lifecycle. The checks cover which camera lens the preview binds, how the mic and
 * camera toggles change its status text, and which extras it hands to LiveSessionActivity.
 * SessionHolder is static state that the room test joins through, so tearDown releases it before
 * closing the support.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.Manifest
import android.view.View
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import co.valmera.app.ui.antmedia.ui.session.helpers.participants.SessionHolder
import co.valmera.app.ui.antmedia.ui.session.newLive.endSession.EndSessionActivity
import co.valmera.app.ui.common.utils.dialogs.ConfirmationDialog
import live.hms.video.media.settings.HMSVideoTrackSettings
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.common.liveClasses.AgoraLiveClassesActivity
import co.valmera.app.utils.DeepLinkHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SessionPreviewActivityTest {

    /**
     * Backend and launch helpers shared by every test; created fresh in setUp and closed in
     * tearDown.
     */
    private lateinit var support: AppTestSupport
    private lateinit var app: ValmeraApplication
    private lateinit var dataManager: DataManager

    @Before
    fun setUp() {
        support = AppTestSupport()
        app = RuntimeEnvironment.getApplication() as ValmeraApplication
        dataManager = app.appComponent.dataManager()
        // Selects the live-session org before signing in, so the tutor's session is made within
        // that org.
        support.useLiveSessionOrg()
        support.signIn(TUTOR)
    }

    @After
    fun tearDown() {
        // Releases the room state held in SessionHolder first, then shuts the test backend down.
        SessionHolder.release()
        support.close()
    }

    /** A course's "go live now", as the tutor starts it, up to the preview it opens. */
    private fun goLive(title: String): android.content.Intent {
        // The deeplink carries the same screen and two params a go-live link would;
        // DeepLinkHandler must resolve it to an Intent, so the !! fails the test at once if it
        // does not.
        val link = DeeplinkModel().apply {
            screen = "SCREEN_GO_LIVE"
            paramOne = "501"
            paramTwo = "Class 10 Maths Complete Course"
        }
        val form = support.launch<AgoraLiveClassesActivity>(DeepLinkHandler.getDeeplinkIntent(app, link)!!)
        // Waits until the form shows the course's student count, so it has finished loading before
        // the title is typed in.
        support.waitUntil("the course's seats") { form.findViewById<TextView>(R.id.tvStudentCount).text.contains("40") }
        form.findViewById<TextView>(R.id.etTitle).text = title
        form.findViewById<View>(R.id.btnGoLive).performClick()
        // Returns the Intent the form started rather than a running activity, so each test builds
        // the preview itself and controls its lifecycle.
        return support.nextStarted(form, "the preview")
    }

    /**
     * Idles the main looper after the click, so work the click posts has run before the next
     * assertion.
     */
    private fun click(view: View) {
        view.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun tutorChoosesCameraAndMicThenJoins() {
        // With both permissions already granted, the preview does not request them and binds the
        // camera straight away.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val request = goLive("Algebra doubts")
        val controller = Robolectric.buildActivity(SessionPreviewActivity::class.java, request).setup()
        val preview = controller.get()
        assertEquals("Algebra doubts", preview.findViewById<TextView>(R.id.tvTitle).text.toString())
        val camera = ProcessCameraProvider.getInstance(preview).get()
        assertEquals(CameraSelector.LENS_FACING_FRONT, camera.boundLensFacing)

        // Spinner selection callbacks are posted, so the looper is idled before checking that
        // entry 0 switched the bound lens to the back camera.
        preview.findViewById<Spinner>(R.id.spinnerCamera).setSelection(0)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(CameraSelector.LENS_FACING_BACK, camera.boundLensFacing)

        click(preview.findViewById<ImageView>(R.id.ivMic))
        click(preview.findViewById<ImageView>(R.id.ivCamera))
        // With the camera turned off no lens is bound, which the camera provider reports as -1.
        assertEquals(-1, camera.boundLensFacing)
        assertEquals(View.VISIBLE, preview.findViewById<View>(R.id.includeTutorVideoDisabledLayout).visibility)
        assertEquals(app.getString(R.string.you_have_turned_off_their_mic_and_video),
            preview.findViewById<TextView>(R.id.tvStatus).text.toString())

        click(preview.findViewById(R.id.btnStart))
        val room = support.nextStarted(preview, "the live room")
        assertEquals("co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity", room.component!!.className)
        // The session id created by the go-live form passes through the preview into the room
        // unchanged.
        assertEquals(request.getStringExtra("LIVE_SESSION_ID"), room.getStringExtra("LIVE_SESSION_ID"))
        assertTrue(room.getBooleanExtra("PARAM_IS_TUTOR", false))
        // The back lens chosen in the spinner travels as PARAM_CAMERA_TYPE; the default of -1
        // makes a missing extra fail this check.
        assertEquals(CameraSelector.LENS_FACING_BACK, room.getIntExtra("PARAM_CAMERA_TYPE", -1))
        assertTrue(preview.isFinishing)
        // The mic meter's capture thread stops as the preview goes (it would outlive the test).
        controller.pause().stop().destroy()
    }

    @Test
    fun refusingCameraAndMicClosesThePreview() {
        // No permissions are granted here, so the preview asks for them on setup.
        val request = goLive("Geometry")
        val controller = Robolectric.buildActivity(SessionPreviewActivity::class.java, request).setup()
        val preview = controller.get()
        val asked = shadowOf(preview).lastRequestedPermission
        // Compared as sets, so the order in which the preview lists the two permissions does not
        // matter.
        assertEquals(setOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA), asked.requestedPermissions.toSet())

        // Answers the request with -1 for each permission, the platform's denied value, as if the
        // user refused both.
        preview.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(-1, -1))
        assertEquals(app.getString(R.string.camera_storage_permission_required), ShadowToast.getTextOfLatestToast())
        assertTrue(preview.isFinishing)
    }

    @Test
    fun backCameraAndMicOffCarryIntoTheRoomAndItsSummaryHasTheTitle() {
        // This test continues into the live room, so it grants two more permissions besides the
        // camera and mic.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
        val controller = Robolectric.buildActivity(SessionPreviewActivity::class.java, goLive("Algebra doubts")).setup()
        val preview = controller.get()
        preview.findViewById<Spinner>(R.id.spinnerCamera).setSelection(0)
        click(preview.findViewById<ImageView>(R.id.ivMic))
        click(preview.findViewById(R.id.btnStart))
        val next = support.nextStarted(preview, "the live room")
        // The preview is destroyed before the room is launched, stopping its mic capture as in the
        // first test.
        controller.pause().stop().destroy()

        val room = support.launch<LiveSessionActivity>(next)
        // Joining is asynchronous; the local peer only exists once the SDK held in SessionHolder
        // reports a room.
        support.waitUntil("the room joined") { SessionHolder.getHmsSdk()?.getRoom() != null }
        val me = SessionHolder.getHmsSdk()!!.getLocalPeer()!!
        // The back camera and muted mic chosen in the preview are the settings the room's local
        // tracks start with.
        assertEquals(HMSVideoTrackSettings.CameraFacing.BACK, me.videoTrack!!.settings.cameraFacing)
        assertTrue(me.audioTrack!!.isMute)
        // The room knows the mic is off: one tap turns it on.
        room.findViewById<View>(R.id.ivMuteStatus).performClick()
        assertFalse(me.audioTrack!!.isMute)

        room.findViewById<View>(R.id.ivEndCall).performClick()
        // Ending the call shows a ConfirmationDialog tagged with the exit string; the poll waits
        // until its dialog is actually showing.
        support.waitUntil("the end dialog") {
            (room.supportFragmentManager.findFragmentByTag(room.getString(R.string.exit)) as? ConfirmationDialog)?.dialog?.isShowing == true
        }
        val dialog = (room.supportFragmentManager.findFragmentByTag(room.getString(R.string.exit)) as ConfirmationDialog).dialog as android.app.AlertDialog
        // The positive button confirms leaving, which ends the session and moves on to the
        // summary.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        var summary: android.content.Intent? = null
        // Each round advances the main looper by 100 ms so delayed posts run, then takes the next
        // started Intent; intents naming other screens are consumed and skipped until
        // EndSessionActivity appears.
        support.waitUntil("the summary") {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            summary = shadowOf(room).nextStartedActivity
            summary?.component?.className == EndSessionActivity::class.java.name
        }
        // The title typed in the go-live form reaches the summary screen.
        assertEquals("Algebra doubts", support.launch<EndSessionActivity>(summary!!).binding.tvTitle.text.toString())
    }

    private companion object {
        /**
         * Mobile number the tutor signs in with in setUp.
         */
        const val TUTOR = "9876543210"
    }
}
