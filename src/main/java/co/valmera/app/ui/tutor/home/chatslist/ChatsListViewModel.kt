/*
 * Holds three LiveData, each filled by one HomeListsApi call through into. The api getter asks
 * dataManager for the service on every access. After startChat succeeds, fetchChats runs again so
 * the new conversation shows up in chatsLiveData.
 */
package co.valmera.app.ui.tutor.home.chatslist

import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.shared.batch.list.HomeContact
import co.valmera.app.ui.shared.batch.list.HomeConversation
import co.valmera.app.ui.shared.batch.list.HomeListsApi
import com.google.gson.JsonObject

/** The signed-in user's conversations, and a new chat with one of his contacts. */
class ChatsListViewModel(dataManager: DataManager) : BaseViewModel(dataManager) {

    val chatsLiveData = MutableLiveData<Resource<List<HomeConversation>>>()
    val contactsLiveData = MutableLiveData<Resource<List<HomeContact>>>()
    val startChatLiveData = MutableLiveData<Resource<HomeConversation>>()

    private val api: HomeListsApi get() = dataManager.api(HomeListsApi::class.java)

    /** A call already under way is not repeated. */
    fun fetchChats() {
        // The guard only holds while chatsLiveData carries a LOADING value; a null or finished
        // value lets a new call through.
        if (chatsLiveData.value?.status == ResourceStatus.LOADING) return
        // A null data becomes an empty list, so observers get a success with no rows instead of
        // null.
        api.chats(dataManager.bearer()).map { it.data.orEmpty() }.into(chatsLiveData)
    }

    /**
     * This has no LOADING guard, so each call starts another request.
     */
    fun fetchContacts() = api.chatContacts(dataManager.bearer()).map { it.data.orEmpty() }.into(contactsLiveData)

    /** On success the conversations are fetched again. */
    fun startChat(memberId: String?) {
        // A null memberId is still added, as a JSON null.
        val body = JsonObject().apply { addProperty("memberId", memberId) }
        api.startChat(dataManager.bearer(), body).map { it.data ?: HomeConversation() }.into(startChatLiveData) { fetchChats() }
    }
}
