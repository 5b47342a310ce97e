/*
 * Robolectric tests for the chat screens that the shown code drives. They cover picking
 * recipients, naming a group and opening its chat, sending messages and reading them back, live
 * relay over a WebSocket, a broadcast, an app link, recreation, refused access, locale-independent
 * times, link previews and touch selection. The tests share the application's DataManager with the
 * screens. Each signIn replaces its session, so signing in again changes which user the screens
 * act as. phoneOf gets another user's token through apiService and returns it without storing it.
 * Test WebSockets are opened with OkHttp against the address the chat API returns, and the tests
 * poll their frames until the expected text arrives.
 */
package co.valmera.app.ui.common.chat.chatwindow

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.DataManager
import co.valmera.app.ui.common.chat.ChatApi
import co.valmera.app.ui.common.chatV2.createGroup.CreateGroupActivity
import co.valmera.app.ui.common.chatV2.selectrecipient.SelectRecipientActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.student.home.StudentHomeActivity
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.Instant
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ChatWindowActivityTest {

    private lateinit var support: AppTestSupport
    /**
     * The application's own DataManager, the one the launched screens use. Changing its session
     * here changes theirs.
     */
    private lateinit var app: ValmeraApplication
    private lateinit var dataManager: DataManager

    @Before
    fun setUp() {
        support = AppTestSupport()
        app = RuntimeEnvironment.getApplication() as ValmeraApplication
        dataManager = app.appComponent.dataManager()
    }

    @After
    fun tearDown() {
        // The chat socket belongs to the application object rather than to support, so it is
        // disconnected on its own before support closes.
        app.getChatSocketManager().disconnect()
        support.close()
    }

    private fun signIn(mobile: String) {
        dataManager.requestOtp(mobile, false).subscribeOn(Schedulers.io()).blockingGet()
        dataManager.verifyOtp(mobile, false, support.server.lastOtpFor(mobile)).subscribeOn(Schedulers.io()).blockingGet()
    }

    /** The user signs in with the code the stand-in sends, on a phone other than this app's: that session's token. */
    private fun phoneOf(mobile: String): String {
        // One JSON object serves both calls: after the request, "otp" is added to it so that
        // verify posts the mobile number and the code together.
        val login = JsonObject().apply { addProperty("mobile", mobile) }
        dataManager.apiService.requestOtp(login).subscribeOn(Schedulers.io()).blockingGet()
        login.addProperty("otp", support.server.lastOtpFor(mobile))
        // The token is read from data.token of the verify response and returned. It goes through
        // apiService, not DataManager.verifyOtp.
        return dataManager.apiService.verifyOtp(login).subscribeOn(Schedulers.io()).blockingGet().getAsJsonObject("data").get("token").asString
    }

    private fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    /** Taps the row of a list that shows this text. */
    private fun tapRow(activity: Activity, list: Int, label: String) {
        val recycler = activity.findViewById<RecyclerView>(list)
        // Scrolls to each position and idles so that its row is bound before it is looked up.
        // firstNotNullOf throws if no row shows the label.
        val row = (0 until recycler.adapter!!.itemCount).firstNotNullOf { position ->
            recycler.scrollToPosition(position)
            shadowOf(android.os.Looper.getMainLooper()).idle()
            recycler.findViewHolderForAdapterPosition(position)?.itemView
                ?.takeIf { it.findViewById<TextView>(R.id.tvChatPersonName).text == label }
        }
        row.performClick()
    }

    /** The recipients shown: the tutor's students and their parent. */
    private fun waitForRecipients(picker: SelectRecipientActivity) {
        // The list must reach exactly four rows; waiting until then keeps taps from landing on a
        // half-filled list.
        support.waitUntil("the recipients") { picker.findViewById<RecyclerView>(R.id.rv_list).adapter?.itemCount == 4 }
    }

    private fun openChat(conversationId: String): ChatWindowActivity {
        val chat = support.launch<ChatWindowActivity>(
            Intent(app, ChatWindowActivity::class.java).putExtra("PARAM_CONVERSATION_ID", conversationId)
        )
        // Waits until the presenter holds the conversation and has finished loading, so
        // messagesAdapter reflects the backend.
        support.waitUntil("the conversation") { chat.presenter.getConversation() != null && !chat.presenter.isLoading() }
        return chat
    }

    private fun send(chat: ChatWindowActivity, message: String) {
        chat.findViewById<EditText>(R.id.editTextChatWindow).setText(message)
        chat.findViewById<android.view.View>(R.id.ivSendMessage).performClick()
    }

    /**
     * Reads the conversation straight from the backend with the current bearer and a null third
     * argument. The texts come back in the order the backend returns them.
     */
    private fun storedMessages(conversationId: String): List<String?> = dataManager.api(ChatApi::class.java)
        .messages(dataManager.bearer(), conversationId, null).subscribeOn(Schedulers.io()).blockingGet()
        .data!!.messages.map { it.messageText }

    @Test
    fun aTutorsGroupMessageReachesItsMembers() {
        signIn(TUTOR)
        val picker = support.launch<SelectRecipientActivity>(
            Intent(app, SelectRecipientActivity::class.java).putExtra("extra_type", "start_group_chat")
        )
        waitForRecipients(picker)
        tapRow(picker, R.id.rv_list, "Ravi Student")
        tapRow(picker, R.id.rv_list, "Nisha Student")
        // The header counts the rows tapped so far: two taps give "SELECTED (2)".
        assertEquals("SELECTED (2)", text(picker, R.id.tv_header))
        picker.findViewById<Button>(R.id.btn_create_batch_announcement).performClick()

        val create = support.launch<CreateGroupActivity>(support.nextStarted(picker, "the new group"))
        assertEquals("Selected participants (2)", text(create, R.id.tv_participants_group))
        create.findViewById<EditText>(R.id.et_grp_name).setText("Physics doubts")
        create.findViewById<Button>(R.id.btn_done).performClick()
        val opened = support.nextStarted(create, "the group's chat")
        // The create screen finishes once it has started the group's chat.
        assertTrue(create.isFinishing)

        val chat = support.launch<ChatWindowActivity>(opened)
        support.waitUntil("the group") { text(chat, R.id.textViewChatWindowProfileContactName) == "Physics doubts" }
        send(chat, "Test on Friday")
        // The screen takes the backend's copy 100 ms after it comes back.
        support.waitUntil("the message stored") {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            chat.messagesAdapter.getMessage(0)?.messageId != null
        }
        assertEquals("Test on Friday", chat.messagesAdapter.getMessage(0)!!.messageText)

        // Switches the session to a member and opens the same conversation by the id the group's
        // chat was started with.
        signIn(STUDENT)
        val member = openChat(opened.getStringExtra("PARAM_CONVERSATION_ID")!!)
        assertEquals("Physics doubts", text(member, R.id.textViewChatWindowProfileContactName))
        assertEquals(1, member.messagesAdapter.itemCount)
        assertEquals("Test on Friday", member.messagesAdapter.getMessage(0)!!.messageText)
        assertEquals("Asha Tutor", member.messagesAdapter.getMessage(0)!!.userName)
    }

    @Test
    fun anEmptyMessageIsNotSent() {
        signIn(TUTOR)
        val chat = openChat("c1")
        // Conversation c1 holds two messages before anything is sent.
        assertEquals(2, chat.messagesAdapter.itemCount)

        // A message of spaces only.
        send(chat, "   ")
        shadowOf(android.os.Looper.getMainLooper()).idle()

        assertEquals(2, chat.messagesAdapter.itemCount)
        // The backend still holds just the two earlier messages.
        assertEquals(listOf("Yes, at 4 pm.", "Is there a class tomorrow?"), storedMessages("c1"))
    }

    @Test
    fun messagesAreRelayedLiveBetweenMembers() {
        signIn(TUTOR)
        // Kept before the next signIn replaces the session with the student's.
        val tutorToken = dataManager.authToken
        signIn(STUDENT)
        val chat = openChat("c3")
        val heard = LinkedBlockingQueue<String>()
        // The socket address is fetched with the student's bearer; the tutor's connection below
        // passes the tutor's token as a query parameter.
        val address = dataManager.api(ChatApi::class.java).socket(dataManager.bearer()).subscribeOn(Schedulers.io()).blockingGet().data!!.url
        val tutor = OkHttpClient().newWebSocket(Request.Builder().url("$address?token=$tutorToken").build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                heard.add(text)
            }
        })

        send(chat, "Is the test on Friday?")
        var frame: String? = null
        support.waitUntil("the tutor to hear it") {
            // Each check waits up to 10 ms for a frame. Frames without the text are dropped, so
            // only a matching one ends the wait.
            frame = heard.poll(10, TimeUnit.MILLISECONDS)
            frame?.contains("Is the test on Friday?") == true
        }
        // A frame in the event/data form the socket carries, sent as the tutor into conversation
        // c3.
        tutor.send("""{"event":"message","data":{"conversationId":"c3","messageText":"Yes, chapters 1 to 3"}}""")

        // Position 0 of the adapter holds the newest message; the student's own question moves to
        // position 1.
        support.waitUntil("the reply on the student's screen") { chat.messagesAdapter.getMessage(0)?.messageText == "Yes, chapters 1 to 3" }
        assertEquals("Asha Tutor", chat.messagesAdapter.getMessage(0)!!.userName)
        assertEquals("Is the test on Friday?", chat.messagesAdapter.getMessage(1)!!.messageText)
        // 1000 is the WebSocket code for a normal closure.
        tutor.close(1000, null)
    }

    @Test
    fun aBroadcastReachesTwoStudentsOpenChatsAtOnce() {
        // Ravi, from the launcher, opens his chat with the tutor and asks; the answer he sees stored came over the socket.
        val home = support.logIn(STUDENT, StudentHomeActivity::class.java)
        support.tapTab(home, "Chats")
        support.tapRow(home, R.id.rv_home_list, "Asha Tutor")
        val chat = support.launch<ChatWindowActivity>(support.nextStarted(home, "the chat"))
        support.waitUntil("the conversation") { chat.presenter.getConversation() != null && !chat.presenter.isLoading() }
        send(chat, "Is the class on today?")
        support.waitUntil("the question stored") {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            chat.messagesAdapter.getMessage(0)?.messageId != null
        }
        // Nisha's phone has the chat open too: its socket hears its own message to the batch's group.
        val heard = LinkedBlockingQueue<String>()
        val address = dataManager.api(ChatApi::class.java).socket(dataManager.bearer()).subscribeOn(Schedulers.io()).blockingGet().data!!.url
        // The second student's socket uses a separate session's token from phoneOf, so the app
        // stays signed in as the first student.
        val nisha = OkHttpClient().newWebSocket(Request.Builder().url("$address?token=${phoneOf(SECOND_STUDENT)}").build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                heard.add(text)
            }
        })
        nisha.send("""{"event":"message","data":{"conversationId":"c3","messageText":"Is the class on?"}}""")
        // The echo of her own message shows the socket has joined before the broadcast is sent.
        support.waitUntil("Nisha's socket joined") { heard.poll(10, TimeUnit.MILLISECONDS)?.contains("Is the class on?") == true }

        val broadcast = JsonObject().apply {
            addProperty("text", "The class moves to 5 pm")
            add("userIds", JsonArray().apply { add("2"); add("201") })
        }
        // Sent with the tutor's bearer from phoneOf, leaving the app's session unchanged.
        dataManager.api(ChatApi::class.java).broadcast("Bearer " + phoneOf(TUTOR), broadcast).subscribeOn(Schedulers.io()).blockingGet()

        support.waitUntil("the broadcast on Ravi's screen") { chat.messagesAdapter.getMessage(0)?.messageText == "The class moves to 5 pm" }
        assertEquals("Asha Tutor", chat.messagesAdapter.getMessage(0)!!.userName)
        support.waitUntil("the broadcast on Nisha's phone") { heard.poll(10, TimeUnit.MILLISECONDS)?.contains("The class moves to 5 pm") == true }
        nisha.close(1000, null)
    }

    @Test
    fun aConversationsAppLinkOpensItsChat() {
        support.logIn(STUDENT, StudentHomeActivity::class.java)
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://valmera.app/valmera/conversation/c1")).addCategory(Intent.CATEGORY_BROWSABLE)
        // The landing screen receives the app link as a browsable VIEW intent.
        val landing = Robolectric.buildActivity(LoginLandingActivity::class.java, link).setup().get()
        var next = support.nextStarted(landing, "the chat")
        // Earlier started screens are skipped until the chat screen is the one started.
        while (next.component?.className != ChatWindowActivity::class.java.name) next = support.nextStarted(landing, "the chat")
        val chat = support.launch<ChatWindowActivity>(next)
        support.waitUntil("the conversation") { chat.presenter.getConversation() != null && !chat.presenter.isLoading() }
        assertEquals("Asha Tutor", text(chat, R.id.textViewChatWindowProfileContactName))
    }

    @Test
    fun aGroupNeedsAName() {
        signIn(TUTOR)
        val picker = support.launch<SelectRecipientActivity>(
            Intent(app, SelectRecipientActivity::class.java).putExtra("extra_type", "start_group_chat")
        )
        waitForRecipients(picker)
        tapRow(picker, R.id.rv_list, "Ravi Student")
        // With only one recipient tapped, the button refuses with the toast checked below.
        picker.findViewById<Button>(R.id.btn_create_batch_announcement).performClick()
        assertEquals("A group needs at least 3 participants, you included", ShadowToast.getTextOfLatestToast())
        tapRow(picker, R.id.rv_list, "Kabir Student")
        picker.findViewById<Button>(R.id.btn_create_batch_announcement).performClick()

        val create = support.launch<CreateGroupActivity>(support.nextStarted(picker, "the new group"))
        // Done is tapped with the group name left empty.
        create.findViewById<Button>(R.id.btn_done).performClick()

        assertEquals("Group name is required", ShadowToast.getTextOfLatestToast())
        // The missing name stops the screen from starting any chat.
        assertNull(shadowOf(create).nextStartedActivity)
    }

    @Test
    fun theReportSheetClosesWhenTheChatIsMadeAnew() {
        signIn(TUTOR)
        // Built through a controller so that recreate can be called on it later.
        val controller = Robolectric.buildActivity(
            ChatWindowActivity::class.java, Intent(app, ChatWindowActivity::class.java).putExtra("PARAM_CONVERSATION_ID", "c1")
        ).setup()
        val chat = controller.get()
        support.waitUntil("the conversation") { chat.presenter.getConversation() != null && !chat.presenter.isLoading() }
        chat.findViewById<android.view.View>(R.id.llHeaderContainer).performClick()
        // The header opens an options dialog, and option 5 in that dialog opens the report sheet.
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.tv_option_5).performClick()
        support.waitUntil("the report sheet") { chat.supportFragmentManager.findFragmentByTag("REPORT_CHAT") != null }

        // As a turn of the phone does: the sheet's reasons and whom it reports to stay with the old screen.
        val again = controller.recreate().get()
        support.waitUntil("the conversation again") { again.presenter.getConversation() != null && !again.presenter.isLoading() }
        // The recreated screen does not bring back the sheet.
        assertNull(again.supportFragmentManager.findFragmentByTag("REPORT_CHAT"))
    }

    @Test
    fun theRecipientFilterClosesWhenThePickerIsMadeAnew() {
        signIn(TUTOR)
        val controller = Robolectric.buildActivity(
            SelectRecipientActivity::class.java, Intent(app, SelectRecipientActivity::class.java).putExtra("extra_type", "start_group_chat")
        ).setup()
        waitForRecipients(controller.get())
        // Tapping the filters row opens the filter bottom sheet.
        controller.get().findViewById<android.view.View>(R.id.filters_layout).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNotNull(controller.get().supportFragmentManager.findFragmentByTag("FILTER_BOTTOM_SHEET"))

        // As a turn of the phone does: the filter's lists are the old screen's.
        val picker = controller.recreate().get()
        waitForRecipients(picker)
        assertNull(picker.supportFragmentManager.findFragmentByTag("FILTER_BOTTOM_SHEET"))
    }

    @Test
    fun aStudentCannotOpenSomeoneElsesConversation() {
        signIn(STUDENT)
        // A conversation that this student may not open.
        val chat = support.launch<ChatWindowActivity>(Intent(app, ChatWindowActivity::class.java).putExtra("PARAM_CONVERSATION_ID", "c2"))

        support.waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "This conversation is not available" }
        assertEquals(0, chat.messagesAdapter.itemCount)
    }

    @Test
    @Config(qualifiers = "ar")
    fun aMessageSentFromAnArabicPhoneCarriesATimeTheServerReads() {
        signIn(TUTOR)
        val chat = openChat("c1")

        send(chat, "Test on Friday")

        // The message as it goes over the socket, before the backend's copy takes its place.
        val sent = chat.messagesAdapter.getMessage(0)!!
        assertEquals("Test on Friday", sent.messageText)
        // Its time is an ISO instant, as the backend reads it.
        Instant.parse(sent.messageTime)
    }

    @Test
    fun aLinkTypedAgainShowsItsPreviewAgain() {
        signIn(TUTOR)
        val chat = openChat("c1")
        val field = chat.findViewById<EditText>(R.id.editTextChatWindow)
        val link = support.server.baseUrl() + "web/page?name=about"
        // Advances the main looper 100 ms on each check, so delayed work gets to run while
        // waiting.
        val tick = { shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

        field.setText(link)
        support.waitUntil("the link's preview") { tick(); chat.findViewById<View>(R.id.dismissReplyLayoutImage).visibility == View.VISIBLE }
        assertEquals("About us", text(chat, R.id.parentUserText))
        // Clearing the field hides the preview.
        field.setText("")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(View.GONE, chat.findViewById<View>(R.id.replyLayout).visibility)

        // The preview read the first time is shown again.
        field.setText(link)
        support.waitUntil("the preview again") { tick(); chat.findViewById<View>(R.id.dismissReplyLayoutImage).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.replyLayout).visibility)
        assertEquals("About us", text(chat, R.id.parentUserText))
    }

    @Test
    fun aTapBeforeTheListRedrawsIsLetPass() {
        signIn(TUTOR)
        val chat = openChat("c1")
        val list = chat.findViewById<RecyclerView>(R.id.recyclerViewMessagesChat)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The centres of the first two rows, read after the list has been laid out.
        val rows = (0 until 2).map { position ->
            val row = list.findViewHolderForAdapterPosition(position)!!.itemView
            (row.left + row.width / 2f) to (row.top + row.height / 2f)
        }
        // Dispatches an event at the row's centre with the given down time and meta state 0.
        fun touch(row: Pair<Float, Float>, downTime: Long, action: Int) =
            list.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, row.first, row.second, 0))

        // A long press on the older message starts the selection.
        val press = SystemClock.uptimeMillis()
        touch(rows[1], press, MotionEvent.ACTION_DOWN)
        // Holds the press 100 ms past the long-press timeout so that the long press fires before
        // the up event.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100L))
        touch(rows[1], press, MotionEvent.ACTION_UP)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Only the older message is selected after the long press.
        assertEquals(listOf(chat.messagesAdapter.getMessage(1)!!.messageId), chat.selectedMessageIds)

        // Two taps one right after the other: the second comes before the list has drawn the first's selection.
        for (row in listOf(rows[0], rows[1])) {
            val tap = SystemClock.uptimeMillis()
            touch(row, tap, MotionEvent.ACTION_DOWN)
            touch(row, tap, MotionEvent.ACTION_UP)
        }
        shadowOf(android.os.Looper.getMainLooper()).idle()

        assertTrue(chat.isSelectionMode)
        // Selection mode stays on, with two message ids selected.
        assertEquals(2, chat.selectedMessageIds.size)
    }

    private companion object {
        const val TUTOR = "9876543210"
        const val STUDENT = "9876543211"
        const val SECOND_STUDENT = "9876543221"
    }
}
