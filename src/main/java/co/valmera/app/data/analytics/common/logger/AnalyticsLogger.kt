/*
 * Forwards Bundle-style events to AnalyticsTracker, which turns the Bundle into a map, writes it
 * to the log and keeps it in recent history.
 */
package co.valmera.app.data.analytics.common.logger

import android.content.Context
import android.os.Bundle
import co.valmera.app.data.analytics.events.AnalyticsTracker

/** Logs Bundle-style analytics events (the Firebase-shaped calls) through AnalyticsTracker. */
object AnalyticsLogger {

    @JvmStatic
    fun logEvent(context: Context?, eventName: String, params: Bundle?) {
        AnalyticsTracker.logEvent(eventName, params, context)
    }

    /**
     * Does the same as logEvent; AnalyticsTracker receives the context but does not use it.
     */
    @JvmStatic
    fun log(context: Context?, eventName: String, params: Bundle?) {
        AnalyticsTracker.logEvent(eventName, params, context)
    }
}
