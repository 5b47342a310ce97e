package co.valmera.app.utils

import android.app.Activity
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.net.Uri
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream

/**
 * Logs caught exceptions, plus the small helpers the screens share with it: drawables, opening
 * links, the clipboard, a progress dialog, file-size checks, image compression and list copies.
 */
object ErrorLogger {

    private const val TAG = "ErrorLogger"

    /** Attachments must be at least 1 KB and at most 40 MB. */
    const val MIN_FILE_BYTES = 1024L
    const val MAX_FILE_BYTES = 40L * 1024 * 1024

    /** Compressed images are scaled down until their longer side is at most this many pixels. */
    const val MAX_IMAGE_SIDE = 1280
    const val JPEG_QUALITY = 80

    private val gson = Gson()

    @JvmStatic
    fun logException(throwable: Throwable?) {
        report(throwable)
    }

    @JvmStatic
    fun log(throwable: Throwable?) {
        report(throwable)
    }

    @JvmStatic
    fun logError(throwable: Throwable?) {
        report(throwable)
    }

    private fun report(throwable: Throwable?) {
        if (throwable == null) return
        Logger.e(TAG, "${throwable.javaClass.simpleName}: ${throwable.message}", throwable)
    }

    /** The drawable, vector drawables included, or null when the id is not a drawable. */
    @JvmStatic
    fun getDrawable(@DrawableRes id: Int, context: Context): Drawable? =
        try {
            AppCompatResources.getDrawable(context, id)
        } catch (e: RuntimeException) {
            report(e)
            null
        }

    @JvmStatic
    fun getDrawableCompat(@DrawableRes id: Int, context: Context): Drawable? = getDrawable(id, context)

    /**
     * Opens a web address in whatever app handles it; "www.x.com" is opened as "https://www.x.com".
     * Returns false for a blank address or when no app can open it.
     */
    @JvmStatic
    fun openUrl(context: Context, url: String?): Boolean {
        val address = url?.trim().orEmpty()
        if (address.isEmpty()) return false
        val uri = Uri.parse(if (address.contains("://")) address else "https://$address")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            report(e)
            false
        }
    }

    @JvmStatic
    fun copyToClipboard(context: Context, text: String?) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText(context.packageName, text.orEmpty()))
    }

    /** Shows and returns a spinner dialog that the user cannot cancel; the caller dismisses it. */
    @JvmStatic
    fun showProgressDialog(context: Context): ProgressDialog {
        val dialog = ProgressDialog(context)
        dialog.isIndeterminate = true
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        if (context !is Activity || !context.isFinishing) dialog.show()
        return dialog
    }

    /** A copy of the list whose items are copied too (through JSON), so editing one leaves the other. */
    @JvmStatic
    fun <T : Any> deepCopy(list: List<T>?): ArrayList<T> {
        val copy = ArrayList<T>(list?.size ?: 0)
        list?.forEach { item -> copy.add(gson.fromJson(gson.toJson(item), item.javaClass)) }
        return copy
    }

    /** True for a file between 1 KB and 40 MB, the sizes an attachment upload accepts. */
    @JvmStatic
    fun isFileSizeValid(file: File?): Boolean {
        if (file == null || !file.isFile) return false
        return file.length() in MIN_FILE_BYTES..MAX_FILE_BYTES
    }

    @JvmStatic
    fun isFileSizeAllowed(file: File?): Boolean = isFileSizeValid(file)

    /**
     * Writes a scaled-down JPEG copy of an image into the cache folder and returns it. A file
     * that is not a decodable image, or any failure, gives back the original file.
     */
    @JvmStatic
    fun compressImageFile(context: Context, file: File): File {
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return file
            var sample = 1
            while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_IMAGE_SIDE) sample *= 2
            val bitmap = BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
                ?: return file
            val longer = maxOf(bitmap.width, bitmap.height)
            val scaled = if (longer > MAX_IMAGE_SIDE) {
                val ratio = MAX_IMAGE_SIDE.toFloat() / longer
                Bitmap.createScaledBitmap(bitmap, (bitmap.width * ratio).toInt(), (bitmap.height * ratio).toInt(), true)
            } else bitmap
            val out = File(context.cacheDir, "compressed_${System.currentTimeMillis()}_${file.nameWithoutExtension}.jpg")
            FileOutputStream(out).use { scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
            if (scaled !== bitmap) scaled.recycle()
            bitmap.recycle()
            out
        } catch (e: Exception) {
            report(e)
            file
        } catch (e: OutOfMemoryError) {
            Logger.e(TAG, "Image too large to compress: ${file.name}")
            file
        }
    }

    /** The permissions a request asks for, each once and in the order given. */
    @JvmStatic
    fun getPermissionEnumsList(vararg permissions: String): ArrayList<String> =
        ArrayList(permissions.filter { it.isNotBlank() }.distinct())

    /** The push topics to subscribe to: the given names, without blanks or repeats. */
    @JvmStatic
    fun toTopics(vararg topics: String?): List<String> = topics.filterNotNull().filter { it.isNotBlank() }.distinct()

    @JvmStatic
    fun toTopicArray(vararg topics: String?): Array<String> = toTopics(*topics).toTypedArray()
}
