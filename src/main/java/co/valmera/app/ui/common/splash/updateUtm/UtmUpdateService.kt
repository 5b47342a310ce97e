/*
 * Keeps a stored campaign record and a sent flag in preferences. A save intent parses the referrer
 * into a UtmModel, stores it as JSON and clears the flag. A post intent sends the stored JSON once
 * a user is signed in, and sets the flag when the call succeeds. The posting field keeps posts
 * from overlapping and, together with latestStartId, keeps the service alive until a post ends.
 */
package co.valmera.app.ui.common.splash.updateUtm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.utm.UtmModel
import co.valmera.app.di.module.AppModule
import co.valmera.app.ui.common.homeshell.HomeShellApi
import co.valmera.app.utils.Logger
import com.google.gson.JsonParser
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.net.URLDecoder

/** ACTION_SAVE_UTM keeps the referrer's UTM parameters; ACTION_POST_UTM sends them to the backend once (foreground from O). */
class UtmUpdateService : Service() {

    private val disposables = CompositeDisposable()
    private var posting = false
    private var latestStartId = 0

    private val dataManager: DataManager get() = (application as ValmeraApplication).appComponent.dataManager()

    private val sentPrefs get() = getSharedPreferences(AppModule.PREFS_NAME, Context.MODE_PRIVATE)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForeground(NOTIFICATION_ID, notification())
        // stopSelf with a start id stops the service only when that id is the latest, so a start
        // that arrives during a post keeps the service running.
        latestStartId = startId
        when (intent?.action) {
            ACTION_SAVE_UTM -> saveReferrer(intent.getStringExtra(EXTRA_UTM_DATA))
            ACTION_POST_UTM -> postUtm()
        }
        stopWhenIdle()
        // The system does not restart the service if it is killed; an unsent record stays stored
        // for the next post intent.
        return START_NOT_STICKY
    }

    /** Stops once no post is under way and no later start has come. */
    private fun stopWhenIdle() {
        if (!posting) stopSelf(latestStartId)
    }

    /** A referrer such as "utm_source=google&utm_medium=cpc" (possibly URL-encoded); a new one is sent again. */
    private fun saveReferrer(referrer: String?) {
        // A referrer that fails to decode is used as given. A blank one leaves the stored record
        // unchanged.
        val decoded = runCatching { URLDecoder.decode(referrer.orEmpty(), "UTF-8") }.getOrDefault(referrer.orEmpty()).trim()
        if (decoded.isEmpty()) return
        // Each pair splits at its first "=". For example, "utm_source=google&utm_medium=cpc&x"
        // gives source google and medium cpc and drops "x". A key given twice keeps its last
        // value.
        val params = decoded.split("&").mapNotNull { pair ->
            val parts = pair.split("=", limit = 2)
            if (parts.size == 2) parts[0] to parts[1] else null
        }.toMap()
        val utm = UtmModel(
            params["utm_source"], params["utm_medium"], params["utm_campaign"],
            params["utm_term"], params["utm_content"], params["anid"]
        )
        val json = dataManager.gson.toJsonTree(utm).asJsonObject
        json.addProperty("referrerUrl", decoded)
        dataManager.preferences.saveUtmData(json.toString())
        // The flag is cleared, so the next post sends the new record even if an earlier one was
        // already sent.
        sentPrefs.edit().putBoolean(KEY_UTM_SENT, false).apply()
    }

    /** Sends the stored campaign unless it is sent already, none is stored or no one is signed in. */
    private fun postUtm() {
        val stored = dataManager.preferences.utmData
        if (posting || stored == null || sentPrefs.getBoolean(KEY_UTM_SENT, false) || !dataManager.isUserLoggedIn) return
        posting = true
        disposables.add(
            dataManager.api(HomeShellApi::class.java)
                .saveUtm(dataManager.bearer(), JsonParser.parseString(stored).asJsonObject)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    val current = dataManager.preferences.utmData
                    // The record may be replaced while the call runs, so only the record that was
                    // sent is marked. posting is reset before the new postUtm call; otherwise the
                    // guard would block sending the replacement.
                    if (current == stored) sentPrefs.edit().putBoolean(KEY_UTM_SENT, true).apply()
                    posting = false
                    if (current != stored) postUtm()
                    // If that new post started, posting is true again and the service keeps
                    // running.
                    stopWhenIdle()
                }, {
                    Logger.e(TAG, "UTM not sent: ${it.message}")
                    // The flag stays unset, so the next post intent tries again.
                    posting = false
                    stopWhenIdle()
                })
        )
    }

    private fun notification(): Notification {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The low-importance channel is created only when it does not exist yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.shell_utm_channel), NotificationManager.IMPORTANCE_LOW)
            )
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.shell_utm_notification))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    override fun onDestroy() {
        // Drops a post still under way; its record stays unsent for a later post.
        disposables.clear()
        super.onDestroy()
    }

    companion object {
        const val ACTION_SAVE_UTM = "ACTION_SAVE_UTM"
        const val ACTION_POST_UTM = "ACTION_POST_UTM"
        const val EXTRA_UTM_DATA = "PARAM_UTM_DATA"
        private const val KEY_UTM_SENT = "utm_sent"
        private const val CHANNEL_ID = "utm_updates"
        private const val NOTIFICATION_ID = 4107
        private const val TAG = "UtmUpdateService"
    }
}
