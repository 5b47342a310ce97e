/*
 * Handles the two buttons of the hand-raise dialog for a live session activity. Confirming
 * withdraws the raised hand, shows a notice, clears the raised flag and, while the session is
 * still active, switches back to the player view and resumes playback; cancelling only closes the
 * dialog.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.view.View
import co.valmera.app.R
import co.valmera.app.ui.common.utils.callbacks.ConfirmCallback
import co.valmera.app.ui.common.utils.dialogs.HandRaiseDialog
import co.valmera.app.ui.common.utils.hide
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class HandRaiseDialogListener(
    private val dialog: HandRaiseDialog,
    private val activity: LiveSessionActivity
) : ConfirmCallback {
    override fun onConfirm() {
        activity.withdrawHandRaise()
        activity.binding?.handRaiseImage?.hide()
        activity.showMessageWithIcon(
            activity.getString(R.string.hand_raise_request_has_been_withdrawn),
            R.drawable.ic_new_hand_raise_message
        )
        dialog.dismiss()
        activity.mLiveSessionViewModel.setHandRaised(false)
        if (activity.mLiveSessionViewModel.isSessionActive()) {
            // The view and player changes are launched on the main dispatcher so they run on the
            // UI thread.
            CoroutineScope(Dispatchers.Main).launch {
                activity.binding?.playerView?.visibility = View.VISIBLE
                activity.binding?.surfaceView?.visibility = View.GONE
                activity.simpleExoplayer.playWhenReady = true
            }
        }
        // The hand-raise status is reset from the current status only after the raised flag is
        // cleared, then the UI is redrawn from it.
        activity.mLiveSessionViewModel.setHandRaiseStatus(activity.mLiveSessionViewModel.getCurrentStatus())
        activity.refreshHandRaiseUi()
        dialog.dismiss()
    }

    override fun onCancel() {
        dialog.dismiss()
    }
}
