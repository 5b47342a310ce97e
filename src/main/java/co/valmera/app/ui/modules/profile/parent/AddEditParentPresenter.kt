/*
 * Builds a JSON body of a parent's details and sends it through ParentApi, either as a new parent
 * of a student or as a change to an existing parent, then reports the outcome to the attached
 * view. Both paths share details for the body and save for the call, which runs on the io
 * scheduler and answers on the main thread. Without an attached view the body carries no country
 * code and no loading or result is shown.
 */
package co.valmera.app.ui.modules.profile.parent

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.network.retrofit.RetrofitException
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

/** Stores a new parent of a student, or a parent's changed details, through the backend. */
class AddEditParentPresenter<V : AddEditParentView> @Inject constructor(private val dataManager: DataManager) {

    private var view: V? = null
    private val disposables = CompositeDisposable()

    fun onAttach(view: V) {
        this.view = view
    }

    fun onDetach() {
        // clear rather than dispose: a pending call is dropped without reaching the view, and the
        // presenter can be attached and used again.
        disposables.clear()
        view = null
    }

    fun getOrganizationDetails(): OrganizationDetails? = dataManager.organizationDetails

    fun addParent(name: String, mobile: String, email: String, studentId: Int) {
        val body = details(name, mobile, email).apply { addProperty("studentId", studentId) }
        save(api().addParent(dataManager.bearer(), body))
    }

    fun updateParent(name: String, mobile: String, email: String, parentId: Int, userType: Int) {
        val body = details(name, mobile, email).apply { addProperty("userType", userType) }
        save(api().updateParent(dataManager.bearer(), parentId, body))
    }

    private fun api() = dataManager.api(ParentApi::class.java)

    /** The number goes with the org's country code when the org has one; empty fields are left out. */
    private fun details(name: String, mobile: String, email: String) = JsonObject().apply {
        // The name is always sent, trimmed, even when blank.
        addProperty("name", name.trim())
        if (mobile.isNotBlank()) addProperty("mobile", mobile.trim())
        // The country code is added whenever the view gives a non-empty one, with or without a
        // mobile number.
        view?.getCountryCode()?.takeIf { it.isNotEmpty() }?.let { addProperty("countryCode", it) }
        if (email.isNotBlank()) addProperty("email", email.trim())
    }

    private fun save(call: Single<BaseResponseModel>) {
        view?.showLoading()
        disposables.add(
            call.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // hideLoading runs first in both outcomes, so the loader is gone before the
                    // view closes or shows a message.
                    view?.hideLoading()
                    view?.onParentSaved()
                }, {
                    view?.hideLoading()
                    // A failure is turned into the message shown through RetrofitException.from;
                    // the screen stays open for another try.
                    view?.showErrorMessage(RetrofitException.from(it).errorMessage)
                })
        )
    }
}
