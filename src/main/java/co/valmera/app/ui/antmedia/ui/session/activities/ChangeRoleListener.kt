/*
 * Receives the result of an HMS role change to student. Errors are only logged; success passes the
 * captured participants, if any, to the view model before logging.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.data.model.antmedia.RoomParticipants
import co.valmera.app.utils.Logger
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener

class ChangeRoleListener(
    private val participants: RoomParticipants?,
    private val activity: LiveSessionActivity
) : HMSActionResultListener {
    override fun onError(error: HMSException) {
        Logger.i("@@LiveSessionActivity", "changeRole to student: onError: ${error.description}")
    }

    override fun onSuccess() {
        // Null participants leave the view model's participants untouched.
        if (participants != null)
            activity.mLiveSessionViewModel.setParticipants(participants)
        Logger.d("@@LiveSessionActivity", "changeRole to student: onSuccess:")
    }
}
