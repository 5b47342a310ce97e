package co.valmera.app.ui.common.offline.helper

import android.net.Uri
import androidx.fragment.app.FragmentManager
import co.valmera.app.data.model.chatV2.events.DownloadSocketEvent
import co.valmera.app.data.model.chatV2.events.DownloadUpdateSocketEvent
import co.valmera.app.utils.events.TypedEventBus
import co.valmera.app.data.model.chatV2.events.BaseSocketEvent
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.util.MimeTypes
import org.json.JSONObject
import java.io.IOException

/**
 * The app's view of the player's downloads: each tracked download by its media Uri, kept current
 * from the download manager, whose changes it posts on the bus as download events.
 */
class MediaHelper(private val downloadManager: DownloadManager, private val bus: TypedEventBus<BaseSocketEvent>) {

    /** A screen that lists downloads and reloads when they change. */
    interface Listener {
        fun refreshData()
    }

    val downloads = HashMap<Uri, Download>()

    init {
        loadDownloads()
        downloadManager.addListener(object : DownloadManager.Listener {
            override fun onDownloadChanged(manager: DownloadManager, download: Download, finalException: Exception?) {
                downloads[download.request.uri] = download
                bus.send(DownloadSocketEvent(contentId(download), download.state))
            }

            override fun onDownloadRemoved(manager: DownloadManager, download: Download) {
                downloads.remove(download.request.uri)
                bus.send(DownloadUpdateSocketEvent())
            }
        })
    }

    /** The id of the downloaded item a download belongs to, kept in the request's data. */
    private fun contentId(download: Download): String? =
        runCatching { JSONObject(String(download.request.data)).optString("id").takeIf { it.isNotEmpty() } }.getOrNull()

    /** Reads the downloads the manager's index holds. */
    fun loadDownloads() {
        downloads.clear()
        try {
            downloadManager.downloadIndex.getDownloads().use { cursor ->
                while (cursor.moveToNext()) {
                    val download = cursor.download
                    downloads[download.request.uri] = download
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /** (Re)starts the download of a video; the item's id, course and type go with the request. */
    @Suppress("UNUSED_PARAMETER")
    fun playMedia(
        fragmentManager: FragmentManager?,
        title: String?,
        uri: Uri,
        extension: String?,
        renderersFactory: RenderersFactory?,
        isSecured: Boolean,
        hostType: Int = 0,
        id: String? = null,
        courseId: Int = 0,
        contentType: Int = 1
    ) {
        val data = JSONObject()
            .put("id", id).put("title", title).put("hostType", hostType).put("courseId", courseId).put("contentType", contentType)
        // Downloads are known by their media URL, which is what removing one names.
        val request = DownloadRequest.Builder(uri.toString(), uri)
            .setMimeType(if (extension?.contains("m3u8") == true) MimeTypes.APPLICATION_M3U8 else null)
            .setData(data.toString().toByteArray())
            .build()
        downloadManager.addDownload(request)
    }
}
