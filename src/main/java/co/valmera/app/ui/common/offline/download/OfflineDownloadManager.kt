package co.valmera.app.ui.common.offline.download

import android.net.Uri
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadRequest
import java.io.IOException

/** The offline player's view of the player's downloads (each known by its media URL, as MediaHelper adds them). */
class OfflineDownloadManager(private val downloadManager: DownloadManager) {

    /** The request a completed download of this media was made with, or null when it is not downloaded. */
    fun getDownloadRequest(uri: Uri): DownloadRequest? = try {
        downloadManager.downloadIndex.getDownload(uri.toString())
            ?.takeIf { it.state == Download.STATE_COMPLETED }?.request
    } catch (e: IOException) {
        null
    }
}
