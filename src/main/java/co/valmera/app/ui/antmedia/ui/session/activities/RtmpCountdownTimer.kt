package co.valmera.app.ui.antmedia.ui.session.activities

import android.os.CountDownTimer
import co.valmera.app.utils.Logger

/**
 * Counts down a running poll's time (millis) in one-second steps; when it is up the poll is no
 * longer active, so answers stop.
 */
class RtmpCountdownTimer(
    millis: Long,
    private val activity: LiveSessionActivity
) : CountDownTimer(millis, 1000L) {

    /** The ms left, as of the last tick. */
    var remainingMillis: Long = millis
        private set

    override fun onTick(millisUntilFinished: Long) {
        remainingMillis = millisUntilFinished
    }

    override fun onFinish() {
        remainingMillis = 0L
        Logger.d("@@LiveSessionActivity", "poll timer finished")
        activity.getPollRepository().setPollActive(false)
    }
}
