package co.valmera.app.ui.antmedia.ui.session.player

import com.google.android.exoplayer2.ExoPlayer

/**
 * The player of a live session's stream, shared by the session's screens: a screen attaches its
 * ExoPlayer, the others stop or pause it, and the ended flag tells them the session is over.
 */
class LivePlayer private constructor() {

    private var player: ExoPlayer? = null
    private var sessionEnded = false

    fun attach(exoPlayer: ExoPlayer) {
        player = exoPlayer
        sessionEnded = false
    }

    /** Forgets the player (its screen releases it). */
    fun detach() {
        player = null
    }

    fun isInitialized(): Boolean = player != null

    fun stop() {
        player?.stop()
    }

    fun pause() {
        player?.pause()
    }

    fun setSessionEnded(ended: Boolean) {
        sessionEnded = ended
        if (ended) player?.playWhenReady = false
    }

    fun isSessionEnded(): Boolean = sessionEnded

    companion object {
        private val instance = LivePlayer()

        @JvmStatic
        fun getInstance(): LivePlayer = instance
    }
}
