package co.valmera.app.data.model.antmedia

/** One option of a live-session poll, with the share of answers it got. */
data class OptionData(
    var index: String? = null,
    var text: String = "",
    var isSelected: Boolean = false,
    var percent: Float = 0F,
    var selection: Int = 0
) {
    /** The option's label in a result list ("A.", "B."...), set by the room screen. */
    var name: String? = null
}
