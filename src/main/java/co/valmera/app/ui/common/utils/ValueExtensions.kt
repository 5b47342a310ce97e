package co.valmera.app.ui.common.utils

import android.view.View
import co.valmera.app.utils.AppConstants
import java.util.Locale
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

/*
 * Receiver forms of the value checks the screens use (flag.isTrue(), text.isEmail()). The
 * backend's flags are 1 for yes, 0 for no and -1 for not set; ids and amounts use -1 for none.
 */

private val YES = AppConstants.YesNo.YES.value

// ---- visibility ----

/** VISIBLE when true, GONE when false or null. */
fun Boolean?.toVisibility(): Int = if (this == true) View.VISIBLE else View.GONE

// ---- flags ----

fun Int?.isTrue(): Boolean = this == YES

fun Boolean?.isTrue(): Boolean = this == true

fun Int?.isEnabled(): Boolean = this == YES

fun Boolean?.isEnabled(): Boolean = this == true

/** True unless the flag is 1: 0, -1 and null all count as disabled. */
fun Int?.isDisabled(): Boolean = this != YES

fun Int?.isFlagSet(): Boolean = this == YES

fun Int?.toBoolean(): Boolean = this == YES

fun Boolean.toInt(): Int = if (this) 1 else 0

fun Int?.isSelected(): Boolean = this == YES

fun Int?.isNotSelected(): Boolean = this != YES

// ---- numbers ----

fun Int?.isGreaterThan(limit: Int): Boolean = this != null && this > limit

fun Int?.isAtLeast(limit: Int): Boolean = this != null && this >= limit

/** True for an index or count that is set: zero or more. */
fun Int?.isValid(): Boolean = this != null && this >= 0

/** True for a position or duration that is set: zero or more. */
fun Long?.isValid(): Boolean = this != null && this >= 0L

fun Int?.isNullOrZero(): Boolean = this == null || this == 0

/** True for an amount or id that is set: not null and not -1. */
fun Long?.isSet(): Boolean = this != null && this != -1L

fun Int?.isSet(): Boolean = this != null && this != -1

/** True for an id that is set: a positive number. */
fun Int?.isValidId(): Boolean = this != null && this > 0

fun Int?.isValidEntityId(): Boolean = this != null && this > 0

fun Int?.isInvalidEntityId(): Boolean = !isValidEntityId()

/** Milliseconds as a clock: 65000 gives "01:05", 3725000 gives "1:02:05"; negative counts as zero. */
fun Long.formatDuration(): String {
    val totalSeconds = coerceAtLeast(0L) / 1000
    val hours = totalSeconds / 3600
    val minutes = totalSeconds % 3600 / 60
    val seconds = totalSeconds % 60
    return if (hours > 0) String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds)
    else String.format(Locale.ROOT, "%02d:%02d", minutes, seconds)
}

// ---- presence ----

@OptIn(ExperimentalContracts::class)
fun Any?.isNotNull(): Boolean {
    contract { returns(true) implies (this@isNotNull != null) }
    return this != null
}

/** True for text that is there and not empty. */
@OptIn(ExperimentalContracts::class)
fun String?.isNotNullAndEmpty(): Boolean {
    contract { returns(true) implies (this@isNotNullAndEmpty != null) }
    return !this.isNullOrEmpty()
}

@OptIn(ExperimentalContracts::class)
fun String?.isNotNullAndNotEmpty(): Boolean {
    contract { returns(true) implies (this@isNotNullAndNotEmpty != null) }
    return !this.isNullOrEmpty()
}

// ---- text ----

/** True for text other than blanks. */
@OptIn(ExperimentalContracts::class)
fun String?.isValid(): Boolean {
    contract { returns(true) implies (this@isValid != null) }
    return !this.isNullOrBlank()
}

/** True for text with something other than blanks in it. */
@OptIn(ExperimentalContracts::class)
fun String?.hasText(): Boolean {
    contract { returns(true) implies (this@hasText != null) }
    return !this.isNullOrBlank()
}

/** True for text made only of digits, at least one. */
fun String?.isNumeric(): Boolean = !this.isNullOrEmpty() && this.all { it in '0'..'9' }

fun String?.isEmail(): Boolean = Validation.isEmail(this)

/** A phone number: 7 to 15 digits after an optional "+"; spaces, dashes and brackets are allowed. */
fun String?.isValidMobile(): Boolean = Validation.isMobile(this)

/** Matches the org's mobile pattern (separators removed); with no pattern, the general phone check. */
fun String?.matchesMobileRegex(regex: Regex?): Boolean = Validation.isMobile(this, regex)
