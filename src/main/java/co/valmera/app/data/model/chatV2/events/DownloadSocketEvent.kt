package co.valmera.app.data.model.chatV2.events

/** A downloaded item's new state (ContentItem.downloadState) while it downloads. */
class DownloadSocketEvent(private val id: String?, private val status: Int) : BaseSocketEvent() {
    fun getId(): String? = id
    fun getStatus(): Int = status
}
