package co.valmera.app.ui.antmedia.ui.session.activities

import me.toptas.fancyshowcase.listener.DismissListener

/**
 * Listener that ignores both string callbacks.
 */
class StringEventListener : DismissListener {
    /**
     * Both callbacks discard the event string and do nothing.
     */
    override fun onDismiss(event: String) = Unit
    override fun onSkipped(event: String) = Unit
}
