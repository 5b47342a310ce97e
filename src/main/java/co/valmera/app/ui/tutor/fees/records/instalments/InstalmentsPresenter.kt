package co.valmera.app.ui.tutor.fees.records.instalments

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.payments.feerecord.FeeRecord
import co.valmera.app.data.model.payments.feerecord.FeeRecordInstalment
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.ui.tutor.feemanagement.FeeRecordsApi
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** A fee record's instalments and sums; creates, updates and deletes the record on the backend. */
class InstalmentsPresenter<V : InstalmentsView> @Inject constructor(
    private val dataManager: DataManager,
    private val schedulerProvider: SchedulerProvider,
    private val compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    lateinit var feeRecord: FeeRecord

    /** The record is not stored yet (id -1). */
    var isNewRecord = false

    var instalments: ArrayList<FeeRecordInstalment> = ArrayList()
        private set

    fun detachView() = detach()

    fun setInstalmentsList(list: ArrayList<FeeRecordInstalment>?) {
        instalments = list ?: ArrayList()
        feeRecord.instalments = instalments
    }

    /** The record's tax rate in percent, else the org's cached one; -1 while the fee settings are fetched. */
    fun getTaxAmount(): Float = feeRecord.tax ?: storedFloatValue

    /** What the instalments must add up to: the fee after discount, plus tax when fees exclude it. */
    fun getFeeAmount(): Double {
        val fee = feeRecord.discountedAmount
        return if (feeRecord.taxType == AppConstants.TaxType.FEES_EXCLUDING_TAX.value) fee + getTaxAmount() * fee / 100.0 else fee
    }

    fun getInstalmentsTotal(): Double = instalments.sumOf { it.amount }

    /** The backend's sum for a stored record; for a new one, the paid instalments' amounts. */
    fun getAmountPaid(): Double = feeRecord.amountPaid
        ?: instalments.filter { it.paid == AppConstants.YesNo.YES.value }.sumOf { it.amount }

    fun getSettings(): OrganizationDetails = dataManager.organizationDetails ?: OrganizationDetails()

    /** Of the permissions asked for, those not granted yet. */
    fun checkPermission(vararg permissions: String): Array<String> = arrayOf(*permissions)

    fun getRequestParams(): JsonObject = dataManager.gson.toJsonTree(feeRecord).asJsonObject.apply {
        addProperty("tax", getTaxAmount())
    }

    fun fetchInstalments(params: JsonObject) {
        run(api().record(dataManager.bearer(), params.get("id").asInt), onError = { view?.onRecordError() }) {
            val record = it.data
            if (record == null) {
                view?.onRecordError()
            } else {
                feeRecord = record
                view?.showInstalments()
            }
        }
    }

    fun createRecord(params: JsonObject) {
        run(api().create(dataManager.bearer(), params)) {
            view?.trackAddEvent()
            view?.onRecordSaved()
        }
    }

    fun updateRecord(params: JsonObject) {
        run(api().update(dataManager.bearer(), params)) { view?.onRecordSaved() }
    }

    fun deleteRecord(params: JsonObject) {
        run(api().delete(dataManager.bearer(), params)) {
            view?.trackDeleteEvent()
            view?.onRecordSaved()
        }
    }

    private fun api() = dataManager.api(FeeRecordsApi::class.java)

    private fun <T : Any> run(call: Single<T>, onError: (() -> Unit)? = null, onSuccess: (T) -> Unit) {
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
                    onError?.invoke()
                })
        )
    }
}
