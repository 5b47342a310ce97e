/*
 * Sends the user's rating and comment to the backend and posts the result to submitLiveData, which
 * FeedbackActivity observes.
 */
package co.valmera.app.ui.common.chatV2

import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.common.homeshell.HomeShellApi
import com.google.gson.JsonObject

/** Sends the user's rating of the app (1 to 5) and comment. */
class FeedbackViewModel(dataManager: DataManager) : BaseViewModel(dataManager) {

    val submitLiveData = MutableLiveData<Resource<JsonObject>>()

    fun submit(rating: Int, comment: String) {
        val body = JsonObject().apply {
            addProperty("rating", rating)
            addProperty("comment", comment)
        }
        // A success with no data still posts an empty JsonObject, so the screen sees success.
        dataManager.api(HomeShellApi::class.java).sendFeedback(dataManager.bearer(), body)
            .map { it.data ?: JsonObject() }.into(submitLiveData)
    }
}
