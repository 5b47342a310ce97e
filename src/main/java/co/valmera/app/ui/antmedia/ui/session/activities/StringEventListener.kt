package co.valmera.app.ui.antmedia.ui.session.activities

import m.a.a.e.b_2

/**
 * Listener that ignores both string callbacks.
 */
class StringEventListener : b_2 {
    /**
     * Both callbacks discard the event string and do nothing.
     */
    override fun a(event: String) = Unit
    override fun b(event: String) = Unit
}
