package co.valmera.app.data.model.antmedia

/** A poll's results as the room's metadata carries them. */
data class PollResultDataHMS(
    val pollId: String? = null,
    val options: List<PollResultData> = emptyList()
)
