/*
 * Runs the tutor's go-live flow through tutorGoesLive and checks the results against the HMS SDK
 * kept in SessionHolder. tutorGoesLive signs the tutor in, grants media permissions, and passes
 * through the form and preview into the room. The second test keeps that room running and signs a
 * student in on the same app. It opens the notification panel by deeplink and taps the first item,
 * expecting an intent for LiveSessionActivity with the tutor's session id and the tutor flag off.
 * AppTestSupport is created for each test and closed after it.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.widget.ListView
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.antmedia.ui.session.helpers.participants.SessionHolder
import co.valmera.app.ui.common.homeshell.NotificationItem
import co.valmera.app.ui.common.notifications.recieve.NotificationPanelActivity
import co.valmera.app.utils.DeepLinkHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveSessionActivityTest {

    private lateinit var support: AppTestSupport

    @Before
    fun setUp() {
        support = AppTestSupport()
    }

    @After
    fun tearDown() = support.close()

    @Test
    fun tutorJoinsTheRoom() {
        val room = support.tutorGoesLive("Algebra doubts")
        // The room is joined asynchronously, so the test polls SessionHolder's SDK instead of
        // reading it right after launch.
        support.waitUntil("the room joined") { SessionHolder.getHmsSdk()?.getRoom() != null }
        assertNotNull(room)
    }

    @Test
    fun aStudentTapsTheNotificationOfTheSessionTheTutorStartedIntoItsRoom() {
        val tutorRoom = support.tutorGoesLive("Algebra doubts")
        support.waitUntil("the room joined") { SessionHolder.getHmsSdk()?.getRoom() != null }
        // Signing in the student replaces the signed-in session in the app, while the tutor's
        // activity and SDK stay as they are.
        support.signIn("9876543211")
        val link = DeeplinkModel().apply { screen = "SCREEN_NOTIFICATIONS" }
        val panel = support.launch<NotificationPanelActivity>(DeepLinkHandler.getDeeplinkIntent(RuntimeEnvironment.getApplication(), link)!!)
        val list = panel.findViewById<ListView>(R.id.lv_shell_list)
        support.waitUntil("the session's notification") { list.adapter.count > 0 }
        // Item 0 is expected to be this session's notification, titled from the tutor's name and
        // the title given to tutorGoesLive.
        assertEquals("Asha Tutor is live: Algebra doubts", (list.adapter.getItem(0) as NotificationItem).title)

        shadowOf(list).performItemClick(0)
        val room = support.nextStarted(panel, "the student's room")
        assertEquals(LiveSessionActivity::class.java.name, room.component!!.className)
        assertEquals(tutorRoom.intent.getStringExtra("LIVE_SESSION_ID"), room.getStringExtra("LIVE_SESSION_ID"))
        // The default of true makes a missing extra fail this check.
        assertFalse(room.getBooleanExtra("PARAM_IS_TUTOR", true))
    }
}
