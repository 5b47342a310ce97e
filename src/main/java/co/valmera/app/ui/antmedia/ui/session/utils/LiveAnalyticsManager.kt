package co.valmera.app.ui.antmedia.ui.session.utils

import co.valmera.app.utils.Logger

/** The live session's state that its analytics events carry: whether it runs on 100ms and the mic's state. */
object LiveAnalyticsManager {

    private const val TAG = "LiveAnalytics"

    private var hmsSession = false
    private var micEnabled = false

    @JvmStatic
    fun setHmsSession(isHms: Boolean) {
        hmsSession = isHms
        Logger.d(TAG, "hmsSession: $isHms")
    }

    @JvmStatic
    fun setMicEnabled(enabled: Boolean) {
        micEnabled = enabled
        Logger.d(TAG, "micEnabled: $enabled")
    }

    /** The properties added to each live event. */
    @JvmStatic
    fun sessionProperties(): Map<String, Any> = mapOf("isHmsSession" to hmsSession, "micEnabled" to micEnabled)
}
