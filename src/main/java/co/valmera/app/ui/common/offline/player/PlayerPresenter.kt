package co.valmera.app.ui.common.offline.player

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.jwplayer.DrmUrls
import co.valmera.app.data.model.jwplayer.SubscriberData
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.ErrorLogger
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

/**
 * The online player's backend work: fetching a hosted video's playable URL, reporting viewing
 * progress and views, and logging player errors. Reports are fire-and-forget: the player may be
 * closing when they are sent, so they are not tied to the view.
 */
class PlayerPresenter<V : PlayerView2> @Inject constructor(private val dataManager: DataManager) {

    private var view: V? = null
    private val disposables = CompositeDisposable()

    private val api get() = dataManager.api(PlayerApi::class.java)

    fun attachView(view: V) {
        this.view = view
    }

    /** At the player's destroy: answers still to come reach no view, while reports and error logs are still sent. */
    fun detachView() {
        view = null
    }

    fun getOrganizationDetails2(): OrganizationDetails? = dataManager.organizationDetails

    /** The organisation's settings, e.g. whether casting the screen is restricted. */
    fun getOrganizationInfo(): OrganizationDetails? = dataManager.organizationDetails

    /** Whether the organisation's web store is on; picture-in-picture is offered only then. */
    fun isWebStoreActive(): Boolean =
        dataManager.organizationDetails?.isWebStoreEnabled == AppConstants.YesNo.YES.value

    /** Nothing is held between pauses: the organisation's settings are read when they are needed. */
    fun onActivityResumed() {}

    /** Asks the backend for the hosted video's URL; a protected video comes back as DRM URLs. */
    fun fetchVideoUrl(url: String?, contentId: String?) {
        disposables.add(
            api.videoUrl(dataManager.bearer(), contentId, url).map { it.getAsJsonObject("data") }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ data ->
                    if (data.has("manifestUrl")) view?.onDrmUrlsFetched(Gson().fromJson(data, DrmUrls::class.java))
                    else view?.onVideoUrlRetry(data.get("url")?.asString)
                }, { error ->
                    ErrorLogger.logException(error)
                    view?.onVideoUrlRetry(null)
                })
        )
    }

    /** See PlayerApi.updateProgress for what each value means. */
    fun updateVideoProgress(contentId: String, duration: Long, count: Int, position: Long, eventType: Int) {
        val body = JsonObject().apply {
            addProperty("contentId", contentId)
            addProperty("duration", duration)
            addProperty("count", count)
            addProperty("position", position)
            addProperty("eventType", eventType)
        }
        send(api.updateProgress(dataManager.bearer(), body))
    }

    fun sendSubscriberData(subscriberData: SubscriberData) {
        send(api.subscriberData(dataManager.bearer(), subscriberData))
    }

    /** Logs the error's details at the backend, then hands them with its answer to the view's analytics. */
    fun logPlayerError(params: HashMap<String, Any>) {
        val details = Gson().toJsonTree(params).asJsonObject
        disposables.add(
            api.playerError(dataManager.bearer(), details).map { it.getAsJsonObject("data") }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ view?.sendErrorAnalytics(it, params) }, { view?.sendErrorAnalytics(null, params) })
        )
    }

    private fun send(call: Single<JsonObject>) {
        call.subscribeOn(Schedulers.io()).subscribe({}, { ErrorLogger.logException(it) })
    }
}
