package co.valmera.app.ui.student.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.base.ToolbarItem
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.bundlerecommendation.DataCart
import co.valmera.app.data.model.bundlerecommendation.GatewaysPayloadData
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.dynamiccards.revampModels.DynamicCardCommonResponseModel
import co.valmera.app.data.model.dynamiccards.revampModels.RecentCourseInfoCardModel
import co.valmera.app.data.model.tabs.BottomTabsResponse
import co.valmera.app.data.model.videostore.overview.CourseCouponApplyModel
import co.valmera.app.data.prefs.AppPreferences
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.base.ResourceError
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import co.valmera.app.ui.home.screens.HomeService
import co.valmera.app.ui.shared.viewmodel.DrawerViewModel
import co.valmera.app.utils.Logger
import co.valmera.app.utils.livedata.Event
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The student home's state: tabs, the org's toolbar items and sharing card, the prompts, batch
 * checks and joins by code, and the sticky course card with its checkout (coupon, gateways, cart).
 */
class StudentHomeViewModel(dataManager: DataManager) : DrawerViewModel(dataManager) {

    private val bottomTabs = MutableLiveData<Resource<BottomTabsResponse>>()
    private val category = MutableLiveData<Boolean>()
    private val toolbarItems = MutableLiveData<Event<ArrayList<ToolbarItem>>>()
    private val appSharing = MutableLiveData<Event<AppSharingData>>()
    private val batchStatus = MutableLiveData<Resource<String>>()
    private val feedback = MutableLiveData<Resource<Unit>>()
    private val stickyCard = MutableLiveData<Resource<DynamicCardCommonResponseModel>>()
    private val stickyCardDismiss = MutableLiveData<Resource<BaseResponseModel>>()
    private val coupon = MutableLiveData<Resource<CourseCouponApplyModel>>()
    private val gateways = MutableLiveData<Resource<GatewaysPayloadData>>()
    private val status = MutableLiveData<Resource<BaseResponseModel>>()
    private val cart = MutableLiveData<Resource<DataCart>>()

    private var orgItemsShown = false

    private fun home(): HomeService = dataManager.api(HomeService::class.java)

    fun bottomTabsLiveData(): LiveData<Resource<BottomTabsResponse>> = bottomTabs

    fun categoryLiveData(): LiveData<Boolean> = category

    fun toolbarItemsLiveData(): LiveData<Event<ArrayList<ToolbarItem>>> = toolbarItems

    fun appSharingLiveData(): LiveData<Event<AppSharingData>> = appSharing

    /** "0" in the batch, "1" request pending, "2" not in it; a failed join keeps the code typed as data. */
    fun batchStatusLiveData(): LiveData<Resource<String>> = batchStatus

    /** SUCCESS when the backend says it is time to ask for feedback. */
    fun feedbackLiveData(): LiveData<Resource<Unit>> = feedback

    fun stickyCardLiveData(): LiveData<Resource<DynamicCardCommonResponseModel>> = stickyCard

    fun stickyCardDismissLiveData(): LiveData<Resource<BaseResponseModel>> = stickyCardDismiss

    fun couponLiveData(): LiveData<Resource<CourseCouponApplyModel>> = coupon

    fun gatewaysLiveData(): LiveData<Resource<GatewaysPayloadData>> = gateways

    /** The outcome of letting go of a coupon. */
    fun statusLiveData(): LiveData<Resource<BaseResponseModel>> = status

    fun cartLiveData(): LiveData<Resource<DataCart>> = cart

    fun prefs(): AppPreferences = dataManager.preferences

    fun getLoggedInUser(): UserBaseModel = getCurrentUser()

    /** The permissions to ask for: each once, in the order given. */
    fun checkPermissions(vararg permissions: String): Array<String> =
        permissions.filter { it.isNotBlank() }.distinct().toTypedArray()

    /** The home tabs; once they are in, the org's toolbar items and sharing card, and the prompts due on this visit. */
    fun fetchBottomTabs() = dataManager.fetchHomeTabs().into(bottomTabs) { showOrgItemsOnce() }

    private fun showOrgItemsOnce() {
        if (orgItemsShown) return
        orgItemsShown = true
        val details = orgDetailsLiveData.value?.data?.orgDetailsData?.organizationDetails ?: getOrgDetails()
        details?.let {
            toolbarItems.value = Event(it.toolbarItems ?: ArrayList())
            it.appSharingDataList?.firstOrNull()?.let { data -> appSharing.value = Event(data) }
        }
        disposables.add(
            home().recordVisit(dataManager.bearer())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ answer ->
                    val due = answer.getAsJsonObject("data")
                    category.value = due.get("category").asBoolean
                    if (due.get("feedback").asBoolean) feedback.value = Resource.success(Unit)
                }, { Logger.e(TAG, "Home visit: ${it.message}") })
        )
    }

    fun fetchBatchStatus(batchCode: String?) {
        if (batchCode.isNullOrEmpty()) return
        home().batchStatus(dataManager.bearer(), batchCode)
            .map { it.getAsJsonObject("data").get("status").asString }
            .into(batchStatus)
    }

    /** Asks to join the batch with this code; on failure the code stays as the data, to offer it again. */
    fun submitBatchCode(batchCode: String) {
        val body = JsonObject().apply { addProperty("batchCode", batchCode) }
        batchStatus.value = Resource.loading()
        disposables.add(
            home().requestToJoinBatch(dataManager.bearer(), body)
                .map { it.getAsJsonObject("data").get("status").asString }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ batchStatus.value = Resource.success(it) },
                    { batchStatus.value = Resource(ResourceStatus.ERROR, batchCode, ResourceError.of(it)) })
        )
    }

    fun fetchStickyCard() = home().stickyCard(dataManager.bearer()).into(stickyCard)

    fun dismissStickyCard() = home().dismissStickyCard(dataManager.bearer()).into(stickyCardDismiss)

    /** Holds the coupon for the courses (their ids, comma-separated) and gets its redemption id. */
    fun fetchPayUValues(couponCode: String?, courseIds: String?) {
        val body = JsonObject().apply {
            addProperty("couponCode", couponCode)
            addProperty("courseIds", courseIds)
        }
        home().applyCoupon(dataManager.bearer(), body).into(coupon)
    }

    /** The payment methods for the checkout deeplink's course amount (paramFour). */
    fun buyNowClicked(checkout: DeeplinkModel?) {
        val course = checkout?.paramFour?.let { dataManager.gson.fromJson(it, RecentCourseInfoCardModel::class.java) }
        home().gateways(dataManager.bearer(), course?.currentAmount)
            .map { dataManager.gson.fromJson(it.get("data"), GatewaysPayloadData::class.java) }
            .into(gateways)
    }

    /** Makes the order for the course checkout with the chosen gateway and method. */
    fun onCreateTicketClicked(
        checkoutType: String?,
        gatewayCode: String?,
        courseIds: ArrayList<Int>?,
        redemptionId: String?,
        amount: Long?,
        couponCode: String?,
        isCouponApplied: Int?,
        deliveryAddressId: Int?,
        returnUrl: String?,
        installmentId: Int?,
        referralCode: String?,
        methodCode: String?,
        utmSource: String?
    ) {
        val body = JsonObject().apply {
            addProperty("checkoutType", checkoutType)
            addProperty("gatewayCode", gatewayCode)
            add("courseIds", JsonArray().apply { courseIds?.forEach { add(it) } })
            addProperty("redemptionId", redemptionId)
            addProperty("amount", amount)
            addProperty("couponCode", couponCode)
            addProperty("isCouponApplied", isCouponApplied)
            addProperty("deliveryAddressId", deliveryAddressId)
            addProperty("returnUrl", returnUrl)
            addProperty("installmentId", installmentId)
            addProperty("referralCode", referralCode)
            addProperty("methodCode", methodCode)
            addProperty("utmSource", utmSource)
        }
        home().createCart(dataManager.bearer(), body)
            .map { dataManager.gson.fromJson(it.get("data"), DataCart::class.java) }
            .into(cart)
    }

    /** Lets go of the hold on a coupon (its code or redemption id) once a cart has it or checkout failed. */
    fun removeCoupon(reference: String?) {
        val body = JsonObject().apply { addProperty("reference", reference) }
        home().removeCoupon(dataManager.bearer(), body).into(status)
    }

    /** Reports a purchase-funnel step to the backend. */
    fun trackEvent(eventId: Int, courseId: String?, purchaseStatus: String?, folderId: String?, lastAction: String?) {
        val body = JsonObject().apply {
            addProperty("eventId", eventId)
            addProperty("courseId", courseId)
            addProperty("purchaseStatus", purchaseStatus)
            addProperty("folderId", folderId)
            addProperty("lastAction", lastAction)
        }
        disposables.add(
            home().funnelEvent(dataManager.bearer(), body)
                .subscribeOn(Schedulers.io())
                .subscribe({}, { Logger.e(TAG, "Funnel event $eventId: ${it.message}") })
        )
    }

    companion object {
        private const val TAG = "StudentHomeViewModel"
    }
}
