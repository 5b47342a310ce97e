package co.valmera.app.ui.student.tests.performance

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import co.valmera.app.utils.AppConstants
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

    /** The same as formatTime, for the student's result screen. */
    fun formatDate(time: String?): String = formatTime(time)

    /** A parent sees the child's result and takes no test again. */
    fun isParentView(): Boolean = dataManager.getUserType() == "PARENT"

    fun getOrgDetails(): OrganizationDetails = dataManager.getOrganizationDetails() ?: OrganizationDetails()

    /** The org's sharing set-up for test scores (name "TEST_SCORE"), if it has one. */
    fun getShareConfig(): AppSharingData? = getOrgDetails().appSharingDataList?.firstOrNull { it.name == "TEST_SCORE" }

    /** Whether the user shares through the generic share sheet (YES) rather than WhatsApp. */
    fun getUserInfo(): UserInfo = UserInfo(
        if (getShareConfig()?.isGenericShare == AppConstants.YesNo.YES.value) AppConstants.YesNo.YES.value else AppConstants.YesNo.NO.value
    )

    class UserInfo(val shareStatus: Int)

    /** The signed-in student's (a parent's child's) result in a test; batchCode is not needed by the backend. */
    fun fetchStats(batchTestId: Int, batchCode: String?) {
        view?.showLoading()
        compositeDisposable.add(
            dataManager.api(TestsApi::class.java).studentTestStats(dataManager.bearer(), batchTestId)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    view?.hideLoading()
                    it.data?.let { stats -> view?.showStats(stats) } ?: view?.onNoData()
                }, {
                    view?.hideLoading()
                    view?.showErrorMessage(RetrofitException.from(it).errorMessage)
                    view?.onStatsFetchError()
                })
        )
    }

    /** Asks where to take the test again and opens it. */
    fun reattempt(test: TestBaseModel) {
        view?.showLoading()
        compositeDisposable.add(
            dataManager.api(TestsApi::class.java).testLink(dataManager.bearer(), test.batchTestId)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    view?.hideLoading()
                    it.data?.let { link -> view?.openTest(link, test) }
                }, {
                    view?.hideLoading()
                    view?.showErrorMessage(RetrofitException.from(it).errorMessage)
                })
        )
    }
}
