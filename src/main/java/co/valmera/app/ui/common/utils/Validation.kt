package co.valmera.app.ui.common.utils

/** The patterns the app checks login ids and other user input against. */
object Validation {

    /** The same address shape as android.util.Patterns.EMAIL_ADDRESS. */
    @JvmField
    val EMAIL: Regex = Regex(
        "[a-zA-Z0-9+._%\\-]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+"
    )

    /** A phone number: an optional "+" and 7 to 15 digits (the E.164 limits). */
    @JvmField
    val MOBILE: Regex = Regex("\\+?[0-9]{7,15}")

    /** Spaces, dashes, dots and brackets people type inside phone numbers. */
    private val PHONE_SEPARATORS = Regex("[\\s\\-().]")

    @JvmStatic
    fun isEmail(text: String?): Boolean = text != null && EMAIL.matches(text.trim())

    /** The number without the separators people type in it: "+91 98765-43210" gives "+919876543210". */
    @JvmStatic
    fun normalizeMobile(text: String?): String = text.orEmpty().trim().replace(PHONE_SEPARATORS, "")

    /**
     * True for a phone number: 7 to 15 digits after an optional "+", separators allowed, not all
     * zeros. With a regex (the org's mobile pattern) the number without separators must match it
     * instead.
     */
    @JvmStatic
    @JvmOverloads
    fun isMobile(text: String?, regex: Regex? = null): Boolean {
        val number = normalizeMobile(text)
        if (number.isEmpty()) return false
        if (regex != null) return regex.matches(number)
        return MOBILE.matches(number) && number.any { it in '1'..'9' }
    }
}
