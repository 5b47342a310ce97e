package co.valmera.app.ui.common.recommendcourse

import co.valmera.app.utils.ShareHelper

// Members the cart screen calls on shared classes that do not have them.

/** An amount in hundredths, given as text, in rupees ("299900" gives "₹2,999"). */
fun ShareHelper.formatPrice(value: String?): String =
    "₹" + formatValue(value?.toBigDecimalOrNull()?.movePointLeft(2)?.toPlainString() ?: value)
