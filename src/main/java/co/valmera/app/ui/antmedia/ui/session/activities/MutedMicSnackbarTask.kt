/*
 * After refreshing the mic state, it posts the tutor-muted message when the tutor is muted and
 * that text isn't already the last message.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.R

class MutedMicSnackbarTask(private val activity: LiveSessionActivity) : () -> Unit {
    override fun invoke() {
        activity.refreshMicState()
        if (activity.mLiveSessionViewModel.isTutorMuted &&
            activity.lastMessage != activity.getString(R.string.tutor_muted_mic)
        ) {
            // A null snackbar skips this, since null == false is false.
            if (activity.snackbar?.isShown == false) {
                val message = activity.getString(R.string.tutor_muted_mic)
                activity.updateProgress(message, -2, 108)
            }
        }
    }
}
