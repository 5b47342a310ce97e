package co.valmera.app.ui.antmedia.ui.session.activities

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.OptionData
import co.valmera.app.ui.antmedia.ui.session.helpers.participants.SessionHolder
import co.valmera.app.ui.antmedia.ui.session.newLive.endSession.EndSessionActivity
import co.valmera.app.ui.common.liveClasses.AgoraLiveClassesActivity
import co.valmera.app.ui.tutor.home.HomeActivity
import com.google.gson.Gson
import com.google.gson.JsonParser
import live.hms.video.error.HMSException
import live.hms.video.error.HMSProtocolError
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSMessageResultListener
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRemovedFromRoom
import live.hms.video.sdk.models.HMSRole
import live.hms.video.sdk.models.HMSRoleChangeRequest
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

/** The tutor's room: a student in it (through the SDK and backend stand-ins), chat, hand raise, mic, ending. */
@RunWith(RobolectricTestRunner::class)
class LiveSessionTutorTest {

    private lateinit var support: AppTestSupport
    private lateinit var app: ValmeraApplication
    private val students = CopyOnWriteArrayList<Student>()
    private val student: Student? get() = students.firstOrNull()

    @Before
    fun setUp() {
        SessionHolder.release()
        support = AppTestSupport()
        app = RuntimeEnvironment.getApplication() as ValmeraApplication
        // The device's speaker: sounds the room plays (the hand-raise chime) are accepted.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    }

    @After
    fun tearDown() {
        students.forEach { it.sdk.leave() }
        SessionHolder.release()
        support.close()
    }

    /** The student's app as the room sees it: its own SDK and what it hears. */
    private class Student(val sdk: HMSSDK) : HMSUpdateListener {
        val messages = CopyOnWriteArrayList<HMSMessage>()
        val roleRequests = CopyOnWriteArrayList<HMSRoleChangeRequest>()
        val trackUpdates = CopyOnWriteArrayList<HMSTrackUpdate>()
        var joined = false
        var removed: HMSRemovedFromRoom? = null
        override fun onJoin(room: HMSRoom) { joined = true }
        override fun onRemovedFromRoom(notification: HMSRemovedFromRoom) { removed = notification }
        override fun onPeerUpdate(type: HMSPeerUpdate, peer: HMSPeer) = Unit
        override fun onRoomUpdate(type: HMSRoomUpdate, hmsRoom: HMSRoom) = Unit
        override fun onTrackUpdate(type: HMSTrackUpdate, track: HMSTrack, peer: HMSPeer) {
            if (peer.hmsRole.name == "tutor" && track.trackId.endsWith("-audio")) trackUpdates.add(type)
        }
        override fun onMessageReceived(message: HMSMessage) { messages.add(message) }
        override fun onRoleChangeRequest(request: HMSRoleChangeRequest) { roleRequests.add(request) }
        override fun onError(error: HMSException) = throw AssertionError("student: ${error.message}")
    }

    /** The tutor goes live with a signed-in student's token kept; the student joins through the backend and the SDK. */
    private fun tutorAndStudentInTheRoom(title: String): LiveSessionActivity {
        val studentBearer = signedInOnAnotherPhone(STUDENT)
        val room = support.tutorGoesLive(title)
        studentJoins(studentBearer)
        return room
    }

    private fun post(path: String, body: String, bearer: String? = null): com.google.gson.JsonObject {
        val call = URL(support.server.baseUrl() + path).openConnection() as HttpURLConnection
        call.requestMethod = "POST"
        call.doOutput = true
        bearer?.let { call.setRequestProperty("Authorization", it) }
        call.setRequestProperty("Content-Type", "application/json")
        call.outputStream.use { it.write(body.toByteArray()) }
        assertEquals(200, call.responseCode)
        return call.inputStream.use { JsonParser.parseString(it.readBytes().toString(Charsets.UTF_8)).asJsonObject }
    }

    /** The user signs in with the code the stand-in sends, on a phone other than this app's: that session's token. */
    private fun signedInOnAnotherPhone(mobile: String): String {
        post("v1/auth/otp", """{"mobile":"$mobile"}""")
        val otp = support.server.lastOtpFor(mobile)
        return "Bearer " + post("v1/auth/otp/verify", """{"mobile":"$mobile","otp":"$otp"}""").getAsJsonObject("data").get("token").asString
    }

    /** The room token the backend gives the signed-in user with this token for the tutor's room. */
    private fun roomToken(bearer: String): String {
        support.waitUntil("the room joined") { SessionHolder.getHmsSdk()?.getRoom() != null }
        val sessionId = SessionHolder.getHmsSdk()!!.getRoom()!!.roomId.substringAfterLast('-')
        val answer = post("v3/live-sessions/join", """{"liveSessionId":"$sessionId"}""", bearer)
        return answer.getAsJsonObject("data").getAsJsonObject("hms").get("token").asString
    }

    /** The signed-in student with this token joins the tutor's room through the backend and the SDK. */
    private fun studentJoins(studentBearer: String, name: String = "Ravi Student") {
        val token = roomToken(studentBearer)
        val s = Student(HMSSDK.Builder(app).build())
        students.add(s)
        s.sdk.join(HMSConfig(name, token), s)
        assertTrue(s.joined)
    }

    private fun studentSays(text: String) {
        val body = Gson().toJson(mapOf("message" to text, "user" to mapOf("id" to "2", "name" to "Ravi Student", "imageUrl" to "")))
        student!!.sdk.sendBroadcastMessage(body, "CHAT", object : HMSMessageResultListener {
            override fun onSuccess(hmsMessage: HMSMessage) = Unit
            override fun onError(error: HMSException) = throw AssertionError(error.message)
        })
    }

    private fun openChat(room: LiveSessionActivity) {
        room.findViewById<View>(R.id.tvLiveSessionChat).performClick()
        support.waitUntil("the chat panel") { room.findViewById<EditText>(R.id.etLiveChatMessage) != null }
    }

    private fun chatLines(room: LiveSessionActivity): List<String> {
        val list = room.findViewById<LinearLayout>(R.id.llLiveChatMessages) ?: return emptyList()
        return (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    @Test
    fun studentJoinsTheTutorsRoom() {
        tutorAndStudentInTheRoom("Algebra doubts")
        support.waitUntil("the student listed in the tutor's room") {
            SessionHolder.getParticipants().any { it.name == "Ravi Student" && it.hmsUniqueID == "2" }
        }
        assertEquals(2, SessionHolder.getHmsSdk()!!.getPeers().size)
    }

    @Test
    fun chatGoesBothWays() {
        val room = tutorAndStudentInTheRoom("Algebra doubts")
        openChat(room)
        room.findViewById<EditText>(R.id.etLiveChatMessage).setText("Open page 12")
        room.findViewById<View>(R.id.btnLiveChatSend).performClick()
        support.waitUntil("the tutor's message in the student's app") { student!!.messages.any { it.type == "CHAT" } }
        val sent = JsonParser.parseString(student!!.messages.first { it.type == "CHAT" }.message).asJsonObject
        assertEquals("Open page 12", sent.get("message").asString)
        assertEquals("tutor", student!!.messages.first { it.type == "CHAT" }.sender.hmsRole.name)
        assertEquals("", room.findViewById<EditText>(R.id.etLiveChatMessage).text.toString())

        studentSays("Which exercise?")
        support.waitUntil("the student's message kept") { SessionHolder.getMessages().any { it.message == "Which exercise?" } }
        support.waitUntil("the student's message in the tutor's chat") { chatLines(room).any { it.contains("Which exercise?") } }
        assertTrue(chatLines(room).any { it.contains("Ravi Student") && it.contains("Which exercise?") })
        assertTrue(chatLines(room).any { it.contains("Open page 12") })
    }

    @Test
    fun anEmptyMessageIsNotSent() {
        val room = tutorAndStudentInTheRoom("Algebra doubts")
        openChat(room)
        room.findViewById<EditText>(R.id.etLiveChatMessage).setText("   ")
        room.findViewById<View>(R.id.btnLiveChatSend).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(student!!.messages.none { it.type == "CHAT" })
        assertTrue(chatLines(room).isEmpty())
    }

    @Test
    fun tutorMutesAndUnmutesTheMic() {
        val room = tutorAndStudentInTheRoom("Algebra doubts")
        room.findViewById<View>(R.id.ivMuteStatus).performClick()
        support.waitUntil("the student hears the mute") { student!!.trackUpdates.contains(HMSTrackUpdate.TRACK_MUTED) }
        assertTrue(SessionHolder.getHmsSdk()!!.localPeer!!.audioTrack!!.isMute)
        assertTrue(student!!.messages.any { it.type == "TUTOR_MIC_MUTED" })
        room.findViewById<View>(R.id.ivMuteStatus).performClick()
        support.waitUntil("the student hears the unmute") { student!!.trackUpdates.lastOrNull() == HMSTrackUpdate.TRACK_UNMUTED }
        assertFalse(SessionHolder.getHmsSdk()!!.localPeer!!.audioTrack!!.isMute)
        assertTrue(student!!.messages.any { it.type == "TUTOR_MIC_UNMUTED" })
    }

    private val done = object : HMSActionResultListener {
        override fun onSuccess() = Unit
        override fun onError(error: HMSException) = throw AssertionError(error.message)
    }

    /**
     * From the launcher the tutor goes live through the drawer's live classes and the preview
     * (back camera, mic off); both students join the room.
     */
    private fun classFromTheLauncher(): LiveSessionActivity {
        val studentBearer = signedInOnAnotherPhone(STUDENT)
        support.server.addUser("STUDENT", "Kiran Student", SECOND_STUDENT, null)
        val secondBearer = signedInOnAnotherPhone(SECOND_STUDENT)
        support.useLiveSessionOrg()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
        val home = support.logIn(TUTOR, HomeActivity::class.java)
        val form = support.launch<AgoraLiveClassesActivity>(support.openDrawerItem(home, "Live classes"))
        support.waitUntil("the course") { form.findViewById<TextView>(R.id.tvCourseNames).text.toString() == "Class 10 Maths Complete Course" }
        form.findViewById<TextView>(R.id.etTitle).text = "Algebra doubts"
        form.findViewById<View>(R.id.btnGoLive).performClick()
        val previewController = Robolectric.buildActivity(SessionPreviewActivity::class.java, support.nextStarted(form, "the preview")).setup()
        val preview = previewController.get()
        preview.findViewById<Spinner>(R.id.spinnerCamera).setSelection(0)
        preview.findViewById<View>(R.id.ivMic).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        preview.findViewById<View>(R.id.btnStart).performClick()
        val next = support.nextStarted(preview, "the live room")
        previewController.pause().stop().destroy()
        val room = support.launch<LiveSessionActivity>(next)
        studentJoins(studentBearer)
        studentJoins(secondBearer, "Kiran Student")
        return room
    }

    /**
     * The class from the tutor's phone: from the launcher through the drawer's live
     * classes and the preview (back camera, mic off) into the room, a student's raised hand, the
     * student on stage and stepping down, a poll started, and the end, which removes both students
     * from the room, with its summary. The
     * students' phones (two) are the backend and their own SDKs; a 100ms room has no control of the
     * tutor's for the stage (the participants panel is for other rooms), so the stage is set
     * through the SDK as the tutor's other client would.
     */
    @Test
    fun tutorRunsAClassFromTheLauncherUntilItsSummary() {
        val room = classFromTheLauncher()
        val me = SessionHolder.getHmsSdk()!!.getLocalPeer()!!
        assertEquals(HMSVideoTrackSettings.CameraFacing.BACK, me.videoTrack!!.settings.cameraFacing)
        assertTrue(me.audioTrack!!.isMute)

        val sdk = student!!.sdk
        support.waitUntil("the student listed") { SessionHolder.getParticipants().any { it.hmsUniqueID == "2" } }
        sdk.changeMetadata("""{"handraiseStatus":"HR_REQ"}""", done)
        support.waitUntil("the raised hand shown") { room.findViewById<View>(R.id.handRaiseIcon).visibility == View.VISIBLE }
        SessionHolder.getHmsSdk()!!.changeRole(SessionHolder.getHmsSdk()!!.getPeers().first { it.name == "Ravi Student" }, HMSRole("studenthandraise"), true, done)
        assertEquals("studenthandraise", sdk.localPeer!!.hmsRole.name)
        sdk.changeMetadata("""{"handraiseStatus":"HR_ACC"}""", done)
        // The student steps down, as their room tells the tutor; the tutor's room makes them a viewer.
        sdk.changeMetadata("""{"handraiseStatus":"HR_REQ_ACC_WITHDRAW"}""", done)
        support.waitUntil("the student watching again") { sdk.localPeer!!.hmsRole.name == "student" }

        // A poll reaches the tutor's room as a POLL_CREATED message (here from the student's SDK).
        val poll = CreatedPollData(question = "2 + 2?", duration = 60, optionList = arrayListOf(OptionData("0", "3"), OptionData("1", "4")))
        sdk.sendBroadcastMessage(Gson().toJson(poll), "POLL_CREATED", object : HMSMessageResultListener {
            override fun onSuccess(hmsMessage: HMSMessage) = Unit
            override fun onError(error: HMSException) = throw AssertionError(error.message)
        })
        support.waitUntil("the poll in the tutor's room") { LiveSessionActivity.getCreatedPollData(room) != null }
        room.findViewById<View>(R.id.tvPolls).performClick()
        var start: Button? = null
        support.waitUntil("the panel's start") {
            val options = room.findViewById<LinearLayout>(R.id.llLivePollOptions)
            start = options?.let { o -> (0 until o.childCount).map { o.getChildAt(it) as Button }.firstOrNull { it.text == app.getString(R.string.live_poll_start) } }
            start != null
        }
        start!!.performClick()
        support.waitUntil("the poll at both students") { students.all { s -> s.messages.any { it.type == "POLL_CREATED" && it.sender.hmsRole.name == "tutor" } } }
        val sent = Gson().fromJson(student!!.messages.first { it.type == "POLL_CREATED" && it.sender.hmsRole.name == "tutor" }.message, CreatedPollData::class.java)
        assertEquals("2 + 2?", sent.question)
        assertTrue(sent.pollId!!.isNotEmpty())

        room.findViewById<View>(R.id.ivNewEndCall).performClick()
        support.waitUntil("the exit question") { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The room closes half a second after the end is confirmed: the clock is moved on.
        support.waitUntil("the room closed") {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            room.isFinishing
        }
        // The tutor's end ends the room: both students' apps are removed from it, told it ended.
        assertEquals(2, students.size)
        assertTrue(students.all { it.removed?.roomWasEnded == true && it.sdk.getRoom() == null })
        val summaryIntent = support.nextStarted(room, "the summary")
        assertEquals("2", summaryIntent.getStringExtra("PARAM_IS_STUDENT_COUNT"))
        val summary = support.launch<EndSessionActivity>(summaryIntent)
        assertEquals(app.getString(R.string.you_ended_the_session), summary.binding.tvHeading.text.toString())
        assertEquals(app.getString(R.string.more_then_one_studnet), summary.binding.tvMessage.text.toString())
        assertEquals("Algebra doubts", summary.binding.tvTitle.text.toString())
    }

    /** Ticks the clock until the tutor has left the room: both students are still in it, not told it ended. */
    private fun assertTutorLeftWithoutEnding() {
        support.waitUntil("the tutor gone from the room") {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            students.all { s -> s.sdk.getPeers().none { it.hmsRole.name == "tutor" } }
        }
        assertEquals(2, students.size)
        assertTrue(students.all { it.removed == null && it.sdk.getRoom() != null })
    }

    @Test
    fun roomEndedFromTheTutorsOtherClientShowsTheTutorWhy() {
        val room = classFromTheLauncher()
        // The tutor's other phone signs in, gets the room's token from the backend and ends the room.
        val other = HMSSDK.Builder(app).build()
        other.join(HMSConfig("Tutor", roomToken(signedInOnAnotherPhone(TUTOR))), Student(other))
        other.endRoom("Ended from the web", true, done)
        val shown = app.getString(R.string.label_ended_live_error, "101")
        support.waitUntil("the message to the tutor") {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text == shown
        }
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        support.waitUntil("the room closed") { room.isFinishing }
    }

    @Test
    fun tutorLeftByTheSdkLeavesTheStudentsInTheRoom() {
        val room = classFromTheLauncher()
        // The 100ms SDK hands the room (its update listener) an error on the leave action.
        room.onError(HMSException(500, "UNKNOWN", "Peer left", HMSProtocolError("room_service", "LEAVE_ROOM")))
        assertTutorLeftWithoutEnding()
    }

    @Test
    fun tutorWhoExitsAfterAnSdkErrorLeavesTheStudentsInTheRoom() {
        val room = classFromTheLauncher()
        // A media error the SDK hands the room brings the retry dialog; the tutor taps Exit.
        room.onError(HMSException(500, "UNKNOWN", "Media update failed", HMSProtocolError("room_service", "MODIFY_MEDIA")))
        val shown = app.getString(R.string.label_error_live_error, "500")
        support.waitUntil("the retry dialog") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text == shown }
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTutorLeftWithoutEnding()
    }

    private companion object {
        const val TUTOR = "9876543210"
        const val STUDENT = "9876543211"
        const val SECOND_STUDENT = "9876543213"
    }
}
