/*
 * Turns a list of file paths into attachments by uploading each file as base64 JSON and counting
 * progress in the dialog. concatMapSingle runs the uploads one at a time on the io scheduler, and
 * results come back on the main thread in path order. Each path yields exactly one Attachment,
 * because upload turns its own errors into FAILED items. When the stream ends, the dialog closes
 * and the listener gets the list. Cancelling or stopping the dialog disposes the stream.
 */
package co.valmera.app.ui.common.attachment

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.Base64
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.notices.history.Attachment
import com.google.gson.JsonObject
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.Locale

/**
 * Uploads files from the device one after another while showing how many are done. The listener
 * gets every file back as an attachment: uploaded (isUploaded 1, with its url) or failed
 * (isUploaded 2); cancelling stops the uploads and tells the listener.
 */
class AttachmentUploadDialog(
    context: Context,
    private val paths: ArrayList<String>,
    private val dataManager: DataManager,
    private val listener: AttachmentUploadListener,
    private val cancelableOutside: Boolean = true
) : Dialog(context) {

    /** Screens name the two answers differently; each overrides the names it uses. */
    interface AttachmentUploadListener {
        /**
         * By default onUploaded falls through to onUploadCompleted and then to onUploadComplete,
         * and onCancelled falls through to onUploadCancelled. A screen that overrides any one step
         * of a chain receives the call there.
         */
        fun onUploaded(attachmentsArray: ArrayList<Attachment>) = onUploadCompleted(attachmentsArray)
        fun onCancelled() = onUploadCancelled()
        fun onUploadCompleted(attachmentsArray: ArrayList<Attachment>) = onUploadComplete(attachmentsArray)
        fun onUploadComplete(attachmentsArray: ArrayList<Attachment>) {}
        fun onUploadCancelled() {}
    }

    /**
     * Holds the running upload stream so that a cancel or onStop can dispose it. It stays null
     * until onCreate.
     */
    private var uploads: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_attachment_upload_dialog)
        setCancelable(false)
        setCanceledOnTouchOutside(cancelableOutside)
        // A cancel, such as an outside touch when cancelableOutside is true, stops the uploads and
        // reports a cancel instead of a result.
        setOnCancelListener {
            uploads?.dispose()
            listener.onCancelled()
        }
        val progress = findViewById<TextView>(R.id.tv_upload_progress)
        progress.text = context.getString(R.string.uploading_x_of_y, 0, paths.size)
        // Disposing first keeps a late completion from handing the listener a result after it was
        // told of the cancel.
        findViewById<Button>(R.id.btn_cancel_upload).setOnClickListener {
            uploads?.dispose()
            dismiss()
            listener.onCancelled()
        }
        // Filled on the main thread in path order, and the listener gets this same list with
        // failed entries included.
        val done = ArrayList<Attachment>()
        // concatMapSingle waits for each upload to finish before starting the next, so only one
        // file is read and sent at a time.
        uploads = Observable.fromIterable(paths)
            .concatMapSingle { path -> upload(path).subscribeOn(Schedulers.io()) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                done.add(it)
                progress.text = context.getString(R.string.uploading_x_of_y, done.size, paths.size)
            }, {
                dismiss()
                listener.onUploaded(done)
            }, {
                dismiss()
                listener.onUploaded(done)
            })
    }

    /**
     * fromCallable defers the file read and the encoding to subscription, so they run on the io
     * thread and not when upload is called.
     */
    private fun upload(path: String): io.reactivex.Single<Attachment> {
        val file = File(path)
        val local = Attachment().apply {
            localPath = path
            fileName = file.name
        }
        return io.reactivex.Single.fromCallable {
            JsonObject().apply {
                addProperty("fileName", file.name)
                // Example: photo.JPG is lowercased to jpg and maps to image/jpeg. An extension the
                // map does not know sends application/octet-stream.
                addProperty("mimeType", MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(file.extension.lowercase(Locale.ROOT)) ?: "application/octet-stream")
                addProperty("data", Base64.encodeToString(file.readBytes(), Base64.NO_WRAP))
            }
        }.flatMap { dataManager.api(AttachmentApi::class.java).upload(dataManager.bearer(), it) }
            .map { answer ->
                local.apply {
                    // An answer without a url counts as FAILED even though the call itself
                    // succeeded.
                    url = answer.data?.url ?: ""
                    id = answer.data?.id
                    isUploaded = if (url.isEmpty()) FAILED else UPLOADED
                }
            }
            .onErrorReturn { local.apply { isUploaded = FAILED } }
    }

    /**
     * Stopping the dialog ends any uploads still running, and the listener is not called then.
     */
    override fun onStop() {
        super.onStop()
        uploads?.dispose()
    }

    companion object {
        /**
         * The values upload writes into Attachment.isUploaded.
         */
        const val UPLOADED = 1
        const val FAILED = 2
    }
}
