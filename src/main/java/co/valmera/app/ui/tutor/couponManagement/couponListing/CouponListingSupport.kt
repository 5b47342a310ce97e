package co.valmera.app.ui.tutor.couponManagement.couponListing

import android.content.Context
import android.content.Intent
import androidx.annotation.StringRes
import co.valmera.app.R
import co.valmera.app.data.DataManager
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.ShareHelper

// Members the coupon listing calls on shared classes that do not have them yet (see the report).

/** A message by its string resource. */
fun BaseActivity.showMessage(@StringRes message: Int) = showMessage(getString(message))

/**
 * Whether the org shares coupons as the coupon itself (its code and link, "share coupon") rather
 * than the app's store link ("share"); no org setting turns this off yet.
 */
fun DataManager.getShareMode(): Int = AppConstants.YesNo.YES.value

/**
 * Opens the share sheet with a coupon: its code and link, then the message (the app's store link).
 * A generic share (isGenericShare 1) leaves out the link.
 */
fun ShareHelper.shareCoupon(
    context: Context,
    message: String,
    deeplink: String?,
    couponCode: String?,
    isGenericShare: Int = AppConstants.YesNo.NO.value
) {
    val text = buildString {
        append(context.getString(R.string.use_coupon_code, couponCode.orEmpty()))
        if (isGenericShare != AppConstants.YesNo.YES.value && !deeplink.isNullOrEmpty()) append("\n").append(deeplink)
        append("\n").append(message)
    }
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    context.startActivity(Intent.createChooser(send, context.getString(R.string.share_coupon)))
}
