/*
 * Shows the course passed in by the caller, lets the user add bundled courses, then creates an
 * order and runs payment for it. onCreate parses the course model from a JSON extra, injects and
 * attaches the presenter, and asks it for the user's state, the bundle list and coupon prices.
 * Presenter callbacks refill the adapters and set couponValue, which becomes the payment amount.
 * The bottom button and the state sheet both call submitCourseSelection. The presenter then calls
 * onOrderCreated or onCourseRefresh, which leads to proceedToPayment. The payment screen's result
 * either triggers verifyPayment or closes this screen.
 */
package co.valmera.app.ui.common.recommendcourse

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.valmera.app.R
import co.valmera.app.data.model.bundlerecommendation.BaseBundleModel
import co.valmera.app.data.model.videostore.overview.CourseCouponsModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel.OverviewCourseDetailModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel.States
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.recommendcourse.adapters.BundleCourseAdapter
import co.valmera.app.ui.common.recommendcourse.adapters.PriceAdapter
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.ui.common.videostore.overview.adapters.StateListAdapter
import co.valmera.app.utils.ImageLoader
import co.valmera.app.utils.ShareHelper

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.android.synthetic.main.acitvity_recommend_bundle_course.*

import javax.inject.Inject

class RecommendBundleCourseActivity : BaseActivity(), MvpView,
    BundleCourseAdapter.CourseSelectionListener {

    /**
     * Parsed in readIntentExtras from the COURSE_OVERVIEW_MODEL extra; Gson returns null when that
     * extra is absent.
     */
    private var overviewModel: GetOverviewModel.OverViewCourseModel? = null
    private var courseDetails: OverviewCourseDetailModel? = null
    private var courseId: Int? = null
    /**
     * Coupon flag from the caller, passed unchanged to createOrder, the payment screen and
     * verifyPayment.
     */
    private var couponApplied: Int = 0
    private var redemptionId: String? = null
    private var couponCode: String? = null
    /**
     * State from the caller, or empty when not passed; a non-blank value skips the state sheet and
     * wins over selectedState when verifying payment.
     */
    private var stateName: String = ""
    /**
     * Set from the coupon response's submit button in onCouponsLoaded; sent as PARAM_AMOUNT, or 0
     * if coupons never loaded.
     */
    private var couponValue: Long? = null
    /**
     * Starts as the caller's ORDER_ID, is sent back to createOrder, and is replaced by
     * onOrderCreated.
     */
    private var orderId: String? = null
    /**
     * Set by the state sheet or by onStateSelected.
     */
    private var selectedState: States? = null
    private var setAsDefault = false
    private var stateDialog: BottomSheetDialog? = null
    private var courseAdapter: BundleCourseAdapter? = null
    private var priceAdapter: PriceAdapter? = null

    @Inject
    lateinit var presenter: MvpPresenter<MvpView>

    companion object {
        // Matches the payment screen's result in onActivityResult.
        const val REQUEST_CODE = 6009
        // Extra keys used both for reading the caller's intent and for the intent sent to the
        // payment screen.
        const val PARAM_IS_COUPON_APPLIED: String = "PARAM_IS_COUPON_APPLIED"
        const val PARAM_REDEMPTION_ID: String = "PARAM_REDEMPTION_ID"
        const val PARAM_COUPON_CODE: String = "PARAM_COUPON_CODE"
        const val PARAM_STATE: String = "PARAM_STATE"
    }


    /**
     * Extras must be read before setupViews, because bindSelectedCourse reads courseDetails. The
     * presenter must be attached before any fetch call.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.acitvity_recommend_bundle_course)
        readIntentExtras()
        attachPresenters()
        setupViews()
        presenter.fetchUserState()
        setupStatePicker()
        setupListeners()
        presenter.fetchBundleCourses(courseId.toString())
        presenter.fetchCoupons(courseId.toString(), null)
    }
    fun attachPresenters() {
        getActivityComponent().inject(this)
        presenter.onAttach(this)
    }
    fun readIntentExtras() {
        // A missing COURSE_ID gives 0, so the fetch calls then send "0".
        courseId = intent.getIntExtra("COURSE_ID", 0)
        orderId = intent.getStringExtra("ORDER_ID")
        couponApplied = intent.getIntExtra(PARAM_IS_COUPON_APPLIED, 0)
        redemptionId = intent.getStringExtra(PARAM_REDEMPTION_ID)
        couponCode = intent.getStringExtra(PARAM_COUPON_CODE)
        stateName = intent.getStringExtra(PARAM_STATE) ?: ""
        val gson = Gson()
        val json = intent.getStringExtra("COURSE_OVERVIEW_MODEL")
        // A TypeToken supplies the target type for Gson.
        overviewModel = gson.fromJson(json, (object : TypeToken<GetOverviewModel.OverViewCourseModel>() {}).type)
        courseDetails = overviewModel?.details
    }
    fun setupViews() {
        setupToolbar()
        bindSelectedCourse()
        rv_courseList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // The adapter reports checked courses back through onCoursesSelected.
        courseAdapter = BundleCourseAdapter(this, overviewModel)
        rv_courseList.adapter = courseAdapter

        rv_priceList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        priceAdapter = PriceAdapter()
        rv_priceList.adapter = priceAdapter
    }

    fun setupToolbar() {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(getString(R.string.purchase_course))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun updateBundle(bundleModel: BaseBundleModel?) {
        courseAdapter?.setBundleData(bundleModel)
    }

    fun bindSelectedCourse() {

        ll_subheading.visibility = View.GONE

        // Relabels the section header above the fixed course row and hides its emblem.
        sectionItem?.findViewById<TextView>(R.id.textView)?.text = getString(R.string.selected_course_caps)
        sectionItem?.findViewById<TextView>(R.id.tvEmblem)?.visibility = View.GONE
        val selectedCourseView = selectedCourse

        selectedCourseView.findViewById<TextView>(R.id.heading)?.let { tvHeading ->
            tvHeading.text = courseDetails?.name
        }

        selectedCourseView.findViewById<TextView>(R.id.tv_subheading)?.let { tvSubheading ->
            tvSubheading.text = courseDetails?.description
        }

        selectedCourseView.findViewById<TextView>(R.id.tv_emblem_text)?.let { tvEmblemText ->
            tvEmblemText.text = courseDetails?.label?.text
        }

        selectedCourseView.findViewById<TextView>(R.id.tv_price_text)?.let { tvPriceText ->
            tvPriceText.text = ShareHelper.getInstance().formatPrice(overviewModel?.priceDetails?.coursePrice.toString())
        }

        // A total amount of -1 means there is no original price to strike through
        if (overviewModel?.priceDetails?.totalAmount == -1L) {
            selectedCourseView.findViewById<TextView>(R.id.tv_striked_price_text)?.let { it.visibility = View.GONE }
        } else {

            // The raw number is shown without formatting, e.g. 1999 shows as "1999".
            selectedCourseView.findViewById<TextView>(R.id.tv_striked_price_text)?.let { it.text = overviewModel?.priceDetails?.totalAmount.toString() }
        }

        // An exact zero discount hides the percent badge.
        if (courseDetails?.discount == 0.0f) {
            selectedCourseView.findViewById<TextView>(R.id.tv_off_percent_text).visibility = View.GONE
        } else {
            selectedCourseView.findViewById<TextView>(R.id.tv_off_percent_text)?.let { it.text = courseDetails?.discount.toString() }
        }

        // With a tag, its text fills the left label. Without one, only the triangle is hidden,
        // with INVISIBLE so its space stays in the layout.
        courseDetails?.tag?.let { tag ->

            selectedCourseView.findViewById<TextView>(R.id.tv_left_label)?.text = tag.text
        } ?: run {

            selectedCourseView.findViewById<ImageView>(R.id.iv_left_label_triangle).visibility = View.INVISIBLE
        }

        // The cart status widgets do not apply to the course being bought, so they are hidden.
        selectedCourseView.findViewById<TextView>(R.id.tv_course_cart_status).visibility = View.GONE
        selectedCourseView.findViewById<ImageView>(R.id.iv_course_cart_status).visibility = View.GONE

        ImageLoader.loadImage(
            selectedCourse.findViewById<ImageView>(R.id.img_Thumbnail),
            courseDetails?.thumbnail, R.drawable.course_placeholder
        )

        ImageLoader.loadImage(
            selectedCourse?.findViewById<ImageView>(R.id.img_subheading_icon),
            courseDetails?.label?.iconUrl, R.drawable.course_placeholder
        )
    }



    /**
     * The sheet is built only when the model has a states list; otherwise stateDialog stays null
     * and showStateDialog does nothing.
     */
    fun setupStatePicker() {
        if (overviewModel?.states != null) {
            val sheetView =
                this.layoutInflater.inflate(R.layout.layout_bottom_sheet_state_picker, null)
            stateDialog = BottomSheetDialog(this)
            val rv_country = sheetView.findViewById(R.id.rv_country) as RecyclerView
            val iv_close = sheetView.findViewById(co.valmera.app.R.id.iv_close) as ImageView
            val btn_bottom = sheetView.findViewById(co.valmera.app.R.id.btn_bottom) as Button
            val cb_set_def = sheetView.findViewById(R.id.cb_set_def) as CheckBox
            // The current selection, or an empty States, is given as the starting choice; taps
            // flow into setSelectedState.
            val stateAdapter =
                StateListAdapter(
                    overviewModel!!.states!!, overviewModel!!.states!!,
                    selectedState ?: States(), object : StateListAdapter.StateSelectListener {
                        override fun onStateClicked(countryResponse: States) {
                            setSelectedState(countryResponse)
                        }
                    })


            cb_set_def.setOnCheckedChangeListener { compoundButton, b ->
                setAsDefault = b
            }
            // This is the sheet's own button, separate from the activity's btn_bottom. With a
            // state picked, it submits the order again so payment can go ahead. Otherwise it shows
            // a toast and closes the sheet.
            btn_bottom.setOnClickListener {
                if (selectedState?.name != "") {
                    setAsDefault = cb_set_def.isChecked
                    submitCourseSelection()
                    stateDialog?.dismiss()

                } else {
                    showToast(getString(R.string.select_your_state))
                    stateDialog?.dismiss()
                }
            }
            rv_country.apply {
                layoutManager = LinearLayoutManager(this@RecommendBundleCourseActivity)
                adapter = stateAdapter
            }
            iv_close.setOnClickListener {
                stateDialog?.dismiss()
            }
            stateDialog?.setContentView(sheetView)
        }
    }
    /**
     * The screen's bottom button starts order creation; payment follows from the presenter's
     * callback.
     */
    fun setupListeners() {
        btn_bottom.setOnClickListener { submitCourseSelection() }
    }
    fun setSelectedState(state: States) {
        selectedState = state
    }

    fun showStateDialog() {
        stateDialog?.show()
    }

    override fun onBundleDataLoaded(bundleDataModel: BaseBundleModel) {
        updateBundle(bundleDataModel)
    }
    /**
     * Only the first coupon's price breakdown is listed. The submit button's value becomes the
     * amount charged in proceedToPayment.
     */
    override fun onCouponsLoaded(it: CourseCouponsModel?) {
        val arrayList = it?.data?.couponsList?.firstOrNull()?.priceDetails
        arrayList?.let { it1 ->
            priceAdapter?.setPriceDetails(
                it1
            )
        }
        it?.data?.label?.submitButton?.let { submitButton ->
            btn_bottom.text = submitButton.text
            couponValue = submitButton.value
        }
    }

    /**
     * The order id is stored before payment, because onActivityResult passes it to verifyPayment.
     */
    override fun onOrderCreated(orderId: String, response: String) {
        this.orderId = orderId
        proceedToPayment()
    }

    /**
     * Clears the adapter's checked courses, then goes to payment with the current orderId.
     */
    override fun onCourseRefresh() {
        courseAdapter?.clearSelection()
        proceedToPayment()
    }
    /**
     * With no result data, amount is null and the screen finishes. Data without PARAM_AMOUNT gives
     * 0. A result with REQUEST_CODE and RESULT_OK, for example amount 49900, goes to
     * verifyPayment. Any other result closes the screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

       val amount = data?.getLongExtra("PARAM_AMOUNT", 0)
        amount?.let {
            // The state passed with the intent takes precedence over the one picked here
            val finalState = if (stateName.isNotBlank()) stateName else selectedState?.name
            if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
                // Requires orderId and the PARAM_RAZORPAY_ID extra to be present; the non-null
                // assertions throw otherwise.
                presenter.verifyPayment(
                    orderId!!,
                    data?.getStringExtra("PARAM_RAZORPAY_ID")!!,
                    amount,
                    finalState,
                    couponApplied,
                    redemptionId,
                    couponCode
                )
            } else {
                finish()
            }
        } ?: finish()
    }

    /**
     * The state sheet is shown only when the picked state's name is empty and the caller gave no
     * state. Otherwise the payment screen is launched with couponValue as the amount. PARAM_STATE
     * carries selectedState's name, not stateName.
     */
    fun proceedToPayment() {
        if (selectedState?.name == "" && stateName.trim().isBlank()) {
            showStateDialog()
        } else {
            startActivityForResult(Intent(
                this,
                CommonOnlinePayActivity::class.java
            )
                .putExtra("PARAM_AMOUNT", couponValue ?: 0L)
                .putExtra("PARAM_ID", orderId)
                .putExtra("PARAM_ID_LABEL", "orderId")
                .putExtra(
                    PARAM_IS_COUPON_APPLIED,
                    couponApplied
                )
                .putExtra(
                    PARAM_COUPON_CODE,
                    couponCode
                )
                .putExtra(
                    PARAM_REDEMPTION_ID,
                    redemptionId
                )
                .putExtra(
                    "PARAM_COURSE_ID",
                    courseId.toString()
                )
                .putExtra(
                    "PARAM_COURSE_NAME",
                    overviewModel?.details?.name
                )
                .putExtra(PARAM_STATE, selectedState?.name), REQUEST_CODE)
        }
    }


    fun submitCourseSelection() {
        // The main course is always included, and the set removes duplicates: course 12 with
        // adapter picks {12, 15} gives {12, 15}.
        val selectedList = hashSetOf<Int?>(courseId)
        courseAdapter?.getSelectedCourses()?.let {
            selectedList.addAll(it )
        }
        presenter.createOrder(selectedList,orderId,redemptionId,couponValue,couponCode,couponApplied)
    }

    /**
     * Reports success to the caller, then closes.
     */
    override fun onCloseWithSuccess() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Re-fetches coupons for the main course plus the checked ids, so the prices and the submit
     * amount follow the selection.
     */
    override fun onCoursesSelected(it: HashSet<Int>) {
        presenter.fetchCoupons(courseId.toString(),it)
    }

    /**
     * Stores a state supplied through the view interface; later payment steps read it.
     */
    override fun onStateSelected(selectedItem: States?) {
        selectedState = selectedItem
    }
}
