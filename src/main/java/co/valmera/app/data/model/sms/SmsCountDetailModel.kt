package co.valmera.app.data.model.sms

import co.valmera.app.data.model.base.BaseResponseModel

/** How many SMS a text takes (smsLength), how full its last one is in percent, and notes on the balance. */
class SmsCountDetailModel {
    var smsLength: Int = 0
    var smsPercentage: Int = 0
    var infoMessageList: ArrayList<String>? = null

    class Response : BaseResponseModel() {
        var data: SmsCountDetailModel? = null
    }
}
