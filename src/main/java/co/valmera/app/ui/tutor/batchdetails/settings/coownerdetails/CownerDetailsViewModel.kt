/*
 * Builds a JSON body from the name and mobile and posts it through EnquiryApi.addCoowner with the
 * user's bearer token, feeding the call's states into addedLiveData for CownerDetailsActivity to
 * observe.
 */
package co.valmera.app.ui.tutor.batchdetails.settings.coownerdetails

import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.tutor.enquiry.list.EnquiryApi
import com.google.gson.JsonObject

/** Adds a co-owner to the tutor's account. */
class CownerDetailsViewModel(dataManager: DataManager) : BaseViewModel(dataManager) {

    /**
     * Each call to addCoowner reports into this same LiveData, which holds only the latest state.
     */
    val addedLiveData = MutableLiveData<Resource<JsonObject>>()

    fun addCoowner(name: String, mobile: String) {
        val body = JsonObject().apply {
            addProperty("name", name)
            addProperty("mobile", mobile)
        }
        dataManager.api(EnquiryApi::class.java).addCoowner(dataManager.bearer(), body).into(addedLiveData)
    }
}
