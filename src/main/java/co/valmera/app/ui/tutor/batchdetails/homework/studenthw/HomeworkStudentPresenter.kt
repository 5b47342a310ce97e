/*
 * Runs the requests of the homework list and single-submission screens for an attached
 * HomeworkStudentView. Every call goes through run. run shows loading, makes the request on the io
 * scheduler, and hides loading on the ui scheduler before passing on either the data or the error
 * message. All view calls are skipped when no view is attached. detachView disposes pending calls,
 * and onAttach has to come before any fetch for results to arrive.
 */
package co.valmera.app.ui.tutor.batchdetails.homework.studenthw

import android.webkit.MimeTypeMap
import co.valmera.app.data.DataManager
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.tutor.batchdetails.homework.HomeworkApi
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import java.util.Locale
import javax.inject.Inject

/** Loads a batch's homeworks and one student's submission, saves the tutor's marking, sends reminders. */
class HomeworkStudentPresenter<V : HomeworkStudentView> @Inject constructor(
    private val dataManager: DataManager,
    private val schedulerProvider: SchedulerProvider,
    private val compositeDisposable: CompositeDisposable
) {

    private var view: V? = null

    fun onAttach(view: V) {
        this.view = view
    }

    fun detachView() {
        compositeDisposable.dispose()
        view = null
    }

    /** batchId: the batch's number or code. */
    fun fetchAssignment(batchId: String) {
        // Missing data gives an empty list rather than null.
        run(api().assignments(dataManager.bearer(), batchId)) { view?.onAssignmentsLoaded(it.data ?: arrayListOf()) }
    }

    fun fetchStudentHomework(hwId: Int, studentHwId: Int) {
        run(api().submission(dataManager.bearer(), hwId, studentHwId)) { view?.studentDetailLoaded(it.data) }
    }

    fun submitStatus(hwId: Int, studentHwId: Int, body: JsonObject) {
        run(api().submitStatus(dataManager.bearer(), hwId, studentHwId, body)) { view?.onStatusSaved() }
    }

    fun sendReminder(hwId: Int, studentHwId: Int) {
        run(api().remind(dataManager.bearer(), hwId, studentHwId)) {
            // The server's message is shown before the view is told the reminder succeeded.
            view?.showMessage(it.message)
            view?.onSaveSuccess()
        }
    }

    /** The MIME type for a path's or url's extension, "" when unknown. */
    fun getMimeType(path: String?): String {
        // getFileExtensionFromUrl returns an empty string for some file names. In that case the
        // text after the last dot is used. For example, "My Notes.PDF" gives "PDF", and after
        // lowercasing that maps to "application/pdf".
        val extension = MimeTypeMap.getFileExtensionFromUrl(path.orEmpty()).ifEmpty { path.orEmpty().substringAfterLast('.', "") }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase(Locale.ROOT)) ?: ""
    }

    /** The permissions to ask for. */
    fun getPermissionMessage(vararg permissions: String): Array<String> = arrayOf(*permissions)

    /** YES while the org tells its students by SMS. */
    fun getSmsOption(): Int =
        if (dataManager.preferences.isSmsEnabled) AppConstants.YesNo.YES.value else AppConstants.YesNo.NO.value

    private fun api(): HomeworkApi = dataManager.api(HomeworkApi::class.java)

    /**
     * showLoading is called before subscribing, and both branches hide loading before calling
     * onSuccess or showing the error.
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
                    view?.showErrorMessage(RetrofitException.from(it).errorMessage)
                })
        )
    }
}
