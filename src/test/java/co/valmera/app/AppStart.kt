package co.valmera.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.loginV2.LoginRegistrationActivity
import co.valmera.app.ui.common.splash.KSplashActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as a person would, under Robolectric with the backend stand-in running, and
 * prints each screen it passes through: the launcher (KSplashActivity), the login, the sign-in by
 * one-time code, and the home of the user's role. Not part of the test suite (see README):
 *     mvn -q test -Dtest=AppStart -Dmobile=9876543211
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val mobile = System.getProperty("mobile")?.takeIf { it.isNotBlank() } ?: "9876543210"
        AppTestSupport().use { app ->
            val splash = show(Robolectric.buildActivity(KSplashActivity::class.java,
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get())
            val landing = show(app.launch<LoginLandingActivity>(app.nextStarted(splash, "the login screen")))
            landing.findViewById<Button>(R.id.btn_login_to_another_account).performClick()
            val login = show(app.launch<LoginRegistrationActivity>(app.nextStarted(landing, "the sign-in step")))

            login.findViewById<EditText>(R.id.et_otp_login_id).setText(mobile)
            login.findViewById<Button>(R.id.btn_otp_send).performClick()
            app.waitUntil("the code step") { login.findViewById<View>(R.id.ll_otp_code).visibility == View.VISIBLE }
            val code = app.server.lastOtpFor(mobile)
            println("  code sent to $mobile: $code")
            login.findViewById<EditText>(R.id.et_otp_code).setText(code)
            login.findViewById<Button>(R.id.btn_otp_verify).performClick()

            val again = show(app.launch<LoginLandingActivity>(app.nextStarted(login, "the landing screen")))
            val home = show(app.launch<Activity>(app.nextStarted(again, "the home screen")))
            val tabs = home.findViewById<BottomNavigationView>(R.id.bottom_view)
            app.waitUntil("the home tabs") { tabs.menu.size() > 0 }
            println("  tabs: " + (0 until tabs.menu.size()).joinToString { tabs.menu.getItem(it).title.toString() })
        }
    }

    private fun <T : Activity> show(screen: T): T {
        println("Screen: ${screen.javaClass.simpleName}")
        return screen
    }
}
