/*
 * Runs a batch test's backend calls through TestsApi: loading its stats, deleting it, and saving
 * its maximum marks and the students' marks. Each goes through run, which shows loading,
 * subscribes on the provider's io scheduler, answers on its ui scheduler and reports a failure as
 * a message before any extra error step. Every subscription is held in the injected
 * CompositeDisposable, which onDetach disposes.
 */
package co.valmera.app.ui.screens.tests

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.tests.TestSections
import co.valmera.app.data.model.tests.stats.StudentMarks
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.tutor.testdetails.TestsApi
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Loads a batch test's stats, saves its maximum marks and the students' marks, and deletes it. */
class TestDetailsPresenter<V : TestDetailsView> @Inject constructor(
    val dataManager: DataManager,
    private val schedulerProvider: SchedulerProvider,
    private val compositeDisposable: CompositeDisposable
) {

    private var view: V? = null

    fun onAttach(view: V) {
        this.view = view
    }

    fun onDetach() {
        // dispose rather than clear: any call started after this is disposed as soon as it is
        // added and reaches no callback.
        compositeDisposable.dispose()
        view = null
    }

    fun isTutor(): Boolean = AppConstants.UserType.fromName(dataManager.userType) == AppConstants.UserType.TUTOR

    /**
     * True when the stored tutorId equals the given owner id.
     */
    fun isBatchOwner(ownerId: Int): Boolean = dataManager.tutorId == ownerId

    /** The first page of stats; page is the students' page, null for the first. */
    fun fetchTestStats(batchTestId: Int, page: Int?, showLoader: Boolean) {
        // A null page asks for page 1; a failure shows its message and then calls onStatsError.
        run(api().stats(dataManager.bearer(), batchTestId, page ?: 1), showLoader, { view?.onStatsError() }) {
            // A reply without data also ends in onStatsError, but with no message shown.
            it.data?.let { stats -> view?.onStatsLoaded(stats) } ?: view?.onStatsError()
        }
    }

    fun deleteTest(batchTestId: Int, batchCode: String?) {
        run(api().deleteTest(dataManager.bearer(), batchTestId, batchCode)) {
            view?.trackTestDelete()
            view?.onTestDeleted()
        }
    }

    /** Saves the marks entered (absent students with none); the students are told by SMS when sendSms. */
    fun uploadOfflineMarks(batchTestId: Int, maxMarks: Int, marks: ArrayList<StudentMarks>, sendSms: Boolean, selectedIds: HashSet<Int>) {
        val body = JsonObject().apply {
            addProperty("batchTestId", batchTestId)
            addProperty("maxMarks", maxMarks)
            addProperty("sendSms", sendSms)
            // Only marks whose studentId is in selectedIds are sent: marks for students 1, 2 and 3
            // with selectedIds {1, 3} send two entries, and an empty set sends an empty array.
            add("marks", Gson().toJsonTree(marks.filter { selectedIds.contains(it.studentId) }))
        }
        run(api().saveMarks(dataManager.bearer(), body)) {
            view?.trackOfflineMarksUpload()
            view?.onMarksUploaded(sendSms)
        }
    }

    /** Saves the maximum marks, split into sections when they are given, then shows the students to mark. */
    fun uploadSectionMarks(batchTestId: Int, testSections: ArrayList<TestSections>?, maxMarks: Int) {
        val body = JsonObject().apply {
            addProperty("batchTestId", batchTestId)
            addProperty("maxMarks", maxMarks)
            // Null sections are sent as an empty array.
            add("sections", Gson().toJsonTree(testSections ?: arrayListOf<TestSections>()))
        }
        run(api().saveMaxMarks(dataManager.bearer(), body)) {
            view?.trackOfflineMarksEdit()
            view?.refreshTestDetails()
        }
    }

    private fun api(): TestsApi = dataManager.api(TestsApi::class.java)

    private fun <T : Any> run(call: Single<T>, showLoader: Boolean = true, onError: (() -> Unit)? = null, onSuccess: (T) -> Unit) {
        // With showLoader false no loader is shown, yet hideLoading still runs in both outcomes.
        if (showLoader) view?.showLoading()
        compositeDisposable.add(
            call.subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    view?.hideLoading()
                    onSuccess(it)
                }, {
                    view?.hideLoading()
                    view?.showErrorMessage(RetrofitException.from(it).errorMessage)
                    // Runs after the message, only when a caller passes it; of the calls here,
                    // only fetchTestStats does.
                    onError?.invoke()
                })
        )
    }
}
