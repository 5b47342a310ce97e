package co.valmera.app.ui.common.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.provider.Settings
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.annotation.StringRes

/* Context and activity shorthands: the device id, toasts and a full-screen loading spinner. */

/** The tag of the spinner showLoader puts over an activity's content. */
const val LOADER_TAG = "co.valmera.app.LOADER"

/** This device's Android id (Settings.Secure.ANDROID_ID); empty when the system gives none. */
@SuppressLint("HardwareIds")
fun Context.getAndroidDeviceId(): String =
    Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty()

/**
 * The same Android id. From Android 14 (API 34) Context has its own getDeviceId() (the virtual
 * device number, an Int), which wins over this extension on a Context receiver; call
 * getAndroidDeviceId() there.
 */
@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
fun Context.getDeviceId(): String = getAndroidDeviceId()

/** A short toast; blank text shows nothing. */
fun Context.showToast(message: String?) {
    if (message.isNullOrBlank()) return
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

fun Context.showToast(@StringRes message: Int) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

/** Covers the activity's content with a spinner that takes the touches until hideLoader; a second call does nothing. */
fun Activity.showLoader() {
    val content = findViewById<ViewGroup>(android.R.id.content) ?: return
    if (content.findViewWithTag<FrameLayout>(LOADER_TAG) != null) return
    val overlay = FrameLayout(this).apply {
        tag = LOADER_TAG
        isClickable = true
        isFocusable = true
        setBackgroundColor(0x33000000)
        addView(
            ProgressBar(context).apply { isIndeterminate = true },
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
        )
    }
    content.addView(overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
}

/** Removes the spinner showLoader added; without one it does nothing. */
fun Activity.hideLoader() {
    val content = findViewById<ViewGroup>(android.R.id.content) ?: return
    content.findViewWithTag<FrameLayout>(LOADER_TAG)?.let { content.removeView(it) }
}

/** True while showLoader's spinner covers the activity. */
fun Activity.isLoaderShown(): Boolean =
    findViewById<ViewGroup>(android.R.id.content)?.findViewWithTag<FrameLayout>(LOADER_TAG) != null
