package co.valmera.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import co.valmera.app.data.network.config.EnvironmentItem
import co.valmera.app.data.network.config.EnvironmentStore
import co.valmera.app.data.network.config.VerticalConfig
import co.valmera.backend.BackendServer
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the backend stand-in, points the app's environment setting at it, and drives screens. */
class AppTestSupport : AutoCloseable {

    val server = BackendServer()

    init {
        // ButterKnife's click debouncing is a static flag that a posted message re-arms; a test that
        // ends before that message runs would leave the next test's first click ignored.
        butterknife.internal.DebouncingOnClickListener::class.java.getDeclaredField("enabled")
            .apply { isAccessible = true }.setBoolean(null, true)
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

    override fun close() = server.close()
}
