/*
 * Chooses what the live session activity shows next when one of its snackbars is dismissed.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.R
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar

class SnackbarCallback(private val activity: LiveSessionActivity) :
    BaseTransientBottomBar.BaseCallback<Snackbar>() {
    override fun onDismissed(transientBottomBar: Snackbar, event: Int) {
        super.onDismissed(transientBottomBar, event)
        // This dismissal is ignored when another snackbar replaced this one, so no follow-up
        // message competes with the new snackbar.
        if (event != DISMISS_EVENT_CONSECUTIVE) {
            if (
                activity.isStreamPaused &&
                    !activity.mLiveSessionViewModel.isNetworkAvailable()
            ) {
                // A paused stream with no network takes priority over the muted-mic notice.
                activity.showStatusMessage(activity.getString(R.string.no_internet_error))
            } else if (
                activity.mLiveSessionViewModel.isTutorMicMuted() &&
                    activity.lastMessage != activity.getString(R.string.tutor_muted_mic) &&
                    activity.snackbar?.isShown == false &&
                    activity.isTutorSession
            ) {
                // The muted-mic notice is posted only for tutor sessions, when it was not already
                // the last message and no snackbar is showing, so it is not repeated.
                activity.updateProgress(activity.getString(R.string.tutor_muted_mic), -2, 108)
            }
        }
    }

    override fun onShown(transientBottomBar: Snackbar) {
        super.onShown(transientBottomBar)
    }
}
