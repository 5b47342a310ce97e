package co.valmera.app.ui.tutor.smsrecharge

import co.valmera.app.data.model.liveClasses.LiveStreamResponseModel
import co.valmera.app.data.model.sms.SmsDetailsModel.SmsDetailsData

/** The recharge screen as its presenter sees it. */
interface SmsRechargeView {

    fun showLoading()

    fun hideLoading()

    /** A failed call's message; null shows the generic one. */
    fun showErrorMessage(message: String?)

    fun showSmsDetails(smsDetailsModel: SmsDetailsData?)

    fun showLiveStreamData(liveStreamData: LiveStreamResponseModel)

    fun onRechargeSuccess()

    fun onLiveStreamRechargeSuccess()
}
