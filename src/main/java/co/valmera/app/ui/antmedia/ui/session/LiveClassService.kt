package co.valmera.app.ui.antmedia.ui.session

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

/**
 * Bound by the live session screen while its class runs, so that the class keeps its process when
 * the screen goes to the background (picture-in-picture). The binder hands out the service.
 */
class LiveClassService : Service() {

    inner class LocalBinder : Binder() {
        fun getService(): LiveClassService = this@LiveClassService
    }

    private val binder = LocalBinder()

    override fun onBind(intent: Intent?): IBinder = binder
}
