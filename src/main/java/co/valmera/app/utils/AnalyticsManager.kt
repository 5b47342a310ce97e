package co.valmera.app.utils

import android.app.Activity
import android.content.Context
import android.os.Bundle
import co.valmera.app.data.analytics.events.AnalyticsTracker
import com.google.firebase.messaging.RemoteMessage

/**
 * The app's analytics session: hands out the client that records events, the user's profile and
 * the push token (all written to the log through AnalyticsTracker, nothing is sent), records
 * screens as they open, and recognises the analytics service's own pushes.
 */
class AnalyticsManager private constructor() {

    private val client = AnalyticsClient()

    /** Whether init has been called with a context. */
    var isInitialized: Boolean = false
        private set

    fun init(context: Context?) {
        if (context == null || isInitialized) return
        isInitialized = true
        Logger.d(TAG, "Analytics ready for ${context.packageName}")
    }

    fun initialize(context: Context?) = init(context)

    fun register(context: Context?) = init(context)

    /** The client that records events and profiles; a call before init sets the manager up. */
    fun getClient(context: Context?): AnalyticsClient? {
        init(context)
        return client
    }

    fun getUser(context: Context?): AnalyticsClient? = getClient(context)

    fun getTracker(context: Context?): AnalyticsClient? = getClient(context)

    /** Records that a screen was opened, named after its class. */
    fun trackActivity(activity: Activity?) {
        activity ?: return
        init(activity)
        client.pushEvent(EVENT_SCREEN_VIEWED, mapOf("screen_name" to activity.javaClass.simpleName))
    }

    fun trackScreen(activity: Activity?) = trackActivity(activity)

    /** True for a push the analytics service sent itself; its data keys start with "wzrk_". */
    fun canHandle(message: RemoteMessage?): Boolean =
        message?.data?.keys?.any { it.startsWith(ANALYTICS_PUSH_KEY_PREFIX) } == true

    /** A push's data as a Bundle of strings. */
    fun getExtras(message: RemoteMessage?): Bundle {
        val extras = Bundle()
        message?.data?.forEach { (key, value) -> extras.putString(key, value) }
        return extras
    }

    companion object {
        private const val TAG = "AnalyticsManager"
        const val EVENT_SCREEN_VIEWED = "screen_viewed"
        const val ANALYTICS_PUSH_KEY_PREFIX = "wzrk_"

        private val shared = AnalyticsManager()

        @JvmStatic
        fun getInstance(): AnalyticsManager = shared

        @JvmStatic
        fun instance(): AnalyticsManager = shared
    }
}

/**
 * Records events, the user's profile and the push token through AnalyticsTracker. V, R and W are
 * the short names some callers use for pushEvent, pushProfile and pushFcmRegistrationId.
 */
class AnalyticsClient internal constructor() {

    var profile: Map<String, Any?> = emptyMap()
        private set

    var pushToken: String? = null
        private set

    fun pushEvent(eventName: String, properties: Map<String, *>?) {
        AnalyticsTracker.trackEvent(eventName, properties, null)
    }

    /** Adds the properties to the user's profile (a user identified by a new "Identity" starts afresh). */
    fun pushProfile(properties: Map<String, *>?) {
        properties ?: return
        val identity = properties["Identity"]
        val base = if (identity != null && identity != profile["Identity"]) emptyMap() else profile
        profile = base + properties.mapKeys { it.key.toString() }
        AnalyticsTracker.trackEvent(EVENT_PROFILE_UPDATED, profile, null)
    }

    /** Keeps the push token while register is true, drops it otherwise. */
    fun pushFcmRegistrationId(token: String?, register: Boolean) {
        pushToken = if (register) token else null
        AnalyticsTracker.trackEvent(EVENT_PUSH_TOKEN, mapOf("registered" to register, "has_token" to !token.isNullOrEmpty()), null)
    }

    fun registerPush(token: String?, register: Boolean) = pushFcmRegistrationId(token, register)

    companion object {
        const val EVENT_PROFILE_UPDATED = "profile_updated"
        const val EVENT_PUSH_TOKEN = "push_token"
    }
}
