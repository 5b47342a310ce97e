package co.valmera.app.ui.common.notifications.create

import co.valmera.app.data.model.sms.SmsCountDetailModel

/** The compose-notification screen as its presenter sees it. */
interface CreateNotificationView {

    fun showLoading()

    fun hideLoading()

    /** A failed call's message; null shows the generic one. */
    fun showErrorMessage(message: String?)

    fun onSmsCountLoaded(smsCountDetail: SmsCountDetailModel?)

    /** The notification was stored. */
    fun onSuccess()
}
