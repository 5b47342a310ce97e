/*
 * fetchCaretakers sends the request with the current bearer token and passes it, with
 * caretakersLiveData, to the base class's into. The activity reads the loading, success and error
 * states from that LiveData.
 */
package co.valmera.app.ui.tutor.feemanagement.settings.caretaker

import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.tutor.enquiry.create.Assignee
import co.valmera.app.ui.tutor.enquiry.list.EnquiryApi

/** The caretakers who may see the tutor's enquiries. */
class CaretakerSettingsViewModel(dataManager: DataManager) : BaseViewModel(dataManager) {

    val caretakersLiveData = MutableLiveData<Resource<Assignee.AssigneesModel>>()

    fun fetchCaretakers() {
        dataManager.api(EnquiryApi::class.java).caretakers(dataManager.bearer()).into(caretakersLiveData)
    }
}
