/*
 * Drives a store course's screen through the attached CourseView, sending every backend call
 * through run, which works on the io scheduler, answers on the ui scheduler and turns any failure
 * into a view message. Buying goes order, then cart, then verify: submitOrder or payWithGateway
 * posts the body built by orderBody, payWithGateway passes the returned orderId on to cart, and
 * the gateway's success posts the payment for verification before the view restarts. Loading the
 * overview chains the tabs request inside its success. Tutor flags share update. Every request
 * joins one CompositeDisposable that onDetach disposes, and results reach the view only while one
 * is attached.
 */
package co.valmera.app.ui.common.store.course

import android.os.Parcelable
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.bundlerecommendation.DataCart
import co.valmera.app.data.model.bundlerecommendation.SignedPayloadData
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.Logger
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/**
 * A store course's details and its purchase: the overview and tabs, the order for the amount the
 * buyer was shown, its cart and the gateway's payment, which the backend verifies before it enrols
 * the buyer; and a tutor's publish, feature and delete.
 */
class CoursePresenter<V : CourseView> @Inject constructor(
    val dataManager: DataManager,
    private val schedulerProvider: SchedulerProvider,
    private val compositeDisposable: CompositeDisposable
) {

    /** Whom payment deep links are opened for: the signed-in user's AppConstants.UserType value. */
    class PaymentInfo(val type: Int?)

    /**
     * Null until onAttach and again after onDetach; every callback reaches the view through a safe
     * call, so results arriving while detached are dropped.
     */
    private var view: V? = null

    fun onAttach(view: V) {
        this.view = view
    }

    fun onDetach() {
        // Disposing the composite cancels every request still running so none calls back into the
        // view being detached.
        compositeDisposable.dispose()
        view = null
    }

    /**
     * Read from the DataManager on each access, never cached here.
     */
    val organizationDetails: OrganizationDetails? get() = dataManager.organizationDetails

    /**
     * Maps the stored user type name to its AppConstants.UserType value; when fromName yields null
     * the PaymentInfo's type is null.
     */
    val paymentInfo: PaymentInfo get() = PaymentInfo(AppConstants.UserType.fromName(dataManager.userType)?.value)

    fun isReseller(): Boolean = false

    /** Content views are tracked for students only. */
    fun canTrackContent(): Boolean = dataManager.userType == "STUDENT"

    /**
     * A CourseApi obtained from the DataManager on every call.
     */
    private fun api() = dataManager.api(CourseApi::class.java)

    /**
     * With progress true the view's progress is shown before subscribing and dismissed on success
     * and failure alike, before anything else runs. The disposable joins compositeDisposable so
     * onDetach cancels it. A failure shows RetrofitException's errorMessage, or the throwable's
     * own message when that is null, and onSuccess is not called.
     */
    private fun <T : Any> run(single: Single<T>, progress: Boolean = false, onSuccess: (T) -> Unit) {
        if (progress) view?.showProgress()
        compositeDisposable.add(
            single.subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui()).subscribe({
                if (progress) view?.dismissProgress()
                onSuccess(it)
            }, {
                if (progress) view?.dismissProgress()
                view?.showMessage(RetrofitException.from(it).errorMessage ?: it.message)
            })
        )
    }

    /** The overview, then the course's tabs. */
    fun loadCourseOverview(courseId: Int) {
        // Both requests below run with progress false, so only this refreshing indicator marks the
        // load.
        view?.showRefreshing()
        run(api().overview(dataManager.bearer(), courseId)) { model ->
            val overview = model.data
            val metaData = overview?.overViewCourseModel?.metadata
            // The overview reaches the view only when both the data and its metadata are present;
            // the tabs request follows either way.
            if (overview != null && metaData != null) view?.onOverviewLoaded(metaData, overview)
            // Nested in the overview's success, so tabs load only after the overview answered; a
            // failed overview skips them.
            run(api().tabs(dataManager.bearer(), courseId)) { view?.onBatchTabsLoaded(it) }
        }
    }

    /**
     * Null course ids are dropped from the array. Redemption id and coupon code are sent only when
     * couponApplied is exactly 1, otherwise Gson stores them as JSON null: couponApplied 0 with
     * code "X" gives couponCode null. Amount is sent as given, null included.
     */
    private fun orderBody(courseIds: Collection<Int?>, redemptionId: String?, amount: Long?, couponCode: String?, couponApplied: Int) =
        JsonObject().apply {
            add("courseIds", JsonArray().apply { courseIds.filterNotNull().forEach { add(it) } })
            addProperty("redemptionId", redemptionId?.takeIf { couponApplied == 1 })
            addProperty("couponCode", couponCode?.takeIf { couponApplied == 1 })
            addProperty("amount", amount)
        }

    /** Makes the order for what the buyer was shown; the backend refuses it when the amount is not the course's price less the coupon. */
    fun submitOrder(courseId: Int, redemptionId: String?, amount: Long?, couponCode: String?, couponApplied: Int, installmentType: Int?) {
        // Runs with progress; orderId, gatewayOrderId and gatewayTimeout are read from the
        // answer's data object and passed on as null when a field is absent.
        run(api().order(dataManager.bearer(), orderBody(listOf(courseId), redemptionId, amount, couponCode, couponApplied)), true) {
            val data = it.getAsJsonObject("data")
            // True only when the field is the number 1; a missing field gives false.
            view?.setShowRecommendBundle(data.get("showRecommendBundle")?.asInt == 1)
            view?.setPaymentDetails(data.get("orderId")?.asString, data.get("gatewayOrderId")?.asString, data.get("gatewayTimeout")?.asInt)
        }
    }

    /** An installment's payment goes the same way as an order of its amount. */
    fun proceedWithInstallment(courseId: Int, redemptionId: String?, amount: Long?, couponCode: String?, couponApplied: Int, installmentType: Int?, installmentId: Int?) =
        submitOrder(courseId, redemptionId, amount, couponCode, couponApplied, installmentType)

    /** The order's cart, with the gateway's checkout values. */
    fun placeOrder(
        courseId: Int, redemptionId: String?, amount: Long?, couponCode: String?, couponApplied: Int, orderId: String?,
        installmentType: Int?, installmentId: Int, paidInstallmentNumbers: ArrayList<Int>?
    ) {
        // Only the order id is used here; gateway code and state reach cart as null.
        cart(orderId, null, null)
    }

    /**
     * Posts the order id, gateway code and state, with nulls stored as JSON null, then parses the
     * answer's data into a DataCart with the DataManager's Gson for the view.
     */
    private fun cart(orderId: String?, gatewayCode: String?, state: String?) {
        val body = JsonObject().apply {
            addProperty("orderId", orderId)
            addProperty("gatewayCode", gatewayCode)
            addProperty("state", state)
        }
        run(api().cart(dataManager.bearer(), body), true) {
            view?.onCartReady(dataManager.gson.fromJson(it.get("data"), DataCart::class.java))
        }
    }

    fun checkPaymentRestriction(orgId: Int?, type: String) {
        run(api().gateways(dataManager.bearer(), null)) { view?.onGatewaysLoaded(it) }
    }

    /** Pays the order with the chosen gateway. */
    fun payWithGateway(
        gatewayCode: String?, courseId: Int, redemptionId: String?, amount: Long?, couponCode: String?, couponApplied: Int,
        installmentType: Int?, state: String?
    ) {
        // A new order is made with the same body as submitOrder, and its orderId feeds cart, so
        // the cart belongs to the order just created.
        run(api().order(dataManager.bearer(), orderBody(listOf(courseId), redemptionId, amount, couponCode, couponApplied)), true) {
            cart(it.getAsJsonObject("data").get("orderId")?.asString, gatewayCode, state)
        }
    }

    fun startPayment(
        gatewayCode: String?, courseId: Int, redemptionId: String?, amount: Long?, couponCode: String?, couponApplied: Int,
        installmentType: Int?, state: String?, installmentId: Int?, paidInstallmentNumbers: ArrayList<Int>?
    ) = payWithGateway(gatewayCode, courseId, redemptionId, amount, couponCode, couponApplied, installmentType, state)

    /** The gateway took the payment: the backend checks it and enrols the buyer. */
    fun onRazorpaySuccess(
        orderId: String, paymentId: String, amount: Long, setDefaultState: Boolean, stateName: String?, stateKey: String?,
        couponApplied: Int, redemptionId: String?, couponCode: String?, installmentId: Int?, installmentNumbers: ArrayList<Int>?
    ) {
        val body = JsonObject().apply {
            addProperty("orderId", orderId)
            addProperty("paymentId", paymentId)
            addProperty("amount", amount)
            addProperty("state", stateName)
            addProperty("stateKey", stateKey)
            addProperty("setDefault", setDefaultState)
        }
        // The view restarts only after the backend verified the payment; a failed verify shows the
        // error and leaves the screen unchanged.
        run(api().verify(dataManager.bearer(), body), true) { view?.restartAfterPurchase() }
    }

    fun logFunnelEvent(eventId: Int, courseId: Int, purchaseStatus: Int?, folderId: Int?, a: Any?, b: Any?, paymentId: String?, lastAction: String?) {
        // Records only the event and course ids; the other arguments are not logged.
        Logger.d("CoursePresenter", "funnel $eventId course $courseId")
    }

    fun updateInstallmentAlert(courseId: Int, installmentId: Int) {}

    /**
     * Posts the course id with one integer flag under key, e.g. courseId 7 and isPublished 1; the
     * backend's message, or an empty string when absent, goes to the view along with a refresh.
     */
    private fun update(courseId: Int, key: String, value: Int) {
        val body = JsonObject().apply {
            addProperty("courseId", courseId)
            addProperty(key, value)
        }
        run(api().updateCourse(dataManager.bearer(), body), true) {
            view?.showMessageAndRefresh(it.get("message")?.asString.orEmpty())
        }
    }

    fun updatePublishStatus(courseId: Int, status: Int) = update(courseId, "isPublished", status)

    fun updateFeatured(courseId: Int, featured: Int) = update(courseId, "isFeatured", featured)

    fun updatePermissions(courseId: Int, permissions: ArrayList<Parcelable>) {
        val body = JsonObject().apply {
            addProperty("courseId", courseId)
            // The permissions are turned into a JSON tree by the DataManager's Gson; on success
            // only the overview is refreshed, with no message.
            add("permissions", dataManager.gson.toJsonTree(permissions))
        }
        run(api().updateCourse(dataManager.bearer(), body), true) { view?.refreshOverview() }
    }

    fun removeCourse(courseId: Int) {
        // Runs with progress; the view learns of the delete only once the backend succeeded.
        run(api().deleteCourse(dataManager.bearer(), courseId), true) { view?.onCourseDeleted() }
    }
}
