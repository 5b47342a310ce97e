package co.valmera.app.ui.attachment.download

import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.data.offline.OfflineContentStore
import co.valmera.app.data.offline.model.ContentItem
import co.valmera.app.utils.AppConstants
import java.io.File
import javax.inject.Inject

/** Keeps a downloaded attachment among the offline downloads, as a document at the file it was saved to. */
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
}
