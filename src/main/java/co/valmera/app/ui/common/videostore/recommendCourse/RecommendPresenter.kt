/*
 * Checks the message length, builds the JSON body of a course recommendation and posts it for the
 * attached view. On success the view shows the server's reply message and closes. On failure it
 * gets the error text, which is empty when the server sent none. onDetach disposes every pending
 * request.
 */
package co.valmera.app.ui.common.videostore.recommendCourse

import co.valmera.app.R
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.videostore.recommendCourse.RecommendUser
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Sends a tutor's recommendation of a course to the chosen students and batches. */
class RecommendPresenter<V : RecommendView> @Inject constructor(
    private val dataManager: DataManager,
    private val schedulerProvider: SchedulerProvider,
    private val compositeDisposable: CompositeDisposable
) {

    private var view: V? = null

    fun onAttach(view: V) {
        this.view = view
    }

    fun onDetach() {
        compositeDisposable.dispose()
        view = null
    }

    /** A message longer than MAX_MESSAGE is not sent. */
    fun recommendCourse(courseId: Int, title: String, message: String, sendSms: Boolean, recipients: ArrayList<RecommendUser>) {
        // The check comes before any loading or request. So a message of 201 characters is refused
        // with a toast, and one of 200 is sent.
        if (message.length > MAX_MESSAGE) {
            view?.showToast(R.string.max_char_limit_reached)
            return
        }
        val body = JsonObject().apply {
            addProperty("courseId", courseId)
            addProperty("title", title)
            addProperty("message", message)
            addProperty("sendSms", sendSms)
            // Recipients go in the given order, each with only its id and type; an empty list
            // sends an empty array.
            add("recipients", JsonArray().apply {
                recipients.forEach { user ->
                    add(JsonObject().apply {
                        addProperty("id", user.id)
                        addProperty("type", user.type)
                    })
                }
            })
        }
        view?.showLoading()
        compositeDisposable.add(
            dataManager.api(RecommendApi::class.java).recommend(dataManager.bearer(), body)
                .subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
                .subscribe({
                    view?.hideLoading()
                    // This is null when the reply has no "message" field.
                    view?.showToast(it.get("message")?.asString)
                    view?.finishScreen()
                }, {
                    view?.hideLoading()
                    // An empty string stands in for a missing error text, since showError takes no
                    // null.
                    view?.showError(RetrofitException.from(it).errorMessage ?: "")
                })
        )
    }

    companion object {
        const val MAX_MESSAGE = 200
    }
}
