package co.valmera.app.ui.common.jwplayer.updatesubscriberservice

import android.app.Service
import android.content.Intent
import android.os.IBinder
import co.valmera.app.ValmeraApplication
import co.valmera.app.ui.common.offline.player.PlayerApi
import co.valmera.app.utils.ErrorLogger
import com.google.gson.JsonObject
import io.reactivex.schedulers.Schedulers

/**
 * Reports an event of a downloaded video's playback to the backend, so it counts after the player
 * has closed. PARAM_TYPE: 1 a view (PARAM_COUNT, PARAM_OFFLINE_VIEW), 2 the time watched
 * (PARAM_DURATION left of the limit, PARAM_CURRENT_WATCH_DURATION, PARAM_LAST_SEEK), 3 a stop
 * (PARAM_LAST_SEEK), 5 an offline view (PARAM_OFFLINE_VIEW); PARAM_ID names the content and
 * PARAM_TIME_STAMP when it happened.
 */
class SubscriberUpdateService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        val contentId = extras?.get("PARAM_ID")
        if (extras == null || contentId == null) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        val body = JsonObject().apply {
            addProperty("contentId", contentId.toString())
            addProperty("type", extras.getInt("PARAM_TYPE"))
            addProperty("timeStamp", extras.getString("PARAM_TIME_STAMP"))
            for ((extra, name) in NUMBERS) {
                (extras.get(extra) as? Number)?.let { addProperty(name, it) }
            }
        }
        val dataManager = (application as ValmeraApplication).appComponent.dataManager()
        dataManager.api(PlayerApi::class.java).offlineEvent(dataManager.bearer(), body)
            .subscribeOn(Schedulers.io())
            .subscribe({ stopSelf(startId) }, {
                ErrorLogger.logException(it)
                stopSelf(startId)
            })
        return START_REDELIVER_INTENT
    }

    companion object {
        private val NUMBERS = listOf(
            "PARAM_COUNT" to "count",
            "PARAM_OFFLINE_VIEW" to "offlineViews",
            "PARAM_DURATION" to "duration",
            "PARAM_CURRENT_WATCH_DURATION" to "currentWatchDuration",
            "PARAM_LAST_SEEK" to "lastSeek"
        )
    }
}
