/*
 * Resumes screen-share playback when invoked, but only while the activity is neither transitioning
 * nor reconnecting.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

class ResumePlaybackAction(private val activity: LiveSessionActivity) : () -> Unit {
    override fun invoke() {
        if (!activity.isTransitioning && !activity.isReconnecting) {
            activity.isSharingScreen = true
            activity.resumePlayer()
        }
    }
}
