package co.valmera.app.ui.attachment.download

/** A screen showing a folder (container) of course content, whose attachments download through PdfDownloadListener. */
interface ContentHost {
    val presenter: ContentDownloadPresenter

    /** The id of the folder whose content is shown. */
    fun getContainerId(): Int
}
