/*
 * Robolectric tests of the live class room GoLiveActivity, its chat MessageActivity and the poll
 * card, for a tutor going live and for students joining. The other side of each exchange is an
 * Other, which creates its own RtcEngine, RtmClient and RtmChannel on the room's app id and
 * channel. Other records joins, decoded videos, channel messages and peer messages parsed as
 * RtmEventMessage JSON. Screens opened with open and each Other's leave step are tracked, so
 * tearDown destroys activities, then leaves the channels, then closes support. The
 * LiveSessionManager singleton is logged out in setUp.
 */
package co.valmera.app.ui.live

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.OptionData
import co.valmera.app.data.model.antmedia.PollResultData
import co.valmera.app.data.model.antmedia.SubmitPollData
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.common.homeshell.NotificationItem
import co.valmera.app.ui.common.liveClasses.AgoraLiveClassesActivity
import co.valmera.app.ui.common.notifications.recieve.NotificationPanelActivity
import co.valmera.app.ui.live.model.RtmEventMessage
import co.valmera.app.ui.live.ui.VideoGridContainer
import co.valmera.app.ui.live.ui.message.MessageActivity
import co.valmera.app.utils.DeepLinkHandler
import com.google.gson.Gson
import io.agora.rtc.Constants
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.RtcEngine
import io.agora.rtm.ErrorInfo
import io.agora.rtm.ResultCallback
import io.agora.rtm.RtmChannel
import io.agora.rtm.RtmChannelListener
import io.agora.rtm.RtmChannelMember
import io.agora.rtm.RtmClient
import io.agora.rtm.RtmClientListener
import io.agora.rtm.RtmMessage
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GoLiveActivityTest {

    private lateinit var support: AppTestSupport
    private lateinit var app: ValmeraApplication
    /**
     * Each Other adds a step here that leaves its RTC channel, its chat channel and its RTM login.
     */
    private val others = mutableListOf<() -> Unit>()
    /**
     * Controllers of the screens opened with open, kept so tearDown can move them through pause,
     * stop and destroy.
     */
    private val screens = mutableListOf<org.robolectric.android.controller.ActivityController<*>>()

    @Before
    fun setUp() {
        support = AppTestSupport()
        app = RuntimeEnvironment.getApplication() as ValmeraApplication
        // The session manager is the app's one instance: an earlier test's room may have left it connected.
        LiveSessionManager.getInstance().logoutRtm()
        shadowOf(app).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }

    @After
    fun tearDown() {
        // Destroying in reverse order closes later screens, such as a chat opened from a room,
        // before the screen that started them. The others leave only after all screens are gone.
        screens.reversed().forEach { it.pause().stop().destroy() }
        others.forEach { it() }
        support.close()
    }

    /** Opens a screen as the app does, to be closed when the test ends. */
    private inline fun <reified T : Activity> open(intent: android.content.Intent): T =
        org.robolectric.Robolectric.buildActivity(T::class.java, intent).setup().also { screens.add(it) }.get()

    private fun signIn(mobile: String) {
        val dataManager = support.dataManager()
        dataManager.requestOtp(mobile, false).subscribeOn(Schedulers.io()).blockingGet()
        dataManager.verifyOtp(mobile, false, support.server.lastOtpFor(mobile)).subscribeOn(Schedulers.io()).blockingGet()
    }

    /** The uids whose video a grid shows. */
    private fun shown(room: Activity, grid: Int): List<Any?> =
        room.findViewById<VideoGridContainer>(grid).let { g -> (0 until g.childCount).map { g.getChildAt(it).tag } }

    /** Another person in the room, through the stand-in SDKs: an RTC engine and a chat client in the channel. */
    private inner class Other(appId: String, channel: String, uid: Int, onStage: Boolean) {
        val joined = mutableListOf<Int>()
        val videos = mutableListOf<Int>()
        val heard = mutableListOf<RtmEventMessage>()
        val toMe = mutableListOf<RtmEventMessage>()
        /**
         * Records the uid of each remote user who joins and each whose first video frame decodes;
         * tests compare these with lists such as [1] or [2].
         */
        val engine: RtcEngine = RtcEngine.create(app, appId, object : IRtcEngineEventHandler() {
            override fun onUserJoined(uid: Int, elapsed: Int) { joined.add(uid) }
            override fun onFirstRemoteVideoDecoded(uid: Int, width: Int, height: Int, elapsed: Int) { videos.add(uid) }
        })
        val client: RtmClient = RtmClient.createInstance(app, appId, object : RtmClientListener {
            override fun onConnectionStateChanged(state: Int, reason: Int) {}
            // Peer messages land in toMe and channel messages in heard, both parsed from their
            // JSON text.
            override fun onMessageReceived(message: RtmMessage, peerId: String) {
                toMe.add(Gson().fromJson(message.text, RtmEventMessage::class.java))
            }
            override fun onTokenExpired() {}
        })
        val chat: RtmChannel = client.createChannel(channel, object : RtmChannelListener {
            override fun onMemberCountUpdated(memberCount: Int) {}
            override fun onMessageReceived(message: RtmMessage, fromMember: RtmChannelMember) {
                heard.add(Gson().fromJson(message.text, RtmEventMessage::class.java))
            }
            override fun onMemberJoined(member: RtmChannelMember) {}
            override fun onMemberLeft(member: RtmChannelMember) {}
        })

        init {
            // Video is enabled and the role set before joining. With onStage false the engine
            // keeps its default role.
            engine.enableVideo()
            if (onStage) engine.setClientRole(Constants.CLIENT_ROLE_BROADCASTER)
            engine.joinChannel("rtc-$uid", channel, null, uid)
            // Logs in with the uid as the RTM user id, then idles the main looper so the login is
            // processed before the channel join.
            client.login("rtm-$uid", uid.toString(), ignored())
            shadowOf(Looper.getMainLooper()).idle()
            chat.join(ignored())
            // Registers the matching leave and logout, run by tearDown after the screens are
            // destroyed.
            others.add {
                engine.leaveChannel()
                chat.leave(ignored())
                client.logout(ignored())
                shadowOf(Looper.getMainLooper()).idle()
            }
        }

        /**
         * Sends a peer message carrying only a type; the peer is a uid as text, "1" for the tutor
         * and "2" for the student.
         */
        fun tell(peer: String, what: String) {
            val message = client.createMessage()
            message.text = Gson().toJson(RtmEventMessage().apply { type = what })
            client.sendMessageToPeer(peer, message, io.agora.rtm.SendMessageOptions(), ignored())
        }

        /**
         * Posts a chat message to the channel as user "2"; the chat screen shows it as the name, a
         * colon and the text.
         */
        fun say(text: String) {
            val message = client.createMessage()
            message.text = Gson().toJson(RtmEventMessage().apply { type = "CHAT_MESSAGE"; userId = "2"; name = "Ravi Student"; content = text })
            chat.sendMessage(message, ignored())
        }
    }

    /**
     * A callback that drops both success and failure, used wherever the result of an RTM call is
     * not checked.
     */
    private fun ignored() = object : ResultCallback<Void> {
        override fun onSuccess(responseInfo: Void?) {}
        override fun onFailure(errorInfo: ErrorInfo) {}
    }

    /** A tutor goes live now from the form; the room the form opens, once the tutor is in it. */
    private fun tutorGoesLive(): GoLiveActivity {
        signIn(TUTOR)
        val link = DeeplinkModel().apply { screen = "SCREEN_GO_LIVE"; paramOne = "501"; paramTwo = "Class 10 Maths Complete Course" }
        val form = support.launch<AgoraLiveClassesActivity>(DeepLinkHandler.getDeeplinkIntent(app, link)!!)
        // The form is usable once the course's seat count, which includes "40", has loaded.
        support.waitUntil("the course's seats") { form.findViewById<TextView>(R.id.tvStudentCount).text.contains("40") }
        form.findViewById<TextView>(R.id.etTitle).text = "Doubt clearing"
        form.findViewById<View>(R.id.btnGoLive).performClick()
        val room = open<GoLiveActivity>(support.nextStarted(form, "the class room"))
        // The room is ready when the tutor's grid shows only the local video, uid 0, and the chat
        // connection reports CONNECTED.
        support.waitUntil("the tutor on camera and in the chat") {
            shown(room, R.id.live_video_grid_layout_tutor) == listOf(0) &&
                LiveSessionManager.getInstance().getConnectionState() == "CONNECTED"
        }
        assertEquals("Doubt clearing", room.findViewById<TextView>(R.id.tvHeading).text.toString())
        return room
    }

    @Test
    fun aTutorStartsAClassAndSeesAStudentWhoJoinsIt() {
        val room = tutorGoesLive()
        // The student joins on stage with uid 2, using the app id and channel name from the room's
        // own intent.
        val student = Other(room.intent.getStringExtra("EXTRA_APP_ID")!!, room.intent.getStringExtra("EXTRA_CHANNEL_NAME")!!, 2, true)

        support.waitUntil("the student in the tutor's grid") { shown(room, R.id.live_video_grid_layout_students) == listOf(2) }
        support.waitUntil("one attendee") { room.findViewById<TextView>(R.id.tvAttendiesCount).text.toString() == "1" }
        // The student sees uid 1 join and decodes its video, so the tutor publishes as uid 1.
        assertEquals(listOf(1), student.joined)
        assertEquals(listOf(1), student.videos)
    }

    @Test
    fun theTutorsOwnVideoFillsTheTutorsGrid() {
        val room = tutorGoesLive()
        val grid = room.findViewById<VideoGridContainer>(R.id.live_video_grid_layout_tutor)
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 1000, 800)
        // Laid out at 1000 by 800, the only child takes the whole grid.
        assertEquals(listOf(1000, 800), grid.getChildAt(0).let { listOf(it.width, it.height) })
    }

    @Test
    fun aChatMessageReachesTheOtherSideButAnEmptyOneIsNotSent() {
        val room = tutorGoesLive()
        val student = Other(room.intent.getStringExtra("EXTRA_APP_ID")!!, room.intent.getStringExtra("EXTRA_CHANNEL_NAME")!!, 2, false)
        room.findViewById<View>(R.id.ivChat).performClick()
        val chat = open<MessageActivity>(support.nextStarted(room, "the chat"))

        // Sending with an empty box only shows the toast; the student receives the first chat
        // message only after text is entered.
        chat.findViewById<View>(R.id.ivSend).performClick()
        assertEquals("Type a message first", ShadowToast.getTextOfLatestToast())
        chat.findViewById<EditText>(R.id.etMessage).setText("Open page 12")
        chat.findViewById<View>(R.id.ivSend).performClick()
        support.waitUntil("the message at the student's") { student.heard.any { it.type == "CHAT_MESSAGE" } }
        assertEquals(listOf("Open page 12"), student.heard.filter { it.type == "CHAT_MESSAGE" }.map { it.content })

        student.say("Done, thanks")
        val list = chat.findViewById<RecyclerView>(R.id.rvMessages)
        // Two rows are expected, the tutor's own message and the student's reply, and the list is
        // laid out so the second row exists.
        support.waitUntil("the student's reply in the chat") { list.adapter?.itemCount == 2 }
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 2000)
        assertEquals("Ravi Student: Done, thanks", (list.getChildAt(1) as TextView).text.toString())
    }

    @Test
    fun theTutorBringsAStudentWithARaisedHandOnStageAndTakesTheStudentOff() {
        val room = tutorGoesLive()
        val student = Other(room.intent.getStringExtra("EXTRA_APP_ID")!!, room.intent.getStringExtra("EXTRA_CHANNEL_NAME")!!, 2, false)
        // The raise-hand request goes to peer "1", the tutor, before the chat screen is opened.
        student.tell("1", "RAISE_HAND")
        room.findViewById<View>(R.id.ivChat).performClick()
        val chat = open<MessageActivity>(support.nextStarted(room, "the chat"))
        val people = chat.findViewById<RecyclerView>(R.id.rvPeople)
        // Lays out and reads the first row again on every call, because the row is rebound as its
        // state changes.
        fun row(): TextView {
            people.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST))
            people.layout(0, 0, 1000, 500)
            return people.getChildAt(0) as TextView
        }
        support.waitUntil("the raised hand") { people.adapter?.itemCount == 1 && row().text.startsWith("Ravi Student raised a hand") }

        // The first tap on the raised-hand row sends ACCEPT_RAISE_HAND to the student.
        row().performClick()
        support.waitUntil("the answer at the student's") { student.toMe.any { it.type == "ACCEPT_RAISE_HAND" } }
        assertEquals("Ravi Student is on stage: tap to take off", row().text.toString())
        // The second tap takes the student off. The removal goes to the whole channel as
        // REMOVE_FROM_STAGE for user "2", and the row falls back to just the name.
        row().performClick()
        support.waitUntil("the student taken off") { student.heard.any { it.type == "REMOVE_FROM_STAGE" && it.userId == "2" } }
        assertEquals("Ravi Student", row().text.toString())
    }

    @Test
    fun aStudentTapsTheNotificationOfAClassTheTutorStartedIntoItsRoom() {
        val tutorRoom = tutorGoesLive()
        // The student signs in in the same app after the tutor has gone live; the notification
        // panel opens under the student's session.
        signIn(STUDENT)
        val panel = open<NotificationPanelActivity>(DeepLinkHandler.getDeeplinkIntent(app, DeeplinkModel().apply { screen = "SCREEN_NOTIFICATIONS" })!!)
        val list = panel.findViewById<ListView>(R.id.lv_shell_list)
        support.waitUntil("the class's notification") { list.adapter.count > 0 }
        assertEquals("Asha Tutor is live: Doubt clearing", (list.adapter.getItem(0) as NotificationItem).title)

        shadowOf(list).performItemClick(0)
        val room = open<GoLiveActivity>(support.nextStarted(panel, "the class room"))
        // The defaults -1 and -2 differ, so if both extras were missing the check would still
        // fail.
        assertEquals(tutorRoom.intent.getIntExtra("EXTRA_LIVE_SESSION_ID", -1), room.intent.getIntExtra("PARAM_SESSION_ID", -2))
        support.waitUntil("the student in the class") { room.findViewById<TextView>(R.id.tvHeading).text.toString() == "Doubt clearing" }
    }

    @Test
    fun aStudentJoinsAClassInProgressAndSeesTheTutor() {
        // The tutor joins on stage as uid 1 in channel live-9002, which matches session 9002 in
        // the student's deeplink.
        val tutor = Other("valmera-live-app", "live-9002", 1, true)
        signIn(STUDENT)
        val link = DeeplinkModel().apply { screen = "SCREEN_JOIN_LIVE_CLASS"; paramOne = "9002" }
        val room = open<GoLiveActivity>(DeepLinkHandler.getDeeplinkIntent(app, link)!!)

        support.waitUntil("the tutor's video") { shown(room, R.id.live_video_grid_layout_tutor) == listOf(1) }
        assertEquals("Physics doubt class", room.findViewById<TextView>(R.id.tvHeading).text.toString())
        // The raise-hand button is shown to the student while off stage.
        assertEquals(View.VISIBLE, room.findViewById<View>(R.id.live_btn_raise_hand).visibility)
        // The student announces itself in the class chat a moment after connecting.
        support.waitUntil("the student's announcement") {
            // Each poll advances the main looper's clock by one second, so a delayed announcement
            // gets its turn to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            tutor.heard.any { it.type == "PARTICIPANT_CONNECTED" && it.userId == "2" }
        }
    }

    @Test
    fun aStudentRaisesAHandAndGoesOnStageWhenTheTutorAccepts() {
        val tutor = Other("valmera-live-app", "live-9002", 1, true)
        signIn(STUDENT)
        val link = DeeplinkModel().apply { screen = "SCREEN_JOIN_LIVE_CLASS"; paramOne = "9002" }
        val room = open<GoLiveActivity>(DeepLinkHandler.getDeeplinkIntent(app, link)!!)
        // The chat must be connected before the raise-hand request can reach the tutor.
        support.waitUntil("the chat connected") { LiveSessionManager.getInstance().getConnectionState() == "CONNECTED" }

        room.findViewById<View>(R.id.live_btn_raise_hand).performClick()
        val ask = org.robolectric.shadows.ShadowDialog.getLatestDialog() as AlertDialog
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        support.waitUntil("the request at the tutor's") { tutor.toMe.any { it.type == "RAISE_HAND" && it.userId == "2" } }
        // Before acceptance the tutor sees no RTC join from the student; afterwards the student's
        // grid shows its local uid 0, and the tutor sees uid 2 join and its video decode.
        assertTrue(tutor.joined.isEmpty())

        tutor.tell("2", "ACCEPT_RAISE_HAND")
        support.waitUntil("the student on stage") { shown(room, R.id.live_video_grid_layout_students) == listOf(0) }
        support.waitUntil("the student's video at the tutor's") { tutor.videos == listOf(2) }
        assertEquals(listOf(2), tutor.joined)
    }

    @Test
    fun aStudentAnswersThePollTheTutorSends() {
        val tutor = Other("valmera-live-app", "live-9002", 1, true)
        signIn(STUDENT)
        val link = DeeplinkModel().apply { screen = "SCREEN_JOIN_LIVE_CLASS"; paramOne = "9002" }
        val room = open<GoLiveActivity>(DeepLinkHandler.getDeeplinkIntent(app, link)!!)
        support.waitUntil("the chat connected") { LiveSessionManager.getInstance().getConnectionState() == "CONNECTED" }

        val poll = CreatedPollData("p1", "9002", "Unit of force?", 30, arrayListOf(OptionData("0", "Joule"), OptionData("1", "Newton")))
        val message = tutor.client.createMessage()
        message.text = Gson().toJson(RtmEventMessage().apply { type = "POLL_CREATED"; content = Gson().toJson(poll) })
        // The poll goes out as POLL_CREATED on the channel, with the poll itself serialized as
        // JSON in content.
        tutor.chat.sendMessage(message, ignored())
        val card = room.findViewById<View>(R.id.includePollLayout)
        support.waitUntil("the poll on screen") { card.visibility == View.VISIBLE }
        assertEquals("Unit of force?", card.findViewById<TextView>(R.id.question_tv).text.toString())
        val options = card.findViewById<RecyclerView>(R.id.option_rv)
        options.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST))
        options.layout(0, 0, 1000, 1000)
        // The options appear in the order sent, and the list is laid out first so its rows exist.
        assertEquals(listOf("Joule", "Newton"), (0 until options.childCount).map { (options.getChildAt(it) as TextView).text.toString() })

        // Tapping the second row answers with the option whose id is "1", and the answer comes
        // back to the tutor on the channel as POLL_SUBMIT.
        options.getChildAt(1).performClick()
        support.waitUntil("the answer at the tutor's") { tutor.heard.any { it.type == "POLL_SUBMIT" } }
        val answer = Gson().fromJson(tutor.heard.first { it.type == "POLL_SUBMIT" }.content, SubmitPollData::class.java)
        assertEquals(SubmitPollData("p1", "9002", "2", "1"), answer)
    }

    /** The tutor's poll of this question, sent to the class's channel; the poll card once it shows it. */
    private fun sendPoll(tutor: Other, room: Activity, id: String, question: String): View {
        val poll = CreatedPollData(id, "9002", question, 30, arrayListOf(OptionData("0", "Joule"), OptionData("1", "Newton")))
        val message = tutor.client.createMessage()
        message.text = Gson().toJson(RtmEventMessage().apply { type = "POLL_CREATED"; content = Gson().toJson(poll) })
        tutor.chat.sendMessage(message, ignored())
        val card = room.findViewById<View>(R.id.includePollLayout)
        // The wait also checks the question, so a second poll is not mistaken for the card still
        // showing the previous one.
        support.waitUntil("the poll on screen") {
            card.visibility == View.VISIBLE && card.findViewById<TextView>(R.id.question_tv).text.toString() == question
        }
        val options = card.findViewById<RecyclerView>(R.id.option_rv)
        options.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST))
        options.layout(0, 0, 1000, 1000)
        return card
    }

    @Test
    fun anAnswerAfterThePollTimeIsOverIsRefused() {
        val tutor = Other("valmera-live-app", "live-9002", 1, true)
        signIn(STUDENT)
        val room = open<GoLiveActivity>(DeepLinkHandler.getDeeplinkIntent(app, DeeplinkModel().apply { screen = "SCREEN_JOIN_LIVE_CLASS"; paramOne = "9002" })!!)
        support.waitUntil("the chat connected") { LiveSessionManager.getInstance().getConnectionState() == "CONNECTED" }
        val card = sendPoll(tutor, room, "p1", "Unit of force?")

        // Idling 31 seconds, one more than the 30 passed to CreatedPollData, makes the tap late;
        // the toast is shown and no answer is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        card.findViewById<RecyclerView>(R.id.option_rv).getChildAt(1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Time for this poll is over", ShadowToast.getTextOfLatestToast())
        assertTrue(tutor.heard.none { it.type == "POLL_SUBMIT" })
    }

    @Test
    fun aStudentWhoClosesAPollWithItsResultsGetsTheNextPoll() {
        val tutor = Other("valmera-live-app", "live-9002", 1, true)
        signIn(STUDENT)
        val room = open<GoLiveActivity>(DeepLinkHandler.getDeeplinkIntent(app, DeeplinkModel().apply { screen = "SCREEN_JOIN_LIVE_CLASS"; paramOne = "9002" })!!)
        support.waitUntil("the chat connected") { LiveSessionManager.getInstance().getConnectionState() == "CONNECTED" }
        val card = sendPoll(tutor, room, "p1", "Unit of force?")
        card.findViewById<RecyclerView>(R.id.option_rv).getChildAt(1).performClick()
        support.waitUntil("the answer at the tutor's") { tutor.heard.any { it.type == "POLL_SUBMIT" } }

        val results = tutor.client.createMessage()
        // The results are sent as POLL_RESULT, with a JSON list of PollResultData in content.
        results.text = Gson().toJson(RtmEventMessage().apply { type = "POLL_RESULT"; content = Gson().toJson(listOf(PollResultData("0", 0F, 0), PollResultData("1", 100F, 1))) })
        tutor.chat.sendMessage(results, ignored())
        shadowOf(Looper.getMainLooper()).idle()
        // Closing the card after the results hides it, and the next poll must show it again with
        // the new question.
        card.findViewById<View>(R.id.close_iv).performClick()
        support.waitUntil("the poll closed") { card.visibility == View.GONE }

        sendPoll(tutor, room, "p2", "Unit of energy?")
    }

    @Test
    fun aStudentCannotJoinAClassTheTutorHasNotStarted() {
        signIn(STUDENT)
        val link = DeeplinkModel().apply { screen = "SCREEN_JOIN_LIVE_CLASS"; paramOne = "9001" }
        val room = open<GoLiveActivity>(DeepLinkHandler.getDeeplinkIntent(app, link)!!)

        // The refusal is shown in a dialog once the session check returns, so the test waits for
        // it to be showing.
        support.waitUntil("the refusal") { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("The tutor has not started this class yet", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Confirming the dialog finishes the room.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(room.isFinishing)
    }

    companion object {
        /**
         * Mobile numbers used for OTP sign-in; the tutor publishes as uid 1 and the student as uid
         * 2.
         */
        const val TUTOR = "9876543210"
        const val STUDENT = "9876543211"
    }
}
