package co.valmera.app.ui.live.session.screen.data.state

/**
 * What is known of the live session the app is in, beyond its screen: the session, its room and
 * the join token the backend gave, the HLS address, and whether the user's hand is raised. The room
 * screen's view model fills it as it joins; leaving the session resets it.
 */
object SessionStore {

    @JvmStatic var liveSessionId: Int = -1
    @JvmStatic var roomId: String? = null
    @JvmStatic var token: String? = null
    @JvmStatic var hlsUrl: String? = null
    @JvmStatic var isHandRaised: Boolean = false

    /** Whether the user is in a session now. */
    @JvmStatic
    fun isInSession(): Boolean = liveSessionId != -1 && token != null

    @JvmStatic
    fun reset() {
        liveSessionId = -1
        roomId = null
        token = null
        hlsUrl = null
        isHandRaised = false
    }
}
