/*
 * Lists a course's content and runs checkout for that course. onCreate reads either a content
 * model or a folder id from the intent, pushes a CourseContentFragment, and asks the presenter for
 * the course overview and, when needed, the delivery address. Fragment callbacks push more
 * fragments and update the title and amount. Presenter callbacks fill overviewModel, the selected
 * state, coupon and installment fields, which later payment steps read. Checkout flows from
 * startCheckout through the state picker if needed, proceedPayment and the presenter, to either
 * CommonOnlinePayActivity, RecommendBundleCourseActivity or a deep link; onActivityResult reports
 * the outcome back to the presenter.
 */
package co.valmera.app.ui.common.videostore.batchdetail

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.valmera.app.R
import co.valmera.app.data.model.bundlerecommendation.DataCart
import co.valmera.app.data.model.bundlerecommendation.GatewaysPayloadResponse
import co.valmera.app.data.model.bundlerecommendation.SignedPayloadData
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.data.model.videostore.overview.CourseCouponsModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.recommendcourse.RecommendBundleCourseActivity
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson

import co.valmera.app.data.funnel.FunnelEvent
import co.valmera.app.data.tracking.uxcam.UxCamManager
import co.valmera.app.ui.common.utils.hasText
import co.valmera.app.ui.common.utils.isFalse
import co.valmera.app.ui.common.utils.isInvalidId
import co.valmera.app.ui.common.utils.isSet
import co.valmera.app.ui.common.utils.isValidId
import co.valmera.app.ui.common.utils.toBoolean
import co.valmera.app.ui.common.utils.toInt
import co.valmera.app.ui.common.videostore.batchdetail.content.ContentView
import co.valmera.app.ui.attachment.download.CourseContentFragment
import co.valmera.app.ui.common.videostore.batchdetail.overview.InstallmentBottomSheet
import co.valmera.app.ui.common.videostore.overview.adapters.StateListAdapter
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.DeepLinkHandler

import kotlinx.android.synthetic.main.activity_content.*

import javax.inject.Inject

/**
 * ContentView receives fragment callbacks, ContentMvpView receives presenter results, and
 * InstallmentBottomSheet.Listener receives partial amounts, and all three share the mutable
 * checkout fields below.
 */
class ContentActivity : BaseActivity(), ContentView, ContentMvpView, InstallmentBottomSheet.Listener {
    companion object {}
    /**
     * Set only by onOverviewLoaded and null before that, so every installment, recommendation and
     * purchase check reads it through safe calls and falls back to false, null or -1.
     */
    private var overviewModel : GetOverviewModel.OverViewModel? = null
    /**
     * onCartReady or onOrderCreated fill orderId and the gateway fields; a successful 6009 result
     * clears orderId, the coupon fields and hasRecommendedCourse.
     */
    var orderId: String? = null
    var gatewayOrderId: String? = null
    /**
     * Passed on as text through toString, so a null timeout reaches the pay screen as the string
     * "null".
     */
    var gatewayTimeout: Int?= null
    var couponCode: String? = null
    var redemptionId: String? = null
    /**
     * Set to 1 only when onCouponsLoaded finds both a coupon text and a redeem id, otherwise 0.
     */
    var isCouponApplied: Int = 0
    /**
     * When true, both onCartReady and proceedToPayment open RecommendBundleCourseActivity instead
     * of going straight to payment.
     */
    var hasRecommendedCourse: Boolean = false
    @Inject
    lateinit var dataManager: UxCamManager
    var contentModel: ContentBaseModel ? = null

    @Inject
    internal lateinit var presenter : ContentPresenter<ContentMvpView>

    /**
     * Starts from the PARAM_AMOUNT extra; onFolderSelected and onContentSelected overwrite it with
     * the amount of the item picked.
     */
    private var amount: Long = 0
    /**
     * -1 marks no id; onActivityResult ignores a payment result while courseId is still invalid.
     */
    var folderId: Int = -1
    private var courseId: Int = -1
    private var courseName : String? = ""
    var isDetailView : Boolean? = false
    var freeContent: Int ? = null
    var stateDialog: BottomSheetDialog? = null
    /**
     * Starts empty, so startCheckout treats a missing name as no state chosen; the state picker
     * and onOverviewLoaded replace it.
     */
    private var selectedState = GetOverviewModel.States()
    var defaultStateChecked : Boolean=false
    /**
     * Filled from the paid installment summary in proceedToPayment and reused by onGatewaysLoaded.
     */
    var installmentNumbers: ArrayList<Int>? = null
    var hasInstallmentAlert: Boolean = false
    var purchasedViaInstallment: Boolean = false

    /**
     * Stays -1 unless the overview carries a shipment address and the presenter requires one; a
     * valid id lets startCheckout skip the state picker.
     */
    private var deliveryAddressId: Int? = -1
    /**
     * -1 means no partial amount; isSet(partialAmount) makes installment payments use it instead
     * of amount, and resetPartialAmount restores -1.
     */
    private var partialAmount: Long? = -1L

    /**
     * stateDialog exists only after onOverviewLoaded built it from a state list, so without states
     * this call shows nothing.
     */
    override fun showStateDialog() {
        stateDialog?.setOnShowListener { dialog ->
            // Open the state picker fully expanded
            val d : BottomSheetDialog = dialog as BottomSheetDialog
            // design_bottom_sheet is the Material container that wraps the dialog content; forcing
            // its behavior to STATE_EXPANDED stops long lists from opening half collapsed.
            val bottomSheet : FrameLayout? = d.findViewById(R.id.design_bottom_sheet)
            val behavior = bottomSheet?.let { BottomSheetBehavior.from(it) }
            behavior?.state =BottomSheetBehavior.STATE_EXPANDED
        }
        stateDialog?.show()
    }

    /**
     * Uses the order and gateway fields stored by onOrderCreated or onCartReady; request code 6009
     * is matched in onActivityResult.
     */
    private fun startOnlinePayment() {
        startActivityForResult(Intent(this, CommonOnlinePayActivity::class.java)
                .putExtra("PARAM_AMOUNT", amount)
                .putExtra("PARAM_ID", orderId)
                .putExtra("PARAM_ID_LABEL", "orderId")
                .putExtra("PARAM_IS_COUPON_APPLIED", isCouponApplied)
                .putExtra("PARAM_COUPON_CODE", couponCode)
                .putExtra("PARAM_REDEMPTION_ID", redemptionId)
                .putExtra("PARAM_COURSE_ID", courseId.toString())
                .putExtra("PARAM_COURSE_NAME", courseName)
                .putExtra("PARAM_STATE", selectedState.name)
                .putExtra("INSTALLMENT_ID", overviewModel?.overViewCourseModel?.installments?.installmentId ?: -1)
                .putExtra("INSTALLMENT_NUMBERS", overviewModel?.overViewCourseModel?.installments?.paidInstallmentSummary?.installmentNumbers)
                .putExtra("PARAM_GATEWAY_ORDER_ID", gatewayOrderId)
                .putExtra("PARAM_TIMEOUT", gatewayTimeout.toString())
                .putExtra("PARAM_IS_TB_COURSE", overviewModel?.overViewCourseModel?.metadata?.isTbTest.toBoolean()),6009)
    }

    /**
     * Sends the same extras as startOnlinePayment, but takes the gateway order id, key, notes,
     * prefill data, config and timeout from the cart; a null cart leaves those extras null.
     */
    private fun startGatewayPayment(cart: DataCart?) {
        startActivityForResult(Intent(this, CommonOnlinePayActivity::class.java)
                .putExtra("PARAM_AMOUNT", amount)
                .putExtra("PARAM_ID", orderId)
                .putExtra("PARAM_ID_LABEL", "orderId")
                .putExtra("PARAM_IS_COUPON_APPLIED", isCouponApplied)
                .putExtra("PARAM_COUPON_CODE", couponCode)
                .putExtra("PARAM_REDEMPTION_ID", redemptionId)
                .putExtra("PARAM_COURSE_ID", courseId.toString())
                .putExtra("PARAM_COURSE_NAME", courseName)
                .putExtra("PARAM_STATE", selectedState.name)
                .putExtra("INSTALLMENT_ID", overviewModel?.overViewCourseModel?.installments?.installmentId ?: -1)
                .putExtra("INSTALLMENT_NUMBERS", overviewModel?.overViewCourseModel?.installments?.paidInstallmentSummary?.installmentNumbers)
                .putExtra("PARAM_GATEWAY_ORDER_ID", cart?.gatewayOrderId)
                .putExtra("PARAM_GATEWAY_KEY", cart?.gatewayKey)
                .putExtra("PARAM_GATEWAY_NOTES", cart?.gatewayNotes)
                .putExtra("PARAM_PREFILL_DATA", cart?.prefillData)
                .putExtra("PARAM_GATEWAY_CONFIG", cart?.gatewayConfig)
                .putExtra("PARAM_TIMEOUT", cart?.gatewayTimeout.toString())
                .putExtra("PARAM_IS_TB_COURSE", overviewModel?.overViewCourseModel?.metadata?.isTbTest.toBoolean()),6009)
    }

    /**
     * The second intent branch calls showContentFragment before it fetches details, and the first
     * calls it after; in both, the fragment is added before the overview arrives.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_content)
        // Must run before any supportActionBar call, because the action bar is null until
        // setSupportActionBar has set the toolbar.
        setupToolbar()
        // Injects presenter, so it has to come before the when block uses it.
        initPresenter()
        when {
            // The detail view needs all four extras; when any is missing, control falls to the
            // folder branch and then to the error branch.
            intent.hasExtra("PARAM_IS_DETAIL_VIEW") && intent.hasExtra("PARAM_COURSE_ID") && intent.hasExtra("PARAM_AMOUNT") && intent.hasExtra(
                    "PARAM_CONTENT_MODEL") -> {
                amount = intent.getLongExtra("PARAM_AMOUNT", 0)
                purchasedViaInstallment = intent.getBooleanExtra("PURCHASED_VIA_INSTALLMENT",false)
                courseId = intent.getIntExtra("PARAM_COURSE_ID", -1)
                isDetailView = intent.getBooleanExtra("PARAM_IS_DETAIL_VIEW", false)
                // The content model is cast from a Serializable extra and given to the fragment
                // with courseId in the folderId slot.
                contentModel = intent.getSerializableExtra("PARAM_CONTENT_MODEL") as ContentBaseModel?
                presenter.fetchCourseDetails(courseId,false)
                // The address is fetched only when the presenter says the course needs one;
                // onOverviewLoaded applies the same check before it reads the shipment address.
                if (presenter.isAddressRequired()) {
                    presenter.loadDeliveryAddress(courseId)
                }
                showContentFragmentWithModel(courseId,contentModel!!)
                supportActionBar?.title = intent.getStringExtra("PARAM_TITLE")
            }
            // Folder browsing: the fragment receives the folder, the course and a free-content
            // flag, and the flag falls back to -1 when absent.
            intent.hasExtra("PARAM_FOLDER_ID") && intent.hasExtra("PARAM_AMOUNT") && intent.hasExtra("PARAM_COURSE_ID") -> {
                amount = intent.getLongExtra("PARAM_AMOUNT", 0)
                purchasedViaInstallment = intent.getBooleanExtra("PURCHASED_VIA_INSTALLMENT",false)
                folderId = intent.getIntExtra("PARAM_FOLDER_ID", -1)
                courseId = intent.getIntExtra("PARAM_COURSE_ID", -1)
                freeContent = intent.getIntExtra("PARAM_IS_FREE_CONTENT", -1)
                showContentFragment(folderId,courseId,freeContent ?: -1)
                supportActionBar?.title = intent.getStringExtra("PARAM_TITLE")
                presenter.fetchCourseDetails(courseId,false)
                if (presenter.isAddressRequired()) {
                    presenter.loadDeliveryAddress(courseId)
                }
            }
            else -> {
                // With neither set of extras there is nothing to show, so the screen reports an
                // error and closes.
                showErrorMessage(R.string.error_loading_try_again)
                finish()
            }
        }
    }
    /**
     * Injection fills the lateinit presenter; attachView then lets the presenter call back into
     * this activity.
     */
    private fun initPresenter() {
        activityComponent.inject(this)
        presenter.attachView(this)
    }


    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar arrow goes through onBackPressed, so it follows the same back stack and
        // task-root rules.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * RESULT_OK tells the caller that the purchase completed.
     */
    override fun onPaymentSuccess() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Only the detail view closes here; in folder mode the screen stays open.
     */
    override fun closeActivity() {
        if (isDetailView == true) {
            finish()
        }
    }

    /**
     * orderId is taken from the cart first, so the recommendation screen gets it as well.
     */
    override fun onCartReady(cart: DataCart?) {
        orderId = cart?.orderId
        if (hasRecommendedCourse) {
            val gson = Gson()
            // The overview is sent as Gson JSON because the intent carries it as a string; an OK
            // result for 3842 ends this screen through onPaymentSuccess.
            val json = gson.toJson(overviewModel?.overViewCourseModel)
            val intent = Intent(this, RecommendBundleCourseActivity::class.java)
                .putExtra("COURSE_ID",courseId)
                .putExtra("ORDER_ID",orderId)
                .putExtra("PARAM_IS_COUPON_APPLIED",isCouponApplied)
                .putExtra("PARAM_REDEMPTION_ID",redemptionId)
                .putExtra("PARAM_COUPON_CODE",couponCode)
                .putExtra("PARAM_STATE", selectedState.name)
                .putExtra("COURSE_OVERVIEW_MODEL",json)
            startActivityForResult(intent, 3842)
        } else {
            handleCartGateway(cart)
        }
    }

    /**
     * Two gateway codes open the cart's deep link and never reach the pay screen, and a null
     * deepLink opens nothing; any other code, including a null cart, goes to startGatewayPayment.
     */
    private fun handleCartGateway(cart: DataCart?) {
        when (cart?.gatewayCode) {
            AppConstants.Gateway.RAZORPAY.value -> {
                startGatewayPayment(cart)
            }
            AppConstants.Gateway.TAZAPAY.value -> {
                cart?.deepLink?.let {
                    DeepLinkHandler.openDeeplink(this, it,presenter.getSourceType().type)
                }
            }
            AppConstants.Gateway.RAPIDPAY.value -> {
                cart?.deepLink?.let {
                    DeepLinkHandler.openDeeplink(this, it,presenter.getSourceType().type)
                }
            }
            else -> {
                startGatewayPayment(cart)
            }
        }

        // The cart funnel event is sent whichever branch ran, with isPurchased as 0 or 1.
        presenter.trackFunnelEvent(FunnelEvent.CART_ADD.eventId,courseId,isPurchased().toInt(),null,null,null,null,null)
    }

    /**
     * A signed payload selects the route by gatewayId: 1 shows a contact-support message, 2 opens
     * a web view deep link on the payload's redirect URL, and anything else, or no payload, falls
     * back to startOnlinePayment.
     */
    override fun onPaymentSigned(data: SignedPayloadData?) {
        if (data?.payload != null) {
            when (data.gatewayId?.toInt()) {
                1 -> {
                    showMessage(getString(R.string.juspay_contact_support))
                }
                2 -> {
                    val deepLinkModel = DeeplinkModel().apply {
                        screen = "UTIL_WEBVIEW"
                        paramOne = data.payload.redirect_url
                        paramTwo = "0"
                    }
                    DeepLinkHandler.openDeeplink(this, deepLinkModel,presenter.getSourceType().type )
                }
                else -> {
                    startOnlinePayment()
                }
            }
        } else {
            startOnlinePayment()
        }
        // Tracked for every route, including the support message.
        presenter.trackFunnelEvent(FunnelEvent.CART_ADD.eventId,courseId,isPurchased().toInt(),null,null,null,null,null)
    }

    /**
     * Sets the back arrow icon before the toolbar becomes the action bar, then turns on home-as-up
     * so the arrow reports android.R.id.home.
     */
    private fun setupToolbar() {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun resetPartialAmount() {
        partialAmount =-1
    }

    /**
     * Every call adds a new fragment and pushes it onto the back stack, so the stack depth equals
     * the number of folders opened, which onBackPressed relies on.
     */
    private fun showContentFragment(folderId: Int, courseId: Int,freeContent :Int = -1) {
        supportFragmentManager.
        beginTransaction().
        setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right).
        add(R.id.frame_layout, CourseContentFragment.newInstance(folderId,courseId,freeContent), "ContentFragment").
        addToBackStack("ContentFragment").
        commit()
    }

    /**
     * contentModel is unwrapped with !!, so a null model here throws.
     */
    override fun onContentSelected(folderId: Int, contentModel: ContentBaseModel?, amount: Long, title: String) {
        supportActionBar?.title = title
        this.amount = amount
        showContentFragmentWithModel(folderId, contentModel!!)
    }

    /**
     * Stacks the fragment the same way as showContentFragment, so back returns to the listing it
     * came from.
     */
    private fun showContentFragmentWithModel(folderId: Int, contentModel: ContentBaseModel) {
        supportFragmentManager.beginTransaction()
                .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                .add(R.id.frame_layout, CourseContentFragment.newInstanceWithModel(folderId, contentModel), "ContentFragment")
                .addToBackStack("ContentFragment")
                .commit()
    }

    /**
     * Opens a subfolder with the default free-content flag of -1.
     */
    override fun onFolderSelected(folderId: Int, amount: Long, courseId: Int, folderName: String) {
        supportActionBar?.title = folderName
        this.amount = amount
        showContentFragment(folderId,courseId)
    }

    /**
     * Stores the state chosen by the presenter before building the picker, so the adapter opens
     * with that state already highlighted.
     */
    override fun onOverviewLoaded(overViewModel: GetOverviewModel.OverViewModel?,selectedState: GetOverviewModel.States) {
        this.selectedState = selectedState
        this.overviewModel = overViewModel
        courseName = overViewModel?.overViewCourseModel?.details?.name
        // Without states in the overview, no picker is built and showStateDialog does nothing.
        overViewModel?.overViewCourseModel?.states?.let {
            showStatePicker(it)
        }
        // A recommendation is offered only for a preview course with a payable amount above zero
        // and the flag equal to 1. For example, preview with a total of 0 leaves
        // hasRecommendedCourse false.
        val isPreViewCourse = overViewModel?.overViewCourseModel?.priceDetails?.isPreview == AppConstants.YesNo.YES.value
        if (isPreViewCourse && overViewModel?.overViewCourseModel?.priceDetails!!.totalPayableAmount > 0L){
            hasRecommendedCourse = overViewModel?.overViewCourseModel?.metadata?.isRecommendedCourseAvailable == 1
        }
        // Reads the field just assigned; the flag is raised only when the alert state is 2 and an
        // alert object exists, and it is never lowered here.
        val hasInstallment = overViewModel!=null && overviewModel?.overViewCourseModel?.installments?.installmentAlertState!=null && overviewModel?.overViewCourseModel?.installments?.installmentAlertState == 2
        if(hasInstallment){
            if (overviewModel?.overViewCourseModel?.installments?.installmentAlert!=null) {
                hasInstallmentAlert = true
            }
        }
        // When present, the overview's value replaces the PURCHASED_VIA_INSTALLMENT intent extra.
        overViewModel?.overViewCourseModel?.installments?.purchasedViaInstallment?.let {
            purchasedViaInstallment = it.toBoolean()
        }
        if(overViewModel?.overViewCourseModel?.userShipmentAddress!=null && presenter.isAddressRequired()){
            deliveryAddressId = overViewModel?.overViewCourseModel?.userShipmentAddress?.deliveryAddressId
        }
    }


    /**
     * Stores the ids that startOnlinePayment will send, then continues through proceedToPayment.
     */
    override fun onOrderCreated(orderId: String?,gatewayOrderId: String?, gatewayTimeout: Int? ) {
        this.orderId = orderId
        this.gatewayOrderId = gatewayOrderId
        this.gatewayTimeout = gatewayTimeout
        proceedToPayment()
    }

    /**
     * Installment purchases send the partial amount when one is set, no delivery address, and the
     * installment id and numbers; all others send the full amount with deliveryAddressId.
     */
    override fun onGatewaysLoaded(data: GatewaysPayloadResponse) {
        if(overviewModel?.overViewCourseModel?.installments?.installmentId != -1 && overviewModel?.overViewCourseModel?.installments?.purchasedViaInstallment.toBoolean()){
            presenter.createGatewayOrder(data.data?.response?.defaultGatewayCode, courseId, redemptionId,
                if (isSet(partialAmount)) partialAmount else amount, couponCode, isCouponApplied, null,
                selectedState.name, overviewModel?.overViewCourseModel?.installments?.installmentId,
                installmentNumbers ?: overviewModel?.overViewCourseModel?.installments?.paidInstallmentSummary?.installmentNumbers)
        }
        else {
            presenter.createGatewayOrder(data.data?.response?.defaultGatewayCode, courseId, redemptionId,
                amount, couponCode, isCouponApplied, deliveryAddressId, selectedState.name)
        }
    }

    /**
     * A coupon counts only when both text and redeem id are present. For example, text "A" with a
     * null redeem id gives isCouponApplied 0 and empty strings for both fields.
     */
    override fun onCouponsLoaded(model: CourseCouponsModel?) {
        model?.let {
            val courseCoupon = model.data
            courseCoupon?.let { data ->
                couponCode = data.label?.text
                redemptionId = data.label?.redeemId
                if (redemptionId!=null && couponCode!=null){
                    isCouponApplied = 1
                }else{
                    isCouponApplied = 0
                    redemptionId = ""
                    couponCode = ""
                }
            }
        }
    }

    /**
     * International organisations only see the error; for the others the failure is tracked and
     * the stored order goes to the generic pay screen.
     */
    override fun onPaymentError(message: String?) {
        if(presenter.getOrganizationDetails()?.isInternational.toBoolean()) {
            showMessage(message)
        }
        else {
            presenter.trackFunnelEvent(FunnelEvent.CART_ADD.eventId,courseId,isPurchased().toInt(),null,null,null,null,null)
            startOnlinePayment()
        }
    }

    /**
     * Request 6009 is the pay screen; request 3842 is the recommendation screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 6009 && resultCode == Activity.RESULT_OK) {
            // Returning here also skips the field resets below, so the coupon and order state
            // survive.
            if (isInvalidId(courseId) || data == null) {
                return
            }
            // Missing result extras become an empty string or 0; the state name, key and default
            // flag come from the picker's fields.
            presenter.onRazorpayPaymentSuccess(data.getStringExtra("PARAM_ID") ?: "",
                data.getStringExtra("PARAM_RAZORPAY_ID") ?: "",
                data.getLongExtra("PARAM_AMOUNT", 0),
                isDefaultStateChecked(),
                getSelectedState().name,
                getSelectedState().key,
                isCouponApplied,
                redemptionId,
                couponCode,
                overviewModel?.overViewCourseModel?.installments?.paidInstallmentSummary?.installmentNumbers,
                overviewModel?.overViewCourseModel?.installments?.installmentId)

            presenter.trackFunnelEvent(FunnelEvent.SUBSCRIBE_COURSE.eventId,courseId,isPurchased().toInt(),null,null,null,data.getStringExtra("PARAM_RAZORPAY_ID"),null)
            // Cleared so a later checkout cannot reuse a finished order or its coupon.
            orderId = null
            redemptionId = null
            couponCode = null
            isCouponApplied = 0
            hasRecommendedCourse = false
        }
        if (requestCode == 3842 && resultCode == Activity.RESULT_OK) {
            onPaymentSuccess()
        }
        // A cancelled payment is only tracked; the order and coupon fields are kept.
        if (requestCode == 6009 && resultCode == Activity.RESULT_CANCELED) {
            presenter.trackFunnelEvent(FunnelEvent.PAYMENT_FAILED.eventId,courseId,isPurchased().toInt(),null,null,null,null,null)
        }
    }

    /**
     * Returns false until the overview has loaded.
     */
    override fun isPurchased(): Boolean {
        return overviewModel?.overViewCourseModel?.metadata?.isPurchased.toBoolean()
    }
    override fun isPurchasedViaInstallment(): Boolean {
        return purchasedViaInstallment
    }

    override fun hasInstallmentAlert(): Boolean {
        return hasInstallmentAlert
    }

    override fun onShowInstallmentAlert() {
        showInstallmentAlert()
    }

    /**
     * A back stack count of 1 means only the first content fragment is left. When no activity sits
     * under this one in the task, the course details screen is opened through a deep link before
     * finishing.
     */
    override fun onBackPressed() {
        if(supportFragmentManager.backStackEntryCount==1){
            if(isTaskRoot) {
                val deepLinkModel = DeeplinkModel().apply {
                    screen = "COURSE_DETAILS"
                    paramOne = courseId.toString()
                    paramTwo = courseName
                }
                val intent = DeepLinkHandler.getDeeplinkIntent(this, deepLinkModel)
                startActivity(intent)
                finish()
            }
            else {
                finish()
            }
        }
        else {
            // With more than one entry, the default back behavior removes the top folder fragment.
            super.onBackPressed()
        }
    }

    /**
     * Runs only for installment purchases whose alert state is not 3; the amount is stored before
     * startCheckout, so proceedPayment picks it up.
     */
    override fun onPartialAmountEntered(partialAmount: Long) {
        if( overviewModel?.overViewCourseModel?.installments?.installmentAlertState != 3 && overviewModel?.overViewCourseModel?.installments?.purchasedViaInstallment.toBoolean()){
            this.partialAmount = partialAmount
            startCheckout("course_content", true)
        }
    }

    /**
     * Alert states 0 and 3 show nothing; otherwise the sheet is shown when an alert exists, with
     * this activity as its listener.
     */
    private fun showInstallmentAlert() {
        if((overviewModel?.overViewCourseModel?.installments?.installmentAlertState == 0) || (overviewModel?.overViewCourseModel?.installments?.installmentAlertState == 3)) {
            return
        }
        else {
            overviewModel?.overViewCourseModel?.installments?.installmentAlert?.let {
                InstallmentBottomSheet.newInstance(it,this).show(supportFragmentManager,"PaymentInstallmentBottomSheet")
            }
        }
    }

    override fun getAmount() = amount

    /**
     * Only domestic organisations with no state name and no valid delivery address see the picker.
     * For example, name "" and address -1 open the dialog, and its button later calls
     * proceedPayment.
     */
    override fun startCheckout(from: String, skipRedirection: Boolean) {
        val isInternational = presenter.getOrganizationDetails()?.isInternational.toBoolean()
        if (!isInternational && !hasText(selectedState.name) && !isValidId(deliveryAddressId)) {
            showStateDialog()
        } else {
            proceedPayment()
        }
    }
    override fun logEvent(eventName: String, sendTransition: Boolean) {
    }

    /**
     * When a recommendation is offered, the bundle screen is opened again. Otherwise the order is
     * created with the paid installment numbers, which are also saved to the field for
     * onGatewaysLoaded.
     */
    private fun proceedToPayment() {
        if (hasRecommendedCourse) {
            val gson = Gson()
            val json = gson.toJson(overviewModel?.overViewCourseModel)
            startActivityForResult(Intent(this, RecommendBundleCourseActivity::class.java)
                .putExtra("COURSE_ID", courseId)
                .putExtra("ORDER_ID", orderId)
                .putExtra("PARAM_IS_COUPON_APPLIED", isCouponApplied)
                .putExtra("PARAM_REDEMPTION_ID", redemptionId)
                .putExtra("PARAM_COUPON_CODE", couponCode)
                .putExtra("PARAM_STATE", selectedState.name)
                .putExtra("COURSE_OVERVIEW_MODEL", json),
                3842)
        } else {
            val installmentId = overviewModel?.overViewCourseModel?.installments?.installmentId ?: -1
            // A null summary keeps any numbers stored by an earlier call rather than clearing
            // them.
            var installmentNumbers = overviewModel?.overViewCourseModel?.installments?.paidInstallmentSummary?.installmentNumbers
            if(installmentNumbers!=null) {
                this@ContentActivity.installmentNumbers = installmentNumbers
            }
            presenter.createOrder(courseId, redemptionId, amount, couponCode, isCouponApplied, orderId, deliveryAddressId, installmentId, this@ContentActivity.installmentNumbers)
        }
    }

    private fun proceedPayment() {
        // The when block checks its branches in order, so an enabled PMS with a domestic
        // organisation takes precedence over an installment purchase.
        val showDefaultFlow = (overviewModel?.overViewCourseModel?.metadata?.isPmsEnabled.toBoolean() && isFalse(presenter.getOrganizationDetails()?.isInternational))
        // For example, installment id 7 with the purchased flag set, partialAmount 500 and amount
        // 2000 pays 500 with no address.
        val origInstallmentPurchased = overviewModel?.overViewCourseModel?.installments?.installmentId != -1 && overviewModel?.overViewCourseModel?.installments?.purchasedViaInstallment.toBoolean()
        when {
            showDefaultFlow -> {
                presenter.trackPayment(presenter.getOrganizationDetails()?.orgId, "online_course_payment")
            }

            origInstallmentPurchased -> {
                val instNumber = overviewModel?.overViewCourseModel?.installments?.installmentId
                presenter.payViaGateway(courseId, redemptionId, if (isSet(partialAmount)) partialAmount else amount, couponCode, isCouponApplied, null, instNumber)
            }

            else -> {
                presenter.payViaGateway(courseId, redemptionId, amount, couponCode, isCouponApplied, deliveryAddressId)
            }
        }
    }

    /**
     * A private helper function to set up and display a bottom sheet containing a list of states.
     * The bottom sheet allows the user to select a state, set a default state preference, or close the sheet.
     *
     * @param stateList The list of states to be displayed in the bottom sheet.
     */
    private fun showStatePicker(stateList: ArrayList<GetOverviewModel.States>) {
        // Inflated without a parent because the dialog becomes its container through
        // setContentView.
        val view = layoutInflater.inflate(R.layout.layout_bottom_sheet_state_picker, null)
        // Each overview load builds a new dialog, which replaces the previous one.
        stateDialog = BottomSheetDialog(this)
        val recyclerView = view.findViewById<RecyclerView>(R.id.rv_country)
        val ivClose = view.findViewById<ImageView>(co.valmera.app.R.id.iv_close)
        val btnBottomSheet = view.findViewById<Button>(co.valmera.app.R.id.btn_bottom)
        val cbSetDefault = view.findViewById<CheckBox>(R.id.cb_set_def)

        // A tap updates selectedState at once, so the choice survives closing the sheet with the
        // close icon.
        val adapter = StateListAdapter(
            stateList,
            stateList,
            selectedState,
            object : StateListAdapter.StateSelectListener {
                override fun itemClicked(countryResponse: GetOverviewModel.States) {
                    selectedState = countryResponse
                }
            })
        cbSetDefault.setOnCheckedChangeListener { _, checked ->
            defaultStateChecked = checked
        }
        // A named state records the checkbox and continues to proceedPayment; without one a prompt
        // is shown. The sheet closes in both cases.
        btnBottomSheet.setOnClickListener {
            if (selectedState.name !="") {
                defaultStateChecked = cbSetDefault.isChecked
                proceedPayment()
                stateDialog?.dismiss()
            }
            else{
                showMessage(getString(R.string.select_your_state))
                stateDialog?.dismiss()
            }
        }
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter
        ivClose.setOnClickListener {
            stateDialog?.dismiss()
        }
        stateDialog?.setContentView(view)
    }

    /**
     * Read by onActivityResult to pass the state's name and key to the presenter.
     */
    fun getSelectedState() = selectedState

    fun isDefaultStateChecked(): Boolean {
        return defaultStateChecked
    }
}
