package co.valmera.app.data.analytics.live

import android.content.Context
import co.valmera.app.data.analytics.events.AnalyticsTracker
import co.valmera.app.ui.antmedia.ui.session.utils.LiveAnalyticsManager

/** Logs a live session's analytics events, each with the session's current state added. */
object LiveAnalytics {

    @JvmStatic
    fun logEvent(eventName: String, properties: Map<String, Any?>, context: Context?) {
        val map: MutableMap<String, Any> = HashMap()
        properties.forEach { (key, value) -> if (value != null) map[key] = value }
        map.putAll(LiveAnalyticsManager.sessionProperties())
        AnalyticsTracker.logEvent(eventName, map, context)
    }
}
