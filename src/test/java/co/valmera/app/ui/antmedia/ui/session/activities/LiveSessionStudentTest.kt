package co.valmera.app.ui.antmedia.ui.session.activities

import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.antmedia.ui.session.helpers.participants.SessionHolder
import co.valmera.app.ui.antmedia.ui.session.newLive.endSession.EndSessionActivity
import co.valmera.app.ui.common.notifications.recieve.NotificationPanelActivity
import co.valmera.app.ui.common.utils.dialogs.HandRaiseDialog
import co.valmera.app.ui.student.home.StudentHomeActivity
import co.valmera.app.utils.DeepLinkHandler
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.util.ListenerSet
import com.google.android.exoplayer2.video.VideoSize
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.reactivex.schedulers.Schedulers
import live.hms.video.error.HMSException
import live.hms.video.media.settings.HMSTrackSettings
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSMessageResultListener
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.HMSHLSConfig
import live.hms.video.sdk.models.HMSHLSMeetingURLVariant
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRole
import live.hms.video.sdk.models.HMSRoleChangeRequest
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The student's side of the live room; the tutor is driven through the backend and a second SDK. */
@RunWith(RobolectricTestRunner::class)
class LiveSessionStudentTest {

    private lateinit var support: AppTestSupport
    private lateinit var app: ValmeraApplication
    private lateinit var dataManager: DataManager
    private lateinit var tutorBearer: String
    private val http = OkHttpClient()
    private var tutor: HMSSDK? = null
    private val tutorHeard = TutorListener()

    /** The tutor's SDK in the room (what it hears is not kept). */
    class TutorListener : HMSUpdateListener {
        override fun onJoin(room: HMSRoom) {}
        override fun onPeerUpdate(type: HMSPeerUpdate, peer: HMSPeer) {}
        override fun onRoomUpdate(type: HMSRoomUpdate, hmsRoom: HMSRoom) {}
        override fun onTrackUpdate(type: HMSTrackUpdate, track: HMSTrack, peer: HMSPeer) {}
        override fun onMessageReceived(message: HMSMessage) {}
        override fun onRoleChangeRequest(request: HMSRoleChangeRequest) {}
        override fun onError(error: HMSException) {}
    }

    private val done = object : HMSActionResultListener {
        override fun onSuccess() {}
        override fun onError(error: HMSException) = throw AssertionError(error.toString())
    }

    @Before
    fun setUp() {
        SessionHolder.release()
        support = AppTestSupport()
        app = RuntimeEnvironment.getApplication() as ValmeraApplication
        dataManager = app.appComponent.dataManager()
        signIn(TUTOR)
        tutorBearer = dataManager.bearer()!!
        signIn(STUDENT)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
    }

    @After
    fun tearDown() {
        SessionHolder.release()
        tutor?.leave()
        support.close()
    }

    private fun signIn(phone: String) {
        dataManager.requestOtp(phone, false).subscribeOn(Schedulers.io()).blockingGet()
        dataManager.verifyOtp(phone, false, support.server.lastOtpFor(phone)).subscribeOn(Schedulers.io()).blockingGet()
    }

    /** A call to the backend as the tutor's app (or the app signed in with this bearer) makes it; a GET without a body. */
    private fun asTutor(path: String, body: JsonObject?, bearer: String? = tutorBearer): JsonObject {
        val request = Request.Builder().url(support.server.baseUrl() + path)
            .apply { bearer?.let { header("Authorization", it) } }
            .apply { body?.let { post(RequestBody.create(MediaType.parse("application/json"), it.toString())) } }.build()
        http.newCall(request).execute().use { return JsonParser.parseString(it.body()!!.string()).asJsonObject }
    }

    /** Another student signs in on their own phone with the code the stand-in sends: that phone's bearer. */
    private fun secondStudentSignedIn(): String {
        support.server.addUser("STUDENT", "Kiran Student", SECOND_STUDENT, null)
        asTutor("v1/auth/otp", JsonObject().apply { addProperty("mobile", SECOND_STUDENT) }, null)
        val otp = support.server.lastOtpFor(SECOND_STUDENT)
        val verified = asTutor("v1/auth/otp/verify", JsonObject().apply {
            addProperty("mobile", SECOND_STUDENT)
            addProperty("otp", otp)
        }, null)
        return "Bearer " + verified.getAsJsonObject("data").get("token").asString
    }

    /** The tutor opens the session's room (which makes it live) and joins it with the token the backend gives. */
    private fun tutorStarts(sessionId: Int, title: String? = null): HMSSDK {
        val reply = asTutor("v3/live-sessions/join", JsonObject().apply {
            addProperty("liveSessionId", sessionId)
            addProperty("entityName", title)
        })
        val hms = reply.getAsJsonObject("data").getAsJsonObject("hms")
        val sdk = HMSSDK.Builder(app)
            .setTrackSettings(HMSTrackSettings.Builder().video(HMSVideoTrackSettings.Builder().build()).build()).build()
        sdk.join(HMSConfig("Asha Tutor", hms.get("token").asString), tutorHeard)
        // As the tutor's room does once joined: the room streams over HLS at the session's meeting url.
        sdk.startHLSStreaming(HMSHLSConfig(listOf(HMSHLSMeetingURLVariant(hms.get("meetingUrl").asString)), null), done)
        tutor = sdk
        return sdk
    }

    /** The student opens the session's room from its link. */
    private fun studentOpens(sessionId: Int): LiveSessionActivity {
        val link = DeeplinkModel().apply {
            screen = "SCREEN_JOIN_LIVE_SESSION"
            paramOne = sessionId.toString()
        }
        return support.launch(DeepLinkHandler.getDeeplinkIntent(app, link)!!)
    }

    private fun studentJoined(sessionId: Int): LiveSessionActivity {
        val room = studentOpens(sessionId)
        support.waitUntil("the student in the room") { SessionHolder.getHmsSdk()?.getRoom() != null }
        return room
    }

    private fun studentPeer(): HMSPeer = tutor!!.getPeers().first { it.hmsRole.name.startsWith("student") }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun dialogShows(text: String): Boolean {
        val dialog = ShadowDialog.getLatestDialog() ?: return false
        return dialog.isShowing && texts(dialog.window!!.decorView).any { it.contains(text) }
    }

    @Test
    fun studentBeforeTheTutorStartsIsRefused() {
        val room = studentOpens(701)
        support.waitUntil("the room's refusal") { dialogShows("The tutor has not started this session yet") }
        assertTrue(SessionHolder.getHmsSdk()?.getRoom() == null)
        assertTrue(!room.isFinishing)
    }

    @Test
    fun studentAfterTheTutorEndedIsRefused() {
        tutorStarts(707).endRoom("The tutor ended the session", true, done)
        asTutor("v1/live-sessions/end", JsonObject().apply { addProperty("liveSessionId", 707) })
        studentOpens(707)
        support.waitUntil("the room's refusal") { dialogShows("This live session has ended") }
        assertTrue(SessionHolder.getHmsSdk()?.getRoom() == null)
    }

    @Test
    fun studentJoinsAndSeesTheTutor() {
        tutorStarts(702)
        val room = studentJoined(702)
        val screen = room.findViewById<org.webrtc.SurfaceViewRenderer>(R.id.wvFallBack)
        support.waitUntil("the tutor's video on the student's screen") {
            SessionHolder.getHmsSdk()!!.getPeers().first { it.hmsRole.name == "tutor" }.videoTrack!!.sinks.contains(screen)
        }
        assertTrue(tutor!!.getPeers().any { it.hmsRole.name == "student" })
    }

    @Test
    fun studentWhoLeftALinkOpenedRoomRejoinsThroughTheNotifications() {
        tutorStarts(708)
        val room = studentJoined(708)
        room.findViewById<View>(R.id.ivNewEndCall).performClick()
        val next = support.nextStarted(room, "the end screen")
        val summary = support.launch<EndSessionActivity>(next)
        assertEquals(room.getString(R.string.you_left_the_session), summary.binding.tvHeading.text.toString())
        summary.binding.tvRejoin.performClick()
        assertEquals(NotificationPanelActivity::class.java.name, support.nextStarted(summary, "the rejoin screen").component!!.className)
    }

    /**
     * The class from a student's phone: from the launcher to the class's notification,
     * a hand raised, put on stage and stepped down from, a poll answered and its shares with a
     * second student's answer, a quality picked, and the tutor's end with the class's title. The
     * tutor's and the second student's phones are the backend and the SDK.
     */
    @Test
    fun studentTakesPartInAClassFromItsNotificationUntilTheTutorEndsIt() {
        support.useLiveSessionOrg()
        val created = asTutor("v1/live-classes/v2", JsonObject().apply {
            addProperty("title", "Algebra doubts")
            addProperty("type", 2)
            addProperty("entityId", 501)
        })
        val id = created.getAsJsonObject("data").getAsJsonObject("session").get("liveSessionId").asInt
        val sdk = tutorStarts(id, "Algebra doubts")
        // The student, signed in before, opens the app from the launcher.
        val splash = support.launch<co.valmera.app.ui.common.splash.KSplashActivity>(support.launcherIntent().setClass(app, co.valmera.app.ui.common.splash.KSplashActivity::class.java))
        val landing = support.launch<android.app.Activity>(support.nextStarted(splash, "the landing"))
        val home = support.launch<StudentHomeActivity>(support.nextStarted(landing, "the student's home"))
        home.findViewById<View>(R.id.iv_notification).performClick()
        val panel = support.launch<NotificationPanelActivity>(support.nextStarted(home, "the panel"))
        val list = panel.findViewById<ListView>(R.id.lv_shell_list)
        support.waitUntil("the class's notification") { list.adapter.count > 0 }
        shadowOf(list).performItemClick(0)
        val room = support.launch<LiveSessionActivity>(support.nextStarted(panel, "the class's room"))
        support.waitUntil("the student in the room") { SessionHolder.getHmsSdk()?.getRoom() != null }

        val hand = room.findViewById<View>(R.id.ivHandRaise)
        support.waitUntil("the hand control") { hand.visibility == View.VISIBLE }
        hand.performClick()
        support.waitUntil("the tutor hears the hand") { studentPeer().metadata.contains("\"HR_REQ\"") }
        // The tutor's client accepts the hand at the backend (once the request has reached it) and in the room.
        support.waitUntil("the accepted hand at the backend") {
            asTutor("v1/live-sessions/hand-raise", JsonObject().apply {
                addProperty("liveSessionId", id)
                addProperty("status", "HR_ACC")
                addProperty("userId", "2")
            }).has("data")
        }
        sdk.changeRole(studentPeer(), HMSRole("studenthandraise"), true, done)
        support.waitUntil("the student on stage") { studentPeer().metadata.contains("\"HR_ACC\"") }
        // Going on stage reads the room's state from the backend (the hand accepted there); its
        // answer lands before the student steps down, as it does in a class.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals("studenthandraise", SessionHolder.getHmsSdk()!!.localPeer!!.hmsRole.name)
        // On stage, the same control steps down, once the question is confirmed.
        assertEquals(View.VISIBLE, hand.visibility)
        hand.performClick()
        support.waitUntil("the withdraw question") { room.supportFragmentManager.fragments.any { it is HandRaiseDialog } }
        room.supportFragmentManager.fragments.first { it is HandRaiseDialog }.requireView().findViewById<View>(R.id.btn_hand_raise_dialog_right).performClick()
        support.waitUntil("the tutor hears the step down") { studentPeer().metadata.contains("HR_REQ_ACC_WITHDRAW") }
        // The tutor's room answers a step down by making the student a viewer again.
        sdk.changeRole(studentPeer(), HMSRole("student"), true, done)
        support.waitUntil("the student watching again") { SessionHolder.getHmsSdk()!!.localPeer!!.hmsRole.name == "student" }
        assertTrue(!room.mLiveSessionViewModel.isHandRaised())

        val poll = Gson().fromJson(asTutor("v1/live-sessions/polls", JsonObject().apply {
            addProperty("liveSessionId", id)
            addProperty("question", "2 + 2?")
            addProperty("duration", 60)
            add("options", Gson().toJsonTree(listOf("3", "4")))
        }).getAsJsonObject("data"), CreatedPollData::class.java)
        sdk.sendBroadcastMessage(Gson().toJson(poll), "POLL_CREATED", object : HMSMessageResultListener {
            override fun onSuccess(hmsMessage: HMSMessage) {}
            override fun onError(error: HMSException) = throw AssertionError(error.toString())
        })
        room.findViewById<View>(R.id.tvPolls).performClick()
        support.waitUntil("the poll in the polls panel") { room.findViewById<TextView>(R.id.tvLivePollQuestion)?.text?.toString() == "2 + 2?" }
        val options = room.findViewById<ViewGroup>(R.id.llLivePollOptions)
        (0 until options.childCount).map { options.getChildAt(it) as TextView }.first { it.text.contains(" 4 (") }.performClick()
        // A second student answers from their phone, through the backend as the app does.
        val second = secondStudentSignedIn()
        asTutor("v3/live-sessions/join", JsonObject().apply { addProperty("liveSessionId", id) }, second)
        asTutor("v1/live-sessions/polls/answer", Gson().toJsonTree(mapOf("pollId" to poll.pollId, "sessionId" to id.toString(),
            "optionIndex" to "0")).asJsonObject, second)
        // The backend counts both; the tutor's other client puts the shares in the tutor's metadata.
        var results = JsonObject()
        support.waitUntil("both answers counted") {
            results = asTutor("v1/live-sessions/polls/results?liveSessionId=$id&pollId=${poll.pollId}", null).getAsJsonObject("data")
            results.getAsJsonArray("options").sumOf { it.asJsonObject.get("selection").asInt } == 2
        }
        sdk.changeMetadata(JsonObject().apply { add("pollResults", results) }.toString(), done)
        // The student opens the polls panel again: each option's share.
        room.findViewById<View>(R.id.tvPolls).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        room.findViewById<View>(R.id.tvPolls).performClick()
        support.waitUntil("the shares in the polls panel") {
            val shown = room.findViewById<ViewGroup>(R.id.llLivePollOptions)
            shown != null && (0 until shown.childCount).map { (shown.getChildAt(it) as TextView).text.toString() } == listOf("A. 3 (50%)", "B. 4 (50%)")
        }

        val quality = room.binding!!.controlsLayout.qualityButton
        support.waitUntil("the quality control") {
            playerReportsVideoSize(room.simpleExoplayer, VideoSize(1280, 720))
            quality.visibility == View.VISIBLE
        }
        quality.performClick()
        val rows = (room.bitratePopupMenu.popupWindow.contentView as ViewGroup).getChildAt(1) as ViewGroup
        val labels = (0 until rows.childCount).map { (rows.getChildAt(it) as TextView).text.toString() }
        assertEquals(listOf("Auto", "720p"), labels)
        (0 until rows.childCount).map { rows.getChildAt(it) as TextView }.first { it.text == "720p" }.performClick()
        assertEquals("720p", dataManager.getStreamData())

        // The tutor's phone ends the class as the tutor's app does on its End: the backend's end,
        // the stream stopped, then the room ended for everyone.
        asTutor("v1/live-sessions/end", JsonObject().apply { addProperty("liveSessionId", id) })
        sdk.stopHLSStreaming(null, done)
        sdk.endRoom("Tutor ended session! Thanks for coming!", true, done)
        support.waitUntil("the class-ended notice") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            dialogShows(room.getString(R.string.live_class_card_ended))
        }
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        val summary = support.launch<EndSessionActivity>(support.nextStarted(room, "the end screen"))
        assertEquals(room.getString(R.string.educator_has_ended_the_session), summary.binding.tvHeading.text.toString())
        assertEquals("Algebra doubts", summary.binding.tvTitle.text.toString())
    }

    /** The player tells its listeners the stream's frame size, as its video decoder would (none runs here). */
    @Suppress("UNCHECKED_CAST")
    private fun playerReportsVideoSize(player: SimpleExoPlayer, size: VideoSize) {
        val impl = SimpleExoPlayer::class.java.getDeclaredField("player").apply { isAccessible = true }.get(player)
        val listeners = impl.javaClass.getDeclaredField("listeners").apply { isAccessible = true }.get(impl) as ListenerSet<Player.Listener>
        listeners.sendEvent(Player.EVENT_VIDEO_SIZE_CHANGED) { it.onVideoSizeChanged(size) }
    }

    @Test
    fun studentWatchingTheStreamPicksAQuality() {
        tutorStarts(709)
        val room = studentJoined(709)
        val url = support.server.baseUrl() + "hls/live-session-709/index.m3u8"
        support.waitUntil("the stream in the player") { room.simpleExoplayer.currentMediaItem?.localConfiguration?.uri?.toString() == url }
        val quality = room.binding!!.controlsLayout.qualityButton
        // No quality menu yet, so no quality control.
        assertEquals(View.GONE, quality.visibility)
        // Told again while waiting: the room rebuilds its player when the stream fails to load.
        support.waitUntil("the quality control") {
            playerReportsVideoSize(room.simpleExoplayer, VideoSize(1280, 720))
            quality.visibility == View.VISIBLE
        }
        quality.performClick()
        val popup = room.bitratePopupMenu.popupWindow
        assertTrue(popup.isShowing)
        val rows = (popup.contentView as ViewGroup).getChildAt(1) as ViewGroup
        (0 until rows.childCount).map { rows.getChildAt(it) as TextView }.first { it.text == "720p" }.performClick()
        assertEquals("720p", dataManager.getStreamData())
        assertTrue(!popup.isShowing)
    }

    @Test
    fun studentInTheHlsRolePlaysTheRoomsStream() {
        val sdk = tutorStarts(706)
        val url = support.server.baseUrl() + "hls/live-session-706/index.m3u8"
        val room = studentJoined(706)
        assertEquals("student", SessionHolder.getHmsSdk()!!.localPeer!!.hmsRole.name)
        support.waitUntil("the stream in the player") {
            room.findViewById<com.google.android.exoplayer2.ui.PlayerView>(R.id.playerView)?.player
                ?.currentMediaItem?.localConfiguration?.uri?.toString() == url
        }
    }

    private companion object {
        const val TUTOR = "9876543210"
        const val STUDENT = "9876543211"
        const val SECOND_STUDENT = "9876543213"
    }
}
