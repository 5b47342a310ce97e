package co.valmera.app.analytics.events

import android.content.Context
import co.valmera.app.data.analytics.events.AnalyticsTracker

/** Logs a named user action with its properties (the analytics services are not wired in). */
class EventLogger {
    companion object {
        @JvmStatic
        fun logEvent(event: String, properties: HashMap<String, Any>, context: Context?) {
            AnalyticsTracker.trackEvent(event, properties, context)
        }

        /** A user action with no properties. */
        @JvmStatic
        fun logEvent(event: String) {
            AnalyticsTracker.trackEvent(event, HashMap(), null)
        }
    }
}
