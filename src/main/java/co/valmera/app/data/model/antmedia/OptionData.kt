package co.valmera.app.data.model.antmedia

/** One option of a live-session poll, with the share of answers it got. */
data class OptionData(
    var index: String? = null,
    var text: String = "",
    var isSelected: Boolean = false,
    var percent: Float = 0F,
    var selection: Int = 0
)
