package co.valmera.app.ui.tutor.grow.posters

import android.content.Context
import android.content.Intent
import android.widget.ImageView
import co.valmera.app.ui.tutor.grow.GrowPermissions
import co.valmera.app.utils.ImageLoader
import co.valmera.app.utils.ShareHelper

// What the poster editor calls that the base screen and the shared helpers do not have.

/** The signed-in tutor's mobile number, which the poster shows by default. */
val EditPosterActivity.userPhone: String get() = viewModel.user().phone

fun EditPosterActivity.hasPermission(permission: String): Boolean = GrowPermissions.granted(this, permission)

fun EditPosterActivity.askPermissions(requestCode: Int, vararg permissions: String) =
    GrowPermissions.request(this, requestCode, *permissions)

fun ShareHelper.Companion.instance(): ShareHelper = ShareHelper.getInstance()

/** Shares text through any app the user picks. */
fun ShareHelper.shareText(text: String, context: Context) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** An image from a URL, with no placeholder. */
fun ImageLoader.loadImage(imageView: ImageView?, url: String?) = loadImage(imageView, url, 0)
