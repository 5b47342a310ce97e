package co.valmera.app.ui.common.utils

/** Checks on values read from intents and forms. */
object ValidationUtil {

    /** True when the text has something other than whitespace. */
    @JvmStatic
    fun isNotEmpty(text: CharSequence?): Boolean = !text.isNullOrBlank()
}
