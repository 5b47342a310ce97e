package co.valmera.app.ui.common.videostore.batchdetail

import android.content.Context
import android.content.Intent
import co.valmera.app.data.DataManager
import co.valmera.app.rx.RxBus
import co.valmera.app.ui.common.di.component.AppComponent
import co.valmera.app.utils.ShareHelper

// Members the course screens call on shared classes that do not have them.

/** Sends an event on the app's bus. */
fun AppComponent.post(event: Any) = RxBus.instance.send(event)

fun DataManager.isLoggedIn(): Boolean = isLoggedInSessionValid

/** Courses whose last payment failed, for the next visit to offer help. */
private val failedPayments = HashSet<Int>()

fun DataManager.markPaymentFailed(courseId: Int) {
    failedPayments.add(courseId)
}

/** The largest coupon discount offered on the course last viewed, as JSON; null when none was kept. */
fun DataManager.maxCouponJson(): String? = null

/** Shares text (and a link) to one app, or lets the user pick one when it is not installed. */
fun ShareHelper.shareToApp(context: Context, packageName: String, url: String?, text: String?) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, listOfNotNull(text, url).joinToString("\n"))
    val direct = Intent(send).setPackage(packageName)
    context.startActivity(if (direct.resolveActivity(context.packageManager) != null) direct else Intent.createChooser(send, null))
}

fun ShareHelper.shareMoreApps(context: Context, text: String?) =
    context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null))

fun co.valmera.app.ui.base.BaseActivity.showErrorMessage(@androidx.annotation.StringRes message: Int) = showErrorMessage(getString(message))

/** A message in a dialog the user dismisses with the given button. */
fun co.valmera.app.ui.base.BaseActivity.showAlert(message: String, button: String) {
    androidx.appcompat.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(button, null).show()
}
