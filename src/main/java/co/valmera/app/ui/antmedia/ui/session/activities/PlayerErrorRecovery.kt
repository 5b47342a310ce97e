/*
 * Restarts the activity's player: next item, default position, then prepare again.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

class PlayerErrorRecovery(private val activity: LiveSessionActivity) : () -> Unit {
    override fun invoke() {
        activity.simpleExoplayer.next()
        activity.simpleExoplayer.seekToDefaultPosition()
        activity.simpleExoplayer.prepare()
    }
}
