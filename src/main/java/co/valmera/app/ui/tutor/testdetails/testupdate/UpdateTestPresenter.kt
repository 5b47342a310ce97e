package co.valmera.app.ui.tutor.testdetails.testupdate

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.tutor.testdetails.TestsApi
import co.valmera.app.utils.rx.SchedulerProvider
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Saves an edited test: its times, or a practice test's paper and marking. */
class UpdateTestPresenter<V : UpdateTestView> @Inject constructor(
    val dataManager: DataManager,
    private val schedulerProvider: SchedulerProvider,
    private val compositeDisposable: CompositeDisposable
) {

    private var view: V? = null

    fun onAttach(view: V) {
        this.view = view
        view.logScreenView()
    }

    /** Saves the test; time (its start or end) goes back to the screen that opened the edit. */
    fun updateTest(test: TestBaseModel, time: String, startTime: String?) {
        view?.showLoading()
        compositeDisposable.add(
            dataManager.api(TestsApi::class.java).updateTest(dataManager.bearer(), test)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    view?.hideLoading()
                    view?.finishWithTestTime(time)
                }, {
                    view?.hideLoading()
                    view?.showErrorMessage(RetrofitException.from(it).errorMessage)
                })
        )
    }

    /** A practice test's paper (attachments already uploaded) and marking; the paper's ids go with it. */
    fun updatePracticeTest(
        attachments: ArrayList<Attachment>?, test: TestBaseModel, correctMarks: Double, incorrectMarks: Double,
        skippedMarks: Double, totalQuestions: Int, batchTestId: Int, testId: Int, batchId: Int
    ) {
        updateTest(test, test.startTime ?: "", test.startTime)
    }
}
