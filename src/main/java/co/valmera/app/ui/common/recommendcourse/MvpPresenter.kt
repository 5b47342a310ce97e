package co.valmera.app.ui.common.recommendcourse

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.common.store.course.CourseApi
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/**
 * The cart of a course and the courses offered with it: their bill with the coupon applied, the
 * order for the total shown, and the payment the backend verifies before it enrols the buyer.
 */
class MvpPresenter<V : MvpView> @Inject constructor(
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

    private fun api() = dataManager.api(CourseApi::class.java)

    private fun <T : Any> run(single: Single<T>, onSuccess: (T) -> Unit) {
        compositeDisposable.add(
            single.subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
                .subscribe(onSuccess) { view?.showToast(RetrofitException.from(it).errorMessage ?: it.message) }
        )
    }

    /** The buyer's default state, when they have one, is taken as chosen. */
    fun fetchUserState() {
        run(api().userState(dataManager.bearer())) { answer ->
            val state = dataManager.gson.fromJson(answer.get("data"), GetOverviewModel.States::class.java)
            if (!state?.name.isNullOrEmpty()) view?.onStateSelected(state)
        }
    }

    fun fetchBundleCourses(courseId: String) {
        run(api().bundle(dataManager.bearer(), courseId.toInt())) { view?.onBundleDataLoaded(it) }
    }

    /** The bill for the course and the courses picked (null: none). */
    fun fetchCoupons(courseId: String, courseIds: HashSet<Int>?) {
        run(api().cartPrice(dataManager.bearer(), courseId.toInt(), courseIds?.sorted()?.joinToString(","))) { view?.onCouponsLoaded(it) }
    }

    /** An order for the courses at the total shown; the backend refuses it when the total is not theirs. */
    fun createOrder(courseIds: HashSet<Int?>, orderId: String?, redemptionId: String?, amount: Long?, couponCode: String?, couponApplied: Int) {
        val body = JsonObject().apply {
            add("courseIds", JsonArray().apply { courseIds.filterNotNull().forEach { add(it) } })
            addProperty("redemptionId", redemptionId?.takeIf { couponApplied == 1 })
            addProperty("amount", amount)
        }
        run(api().order(dataManager.bearer(), body)) { answer ->
            view?.onOrderCreated(answer.getAsJsonObject("data").get("orderId").asString, answer.toString())
        }
    }

    fun verifyPayment(
        orderId: String, paymentId: String, amount: Long, state: String?, couponApplied: Int, redemptionId: String?, couponCode: String?
    ) {
        val body = JsonObject().apply {
            addProperty("orderId", orderId)
            addProperty("paymentId", paymentId)
            addProperty("amount", amount)
            addProperty("state", state)
        }
        run(api().verify(dataManager.bearer(), body)) {
            view?.showToast(it.get("message")?.asString)
            view?.onCloseWithSuccess()
        }
    }
}
