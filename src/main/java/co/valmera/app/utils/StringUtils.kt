package co.valmera.app.utils

import android.content.Context
import android.telephony.TelephonyManager
import java.util.Date
import java.util.Locale

/** Text helpers: emptiness checks, dates and durations as text, notification titles, names lists and phone numbers. */
object StringUtils {

    /** Dialling codes by ISO country, for the countries the app is offered in most. */
    private val DIAL_CODES = mapOf(
        "IN" to "91", "US" to "1", "CA" to "1", "GB" to "44", "AE" to "971", "SA" to "966",
        "QA" to "974", "KW" to "965", "OM" to "968", "BH" to "973", "NP" to "977", "BD" to "880",
        "LK" to "94", "PK" to "92", "AF" to "93", "SG" to "65", "MY" to "60", "ID" to "62",
        "TH" to "66", "PH" to "63", "VN" to "84", "CN" to "86", "HK" to "852", "JP" to "81",
        "KR" to "82", "AU" to "61", "NZ" to "64", "ZA" to "27", "NG" to "234", "KE" to "254",
        "GH" to "233", "EG" to "20", "DE" to "49", "FR" to "33", "IT" to "39", "ES" to "34",
        "NL" to "31", "IE" to "353", "SE" to "46", "CH" to "41", "RU" to "7", "BR" to "55",
        "MX" to "52", "AR" to "54", "TR" to "90", "IL" to "972", "IR" to "98", "MV" to "960",
        "BT" to "975", "MM" to "95"
    )

    /** Used when neither the saved country, the SIM, the network nor the locale names a known one. */
    const val DEFAULT_DIAL_CODE = "91"

    @JvmStatic
    fun hasValue(value: String?): Boolean = !value.isNullOrBlank() && !value.trim().equals("null", true)

    /** True for a number other than zero. */
    @JvmStatic
    fun hasValue(value: Number?): Boolean = value != null && value.toDouble() != 0.0

    @JvmStatic
    fun isTextNotEmpty(text: String?): Boolean = !text.isNullOrBlank()

    /** A duration in seconds as text: 3725 gives "1h 2m 5s", 65 gives "1m 5s", 5 gives "5s". */
    @JvmStatic
    fun formatTime(seconds: Number?, context: Context?): String {
        val total = seconds?.toLong()?.coerceAtLeast(0) ?: 0L
        val hours = total / 3600
        val minutes = total % 3600 / 60
        val secs = total % 60
        return when {
            hours > 0 -> "${hours}h ${minutes}m ${secs}s"
            minutes > 0 -> "${minutes}m ${secs}s"
            else -> "${secs}s"
        }
    }

    /** As formatTime for a number of seconds written as text; text that is not a number is returned as is. */
    @JvmStatic
    fun formatTime(seconds: String?, context: Context?): String {
        val number = seconds?.trim()?.toDoubleOrNull() ?: return seconds.orEmpty()
        return formatTime(number, context)
    }

    /** The current moment in the pattern; a pattern ending in 'Z' is written in UTC. */
    @JvmStatic
    fun getCurrentTimeStamp(pattern: String): String = DateUtils.formatter(pattern).format(Date())

    /** Millis in the pattern; null when there are no millis. */
    @JvmStatic
    fun formatDate(millis: Long?, pattern: String): String? = millis?.let { DateUtils.formatTimeStamp(it, pattern) }

    @JvmStatic
    fun formatTimestamp(millis: Long, pattern: String): String = DateUtils.formatTimeStamp(millis, pattern)

    /** The text read with the pattern, or null when it does not match. */
    @JvmStatic
    fun parseDate(text: String?, pattern: String): Date? = DateUtils.parse(text, pattern)

    /** The title for a notification type: "BATCH_TEST" gives "Batch Test". */
    @JvmStatic
    fun getNotificationTitle(context: Context?, notificationType: String?): String = humanize(notificationType)

    /** A notification's type as shown for editing: the title its sender wrote, as it was written. */
    @JvmStatic
    fun getDisplayText(context: Context?, type: String?): String = type.orEmpty()

    private fun humanize(code: String?): String =
        code.orEmpty().trim().split('_', '-', ' ')
            .filter { it.isNotEmpty() }
            .joinToString(" ") { word ->
                word.lowercase(Locale.getDefault()).replaceFirstChar { it.titlecase(Locale.getDefault()) }
            }

    /**
     * The items' names joined with ", ". An item is used as is when it is text, otherwise its
     * getName() (or its name field) is used, and its toString() when it has neither.
     */
    @JvmStatic
    fun joinNames(items: Collection<*>?): String =
        items.orEmpty().mapNotNull { nameOf(it) }.filter { it.isNotBlank() }.joinToString(", ")

    private fun nameOf(item: Any?): String? {
        if (item == null) return null
        if (item is CharSequence) return item.toString()
        val type = item.javaClass
        runCatching { return type.getMethod("getName").invoke(item)?.toString() }
        runCatching {
            val field = type.getDeclaredField("name")
            field.isAccessible = true
            return field.get(item)?.toString()
        }
        return item.toString()
    }

    /**
     * The mobile number with the dialling code in front, digits only: "98765 43210" with "91"
     * gives "919876543210". A number that already starts with the code and is longer than ten
     * digits, or was written with "+", is kept as it is (without the "+").
     */
    @JvmStatic
    fun getMobileWithCountryCode(mobile: String?, countryCode: String?): String {
        val written = mobile?.trim().orEmpty()
        val digits = written.filter { it.isDigit() }
        val code = countryCode.orEmpty().filter { it.isDigit() }
        if (digits.isEmpty()) return ""
        if (written.startsWith("+") || code.isEmpty()) return digits
        if (digits.startsWith(code) && digits.length > 10) return digits
        return code + digits.trimStart('0')
    }

    /**
     * The dialling code of the user's country, without "+": the country saved for the app
     * (LocalePrefs), else the SIM's or network's country, else the device locale's.
     */
    @JvmStatic
    fun getCountryCode(context: Context): String {
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        val candidates = listOf(
            LocalePrefs(context).getCountry(),
            runCatching { telephony?.simCountryIso }.getOrNull(),
            runCatching { telephony?.networkCountryIso }.getOrNull(),
            Locale.getDefault().country
        )
        return candidates.firstNotNullOfOrNull { iso -> iso?.uppercase(Locale.ROOT)?.let { DIAL_CODES[it] } }
            ?: DEFAULT_DIAL_CODE
    }

    /** The dialling code for an ISO country ("IN" gives "91"), or null for one not in the table. */
    @JvmStatic
    fun dialCodeOf(isoCountry: String?): String? = isoCountry?.uppercase(Locale.ROOT)?.let { DIAL_CODES[it] }
}
