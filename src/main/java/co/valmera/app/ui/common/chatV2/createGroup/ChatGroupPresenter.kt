/*
 * Runs a group chat screen through the ParticipantsView it is attached to. Every server call goes
 * through run, which shows the loading indicator and subscribes via chatCall on the shared
 * CompositeDisposable; on failure it hides the indicator and shows the error. Participant paging
 * keeps the last page loaded, whether more exist, and a loading flag that the view can read and
 * set. Results come back through view callbacks. Each callback goes through the nullable view, so
 * onAttach must come first or the results are skipped.
 */
package co.valmera.app.ui.common.chatV2.createGroup

import android.app.Activity
import android.content.Intent
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.chatV2.ParticipantsResponseModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.common.chat.ChatApi
import co.valmera.app.ui.common.chat.chatCall
import co.valmera.app.ui.common.chat.chatUser
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** A group chat: creating it, its participants a page at a time, its name and who may reply. */
class ChatGroupPresenter<V : ParticipantsView> @Inject constructor(
    private val dataManager: DataManager,
    private val schedulerProvider: SchedulerProvider,
    private val compositeDisposable: CompositeDisposable
) {
    private var view: V? = null
    private var loading = false
    private var hasMore = false
    private var page = 1

    fun onAttach(view: V) {
        this.view = view
    }

    private fun api(): ChatApi = dataManager.api(ChatApi::class.java)

    /**
     * The error branch clears loading, so a failed page fetch does not stop the next one from
     * being asked for.
     */
    private fun <T : Any> run(call: Single<T>, onSuccess: (T) -> Unit) {
        view?.showLoading()
        compositeDisposable.chatCall(schedulerProvider, call, { error: RetrofitException ->
            loading = false
            view?.hideLoading()
            view?.showErrorMessage(error.errorMessage)
        }) {
            view?.hideLoading()
            onSuccess(it)
        }
    }

    fun getCurrentUser(): UserBaseModel = dataManager.chatUser()

    /**
     * Compares the stored user type value with the enum's value; isStudent below does the same for
     * students.
     */
    fun isTutor(): Boolean = dataManager.userTypeValue == AppConstants.UserType.TUTOR.value

    fun isStudent(): Boolean = dataManager.userTypeValue == AppConstants.UserType.STUDENT.value

    fun isLoading(): Boolean = loading

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    fun hasMoreItems(): Boolean = hasMore

    /** The first page again (clearPrevious), else the next one. */
    fun fetchParticipants(clearPrevious: Boolean, conversationId: String, search: String) {
        loading = true
        // Page 1 on refresh, else one past the last page loaded: after pages 1 and 2 the next call
        // asks for 3.
        val wanted = if (clearPrevious) 1 else page + 1
        run(api().participants(dataManager.bearer(), conversationId, search, wanted)) {
            // page advances only on success, so after a failed request the same page is asked for
            // again.
            page = wanted
            val data = it.data
            // hasMore is false when data or its flag is missing.
            hasMore = data?.hasMore == true
            val list = data?.list ?: ArrayList()
            // The response is rebuilt with a non-null list and a total of 0 when these are absent,
            // so the view is never handed null data.
            view?.onParticipantsLoaded(
                ParticipantsResponseModel(ParticipantsResponseModel.ParticipantsPage(list, data?.totalCount ?: 0)),
                clearPrevious, list
            )
        }
    }

    /** type 2 is a group; memberIds are the participants besides the tutor. */
    fun createGroup(type: Int, name: String, memberIds: ArrayList<Int>) {
        val body = JsonObject().apply {
            addProperty("type", type)
            addProperty("name", name)
            // Member ids are sent as strings: [5, 9] becomes ["5", "9"].
            add("memberIds", JsonArray().apply { memberIds.forEach { add(it.toString()) } })
        }
        run(api().createConversation(dataManager.bearer(), body)) {
            // With no data in the reply, or no view to start from, nothing is opened and the
            // screen stays.
            val created = it.data ?: return@run
            val context = view?.getContext() ?: return@run
            // Opens the new conversation by its id, then sets RESULT_OK with extra_result_intent 1
            // and finishes this screen.
            view?.startActivity(Intent(context, ChatWindowActivity::class.java)
                .putExtra("PARAM_CONVERSATION_ID", created.conversationId))
            view?.setResult(Activity.RESULT_OK, Intent().putExtra("extra_result_intent", 1))
            view?.finish()
        }
    }

    fun removeParticipant(conversationId: String, userId: Int) {
        val body = JsonObject().apply {
            addProperty("conversationId", conversationId)
            addProperty("userId", userId.toString())
        }
        run(api().removeParticipant(dataManager.bearer(), body)) {
            // The success toast appears only when the server sends a message, but the list refresh
            // happens either way.
            it.message?.let { message -> view?.showSuccess(message) }
            view?.onParticipantsUpdated()
        }
    }

    fun updateReplyPermission(conversationId: String, userId: Int, canReply: Int) {
        val body = JsonObject().apply {
            addProperty("conversationId", conversationId)
            addProperty("userId", userId.toString())
            addProperty("canReply", canReply.toString())
        }
        run(api().replyPermission(dataManager.bearer(), body)) { view?.onParticipantsUpdated() }
    }

    fun updateGroupName(conversationId: String, name: String) {
        val body = JsonObject().apply {
            addProperty("conversationId", conversationId)
            addProperty("name", name)
        }
        // Falls back to the requested name when the reply carries no conversation name.
        run(api().rename(dataManager.bearer(), body)) { view?.onGroupNameUpdated(it.data?.conversationName ?: name) }
    }
}
