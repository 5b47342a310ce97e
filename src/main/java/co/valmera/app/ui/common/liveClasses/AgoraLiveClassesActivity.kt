package co.valmera.app.ui.common.liveClasses

import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.dialog.ConfirmDialogFragment
import co.valmera.app.ui.common.utils.callbacks.ConfirmCallback

open class AgoraLiveClassesActivity : BaseActivity() {

    /**
     * Confirming closes both the activity and the dialog. Cancelling closes only the dialog and
     * leaves the activity open.
     */
    class DismissCallback(private val dialog: ConfirmDialogFragment, private val activity: AgoraLiveClassesActivity) : ConfirmCallback {

        override fun onConfirm() {
            activity.finish()
            dialog.dismiss()
        }

        override fun onCancel() {
            dialog.dismiss()
        }

    }

}
