package co.valmera.app.ui.student.tests.performance

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.tutor.testdetails.TestsApi
import co.valmera.app.utils.DateUtils
import co.valmera.app.utils.rx.SchedulerProvider
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Loads a test's results page by page for the screens that show or mark them. */
class TestPresenter<V : TestPerformanceView> @Inject constructor(
    val dataManager: DataManager,
    private val schedulerProvider: SchedulerProvider,
    private val compositeDisposable: CompositeDisposable
) {

    private var view: V? = null
    private var testModel: TestBaseModel? = null
    private var page = 1
    private var hasMore = true
    private var loading = false

    fun attachView(view: V) {
        this.view = view
    }

    fun detachView() {
        compositeDisposable.dispose()
        view = null
    }

    fun getTestModel(): TestBaseModel? = testModel

    fun setTestModel(testModel: TestBaseModel?) {
        this.testModel = testModel
    }

    fun isLoading(): Boolean = loading

    fun hasMoreItems(): Boolean = hasMore

    /** A server time as the screens show it ("10 Jun 2024, 03:30 PM"). */
    fun formatTime(time: String?): String = DateUtils.convertTime(time, DateUtils.SERVER_FORMAT, DateUtils.DATE_TIME_FORMAT) ?: ""

    /** The first page again when reset, else the next one; studentId is not used by the batch list. */
    fun fetchBatchStats(reset: Boolean, batchTestId: Int, studentId: Int?, showLoader: Boolean) {
        if (reset) {
            page = 1
            hasMore = true
        }
        loading = true
        if (showLoader) view?.showLoading()
        compositeDisposable.add(
            dataManager.api(TestsApi::class.java).stats(dataManager.bearer(), batchTestId, page)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    loading = false
                    view?.hideLoading()
                    val stats = it.data ?: return@subscribe
                    hasMore = stats.hasMore
                    page++
                    view?.onBatchStatsFetched(stats, !hasMore)
                }, {
                    loading = false
                    view?.hideLoading()
                    view?.showErrorMessage(RetrofitException.from(it).errorMessage)
                    view?.onStatsFetchError()
                })
        )
    }
}
