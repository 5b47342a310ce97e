package co.valmera.app.ui.tutor.couponManagement.couponCreationDiscountType

import androidx.annotation.StringRes
import co.valmera.app.data.DataManager
import co.valmera.app.ui.base.BaseActivity
import java.util.Currency
import java.util.Locale

// Members step 1 calls on shared classes that do not have them yet (see the report).

/** The org's currency symbol; rupees when the org gives none. */
fun DataManager.getCurrencySymbol(): String = organizationDetails?.currencySymbol?.takeIf { it.isNotBlank() } ?: "₹"

/**
 * The ISO code of the org's currency, found from its symbol (of several with that symbol, the org's
 * country's first); null when no currency has that symbol.
 */
fun DataManager.getCurrencyCode(): String? {
    val symbol = getCurrencySymbol()
    if (symbol == "₹") return "INR"
    val countryCurrency = runCatching { Currency.getInstance(Locale("", organizationDetails?.countryCode.orEmpty())) }.getOrNull()
    return Currency.getAvailableCurrencies().sortedByDescending { it == countryCurrency }.firstOrNull { currency ->
        Locale.getAvailableLocales().any { currency.getSymbol(it) == symbol && it.country.isNotEmpty() }
    }?.currencyCode
}

fun BaseActivity.showErrorMessage(@StringRes message: Int) = showErrorMessage(getString(message))

/** A message that a value entered is wrong. */
fun BaseActivity.showError(message: String?) = showErrorMessage(message)
