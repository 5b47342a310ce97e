/*
 * Drives a course purchase from the content screen. It calls CourseApi through the DataManager
 * with its bearer token and reports each answer to the attached view. Every call goes through run,
 * which works on the io scheduler, answers on the ui one and keeps the subscription in the shared
 * CompositeDisposable that detachView disposes. The usual order is the course details, then an
 * order with the amount and an optional coupon, then a cart for that order, and after the gateway
 * takes payment a verify call that ends in onPaymentSuccess.
 */
package co.valmera.app.ui.common.videostore.batchdetail

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.bundlerecommendation.DataCart
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.common.store.course.CourseApi
import co.valmera.app.ui.common.store.course.CoursePresenter
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.Logger
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/**
 * The checkout of a course from its content: the overview with the buyer's default state and the
 * coupon they applied, the order for the amount shown, its cart, and the payment the backend
 * verifies before it enrols the buyer.
 */
class ContentPresenter<V : ContentMvpView> @Inject constructor(
    private val dataManager: DataManager,
    private val schedulerProvider: SchedulerProvider,
    private val compositeDisposable: CompositeDisposable
) {

    /**
     * Null between detachView and the next attachView; every callback goes through ?. and is
     * dropped while no view is attached.
     */
    private var view: V? = null

    fun attachView(view: V) {
        this.view = view
    }

    fun detachView() {
        // A disposed CompositeDisposable disposes whatever is added later, so calls made after
        // this never report back.
        compositeDisposable.dispose()
        view = null
    }

    fun getOrganizationDetails(): OrganizationDetails? = dataManager.organizationDetails

    /**
     * Wraps the user type's value, or null when the stored type name matches no UserType.
     */
    fun getSourceType() = CoursePresenter.PaymentInfo(AppConstants.UserType.fromName(dataManager.userType)?.value)

    /** Courses here ship nothing, so no delivery address is asked for. */
    fun isAddressRequired() = false

    fun loadDeliveryAddress(courseId: Int) {}

    fun trackFunnelEvent(eventId: Int, courseId: Int, purchased: Int, a: Any?, b: Any?, c: Any?, paymentId: String?, d: Any?) {
        // Only logs the event and course ids; nothing is sent anywhere.
        Logger.d("ContentPresenter", "funnel $eventId course $courseId")
    }

    private fun api() = dataManager.api(CourseApi::class.java)

    /**
     * A failure shows the backend's error message when RetrofitException has one, and the
     * throwable's own message otherwise; by default that goes to showMessage.
     */
    private fun <T : Any> run(single: Single<T>, onError: (String?) -> Unit = { view?.showMessage(it) }, onSuccess: (T) -> Unit) {
        compositeDisposable.add(
            single.subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
                .subscribe(onSuccess) { onError(RetrofitException.from(it).errorMessage ?: it.message) }
        )
    }

    /** The overview, the buyer's default state and, for a buyer, the coupon they applied to the course. */
    fun fetchCourseDetails(courseId: Int, refresh: Boolean) {
        // The state call starts only after the overview arrives, so the view gets both together; a
        // failure of either one stops the chain with a message.
        run(api().overview(dataManager.bearer(), courseId)) { overview ->
            run(api().userState(dataManager.bearer())) { answer ->
                val state = dataManager.gson.fromJson(answer.get("data"), GetOverviewModel.States::class.java) ?: GetOverviewModel.States()
                view?.onOverviewLoaded(overview.data, state)
                // An isPurchased of null counts as not bought, so a student with no metadata still
                // gets coupon pricing.
                if (dataManager.userType == "STUDENT" && overview.data?.overViewCourseModel?.metadata?.isPurchased != 1) {
                    run(api().cartPrice(dataManager.bearer(), courseId, null)) { view?.onCouponsLoaded(it) }
                }
            }
        }
    }

    private fun orderBody(courseId: Int, redemptionId: String?, amount: Long?, couponApplied: Int) = JsonObject().apply {
        add("courseIds", JsonArray().apply { add(courseId) })
        // Example: couponApplied 0 with redemptionId R1 sends redemptionId as JSON null; only
        // couponApplied 1 sends R1.
        addProperty("redemptionId", redemptionId?.takeIf { couponApplied == 1 })
        addProperty("amount", amount)
    }

    /** The order for the amount shown; the backend refuses it when it is not the course's price less the coupon. */
    fun payViaGateway(
        courseId: Int, redemptionId: String?, amount: Long?, couponCode: String?, couponApplied: Int, deliveryAddressId: Int?,
        installmentId: Int? = null
    ) {
        run(api().order(dataManager.bearer(), orderBody(courseId, redemptionId, amount, couponApplied))) {
            val data = it.getAsJsonObject("data")
            view?.onOrderCreated(data.get("orderId")?.asString, data.get("gatewayOrderId")?.asString, data.get("gatewayTimeout")?.asInt)
        }
    }

    /** The order's cart, with the gateway's checkout values. */
    fun createOrder(
        courseId: Int, redemptionId: String?, amount: Long, couponCode: String?, couponApplied: Int, orderId: String?,
        deliveryAddressId: Int?, installmentId: Int, installmentNumbers: ArrayList<Int>?
    ) = cart(orderId, null, null)

    private fun cart(orderId: String?, gatewayCode: String?, state: String?) {
        val body = JsonObject().apply {
            addProperty("orderId", orderId)
            addProperty("gatewayCode", gatewayCode)
            addProperty("state", state)
        }
        // Errors here reach onPaymentError, not showMessage, so the screen can treat a failed cart
        // as a failed payment.
        run(api().cart(dataManager.bearer(), body), { view?.onPaymentError(it) }) {
            view?.onCartReady(dataManager.gson.fromJson(it.get("data"), DataCart::class.java))
        }
    }

    fun trackPayment(orgId: Int?, type: String) {
        run(api().gateways(dataManager.bearer(), null)) { view?.onGatewaysLoaded(it) }
    }

    fun createGatewayOrder(
        gatewayCode: String?, courseId: Int, redemptionId: String?, amount: Long?, couponCode: String?, couponApplied: Int,
        deliveryAddressId: Int?, state: String?, installmentId: Int? = null, installmentNumbers: ArrayList<Int>? = null
    ) {
        run(api().order(dataManager.bearer(), orderBody(courseId, redemptionId, amount, couponApplied))) {
            // The cart is requested as soon as the order exists and carries the gateway code and
            // state that createOrder leaves null.
            cart(it.getAsJsonObject("data").get("orderId")?.asString, gatewayCode, state)
        }
    }

    /** The gateway took the payment: the backend checks it and enrols the buyer. */
    fun onRazorpayPaymentSuccess(
        orderId: String, paymentId: String, amount: Long, setDefaultState: Boolean, stateName: String?, stateKey: String?,
        couponApplied: Int, redemptionId: String?, couponCode: String?, installmentNumbers: ArrayList<Int>?, installmentId: Int?
    ) {
        val body = JsonObject().apply {
            addProperty("orderId", orderId)
            addProperty("paymentId", paymentId)
            addProperty("amount", amount)
            addProperty("state", stateName)
            addProperty("stateKey", stateKey)
            addProperty("setDefault", setDefaultState)
        }
        // Only a verified payment reaches onPaymentSuccess; a failure goes to showMessage.
        run(api().verify(dataManager.bearer(), body)) { view?.onPaymentSuccess() }
    }
}
