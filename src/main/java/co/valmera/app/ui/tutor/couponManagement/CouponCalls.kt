package co.valmera.app.ui.tutor.couponManagement

import co.valmera.app.data.DataManager
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.rx.SchedulerProvider
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable

/** What every coupon screen shows for its presenter: a wait, and a failed call's message. */
interface CouponScreen {
    fun showLoading()
    fun hideLoading()
    fun showErrorMessage(message: String?)
}

/**
 * The part the coupon screens' presenters share: the attached screen, and calls to the coupon
 * backend that answer on the main thread while the screen is attached.
 */
abstract class CouponCalls<V : CouponScreen>(
    private val dataManager: DataManager,
    private val schedulerProvider: SchedulerProvider,
    private val compositeDisposable: CompositeDisposable
) {
    protected var view: V? = null
        private set

    fun onAttach(view: V) {
        this.view = view
    }

    fun attachView(view: V) = onAttach(view)

    /** Drops the calls still running; their answers reach no screen. */
    fun onDetach() {
        compositeDisposable.clear()
        view = null
    }

    open fun getDataManager(): DataManager = dataManager

    fun isTutor(): Boolean = AppConstants.UserType.fromName(dataManager.userType) == AppConstants.UserType.TUTOR

    protected fun api(): CouponApi = dataManager.api(CouponApi::class.java)

    protected fun auth(): String? = dataManager.bearer()

    /**
     * Runs a call; onError gets the failure first and returns true when it has shown it, else the
     * screen shows the message. withLoader shows the wait while it runs.
     */
    protected fun <T : Any> run(
        call: Single<T>,
        withLoader: Boolean = true,
        onError: (RetrofitException) -> Boolean = { false },
        onDone: () -> Unit = {},
        onSuccess: (T) -> Unit
    ) {
        if (withLoader) view?.showLoading()
        compositeDisposable.add(
            call.subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    if (withLoader) view?.hideLoading()
                    onDone()
                    if (view != null) onSuccess(it)
                }, {
                    if (withLoader) view?.hideLoading()
                    onDone()
                    val error = RetrofitException.from(it)
                    if (view != null && !onError(error)) view?.showErrorMessage(error.errorMessage)
                })
        )
    }
}
