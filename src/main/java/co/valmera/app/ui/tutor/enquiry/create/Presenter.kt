package co.valmera.app.ui.tutor.enquiry.create

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.enquiry.Enquiry
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.tutor.enquiry.list.EnquiryApi
import co.valmera.app.ui.tutor.enquiry.list.EnquiryOwnerStore
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Adds an enquiry to the list being viewed, and assigns enquiries to the owner or a co-owner. */
class Presenter<V : EnquiryView> @Inject constructor(
    private val dataManager: DataManager,
    private val schedulerProvider: SchedulerProvider,
    private val compositeDisposable: CompositeDisposable,
    private val ownerStore: EnquiryOwnerStore
) {

    private var view: V? = null

    fun onAttach(view: V) {
        this.view = view
    }

    /** Drops the calls still running; their answers reach no view. */
    fun onDetach() {
        compositeDisposable.dispose()
        view = null
    }

    fun getUserId(): Int = dataManager.userId?.toIntOrNull() ?: -1

    /** The tutor whose enquiry list is being viewed (set by the list); the user when none is. */
    fun getOwnerId(): Int = ownerStore.get(dataManager.userId).takeIf { it != -1 } ?: getUserId()

    /** Saves the enquiry in the owner's list (-1: the user's own). */
    fun addEnquiry(enquiry: Enquiry, ownerId: Int) {
        val body = JsonObject().apply {
            addProperty("name", enquiry.name)
            addProperty("mobile", enquiry.mobile)
            addProperty("email", enquiry.email)
            addProperty("subject", enquiry.subject)
            addProperty("source", enquiry.source)
            addProperty("notes", enquiry.notes)
            if (ownerId != -1) addProperty("ownerId", ownerId)
        }
        run(api().addEnquiry(dataManager.bearer(), body)) { view?.finishWithResult() }
    }

    /** The people enquiries can be assigned to. */
    fun fetchItems() {
        run(api().assignees(dataManager.bearer())) { view?.onItemsLoaded(it.assignees) }
    }

    /** Only a tutor adds co-owners. */
    fun canAddNew(): Boolean = AppConstants.UserType.fromName(dataManager.userType) == AppConstants.UserType.TUTOR

    /** Assigns the enquiries the request names (the list's selection and filters) to "assignedTo". */
    fun assignLead(request: JsonObject) {
        run(api().assign(dataManager.bearer(), request)) { view?.finishWithResult() }
    }

    private fun api(): EnquiryApi = dataManager.api(EnquiryApi::class.java)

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
