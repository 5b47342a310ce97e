package co.valmera.app.data.remote.analytics

import android.content.Context
import co.valmera.app.utils.Logger

/** Records a named event with its values; this build only logs it. */
object AnalyticsHelper {

    @JvmStatic
    fun logEvent(name: String, values: Map<String, Any>, context: Context) {
        Logger.d("AnalyticsHelper", "$name $values")
    }
}
