package co.valmera.app.data.analytics

import android.content.Context
import co.valmera.app.data.analytics.events.AnalyticsTracker

/** The older event call some screens still make; it records through AnalyticsTracker, marked "legacy". */
object LegacyAnalyticsTracker {

    const val SOURCE_KEY = "tracker"
    const val SOURCE = "legacy"

    @JvmStatic
    fun trackEvent(eventName: String, properties: Map<String, *>?, context: Context?) {
        val marked = LinkedHashMap<String, Any?>()
        properties?.forEach { (key, value) -> marked[key] = value }
        marked[SOURCE_KEY] = SOURCE
        AnalyticsTracker.trackEvent(eventName, marked, context)
    }
}
