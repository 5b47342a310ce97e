/*
 * Forwards install-referrer broadcasts: the "referrer" extra goes to UtmUpdateService under action
 * "ACTION_SAVE_UTM", then the same intent goes to the Analytics campaign receiver, and exceptions
 * are logged rather than thrown.
 */
package co.valmera.app.ui.common.splash

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import co.valmera.app.ui.common.splash.updateUtm.UtmUpdateService
import com.google.android.gms.analytics.CampaignTrackingReceiver
import co.valmera.app.utils.ErrorLogger

class UtmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        try {
            val bundle: Bundle? = intent.extras
            if (bundle != null) {
                // A missing key becomes an empty string, so the service still starts whenever
                // extras exist.
                val referrer = bundle.getString("referrer") ?: ""
                val intentService = Intent(context, UtmUpdateService::class.java)
                intentService.action = "ACTION_SAVE_UTM"
                intentService.putExtra("PARAM_UTM_DATA", referrer)
                // From API 26, apps in the background must use startForegroundService to start a
                // service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    context.startForegroundService(intentService)
                else
                    context.startService(intentService)
            }
            // Runs even when the intent had no extras.
            CampaignTrackingReceiver().onReceive(context, intent)
        } catch (e: Exception) {
            ErrorLogger.logError(e)
        }
    }
}
