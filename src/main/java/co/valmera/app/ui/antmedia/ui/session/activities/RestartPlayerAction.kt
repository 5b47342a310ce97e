/*
 * Restarts the activity's player: next item, then default position, then prepare again.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

class RestartPlayerAction(private val activity: LiveSessionActivity) : () -> Unit {
    override fun invoke() {
        // Skip when the player has not been created yet
        if (runCatching { activity.simpleExoplayer }.isSuccess) {
            activity.simpleExoplayer.next()
            activity.simpleExoplayer.seekToDefaultPosition()
            activity.simpleExoplayer.prepare()
        }
    }
}
