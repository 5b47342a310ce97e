/*
 * Copies a video from its URL into a temporary .part file on a shared background pool, behind a
 * cancellable progress dialog. Once the copy is complete, the .part file is renamed to the final
 * file. show() must be called to start, since download() only builds the object. Every outcome is
 * posted back to the main thread, where the dialog is closed and the listener is told unless the
 * activity is finishing.
 */
package co.valmera.app.ui.common.widgets.dialogs

import android.app.Activity
import android.app.ProgressDialog
import android.os.Handler
import android.os.Looper
import co.valmera.app.R
import co.valmera.app.utils.AudioFileHelper
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.util.concurrent.Executors

/**
 * Downloads a video to the app's Downloads folder under its title, showing the progress in a
 * dialog that can cancel it. A file that cannot be created under that name fails with
 * FAILURE_FILE (1001), so the caller may retry under a new name; a failed transfer with
 * FAILURE_NETWORK.
 */
class VideoDownloader private constructor(
    private val activity: Activity,
    private val title: String,
    private val url: String,
    private val listener: VideoDownloadListener
) {

    interface VideoDownloadListener {
        fun onDownloaded(file: File)
        fun onDownloadError(dialogMessage: String?, failureType: Int)
        fun onDownloadCancelled()
    }

    /**
     * Set by the dialog's cancel listener on the main thread and read by the copying loop on the
     * worker thread, hence volatile.
     */
    @Volatile private var cancelled = false
    private var dialog: ProgressDialog? = null
    private val main = Handler(Looper.getMainLooper())

    fun show(): VideoDownloader {
        dialog = ProgressDialog(activity).apply {
            setMessage(activity.getString(R.string.grow_downloading_video))
            setCancelable(true)
            setOnCancelListener {
                cancelled = true
                listener.onDownloadCancelled()
            }
            show()
        }
        EXECUTOR.execute { run() }
        return this
    }

    private fun run() {
        val file = AudioFileHelper.getDownloadedFile(activity, title)
        val part = file?.let { File(it.path + ".part") }
        // A null target, an existing file, or a .part that cannot be created ends with
        // FAILURE_FILE before any network use.
        if (file == null || file.exists() || !canCreate(part!!)) {
            finish { listener.onDownloadError(activity.getString(R.string.grow_download_file_error), FAILURE_FILE) }
            return
        }
        var connection: URLConnection? = null
        try {
            connection = URL(url).openConnection()
            (connection as? HttpURLConnection)?.let { if (it.responseCode !in 200..299) throw IOException("HTTP ${it.responseCode}") }
            connection.getInputStream().use { input ->
                part.outputStream().use { out ->
                    val buffer = ByteArray(16 * 1024)
                    // Reads 16 KiB at a time, checking the cancel flag between chunks, until the
                    // stream ends and read returns -1.
                    while (!cancelled) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                    }
                }
            }
            // The listener already heard of the cancel from the dialog, so only the partial file
            // is removed and the dialog closed.
            if (cancelled) {
                part.delete()
                finish { }
                return
            }
            // The final name is given only after the whole copy, so a half-written file is left
            // only under .part.
            if (!part.renameTo(file)) throw IOException("Could not name $file")
            finish { listener.onDownloaded(file) }
        } catch (e: IOException) {
            part.delete()
            finish { listener.onDownloadError(activity.getString(R.string.grow_download_failed), FAILURE_NETWORK) }
        } finally {
            (connection as? HttpURLConnection)?.disconnect()
        }
    }

    /**
     * Removes a stale .part from an earlier attempt, then checks that the name can be created in
     * the folder.
     */
    private fun canCreate(part: File): Boolean = try {
        part.delete()
        part.createNewFile()
    } catch (e: IOException) {
        false
    }

    private fun finish(then: () -> Unit) {
        main.post {
            dialog?.takeIf { it.isShowing }?.dismiss()
            if (!activity.isFinishing) then()
        }
    }

    companion object {
        const val FAILURE_FILE = 1001
        const val FAILURE_NETWORK = 1002
        /**
         * One cached pool serves all downloads: each runs on its own thread, which is reused when
         * idle.
         */
        private val EXECUTOR = Executors.newCachedThreadPool()

        fun download(activity: Activity, title: String, url: String, listener: VideoDownloadListener): VideoDownloader =
            VideoDownloader(activity, title, url, listener)
    }
}
