package co.valmera.app.ui.tutor.createtest

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.tutor.testdetails.TestsApi
import co.valmera.app.utils.rx.SchedulerProvider
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Sets a test for a batch: the batch's settings and subjects for the wizard, then the test itself. */
class CreateTestPresenter<V : CreateTestView> @Inject constructor(
    val dataManager: DataManager,
    private val schedulerProvider: SchedulerProvider,
    private val compositeDisposable: CompositeDisposable
) {

    private var view: V? = null
    /** The batch the wizard works on, as fetchBatchSettings names it. */
    private var batchCode: String? = null

    private val api: TestsApi get() = dataManager.api(TestsApi::class.java)

    fun attachView(view: V) {
        this.view = view
    }

    fun getUserId(): Int = dataManager.tutorId

    fun getTutorName(): String? = dataManager.userName

    fun hasTutorAccess(): Boolean = dataManager.userType == "TUTOR"

    private fun <T : Any> Single<T>.run(onSuccess: (T) -> Unit) {
        compositeDisposable.add(subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
            .subscribe({ onSuccess(it) }, { view?.hideLoading(); view?.showErrorMessage(RetrofitException.from(it).errorMessage) }))
    }

    fun fetchBatchSettings(batchCode: String?) {
        this.batchCode = batchCode
        api.batchSettings(dataManager.bearer(), batchCode).run { answer -> answer.data?.let { view?.checkFacultyAccess(it) } }
    }

    /** The batch's subjects (the batch is the one fetchBatchSettings named). */
    fun fetchBatchDetails(batchId: Int, courseId: Int) {
        api.batchSubjects(dataManager.bearer(), batchCode).run { answer -> view?.setSubjects(answer.data ?: arrayListOf()) }
    }

    /** The wizard's last step is done: the test is set. */
    fun updateTest(test: TestBaseModel?) {
        test ?: return
        view?.showLoading()
        api.createTest(dataManager.bearer(), test).run { answer ->
            view?.hideLoading()
            val created = answer.data?.test ?: test
            view?.trackTestCreated(created)
            view?.onTestCreated(created, null)
        }
    }

    /** A practice test with its paper (uploaded) and marking. */
    fun createTest(attachments: ArrayList<Attachment>, test: TestBaseModel?, totalMarks: Double, negativeMarks: Double, partialMarks: Double, questionCount: Int) {
        test ?: return
        test.attachmentUrls = ArrayList(attachments.map { it.url })
        test.totalMarks = totalMarks
        test.negativeMarks = negativeMarks
        test.partialMarks = partialMarks
        test.questionCount = questionCount
        updateTest(test)
    }

    /** The same, with the range of questions picked from the question bank. */
    fun createCmsTest(attachments: ArrayList<Attachment>, test: TestBaseModel?, totalMarks: Double, negativeMarks: Double, partialMarks: Double,
                      questionCount: Int, startValue: Int, endValue: Int) {
        test?.questionRange = arrayListOf(startValue, endValue)
        createTest(attachments, test, totalMarks, negativeMarks, partialMarks, questionCount)
    }
}
