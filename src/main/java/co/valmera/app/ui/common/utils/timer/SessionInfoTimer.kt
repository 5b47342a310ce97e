package co.valmera.app.ui.common.utils.timer

import android.os.CountDownTimer

/**
 * Counts down a live session's time, telling onTick the ms left every intervalMillis and onFinish
 * when the time is up.
 */
class SessionInfoTimer(
    totalMillis: Long,
    intervalMillis: Long,
    private val onTickListener: (Long) -> Unit,
    private val onFinishListener: () -> Unit
) : CountDownTimer(totalMillis, intervalMillis) {

    override fun onTick(millisUntilFinished: Long) = onTickListener(millisUntilFinished)

    override fun onFinish() = onFinishListener()
}
