package co.valmera.app.ui.common.extensions

import android.view.View
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

/* Value and view shorthands: present-text checks, the renewal count and invisibility. */

/** True for text with something in it other than blanks or the word "null". */
@OptIn(ExperimentalContracts::class)
fun String?.isNotEmptyValue(): Boolean {
    contract { returns(true) implies (this@isNotEmptyValue != null) }
    return !this.isNullOrBlank() && !this.trim().equals("null", ignoreCase = true)
}

@OptIn(ExperimentalContracts::class)
fun String?.isNotNullOrEmpty(): Boolean {
    contract { returns(true) implies (this@isNotNullOrEmpty != null) }
    return !this.isNullOrEmpty()
}

@OptIn(ExperimentalContracts::class)
fun <T> Collection<T>?.isNotNullOrEmpty(): Boolean {
    contract { returns(true) implies (this@isNotNullOrEmpty != null) }
    return !this.isNullOrEmpty()
}

/** True once a subscription has been renewed at least once (a renewal count above zero). */
fun Int?.isRenewed(): Boolean = this != null && this > 0

/** Hides the view but keeps its space in the layout. */
fun View.invisible() {
    visibility = View.INVISIBLE
}
