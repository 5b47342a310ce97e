/*
 * Reports on one download, keyed by id and url: onProgress gives byte counts and a percent, and
 * each other method names a way it ended.
 */
package co.valmera.app.ui.common.utils.download

/** Hears how a file's download goes. */
interface AttachmentDownloadListener {
    fun onProgress(id: Int, url: String, total: Long, downloaded: Long, percent: Int)
    fun onFailure(id: Int, url: String, error: String?)
    fun onCancelled(id: Int, url: String, filePath: String?)
    fun onComplete(id: Int, url: String, filePath: String?)
}
