package co.valmera.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.loginV2.LoginRegistrationActivity
import co.valmera.app.ui.common.splash.KSplashActivity
import co.valmera.app.data.network.config.EnvironmentItem
import co.valmera.app.data.network.config.EnvironmentStore
import co.valmera.app.data.network.config.VerticalConfig
import co.valmera.backend.BackendServer
import com.google.android.exoplayer2.Player
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Starts the backend stand-in, points the app's environment setting at it, and drives screens. */
class AppTestSupport : AutoCloseable {

    val server = BackendServer()

    init {
        // ButterKnife's click debouncing is a static flag that a posted message re-arms; a test that
        // ends before that message runs would leave the next test's first click ignored.
        butterknife.internal.DebouncingOnClickListener::class.java.getDeclaredField("enabled")
            .apply { isAccessible = true }.setBoolean(null, true)
        // FileProvider keeps each authority's folders in a static cache: an earlier test's folders
        // (another temporary directory) would refuse this test's files.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
            .apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // The 100ms stand-in keeps its rooms (an ended one stays locked) for the process: each
        // test starts with none, as each has a new backend whose session ids start again.
        (live.hms.video.sdk.HMSSDK::class.java.getDeclaredField("ROOMS")
            .apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val app = RuntimeEnvironment.getApplication() as ValmeraApplication
        val store = app.appComponent.environmentStore()
        val config = store.config
        store.saveConfig(
            config.copy(
                selectedIndex = 0,
                items = listOf(EnvironmentItem("test", listOf(VerticalConfig(EnvironmentStore.VERTICAL_API, listOf(server.baseUrl())))))
            )
        )
    }

    /** Points the environment setting at another of the stand-in's orgs, by its id and code, as the setting screen does. */
    fun useOrg(orgId: String, orgCode: String) {
        val store = (RuntimeEnvironment.getApplication() as ValmeraApplication).appComponent.environmentStore()
        store.saveConfig(store.config.copy(orgId = orgId, orgCode = orgCode))
    }

    fun dataManager() = (RuntimeEnvironment.getApplication() as ValmeraApplication).appComponent.dataManager()

    /** Runs the main looper until the condition holds, while backend calls finish on their threads. */
    fun waitUntil(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("Timed out waiting for $what")
    }

    /**
     * The next screen of this app that was started, once one is; intents for other apps (a
     * picker, a browser) started on the way are passed over.
     */
    fun nextStarted(from: Activity, what: String): Intent {
        var next: Intent? = null
        waitUntil(what) {
            do {
                next = shadowOf(from).nextStartedActivity
            } while (next != null && next!!.component == null)
            next != null
        }
        return next!!
    }

    /** Creates, starts and resumes the screen an intent names. */
    fun <T : Activity> launch(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    fun launcherIntent(): Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

    /** Opens the login landing as the splash does, then its sign-in step. */
    fun openLoginStep(): LoginRegistrationActivity {
        val splash = Robolectric.buildActivity(KSplashActivity::class.java, launcherIntent()).setup().get()
        val landing = launch<LoginLandingActivity>(nextStarted(splash, "the login screen"))
        landing.findViewById<Button>(R.id.btn_login_to_another_account).performClick()
        return launch(nextStarted(landing, "the sign-in step"))
    }

    /** From the launcher: types the number, receives the code from the stand-in, enters it and follows to the home. */
    fun <T : Activity> logIn(mobile: String, home: Class<T>): T {
        val login = openLoginStep()
        login.findViewById<EditText>(R.id.et_otp_login_id).setText(mobile)
        login.findViewById<Button>(R.id.btn_otp_send).performClick()
        waitUntil("the code step") { login.findViewById<View>(R.id.ll_otp_code).visibility == View.VISIBLE }

        login.findViewById<EditText>(R.id.et_otp_code).setText(server.lastOtpFor(mobile))
        login.findViewById<Button>(R.id.btn_otp_verify).performClick()
        val landing = launch<LoginLandingActivity>(nextStarted(login, "the landing screen"))
        val next = nextStarted(landing, "the home screen")
        assertEquals(home.name, next.component?.className)
        return launch(next)
    }

    /** Taps the home's bottom tab of that name, once the home lists it. */
    fun tapTab(home: Activity, name: String) {
        val tabs = home.findViewById<BottomNavigationView>(R.id.bottom_view)
        waitUntil("the $name tab") { (0 until tabs.menu.size()).any { tabs.menu.getItem(it).title == name } }
        tabs.selectedItemId = (0 until tabs.menu.size()).map { tabs.menu.getItem(it) }.first { it.title == name }.itemId
    }

    /** Taps the home's drawer item of that name; the intent of the screen it starts. */
    fun openDrawerItem(home: Activity, name: String): Intent {
        val drawerItems = home.findViewById<RecyclerView>(R.id.drawer_recycler_view)
        waitUntil("the drawer items") { (drawerItems.adapter?.itemCount ?: 0) >= 2 }
        drawerItems.measure(0, 0)
        drawerItems.layout(0, 0, 1000, 2000)
        (0 until drawerItems.childCount).map { drawerItems.getChildAt(it) as TextView }.first { it.text == name }.performClick()
        return nextStarted(home, "the screen of $name")
    }

    /**
     * Taps the row that shows this text in the screen's lists of this id (a home tab's rows, the
     * drawer's items), once one does; the lists are laid out on a tall screen so their rows exist.
     */
    fun tapRow(screen: Activity, listId: Int, text: String) {
        fun all(view: View): List<View> =
            listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()
        var row: View? = null
        waitUntil("a row showing \"$text\"") {
            row = all(screen.window.decorView).filter { it.id == listId && it is RecyclerView }.flatMap { list ->
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
                list.layout(0, 0, 1080, 20000)
                (0 until (list as RecyclerView).childCount).map { list.getChildAt(it) }
            }.firstOrNull { child -> all(child).any { it is TextView && it.text.toString() == text } }
            row != null
        }
        row!!.performClick()
    }

    /**
     * The player gets ready and plays: its position moves on as the clock does (without a video
     * decoder here no track is rendered, and the player's own clock runs on).
     */
    fun assertPlays(player: Player) {
        val tick = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        waitUntil("the player ready and playing") { tick(); player.playbackState == Player.STATE_READY && player.isPlaying }
        val from = player.currentPosition
        waitUntil("the position moving on") { tick(); player.currentPosition > from }
    }

    override fun close() = server.close()
}
