package co.valmera.app.data.model.antmedia

/** A poll the tutor created in a live session, as it travels in the room's messages. */
data class CreatedPollData(
    val pollId: String? = null,
    val sessionId: String? = null,
    val question: String? = null,
    val duration: Int? = null,
    val optionList: ArrayList<OptionData>? = null,
    val data: String? = null
)
