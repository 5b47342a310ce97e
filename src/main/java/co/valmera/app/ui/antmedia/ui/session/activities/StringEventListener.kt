package co.valmera.app.ui.antmedia.ui.session.activities

import me.toptas.fancyshowcase.listener.DismissListener

/**
 * Listener that ignores both string callbacks.
 */
class StringEventListener : DismissListener {
    /**
     * Both callbacks discard the event string and do nothing.
     */
    override fun a(event: String) = Unit
    override fun b(event: String) = Unit
}
