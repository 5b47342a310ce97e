package co.valmera.app.ui.attachment.download

import android.net.Uri
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.data.offline.OfflineContentStore
import co.valmera.app.data.offline.model.ContentItem
import co.valmera.app.ui.common.offline.helper.MediaHelper
import co.valmera.app.utils.AppConstants
import java.io.File
import javax.inject.Inject

/** Keeps a downloaded attachment among the offline downloads, as a document at the file it was saved to, and a video being downloaded. */
class ContentDownloadPresenter @Inject constructor(private val store: OfflineContentStore) {

    fun onContentDownloaded(model: ContentBaseModel, containerId: Int, downloadFilePath: String) {
        val file = File(downloadFilePath)
        store.save(ContentItem().apply {
            id = "document-${model.id}"
            contentId = model.id
            title = model.name ?: file.name
            description = model.description
            type = AppConstants.ContentType.DOCUMENT.value.toString()
            url = model.url ?: ""
            filePath = downloadFilePath
            extension = file.extension
            courseId = (model.courseId ?: containerId).toString()
            size = file.length()
        })
    }

    /** Starts the player's download of the video at its playable address, the offline downloads' key for it. */
    fun onVideoDownloadStarted(model: ContentBaseModel, containerId: Int, playableUrl: String, mediaHelper: MediaHelper) {
        val courseId = model.courseId ?: containerId
        mediaHelper.playMedia(null, model.name, Uri.parse(playableUrl), ".m3u8", null, false, model.host ?: 0, "video-${model.id}", courseId,
            AppConstants.ContentType.VIDEO.value)
        store.save(ContentItem().apply {
            id = "video-${model.id}"
            contentId = model.id
            title = model.name.orEmpty()
            type = AppConstants.ContentType.VIDEO.value.toString()
            url = playableUrl
            extension = "m3u8"
            this.courseId = courseId.toString()
            host = (model.host ?: 0).toString()
        })
    }
}
