package co.valmera.app.ui.common.chatV2.selectrecipient

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.data.model.chatV2.filters.FiltersData
import co.valmera.app.data.model.chatV2.filters.UserType
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.common.chat.ChatApi
import co.valmera.app.ui.common.chat.chatCall
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Whom the user may write to, a page at a time, by name or number and by kind of user. */
class ChatPresenter<V : RecipientView> @Inject constructor(
    private val dataManager: DataManager,
    private val schedulerProvider: SchedulerProvider,
    private val compositeDisposable: CompositeDisposable
) {
    private var view: V? = null
    private var loading = false
    private var hasMore = false
    private var page = 1

    fun attachView(view: V) {
        this.view = view
    }

    private fun api(): ChatApi = dataManager.api(ChatApi::class.java)

    private fun <T : Any> run(call: Single<T>, onSuccess: (T) -> Unit) {
        compositeDisposable.chatCall(schedulerProvider, call, { error: RetrofitException ->
            loading = false
            view?.hideLoading()
            view?.showErrorMessage(error.errorMessage)
        }) {
            view?.hideLoading()
            onSuccess(it)
        }
    }

    fun isLoading(): Boolean = loading

    fun hasMorePages(): Boolean = hasMore

    /** Only a tutor narrows his recipients by kind. */
    fun canShowFilters(): Boolean = dataManager.userTypeValue == AppConstants.UserType.TUTOR.value

    /** A group needs two participants besides its creator. */
    fun requiresMinParticipants(): Boolean = true

    fun getPermissionRequests(vararg permissions: String): Array<String> = arrayOf(*permissions)

    /** The kinds of user a tutor's recipients are: students and parents. */
    fun fetchFilters(reset: Boolean, batchId: Int?, courseId: Int?) {
        val kinds = arrayListOf(
            UserType().apply { id = AppConstants.UserType.STUDENT.value; name = "Students" },
            UserType().apply { id = AppConstants.UserType.PARENT.value; name = "Parents" }
        )
        view?.onFilterLoaded(reset, FiltersData(FiltersData.Data().apply { userType = FiltersData.UserTypes(kinds) }))
    }

    /** The first page again (clear), else the next; userTypeIds narrow to those kinds. */
    fun fetchRecipients(
        conversationId: String?, clear: Boolean, search: String?, batchIds: HashSet<Int>, courseIds: HashSet<Int>,
        appDownloadIds: HashSet<Int>, userTypeIds: HashSet<Int>, isReload: Boolean = false
    ) {
        loading = true
        val wanted = if (clear) 1 else page + 1
        val kinds = if (userTypeIds.isEmpty()) null else userTypeIds.joinToString(",")
        view?.showLoading()
        run(api().recipients(dataManager.bearer(), conversationId, search?.trim(), wanted, kinds)) {
            loading = false
            page = wanted
            val data = it.data
            hasMore = data?.hasMore == true
            view?.onRecipientsLoaded(clear, data?.list ?: ArrayList(), data?.totalCount ?: 0, -1, isReload)
        }
    }

    /** Adds the people chosen to the group; canReply is whether they may write in it. */
    fun addParticipants(conversationId: String?, participants: HashMap<Int, ChatUser>?, canReply: Int) {
        val body = JsonObject().apply {
            addProperty("conversationId", conversationId)
            addProperty("canReply", canReply)
            add("userIds", JsonArray().apply { participants?.keys?.forEach { add(it.toString()) } })
        }
        view?.showLoading()
        run(api().addParticipants(dataManager.bearer(), body)) { view?.finishWithResult() }
    }
}
