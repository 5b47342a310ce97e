/*
 * Drives FcmMessagingService under Robolectric and checks what reaches the user. Each test signs
 * in through DataManager against the support server, then builds a RemoteMessage from a data map
 * and hands it to a freshly set-up service. It then reads back the notifications the shadow
 * NotificationManager recorded. A tap is followed by taking the Intent saved in the notification's
 * PendingIntent and starting NotificationLandingActivity with it, which is expected to forward to
 * the linked screen and finish. The application's DataManager and the per-test AppTestSupport are
 * the shared state, so setUp must run before any helper.
 */
package co.valmera.app.cloudmessaging.handle

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import co.valmera.app.AppTestSupport
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.DataManager
import co.valmera.app.data.manager.SessionExpiredEvent
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity
import co.valmera.app.ui.common.deeplink.NotificationLandingActivity
import co.valmera.app.ui.common.notifications.recieve.NotificationPanelActivity
import co.valmera.app.ui.student.home.StudentHomeActivity
import com.google.firebase.messaging.RemoteMessage
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FcmMessagingServiceTest {

    /**
     * Owns the server and the wait helpers; made fresh for each test and closed in tearDown.
     */
    private lateinit var support: AppTestSupport
    private lateinit var app: ValmeraApplication
    private lateinit var dataManager: DataManager

    @Before
    fun setUp() {
        support = AppTestSupport()
        // The cast holds because the Robolectric runner builds the app's own Application class,
        // and appComponent is reached only through it.
        app = RuntimeEnvironment.getApplication() as ValmeraApplication
        dataManager = app.appComponent.dataManager()
    }

    @After
    fun tearDown() = support.close()

    /**
     * The two calls must run in this order: requestOtp makes the server issue a code, lastOtpFor
     * reads it back, and verifyOtp uses it. blockingGet on the io scheduler keeps the test thread
     * waiting until the session is stored.
     */
    private fun signIn(mobile: String) {
        dataManager.requestOtp(mobile, false).subscribeOn(Schedulers.io()).blockingGet()
        dataManager.verifyOtp(mobile, false, support.server.lastOtpFor(mobile)).subscribeOn(Schedulers.io()).blockingGet()
    }

    private fun push(data: Map<String, String>) {
        // A new service instance is set up for every push, so nothing kept in the service object
        // carries from one push to the next.
        val service = Robolectric.setupService(FcmMessagingService::class.java)
        // The sender string only fills the message's destination; what the service acts on comes
        // from the data map.
        service.onMessageReceived(RemoteMessage.Builder("valmera@fcm.googleapis.com").setData(data).build())
    }

    /**
     * Every notification posted so far in this test, in posting order.
     */
    private fun posted(): List<Notification> =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /**
     * Null when the notification has no title extra, so assertions compare against null instead of
     * throwing.
     */
    private fun title(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    @Test
    fun pushWithDeepLinkOpensItsScreen() {
        signIn("9876543211")
        // The "{userName}" placeholder in the title is expected to be replaced by the signed-in
        // user's name. The deeplink value is itself a JSON string naming the screen.
        push(mapOf("type" to "NOTICE", "title" to "Hello {userName}", "message" to "Fees are due",
            "deeplink" to "{\"screen\":\"SCREEN_NOTIFICATIONS\"}"))

        // single() fails if none or more than one notification was posted.
        val notification = posted().single()
        assertEquals("Hello " + dataManager.userName, title(notification))
        // The tap is expected to go through the landing activity first, not straight to the linked
        // screen.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(NotificationLandingActivity::class.java.name, tap.component!!.className)

        val landing = Robolectric.buildActivity(NotificationLandingActivity::class.java, tap).setup().get()
        // nextStarted waits until the landing activity has started another activity; the label
        // only names the wait in a failure message.
        val next: Intent = support.nextStarted(landing, "the linked screen")
        assertEquals(NotificationPanelActivity::class.java.name, next.component!!.className)
        assertTrue(landing.isFinishing)
    }

    @Test
    fun chatPushOpensItsConversation() {
        // Unlike signIn, logIn walks the sign-in through the UI until StudentHomeActivity opens.
        support.logIn("9876543211", StudentHomeActivity::class.java)
        // Only paramTwo differs between the two pushes below, so the single() check shows the push
        // carrying "1" was dropped and the one carrying "2" was shown.
        fun chatLink(user: String) = "{\"screen\":\"CHAT_DETAILS\",\"paramOne\":\"c1\",\"paramTwo\":\"$user\",\"paramFour\":\"tutors-phone\"}"
        // A push for another user of this device is not shown.
        push(mapOf("type" to "NEW_MESSAGE", "title" to "Asha Tutor", "message" to "For someone else", "deeplink" to chatLink("1")))
        push(mapOf("type" to "NEW_MESSAGE", "title" to "Asha Tutor", "message" to "Yes, at 4 pm.", "deeplink" to chatLink("2")))

        val notification = posted().single()
        val landing = Robolectric.buildActivity(NotificationLandingActivity::class.java, shadowOf(notification.contentIntent).savedIntent).setup().get()
        val opened = support.nextStarted(landing, "the chat")
        assertEquals(ChatWindowActivity::class.java.name, opened.component!!.className)
        val chat = support.launch<ChatWindowActivity>(opened)
        // Polls until the presenter has a conversation and has stopped loading; reading the
        // adapter earlier would find it empty.
        support.waitUntil("the conversation") { chat.presenter.getConversation() != null && !chat.presenter.isLoading() }
        assertEquals("Asha Tutor", chat.findViewById<android.widget.TextView>(co.valmera.app.R.id.textViewChatWindowProfileContactName).text.toString())
        // Message 0 is expected to be the text that came in the push.
        assertEquals("Yes, at 4 pm.", chat.messagesAdapter.getMessage(0)!!.messageText)
        // The chat socket belongs to the application rather than the activity, so it is
        // disconnected here by hand.
        app.getChatSocketManager().disconnect()
    }

    @Test
    fun sessionExpiredPushSendsEventAndShowsNothing() {
        signIn("9876543210")
        // Subscribing before the push captures any event the service sends while handling it.
        val events = app.eventBus.toObservable().test()
        // "authenticated" set to "0" is expected to raise SessionExpiredEvent and post no
        // notification at all.
        push(mapOf("type" to "NOTICE", "authenticated" to "0", "message" to "x"))
        assertTrue(events.values().any { it is SessionExpiredEvent })
        assertTrue(posted().isEmpty())
    }

    @Test
    fun promotionalPushIsShownOnlyWhenTheOrgAllowsIt() {
        signIn("9876543210")
        // NEW_PUSH messages carry titleText and contentText instead of title and message.
        push(mapOf("type" to "NEW_PUSH", "titleText" to "Sale", "contentText" to "20% off", "isPromotional" to "1"))
        // Read from the org's details rather than fixed, so the test holds either way the server
        // sets the flag; a null details object compares unequal to 1 and counts as not allowed.
        val allowed = dataManager.organizationDetails?.isPromotionalNotificationsOn == 1
        push(mapOf("type" to "NEW_PUSH", "titleText" to "Class moved", "contentText" to "to 5 pm", "isPromotional" to "0"))
        val titles = posted().map { title(it) }
        // A push with isPromotional "0" is expected to show whatever the org allows.
        assertTrue(titles.contains("Class moved"))
        assertEquals(allowed, titles.contains("Sale"))
    }

    @Test
    fun signedOutDeviceShowsOnlyPushesForUnregisteredUsers() {
        // No sign-in happens in this test, so the device is signed out. Only the push flagged
        // isUserUnregistered "1" should post, and the list equality also proves exactly one was
        // posted.
        push(mapOf("type" to "NOTICE", "title" to "Members only", "message" to "x"))
        push(mapOf("type" to "NOTICE", "title" to "Join us", "message" to "x", "isUserUnregistered" to "1"))
        assertEquals(listOf("Join us"), posted().map { title(it) })
    }
}
