package co.valmera.app.utils

import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/** Formats the amounts the screens show; one instance for the app. */
class ShareHelper private constructor() {

    /** A number given as text with grouping and exactly the given decimals ("1234.5", 2 gives "1,234.50"); text that is no number comes back as it is. */
    fun format(value: String?, decimals: Int): String {
        val number = value?.trim()?.toBigDecimalOrNull() ?: return value.orEmpty()
        return pattern(decimals).format(number.setScale(decimals, RoundingMode.HALF_UP))
    }

    /** An amount with two decimals, or none when it is whole ("36.0" gives "36", "35.8" gives "35.80"). */
    fun formatValue(value: String?): String {
        val number = value?.trim()?.toBigDecimalOrNull()?.setScale(2, RoundingMode.HALF_UP) ?: return value.orEmpty()
        return format(value, if (number.stripTrailingZeros().scale() <= 0) 0 else 2)
    }

    private fun pattern(decimals: Int) =
        DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.US)).apply {
            minimumFractionDigits = decimals
            maximumFractionDigits = decimals
        }

    companion object {
        private val INSTANCE = ShareHelper()

        @JvmStatic
        fun getInstance(): ShareHelper = INSTANCE
    }
}
