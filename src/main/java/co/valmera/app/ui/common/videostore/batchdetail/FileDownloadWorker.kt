/*
 * Fetches one file over HTTP in a WorkManager job and saves it as name.zip under the app's private
 * downloads folder. startDownload packs the URL and name into the job's input data, queues the job
 * and returns the manager with the request so the caller can watch its state. doWork reads both
 * values back and reports success only after the whole body is written.
 */
package co.valmera.app.ui.common.videostore.batchdetail

import android.content.Context
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.Data
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** Downloads a course file (a ZIP) into the app's downloads folder in the background. */
class FileDownloadWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        // A null URL passed to startDownload ends the job here with failure.
        val url = inputData.getString(KEY_URL) ?: return Result.failure()
        val name = inputData.getString(KEY_NAME) ?: "download"
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                if (connection.responseCode != 200) return Result.failure()
                val folder = File(applicationContext.filesDir, "downloads").apply { mkdirs() }
                // Writing truncates any earlier file of the same name, so a second download under
                // one name replaces the first.
                connection.inputStream.use { input -> File(folder, "$name.zip").outputStream().use { input.copyTo(it) } }
                Result.success()
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            // Any exception, from a bad URL or from I/O, fails the job without a retry.
            Result.failure()
        }
    }

    companion object {
        private const val KEY_URL = "url"
        private const val KEY_NAME = "name"

        /** Queues the download; the caller watches the request's progress through the manager. */
        fun startDownload(context: Context, url: String?, name: String?): Pair<WorkManager, OneTimeWorkRequest> {
            val request = OneTimeWorkRequest.Builder(FileDownloadWorker::class.java)
                .setInputData(Data.Builder().putString(KEY_URL, url).putString(KEY_NAME, name).build()).build()
            val manager = WorkManager.getInstance(context)
            manager.enqueue(request)
            return manager to request
        }
    }
}
