package co.valmera.app.ui.tutor.composemessage

import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.tutor.enquiry.list.EnquiryApi
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/** Sends an SMS to the enquiries the list picked. */
class CreateMessageViewModel(dataManager: DataManager) : BaseViewModel(dataManager) {

    val sentLiveData = MutableLiveData<Resource<JsonObject>>()

    /** enquiryJson: the list's selection and filters; the answer's data.sent counts the messages sent. */
    fun sendEnquirySms(enquiryJson: String?, message: String) {
        val body = enquiryJson?.let { JsonParser.parseString(it).asJsonObject } ?: JsonObject()
        body.addProperty("message", message)
        dataManager.api(EnquiryApi::class.java).sendSms(dataManager.bearer(), body).into(sentLiveData)
    }
}
