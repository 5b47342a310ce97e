package co.valmera.app.ui.tutor.batchdetails.homework.selectStudent

import co.valmera.app.data.DataManager
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.tutor.batchdetails.homework.HomeworkApi
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/**
 * Loads the students a tutor picks from: a batch's students (one list), or a homework's submitters
 * page by page; and sends an approval of the chosen submissions.
 */
class HomeworkStudentPresenter<V : HomeworkStudentView> @Inject constructor(
    private val dataManager: DataManager,
    private val schedulerProvider: SchedulerProvider,
    private val compositeDisposable: CompositeDisposable
) {

    private var view: V? = null
    private var nextPage = 1
    private var homeworkQueryId = 0

    /** A request is running; the list asks for no further page meanwhile. */
    var isLoading = false
        private set

    /** The last page answered was full, so another may follow. */
    var hasMoreData = false
        private set

    fun attachView(view: V) {
        this.view = view
    }

    fun detachView() {
        compositeDisposable.dispose()
        view = null
    }

    /** A batch's students come in one list, so there is never a further page. */
    fun fetchStudentsByBatch(batchCode: String, isReplace: Boolean, query: String?) {
        hasMoreData = false
        run(api().batchStudents(dataManager.bearer(), batchCode, query?.takeIf { it.isNotBlank() }), isReplace) {
            view?.onStudentsLoaded(isReplace, it.data ?: arrayListOf())
        }
    }

    fun fetchStudentsByHomework(homeworkId: Int, isReplace: Boolean, query: String?) {
        if (isReplace) {
            nextPage = 1
            homeworkQueryId++
        }
        val page = nextPage
        val queryId = homeworkQueryId
        run(api().homeworkStudents(dataManager.bearer(), homeworkId, page, query?.takeIf { it.isNotBlank() }), isReplace) {
            if (queryId != homeworkQueryId) return@run
            val students = it.data?.students ?: arrayListOf()
            hasMoreData = students.size >= PAGE_SIZE
            nextPage = page + 1
            view?.onStudentDetailsLoaded(isReplace, it.data)
        }
    }

    /** sendSms is 1 to tell the approved students by SMS. */
    fun approveHomework(
        homeworkId: Int, selectedIds: List<Int>, unselectedIds: List<Int>, isAllSelected: Boolean, sendSms: Int
    ) {
        val body = JsonObject().apply {
            addProperty("homeworkId", homeworkId)
            addProperty("isAllSelected", isAllSelected)
            add("selectedIds", JsonArray().apply { selectedIds.forEach { add(it) } })
            add("unselectedIds", JsonArray().apply { unselectedIds.forEach { add(it) } })
            addProperty("sendSms", sendSms)
        }
        run(api().approve(dataManager.bearer(), body), true) { view?.onSubmitSuccess() }
    }

    private fun api(): HomeworkApi = dataManager.api(HomeworkApi::class.java)

    /** A first page shows the progress dialog; a further page loads quietly. */
    private fun <T : Any> run(call: Single<T>, showProgress: Boolean, onSuccess: (T) -> Unit) {
        isLoading = true
        if (showProgress) view?.showLoading()
        compositeDisposable.add(
            call.subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    isLoading = false
                    view?.hideLoading()
                    onSuccess(it)
                }, {
                    isLoading = false
                    view?.hideLoading()
                    view?.showErrorMessage(RetrofitException.from(it).errorMessage)
                })
        )
    }

    companion object {
        /** The stand-in and the server answer a homework's submitters 20 to a page. */
        const val PAGE_SIZE = 20
    }
}
