package co.valmera.app.analytics.tracker.events

import android.content.Context
import co.valmera.app.utils.Logger

/** Where the chat's events are logged (to the log only). */
class EventTracker private constructor() {

    fun init(context: Context) {
        Logger.d("EventTracker", "ready in ${context.javaClass.simpleName}")
    }

    companion object {
        private val instance = EventTracker()

        @JvmStatic
        fun getInstance(): EventTracker = instance
    }
}
