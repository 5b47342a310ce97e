package co.valmera.app.ui.tutor.smsrecharge

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Loads a tutor's SMS credits or live-stream hours with their recharge terms, and has a paid recharge verified. */
class Presenter<V : SmsRechargeView> @Inject constructor(
    private val dataManager: DataManager,
    private val schedulerProvider: SchedulerProvider,
    private val compositeDisposable: CompositeDisposable
) {

    private var view: V? = null

    fun attachView(view: V) {
        this.view = view
    }

    /** Drops the calls still running; their answers reach no view. */
    fun detachView() {
        compositeDisposable.dispose()
        view = null
    }

    fun getOrganizationDetails(): OrganizationDetails? = dataManager.organizationDetails

    /** The org has turned in-app payments off, so a recharge goes through its support instead. */
    fun shouldRedirectToSupport(): Boolean =
        getOrganizationDetails()?.isPaymentEnabled == AppConstants.YesNo.NO.value

    /** Only a tutor recharges. */
    fun hasPermission(): Boolean =
        AppConstants.UserType.fromName(dataManager.userType) == AppConstants.UserType.TUTOR

    fun fetchSmsDetails() {
        run(api().smsDetails(dataManager.bearer())) { view?.showSmsDetails(it.data) }
    }

    fun fetchLiveStreamDetails() {
        run(api().liveStreamDetails(dataManager.bearer())) { view?.showLiveStreamData(it) }
    }

    /** Sends the gateway's payment id for SMS credits bought; the backend adds them once it finds the payment made. */
    fun verifySmsPayment(paymentId: String, amount: Long, units: Long) {
        run(api().rechargeSms(dataManager.bearer(), body(paymentId, amount, units))) { view?.onRechargeSuccess() }
    }

    /** As verifySmsPayment, for live-stream hours. */
    fun verifyLivePayment(paymentId: String, amount: Long, units: Long) {
        run(api().rechargeLive(dataManager.bearer(), body(paymentId, amount, units))) {
            view?.onLiveStreamRechargeSuccess()
        }
    }

    private fun api(): SmsRechargeApi = dataManager.api(SmsRechargeApi::class.java)

    private fun body(paymentId: String, amount: Long, units: Long) = JsonObject().apply {
        addProperty("paymentId", paymentId)
        addProperty("amount", amount)
        addProperty("units", units)
    }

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
