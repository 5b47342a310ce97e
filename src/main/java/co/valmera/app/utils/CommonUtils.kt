/*
 * Wraps clipboard copying, exception logging, permission arrays and a blank-text check as static
 * calls usable from Java.
 */
package co.valmera.app.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

/** Small helpers of the chat screens. */
object CommonUtils {

    @JvmStatic
    fun copyToClipboard(context: Context, text: String) {
        // The safe cast with return makes the copy silently do nothing when no ClipboardManager is
        // available.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText("message", text))
    }

    @JvmStatic
    fun logException(e: Exception) = Logger.e("CommonUtils", e.message, e)

    /**
     * The spread copies the varargs into a new array.
     */
    @JvmStatic
    fun permissionArrayOf(vararg permissions: String): Array<String> = arrayOf(*permissions)

    /** A text that holds more than blanks. */
    @JvmStatic
    fun isValid(text: String?): Boolean = !text.isNullOrBlank()
}
