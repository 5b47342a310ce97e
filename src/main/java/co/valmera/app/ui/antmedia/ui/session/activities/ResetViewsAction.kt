/*
 * A callable action that returns the session screen to the player view by hiding the content image
 * and text, then restoring the activity layout.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.ui.common.utils.hide
import co.valmera.app.ui.common.utils.makeInvisible
import co.valmera.app.ui.common.utils.show

class ResetViewsAction(private val activity: LiveSessionActivity) : () -> Unit {
    override fun invoke() {
        activity.binding?.playerView?.show()
        activity.binding?.content?.imageView?.hide()
        activity.binding?.content?.textView?.makeInvisible()
        activity.restoreLayout()
    }
}
