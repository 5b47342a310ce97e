package co.valmera.app.ui.antmedia.ui.session.service

import android.os.SystemClock

/** A live session's running time: started when the session starts, stopped when it ends. */
class SessionService private constructor() {

    private var startedAt = 0L
    private var stoppedAt = 0L

    fun start() {
        startedAt = SystemClock.elapsedRealtime()
        stoppedAt = 0L
    }

    fun stop() {
        if (isRunning()) stoppedAt = SystemClock.elapsedRealtime()
    }

    fun isRunning(): Boolean = startedAt != 0L && stoppedAt == 0L

    /** How long the session has run (until it stopped), in ms; 0 before it starts. */
    fun elapsedMillis(): Long = when {
        startedAt == 0L -> 0L
        stoppedAt != 0L -> stoppedAt - startedAt
        else -> SystemClock.elapsedRealtime() - startedAt
    }

    companion object {
        @JvmStatic
        fun newInstance(): SessionService = SessionService()
    }
}
