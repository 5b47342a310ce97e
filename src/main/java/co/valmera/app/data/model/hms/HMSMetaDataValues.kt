/*
 * Holds pinned chat data, blocked user IDs and flags. The hr flag starts true, while mic and cam
 * start null, leaving them unset rather than on or off.
 */
package co.valmera.app.data.model.hms

data class HMSMetaDataValues(
    val pinnedChat: PinnedChatData = PinnedChatData(),
    var privateChatStatus: String? = null,
    val blockedUserIds : ArrayList<String> = arrayListOf(),
    var hr: Boolean = true,
    var mic : Boolean? = null,
    var cam : Boolean? = null
)
