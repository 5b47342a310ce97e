/*
 * Reacts to the outcome of a PDF download for one content item and its attachment. Either error
 * callback shows a toast and opens PdfViewerActivity on the attachment's remote URL. Success shows
 * a toast, sets the model's status, passes the saved path to the host's presenter, then opens the
 * local file.
 */
package co.valmera.app.ui.attachment.download

import android.content.Context
import android.content.Intent
import android.widget.Toast
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.ui.common.pdfview.PdfViewerActivity
import co.valmera.app.R
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.ui.common.utils.download.DownloadCallback
import co.valmera.app.utils.FileUtils
import java.io.File

class PdfDownloadListener(
    private val context: Context,
    private val model: ContentBaseModel,
    private val host: ContentHost,
    private val attachment: Attachment
) : DownloadCallback {

    /**
     * Delegates so both error callbacks share one toast and the same remote-URL fallback.
     */
    override fun onError(errorMessage: String) {
        onDownloadFailed(errorMessage)
    }

    override fun onDownloadFailed(errorMessage: String) {
        Toast.makeText(context, context.getString(R.string.downloading_failed_try_again), Toast.LENGTH_SHORT)
            .show()
        // Fall back to viewing the document from its remote URL
        context.startActivity(Intent(context, PdfViewerActivity::class.java).apply {
            putExtra("PARAM_DOC_URL", attachment.url)
        })
    }

    override fun onDownloadSuccess(downloadFilePath: String) {
        Toast.makeText(context, context.getString(R.string.file_successfully_downloaded_msg), Toast.LENGTH_SHORT)
            .show()
        // Set before the presenter call, so the model it receives already carries status 3.
        model.status = 3
        host.presenter.onContentDownloaded(model, host.getContainerId(), downloadFilePath)
        // Chooses the in-app viewer, with name and description, or FileUtils for the saved file.
        if (ViewUtils.isEnabled(model.isAllowOutSideAppPdfDownload)) {
            val intents = Intent(context, PdfViewerActivity::class.java).apply {
                putExtra("PARAM_DOC_NAME", model.name)
                putExtra("PARAM_DOC_DESCRIPTION", model.description)
                putExtra("PARAM_DOC_FILE", downloadFilePath)
            }
            context.startActivity(intents)

        } else {
            FileUtils.openFile(context, File(downloadFilePath))

        }
    }
}
