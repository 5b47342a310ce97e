package co.valmera.app.ui.common.utils

import android.view.View
import co.valmera.app.utils.AppConstants

/*
 * Plain-function forms of the value checks (isTrue(flag) rather than flag.isTrue()); the
 * receiver forms are in ValueExtensions.kt. The backend's flags are 1 for yes.
 */

/** VISIBLE when true, GONE when false or null. */
fun toVisibility(show: Boolean?): Int = if (show == true) View.VISIBLE else View.GONE

fun isTrue(flag: Int?): Boolean = flag == AppConstants.YesNo.YES.value

fun isTrue(flag: Boolean?): Boolean = flag == true

/** True unless the flag is 1: 0, -1 and null all count as false. */
fun isFalse(flag: Int?): Boolean = flag != AppConstants.YesNo.YES.value

fun orFalse(value: Boolean?): Boolean = value ?: false

fun isInternational(flag: Int?): Boolean = flag == AppConstants.YesNo.YES.value

fun isNotEmpty(text: String?): Boolean = !text.isNullOrEmpty()

/** True for text with something other than blanks in it. */
fun hasText(text: String?): Boolean = !text.isNullOrBlank()

/** True for text other than blanks. */
fun isValid(text: String?): Boolean = !text.isNullOrBlank()

/** True for an id that is set: a positive number (0, -1 and null mean none). */
fun isValidId(id: Int?): Boolean = id != null && id > 0

fun isInvalidId(id: Int?): Boolean = !isValidId(id)

/** True for an amount or id that is set: not null and not -1. */
fun isSet(value: Long?): Boolean = value != null && value != -1L

fun isSet(value: Int?): Boolean = value != null && value != -1
