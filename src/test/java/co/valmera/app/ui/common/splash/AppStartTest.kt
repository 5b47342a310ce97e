package co.valmera.app.ui.common.splash

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.notifications.recieve.NotificationPanelActivity
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.ui.parent.home.ParentHomeActivity
import co.valmera.app.ui.student.home.StudentHomeActivity
import co.valmera.app.ui.tutor.home.HomeActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The app's start: splash, login by one-time code, and the home of each role. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    private lateinit var app: AppTestSupport

    @Before
    fun setUp() {
        app = AppTestSupport()
    }

    @After
    fun tearDown() = app.close()

    @Test
    fun launcherReachesTheLoginScreen() {
        val splash = Robolectric.buildActivity(KSplashActivity::class.java, app.launcherIntent()).setup().get()
        val next = app.nextStarted(splash, "the login screen")
        assertEquals(LoginLandingActivity::class.java.name, next.component?.className)
    }

    @Test
    fun tutorLogsInWithTheCodeAndSeesTheTutorHome() {
        val home = app.logIn("9876543210", HomeActivity::class.java)
        assertTabs(home, "Home", "Batches", "Chats")
    }

    @Test
    fun studentLogsInWithTheCodeAndSeesTheStudentHome() {
        val home = app.logIn("9876543211", StudentHomeActivity::class.java)
        assertTabs(home, "Home", "Timetable", "Chats")
    }

    @Test
    fun parentLogsInWithTheCodeAndSeesTheParentHome() {
        val home = app.logIn("9876543212", ParentHomeActivity::class.java)
        assertTabs(home, "Home", "Batches", "Timetable")
    }

    @Test
    fun wrongCodeAndEmptyNumberAreRefused() {
        val login = app.openLoginStep()
        val error = login.findViewById<TextView>(R.id.tv_otp_error)

        login.findViewById<Button>(R.id.btn_otp_send).performClick()
        assertEquals(login.getString(R.string.check_entered_number), error.text.toString())
        assertFalse(app.server.otpRequested())

        login.findViewById<EditText>(R.id.et_otp_login_id).setText("9876543210")
        login.findViewById<Button>(R.id.btn_otp_send).performClick()
        app.waitUntil("the code step") { login.findViewById<View>(R.id.ll_otp_code).visibility == View.VISIBLE }
        val code = app.server.lastOtpFor("9876543210")!!
        val wrong = ((code.toInt() + 1) % 10000).toString().padStart(4, '0')
        login.findViewById<EditText>(R.id.et_otp_code).setText(wrong)
        login.findViewById<Button>(R.id.btn_otp_verify).performClick()
        app.waitUntil("the refusal") { error.text.toString() == "Incorrect OTP, please try again" }
        assertFalse(app.dataManager().isUserLoggedIn)
    }

    @Test
    fun drawerItemOpensItsScreenThroughTheDeepLink() {
        val home = app.logIn("9876543210", HomeActivity::class.java)
        val drawerItems = home.findViewById<RecyclerView>(R.id.drawer_recycler_view)
        app.waitUntil("the drawer items") { (drawerItems.adapter?.itemCount ?: 0) >= 2 }
        drawerItems.measure(0, 0)
        drawerItems.layout(0, 0, 1000, 2000)
        val notifications = (0 until drawerItems.childCount).map { drawerItems.getChildAt(it) as TextView }
            .first { it.text == "Notifications" }
        notifications.performClick()
        val opened = app.nextStarted(home, "the notifications screen")
        assertEquals(NotificationPanelActivity::class.java.name, opened.component?.className)
    }

    private fun assertTabs(home: Activity, vararg titles: String) {
        val tabs = home.findViewById<BottomNavigationView>(R.id.bottom_view)
        app.waitUntil("the bottom tabs") { tabs.menu.size() == titles.size }
        assertEquals(titles.toList(), (0 until tabs.menu.size()).map { tabs.menu.getItem(it).title.toString() })
        assertTrue(app.dataManager().isUserLoggedIn)
    }
}
