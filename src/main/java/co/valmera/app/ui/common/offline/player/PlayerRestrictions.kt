package co.valmera.app.ui.common.offline.player

import android.content.Context
import android.hardware.display.DisplayManager
import android.view.Display
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import co.valmera.app.R
import co.valmera.app.ui.common.utils.dialog.ConfirmDialogFragment

// The players' screen-recording and screen-cast guards. Their windows are FLAG_SECURE; on top of
// that, nothing plays while the screen is recorded or mirrored onto a private (virtual) display,
// and a cast (presentation) display stops playback when the organisation restricts casting.

private const val TAG_SCREEN_RESTRICTION = "screen_restriction"
private const val TAG_SCREEN_CAST_RESTRICTION = "screen_cast_restriction"

/** Whether a display other than the device's own shows the screen without being a cast display: a recorder or a mirror. */
fun Context.isScreenRestricted(): Boolean {
    val displays = (getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager)?.displays ?: return false
    return displays.any { it.displayId != Display.DEFAULT_DISPLAY && it.flags and Display.FLAG_PRESENTATION == 0 }
}

fun FragmentActivity.showScreenRestriction() =
    showRestriction(TAG_SCREEN_RESTRICTION, R.string.video_restriction_title, R.string.video_restriction_text)

fun FragmentActivity.hideScreenRestriction() = hideRestriction(TAG_SCREEN_RESTRICTION)

fun FragmentActivity.showScreenCastRestriction() =
    showRestriction(TAG_SCREEN_CAST_RESTRICTION, R.string.screen_cast_restriction_title, R.string.screen_cast_restriction_text)

fun FragmentActivity.hideScreenCastRestriction() = hideRestriction(TAG_SCREEN_CAST_RESTRICTION)

/** A notice that stays until the restriction is lifted (the player hides it on resume then). */
private fun FragmentActivity.showRestriction(tag: String, title: Int, text: Int) {
    val manager = supportFragmentManager
    if (manager.findFragmentByTag(tag) != null || manager.isStateSaved) return
    ConfirmDialogFragment.newInstance("", getString(R.string.ok), getString(title), getString(text)).apply {
        isCancelable = false
    }.show(manager, tag)
}

private fun FragmentActivity.hideRestriction(tag: String) {
    (supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dismissAllowingStateLoss()
}
