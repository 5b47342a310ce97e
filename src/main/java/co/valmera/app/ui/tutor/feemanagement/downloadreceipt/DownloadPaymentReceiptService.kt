/*
 * Hands the URL to the system DownloadManager with a notification that stays after completion,
 * then stops, so the download carries on without the service. A missing intent, bundle or URL
 * enqueues nothing.
 */
package co.valmera.app.ui.tutor.feemanagement.downloadreceipt

import android.app.DownloadManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.IBinder

/** Downloads a payment receipt (the bundle's "param_download_url") through the system's downloads, which notify. */
class DownloadPaymentReceiptService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.getBundleExtra("param_bundle")?.getString("param_download_url")?.let { url ->
            val request = DownloadManager.Request(Uri.parse(url))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            (getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
        }
        // Stopping with this startId ends the service only if no later start has arrived since.
        stopSelf(startId)
        return START_NOT_STICKY
    }
}
