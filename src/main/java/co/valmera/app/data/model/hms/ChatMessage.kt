/*
 * Immutable chat entry holding the sender name, send time, message text and the isSentByMe flag.
 */
package co.valmera.app.data.model.hms

import java.util.Date

data class ChatMessage(
    val senderName: String,
    val time: Date,
    val message: String,
    val isSentByMe: Boolean,
)
