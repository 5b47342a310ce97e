/*
 * Mutable pinned chat text, message ID and timestamp string, each defaulting to null.
 */
package co.valmera.app.data.model.hms

data class PinnedChatData(
    var pinnedChatMessage: String? = null,
    var messageId: String? = null,
    var timeStamp: String? = null
)
