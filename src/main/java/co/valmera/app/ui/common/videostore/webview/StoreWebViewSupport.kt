package co.valmera.app.ui.common.videostore.webview

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.core.content.ContextCompat
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.ui.common.offline.video.OfflineVideoManager
import co.valmera.app.ui.common.utils.download.AttachmentDownloadListener
import co.valmera.app.utils.AudioFileHelper
import co.valmera.app.utils.DeepLinkHandler
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

// What the store page's fragment calls on the app, its links and its downloads.

private var offlineVideoManager: OfflineVideoManager? = null

/** The app's one video manager. */
fun ValmeraApplication.getOfflineVideoManager(): OfflineVideoManager =
    offlineVideoManager ?: OfflineVideoManager(this).also { offlineVideoManager = it }

private val playback = HashMap<String, Int>()

/** Whether the video about to play may only be kept in the app (YesNo, -1 unknown), for the player. */
fun ValmeraApplication.setSecuredDownloads(secured: Int) {
    playback["securedDownloads"] = secured
}

/** Where the video about to play was opened from (2: the store page), for the player. */
fun ValmeraApplication.setPlaybackSource(source: Int) {
    playback["source"] = source
}

fun StoreCommonWebViewFragment.getBaseApplication(): ValmeraApplication = requireActivity().application as ValmeraApplication

fun StoreCommonWebViewFragment.hasPermission(permission: String): Boolean =
    ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED

/** The screen of a link the page opens, or null when the app has none. */
fun DeepLinkHandler.createIntent(context: Context, model: DeeplinkModel): Intent? = getDeeplinkIntent(context, model)

/** A link the page asks the app to follow now. */
fun DeepLinkHandler.handle(context: Context, model: DeeplinkModel) {
    openDeeplink(context, model)
}

fun WebView.destroyWebView() {
    stopLoading()
    removeJavascriptInterface("mobile")
    destroy()
}

private fun attachmentFolder(context: Context) = File(context.filesDir, "attachments").apply { mkdirs() }

fun AudioFileHelper.getAttachmentFile(context: Context, attachment: Attachment): File =
    File(attachmentFolder(context), "${attachment.id}-${attachment.fileName.ifBlank { "file" }}")

fun AudioFileHelper.isAttachmentDownloaded(context: Context, attachment: Attachment): Boolean =
    getAttachmentFile(context, attachment).length() > 0

/** Downloads the attachment into the app's files on a thread of its own; the listener hears back on the main thread. */
fun AudioFileHelper.downloadAttachment(context: Context, attachment: Attachment, allowOutside: Int?, listener: AttachmentDownloadListener) {
    val main = Handler(Looper.getMainLooper())
    val file = getAttachmentFile(context, attachment)
    Thread {
        var connection: HttpURLConnection? = null
        try {
            connection = URL(attachment.url).openConnection() as HttpURLConnection
            if (connection.responseCode != 200) throw IllegalStateException("HTTP ${connection.responseCode}")
            val total = connection.contentLengthLong
            connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
            main.post { listener.onProgress(attachment.id, attachment.url, total, file.length(), 100) }
            main.post { listener.onComplete(attachment.id, attachment.url, file.absolutePath) }
        } catch (e: Exception) {
            file.delete()
            main.post { listener.onFailure(attachment.id, attachment.url, e.message) }
        } finally {
            connection?.disconnect()
        }
    }.start()
}
