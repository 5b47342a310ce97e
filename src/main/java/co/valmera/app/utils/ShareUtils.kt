package co.valmera.app.utils

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap

/** Opens what the user downloaded in an app that can show it. */
object ShareUtils {

    @JvmStatic
    val instance: ShareUtils get() = this

    /** fileSource: the file's name or address, which gives its type; id: the DownloadManager id. */
    @JvmStatic
    fun openDownloadedFile(fileSource: String, context: Context, id: Long) {
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager ?: return
        val uri = runCatching { manager.getUriForDownloadedFile(id) }.getOrNull() ?: return
        val extension = MimeTypeMap.getFileExtensionFromUrl(fileSource)
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            ?: runCatching { manager.getMimeTypeForDownloadedFile(id) }.getOrNull()
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Logger.d("ShareUtils", "No app opens $fileSource")
        }
    }
}
