package co.valmera.app.utils

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import co.valmera.app.R
import co.valmera.app.data.model.leaderboard.WhatsAppSharingContent
import java.io.File

/** Opens what the user downloaded in an app that can show it; shares an image (a score card) with its message. */
object ShareUtils {

    @JvmField
    val instance: ShareUtils = this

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

    /** dp to pixels on this device. */
    fun toPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).toInt()

    /** Shares the image with the message through any app the user picks. */
    fun shareBitmapToWhatsApp(bitmap: Bitmap, context: Context, message: String?) = share(context, bitmap, message, null)

    /** Shares the image with its message to WhatsApp. */
    fun shareWhatsAppContent(context: Context, content: WhatsAppSharingContent) = share(context, content.bitmap, content.message, "com.whatsapp")

    private fun share(context: Context, bitmap: Bitmap, message: String?, app: String?) {
        val file = File(context.cacheDir, "shared_score.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val uri = FileProvider.getUriForFile(context, context.getString(R.string.valmera_provider_authority), file)
        val intent = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_TEXT, message).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        app?.let { intent.setPackage(it) }
        try {
            context.startActivity(if (app == null) Intent.createChooser(intent, null) else intent)
        } catch (e: ActivityNotFoundException) {
            Logger.d("ShareUtils", "No app to share the image with")
        }
    }
}
