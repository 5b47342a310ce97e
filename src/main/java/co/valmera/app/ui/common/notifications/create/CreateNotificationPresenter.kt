/*
 * Carries the compose screen's requests to NotificationsApi with the data manager's bearer token.
 * Each call runs on the io scheduler, reports on the ui scheduler and is added to the injected
 * CompositeDisposable. Results reach the screen only through the view set by onAttach. Create and
 * edit share run, which wraps the call in loading and maps failures to RetrofitException's
 * message.
 */
package co.valmera.app.ui.common.notifications.create

import co.valmera.app.data.DataManager
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import java.util.Calendar
import javax.inject.Inject

/** Stores a composed or edited notification and asks what its text costs in SMS. */
class CreateNotificationPresenter<V : CreateNotificationView> @Inject constructor(
    private val dataManager: DataManager,
    private val schedulerProvider: SchedulerProvider,
    private val compositeDisposable: CompositeDisposable
) {

    /**
     * Null until onAttach. Every callback uses a safe call, so a result that arrives with no
     * attached view is dropped.
     */
    private var view: V? = null

    fun onAttach(view: V) {
        this.view = view
    }

    fun getDataManager(): DataManager = dataManager

    fun isUserLoggedIn(): Boolean = dataManager.isUserLoggedIn

    fun getPermissionRequests(vararg permissions: String): Array<String> = arrayOf(*permissions)

    /**
     * Strictly earlier: a time equal to now, to the millisecond, does not count as before.
     */
    fun isBeforeCurrentTime(calendar: Calendar): Boolean = calendar.timeInMillis < System.currentTimeMillis()

    fun getSmsCount(text: String, type: String) {
        val body = JsonObject().apply {
            addProperty("text", text)
            addProperty("type", type)
        }
        // A failure also calls onSmsCountLoaded, with null, so the screen has one callback for
        // both outcomes. No loading state is shown for this call.
        compositeDisposable.add(
            api().smsCount(dataManager.bearer(), body)
                .subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
                .subscribe({ view?.onSmsCountLoaded(it.data) }, { view?.onSmsCountLoaded(null) })
        )
    }

    /**
     * The JSON must be an object. parse runs before run, so a parse failure throws here before any
     * loading is shown.
     */
    fun createNotification(json: String) {
        run(api().create(dataManager.bearer(), parse(json)))
    }

    fun editNotification(json: String, id: String?) {
        // A null id leaves the id query parameter out, as Retrofit does for null query values.
        run(api().edit(dataManager.bearer(), id, parse(json)))
    }

    private fun api(): NotificationsApi = dataManager.api(NotificationsApi::class.java)

    private fun parse(json: String): JsonObject = JsonParser.parseString(json).asJsonObject

    private fun run(call: Single<*>) {
        view?.showLoading()
        compositeDisposable.add(
            call.subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
                .subscribe({
                    view?.hideLoading()
                    view?.onSuccess()
                }, {
                    view?.hideLoading()
                    view?.showErrorMessage(RetrofitException.from(it).errorMessage)
                })
        )
    }
}
