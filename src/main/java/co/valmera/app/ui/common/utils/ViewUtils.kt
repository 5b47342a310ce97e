package co.valmera.app.ui.common.utils

import android.view.View
import android.webkit.WebView
import co.valmera.app.utils.AppConstants
import org.json.JSONException
import org.json.JSONObject
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * Small checks and view helpers the screens share: visibility from a condition, the backend's
 * 1/0 flags read as booleans, text and number checks, and input validation.
 */
object ViewUtils {

    private val YES = AppConstants.YesNo.YES.value

    private val DOCUMENT_EXTENSIONS = setOf("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt", "rtf", "odt", "csv")

    // ---- visibility ----

    /** VISIBLE when true, GONE when false or null. */
    @JvmStatic
    fun toVisibility(show: Boolean?): Int = if (show == true) View.VISIBLE else View.GONE

    @JvmStatic
    fun getVisibility(show: Boolean?): Int = toVisibility(show)

    @JvmStatic
    fun show(view: View?) {
        view?.visibility = View.VISIBLE
    }

    @JvmStatic
    fun hide(view: View?) {
        view?.visibility = View.GONE
    }

    @JvmStatic
    fun isVisible(view: View?): Boolean = view?.visibility == View.VISIBLE

    /** Redraws a web view whose page just finished loading. */
    @JvmStatic
    fun refresh(webView: WebView?) {
        webView ?: return
        webView.invalidate()
        webView.requestLayout()
    }

    // ---- flags: the backend sends 1 for yes ----

    @JvmStatic
    fun isTrue(flag: Int?): Boolean = flag == YES

    @JvmStatic
    fun isTrue(flag: Boolean?): Boolean = flag == true

    @JvmStatic
    fun isYes(flag: Int?): Boolean = flag == YES

    @JvmStatic
    fun isEnabled(flag: Int?): Boolean = flag == YES

    @JvmStatic
    fun isEnabled(flag: Boolean?): Boolean = flag == true

    @JvmStatic
    fun isFlagSet(flag: Int?): Boolean = flag == YES

    @JvmStatic
    fun toBoolean(flag: Int?): Boolean = flag == YES

    @JvmStatic
    fun toBoolean(flag: Boolean?): Boolean = flag == true

    /** True for a positive number, so both a 1 flag and a set id (installmentId 12) count as true. */
    @JvmStatic
    fun asBoolean(value: Int?): Boolean = value != null && value > 0

    @JvmStatic
    fun asBoolean(value: Long?): Boolean = value != null && value > 0

    @JvmStatic
    fun asBoolean(value: Boolean?): Boolean = value == true

    /** "1" and "true" (any case) count as true. */
    @JvmStatic
    fun asBoolean(value: String?): Boolean =
        value?.trim()?.let { it == "1" || it.equals("true", ignoreCase = true) } == true

    @JvmStatic
    fun isInternational(flag: Int?): Boolean = flag == YES

    @JvmStatic
    fun isSecureEnabled(flag: Int?): Boolean = flag == YES

    @JvmStatic
    fun isPremiumFlag(flag: Int?): Boolean = flag == YES

    @JvmStatic
    fun isPremiumFlag(flag: Boolean?): Boolean = flag == true

    /** True when the person signed up themselves (signedUpType 1); their contact details are then theirs to change. */
    @JvmStatic
    fun isSignedUp(signedUpType: Int?): Boolean = signedUpType == YES

    /** True when the contact details may be edited here: the person has not signed up themselves. */
    @JvmStatic
    fun isEditable(signedUpType: Int?): Boolean = !isSignedUp(signedUpType)

    /** A layout type of 1 asks for a grid. */
    @JvmStatic
    fun isGridLayout(layoutType: Int?): Boolean = layoutType == YES

    @JvmStatic
    fun isGridLayout(layoutType: String?): Boolean = layoutType?.trim().equals("grid", ignoreCase = true)

    // ---- text ----

    @JvmStatic
    fun isNotEmpty(text: String?): Boolean = !text.isNullOrEmpty()

    @JvmStatic
    fun isNullOrEmpty(text: String?): Boolean = text.isNullOrEmpty()

    @JvmStatic
    fun isNotNullOrEmpty(text: String?): Boolean = !text.isNullOrEmpty()

    @JvmStatic
    fun isNotNullAndNotEmpty(text: String?): Boolean = !text.isNullOrEmpty()

    /** True for text with something other than blanks in it. */
    @JvmStatic
    fun hasText(text: String?): Boolean = !text.isNullOrBlank()

    @JvmStatic
    fun isEmptyText(text: String?): Boolean = text.isNullOrBlank()

    /** True for text other than blanks and the word "null". */
    @JvmStatic
    fun hasValue(text: String?): Boolean = !text.isNullOrBlank() && !text.trim().equals("null", ignoreCase = true)

    /** True for a number other than zero. */
    @JvmStatic
    fun hasValue(number: Number?): Boolean = number != null && number.toDouble() != 0.0

    /** True for text other than blanks. */
    @JvmStatic
    fun isValid(text: String?): Boolean = !text.isNullOrBlank()

    // ---- numbers ----

    /** True for an index or count that is set: zero or more (-1 and null mean none). */
    @JvmStatic
    fun isValid(number: Int?): Boolean = number != null && number >= 0

    @JvmStatic
    fun isEqual(first: Int?, second: Int?): Boolean = first == second

    @JvmStatic
    fun isAboveEq(value: Int?, limit: Int): Boolean = value != null && value >= limit

    @JvmStatic
    fun isGreaterThan(value: Int?, limit: Int): Boolean = value != null && value > limit

    @JvmStatic
    fun isLimitReached(count: Int, limit: Int): Boolean = count >= limit

    @JvmStatic
    fun countOf(items: Collection<*>?): Int = items?.size ?: 0

    @JvmStatic
    fun countOf(items: Map<*, *>?): Int = items?.size ?: 0

    // ---- input ----

    @JvmStatic
    fun isValidEmail(text: String?): Boolean = Validation.isEmail(text)

    /** A phone number, checked against the org's mobile pattern when there is one (see Validation.isMobile). */
    @JvmStatic
    @JvmOverloads
    fun isValidMobile(text: String?, regex: Regex? = null): Boolean = Validation.isMobile(text, regex)

    /** An id a live-session peer carries: not blank, not "null", and not 0 or a negative number. */
    @JvmStatic
    fun isValidCustomerId(id: String?): Boolean {
        val text = id?.trim()
        if (text.isNullOrEmpty() || text.equals("null", ignoreCase = true)) return false
        val number = text.toLongOrNull()
        return number == null || number > 0
    }

    /**
     * True when a live-session peer's metadata JSON marks a tutor: a "role" or "userRole" of
     * "tutor"/"teacher"/"host", a true "isTutor", or a "userType" of the tutor's number.
     */
    @JvmStatic
    fun isTutorMetadata(metadata: String?): Boolean {
        if (metadata.isNullOrBlank()) return false
        return try {
            val json = JSONObject(metadata)
            val role = json.optString("role", json.optString("userRole", "")).trim().lowercase(Locale.ROOT)
            role in setOf("tutor", "teacher", "host") ||
                json.optBoolean("isTutor", false) ||
                json.optInt("userType", -1) == AppConstants.UserType.TUTOR.value
        } catch (e: JSONException) {
            false
        }
    }

    /** True for a file extension (with or without the dot) of a document the PDF or office viewers open. */
    @JvmStatic
    fun isDocument(extension: String?): Boolean =
        extension?.trim()?.removePrefix(".")?.lowercase(Locale.ROOT) in DOCUMENT_EXTENSIONS

    /**
     * True when the currency's symbol is written after the amount ("100 €" rather than "€100"),
     * as a locale that uses the currency formats it. An unknown code counts as written before.
     */
    @JvmStatic
    fun isCurrencyPostfix(currencyCode: String?): Boolean {
        val code = currencyCode?.trim()?.uppercase(Locale.ROOT)?.takeIf { it.length == 3 } ?: return false
        val currency = try {
            Currency.getInstance(code)
        } catch (e: IllegalArgumentException) {
            return false
        }
        val locale = Locale.getAvailableLocales().firstOrNull { locale ->
            locale.country.isNotEmpty() && runCatching { Currency.getInstance(locale) }.getOrNull() == currency
        } ?: Locale.getDefault()
        val format = NumberFormat.getCurrencyInstance(locale).apply { this.currency = currency }
        val text = format.format(1)
        val firstDigit = text.indexOfFirst { it.isDigit() }
        if (firstDigit < 0) return false
        return text.substring(0, firstDigit).isBlank()
    }
}
