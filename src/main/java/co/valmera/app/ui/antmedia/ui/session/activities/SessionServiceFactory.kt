/*
 * A function object that returns a new SessionService each time it is invoked.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.ui.antmedia.ui.session.service.SessionService

object SessionServiceFactory : () -> SessionService {
    override fun invoke(): SessionService {
        return SessionService.newInstance()
    }
}
