package co.valmera.app.data.analytics.events

import android.content.Context

/** Engagement events; recorded by AnalyticsTracker (the log only). */
object EngagementEventTracker {
    @JvmStatic
    fun trackEvent(eventName: String, properties: Map<String, Any>?, context: Context?) = AnalyticsTracker.trackEvent(eventName, properties, context)
}
