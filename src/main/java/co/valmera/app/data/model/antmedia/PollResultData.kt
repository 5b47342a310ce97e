package co.valmera.app.data.model.antmedia

/** One option's result in a live-session poll. */
data class PollResultData(
    val index: String? = null,
    val percent: Float = 0F,
    val selection: Int = 0
)
