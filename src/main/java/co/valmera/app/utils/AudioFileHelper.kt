package co.valmera.app.utils

import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/** Where the app keeps the media it downloads or makes: the app's own Downloads and Pictures folders. */
object AudioFileHelper {

    private fun safeName(name: String): String = name.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim()

    private fun folder(context: Context, type: String): File =
        (context.getExternalFilesDir(type) ?: File(context.filesDir, type)).also { it.mkdirs() }

    /** The file a video of this title is (or would be) downloaded to; ".mp4" is added when the name has no extension. */
    @JvmStatic
    fun getDownloadedFile(context: Context, title: String): File? {
        if (title.isBlank()) return null
        val name = safeName(title).let { n ->
            val ext = n.substringAfterLast('.', "")
            if (ext.isNotEmpty() && ext.all { it.isLetterOrDigit() } && !ext.all { it.isDigit() }) n else "$n.mp4"
        }
        return File(folder(context, Environment.DIRECTORY_DOWNLOADS), name)
    }

    /** Saves the image as a JPEG named after prefix and the time; answers the file. */
    @JvmStatic
    @Throws(IOException::class)
    fun saveImage(bitmap: Bitmap, context: Context, prefix: String): File {
        val file = File(folder(context, Environment.DIRECTORY_PICTURES), "${safeName(prefix)}_${System.currentTimeMillis()}.jpg")
        FileOutputStream(file).use { out ->
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)) throw IOException("Could not write $file")
        }
        return file
    }

    /** A new file for a voice note, in the app's Music folder; null when it cannot be made. */
    @JvmStatic
    fun createAudioFile(context: Context): File? = try {
        File(folder(context, Environment.DIRECTORY_MUSIC), "voice_${System.currentTimeMillis()}.m4a").also { it.createNewFile() }
    } catch (e: IOException) {
        null
    }
}
