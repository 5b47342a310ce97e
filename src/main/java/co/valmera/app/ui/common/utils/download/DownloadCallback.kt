package co.valmera.app.ui.common.utils.download

/** The outcome of a file download. */
interface DownloadCallback {
    fun onDownloadSuccess(downloadFilePath: String)
    fun onDownloadFailed(errorMessage: String)
    fun onError(errorMessage: String)
}
