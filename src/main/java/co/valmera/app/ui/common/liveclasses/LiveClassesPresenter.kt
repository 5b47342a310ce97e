/*
 * Turns the go-live form's requests into LiveClassesApi calls and reports the answers back to an
 * attached LiveClassesView. onAttach must come first: until then every view callback is skipped
 * through the null view, though the calls still run. Each call goes through run, which shows
 * loading, subscribes on io and delivers on ui. It hides loading before either the success
 * callback or an error message. The old and new stacks share one body builder; the new one adds
 * stackType, so setStackType should be called before createNewLiveSession.
 */
package co.valmera.app.ui.common.liveclasses

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.data.model.liveClasses.AssigneeData
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/**
 * Loads what the go-live form needs and saves what it sends: a class for a batch, a course or
 * several courses, now or scheduled, on the old stack (Agora rooms) or the new one (stackType).
 */
class LiveClassesPresenter<V : LiveClassesView> @Inject constructor(
    private val dataManager: DataManager,
    private val schedulerProvider: SchedulerProvider,
    private val compositeDisposable: CompositeDisposable
) {

    private var view: V? = null
    private var agoraFlag: Int = -1
    private var stackType: String? = null

    fun onAttach(view: V) {
        this.view = view
    }

    fun getDataManager(): DataManager = dataManager

    fun getOrganizationDetails(): OrganizationDetails = dataManager.organizationDetails ?: OrganizationDetails()

    fun isTutor(): Boolean = AppConstants.UserType.fromName(dataManager.userType) == AppConstants.UserType.TUTOR

    /** Whether the class runs in an Agora room (1) or not (0); -1 when the caller did not say. */
    fun setAgoraFlag(flag: Int) {
        agoraFlag = flag
    }

    fun getAgoraFlag(): Int = agoraFlag

    /** The new stack's room kind ("agora", "hms"), sent with the class. */
    fun setStackType(type: String) {
        stackType = type
    }

    fun fetchLiveData(entityId: Int, type: Int) {
        // Asks by entity id and type with no session, which gives the form's starting values for a
        // new class.
        run(api().liveData(dataManager.bearer(), entityId, type, null)) { view?.onLiveDataLoaded(it) }
    }

    fun fetchNewLiveData(entityType: String, sessionId: Int?) {
        // Here the entity id is left out and the type comes from typeOf; an unrecognised entity
        // type sends a null type.
        run(api().liveData(dataManager.bearer(), null, typeOf(entityType), sessionId)) { view?.onLiveDataLoaded(it) }
    }

    fun fetchSessionDetails(sessionId: Int) {
        // A success with no data calls nothing back, though run has already hidden loading.
        run(api().sessionDetails(dataManager.bearer(), sessionId)) { it.data?.let { data -> view?.onSessionDetailsLoaded(data) } }
    }

    fun fetchNewSessionDetails(entityType: String, sessionId: Int?) {
        fetchSessionDetails(sessionId ?: -1)
    }

    fun fetchAssignees(courseIds: ArrayList<Int>) {
        run(api().assignees(dataManager.bearer(), courseIds.joinToString(","))) { view?.onAssigneesLoaded(it.data) }
    }

    fun createLiveSession(
        courseIds: IntArray?, entityId: Int, type: Int, title: String, scheduleTime: Long?, scheduleMode: Int,
        isWeb: Int, isExisting: Boolean, sessionId: Int, notify: Boolean, showRecording: Boolean, assignee: AssigneeData?
    ) {
        // Optional fields are added only when present: courseIds as a JSON array such as [4, 9],
        // and assigneeId when the assignee has a user id.
        val body = body(entityId, type, title, scheduleTime, scheduleMode, isWeb, isExisting, sessionId, notify, showRecording)
        courseIds?.let { ids -> body.add("courseIds", JsonArray().apply { ids.forEach { add(it) } }) }
        assignee?.userId?.let { body.addProperty("assigneeId", it) }
        run(api().createSession(dataManager.bearer(), body)) { view?.onLiveSessionStarted(it) }
    }

    /** The new stack names a saved class by paramList.sessionId rather than sessionId. */
    fun createNewLiveSession(
        entityId: Int, type: Int, title: String, scheduleTime: Long?, scheduleMode: Int, isWeb: Int,
        isExisting: Boolean, sessionId: Int, notify: Boolean, showRecording: Boolean, paramList: ParamList
    ) {
        // For a saved class the link's session id wins and sessionId is the fallback. For a new
        // class body leaves the id out anyway.
        val id = if (isExisting) paramList.sessionId ?: sessionId else sessionId
        val body = body(entityId, type, title, scheduleTime, scheduleMode, isWeb, isExisting, id, notify, showRecording)
        body.addProperty("stackType", stackType)
        run(api().createNewSession(dataManager.bearer(), body)) { it.data?.let { data -> view?.onSessionCreated(data) } }
    }

    fun deleteLiveSession(sessionId: Int) {
        val body = JsonObject().apply { addProperty("sessionId", sessionId) }
        run(api().deleteSession(dataManager.bearer(), body)) { view?.onClassDeleted() }
    }

    fun deleteNewLiveSession(paramList: ParamList) = deleteLiveSession(paramList.sessionId ?: -1)

    private fun body(
        entityId: Int, type: Int, title: String, scheduleTime: Long?, scheduleMode: Int, isWeb: Int,
        isExisting: Boolean, sessionId: Int, notify: Boolean, showRecording: Boolean
    ) = JsonObject().apply {
        addProperty("entityId", entityId)
        addProperty("type", type)
        addProperty("title", title)
        // A null scheduleTime is still written, as JSON null, rather than left out.
        addProperty("scheduleTime", scheduleTime)
        addProperty("isScheduled", scheduleMode)
        addProperty("isWeb", isWeb)
        addProperty("showVideoOnWeb", if (showRecording) 1 else 0)
        addProperty("notify", notify)
        // sessionId is sent only for an existing class, which is what marks the request as an
        // update of that saved class rather than a create.
        if (isExisting) addProperty("sessionId", sessionId)
    }

    /** The entity type a link names ("course", "batch", "multiple courses") as the backend's number. */
    private fun typeOf(entityType: String): Int? = when (entityType) {
        "batch" -> AppConstants.EntityType.BATCH.value
        "course" -> AppConstants.EntityType.COURSE.value
        "multiple courses" -> AppConstants.EntityType.MULTIPLE_COURSE.value
        else -> null
    }

    private fun api(): LiveClassesApi = dataManager.api(LiveClassesApi::class.java)

    /**
     * Each subscription is kept in the injected CompositeDisposable so it can be cancelled along
     * with the rest.
     */
    private fun <T : Any> run(call: Single<T>, onSuccess: (T) -> Unit) {
        view?.showLoading()
        compositeDisposable.add(
            call.subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    view?.hideLoading()
                    onSuccess(it)
                }, {
                    view?.hideLoading()
                    // Any failure is turned into a message through RetrofitException.from before
                    // it reaches the view.
                    view?.showErrorMessage(RetrofitException.from(it).errorMessage)
                })
        )
    }
}
