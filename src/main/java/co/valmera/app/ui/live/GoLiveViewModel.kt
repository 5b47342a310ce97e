package co.valmera.app.ui.live

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.data.model.liveClasses.CreateLiveSessionResponseModel
import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import co.valmera.app.ui.live.model.request.CourseSessionRequest
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable

/**
 * The Agora room's backend work: the room to join (fetched for a deep link), starting the class (tutor)
 * or joining it (student), ending it, and the class's students. Start and join answer on joinStatus
 * ("success" or why not); a class the tutor has not started, and failed fetches, on sessionStatus.
 */
class GoLiveViewModel(
    dataManager: DataManager,
    private val compositeDisposable: CompositeDisposable,
    private val schedulerProvider: SchedulerProvider
) : BaseViewModel(dataManager) {

    private val sessionStatus = MutableLiveData<String>()
    private val joinStatus = MutableLiveData<String>()
    private val appSharingData = MutableLiveData<AppSharingData>()
    private val sessionEnded = MutableLiveData<Boolean>()
    private val liveSession = MutableLiveData<CreateLiveSessionResponseModel>()
    private val students = MutableLiveData<List<StudentBaseModel>>()
    private val newStudent = MutableLiveData<MetaData?>()

    fun getSessionStatus(): LiveData<String> = sessionStatus
    fun getJoinStatus(): LiveData<String> = joinStatus
    fun getAppSharingData(): LiveData<AppSharingData> = appSharingData
    fun getSessionEnded(): LiveData<Boolean> = sessionEnded
    fun getLiveSession(): LiveData<CreateLiveSessionResponseModel> = liveSession
    fun getStudents(): LiveData<List<StudentBaseModel>> = students
    fun getNewStudent(): LiveData<MetaData?> = newStudent

    fun getNotStartedStatus(): String = NOT_STARTED
    fun getUnableToStartStatus(): String = UNABLE_TO_START

    private fun api() = dataManager.api(GoLiveApi::class.java)

    private fun <T : Any> Single<T>.run(onSuccess: (T) -> Unit, onError: (RetrofitException) -> Unit) {
        compositeDisposable.add(
            subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
                .subscribe({ onSuccess(it) }, { onError(RetrofitException.from(it)) })
        )
    }

    /** Why a call failed, in the backend's words when it gave them. */
    private fun reason(error: RetrofitException): String =
        error.errorMessage ?: if (error.kind == RetrofitException.Kind.NETWORK) NO_NETWORK else UNABLE_TO_START

    fun fetchSession(sessionId: Int, isTutor: Boolean, existingSession: String?) {
        api().room(dataManager.bearer(), sessionId, isTutor, existingSession)
            .run({ liveSession.value = it }, { sessionStatus.value = reason(it) })
    }

    /** A class held for courses: its session is named in the deep link's params. */
    fun fetchCourseSession(paramList: ParamList) {
        fetchSession(paramList.sessionId ?: -1, dataManager.getUserType() == "TUTOR", "1")
    }

    fun startSession(liveSessionId: Int) {
        val body = JsonObject().apply { addProperty("liveSessionId", liveSessionId) }
        api().start(dataManager.bearer(), body).run({ joinStatus.value = it.status ?: UNABLE_TO_START }, { error ->
            if (error.statusCode == 409) sessionStatus.value = NOT_STARTED else joinStatus.value = reason(error)
        })
    }

    fun startCourseSession(request: CourseSessionRequest) = startSession(request.sessionId)

    fun endSession(liveSessionId: Int, reason: Int? = null) {
        val body = JsonObject().apply {
            addProperty("liveSessionId", liveSessionId)
            reason?.let { addProperty("reason", it) }
        }
        api().end(dataManager.bearer(), body).run({ sessionEnded.value = true }, { sessionStatus.value = reason(it) })
    }

    fun endCourseSession(request: CourseSessionRequest) = endSession(request.sessionId)

    fun fetchStudents(entityType: String?, entityId: Int, batchCode: String?) {
        api().students(dataManager.bearer(), entityType, entityId, batchCode)
            .run({ students.value = it.data ?: emptyList() }, { sessionStatus.value = reason(it) })
    }

    /** Who the participant with this uid is; a failure leaves the participant unnamed. */
    fun fetchStudentMeta(uid: Int) {
        api().participant(dataManager.bearer(), uid).run({ newStudent.value = it.data }, {})
    }

    /** The screen's subscriptions (its calls and its room events) end with the screen. */
    override fun onCleared() {
        compositeDisposable.clear()
        super.onCleared()
    }

    companion object {
        const val NOT_STARTED = "not_started"
        const val UNABLE_TO_START = "unable_to_start"
        const val NO_NETWORK = "No internet connection"
    }
}

/** Makes GoLiveViewModel with the screen's data manager, disposables and schedulers. */
class GoLiveViewModelFactory(
    private val dataManager: DataManager,
    private val compositeDisposable: CompositeDisposable,
    private val schedulerProvider: SchedulerProvider
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        GoLiveViewModel(dataManager, compositeDisposable, schedulerProvider) as T
}
