/*
 * Loads a course's overview straight from CourseApi, fills in the name, description, price and
 * purchase state, and passes the price and coupon state to the hosting activity through
 * CourseOverviewListener. Every overview shown resets the listener to no coupon and the full
 * payable amount; a coupon applied afterwards replaces the amount with the discounted payable and
 * sets the coupon flag, code and redemption id. The buy button only reports the click, and the
 * listener buys with the values it was given. Requests collect in calls, which onDestroyView
 * clears.
 */
package co.valmera.app.ui.common.store.course.overview

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.common.store.course.CourseApi
import co.valmera.app.ui.common.utils.isEnabled
import co.valmera.app.ui.common.videostore.recommendCourse.RecommendCourseActivity
import co.valmera.app.utils.ShareHelper
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * A course's overview: what it is, its price, a coupon to apply and the buy button. The amount to
 * pay and the coupon applied are handed to the screen (CourseOverviewListener), which buys. The
 * course's own tutor gets the button that recommends it to students.
 */
class CourseOverviewFragment : BaseFragment() {

    /**
     * Cleared rather than disposed in onDestroyView, so the fragment can subscribe again when its
     * view comes back.
     */
    private val calls = CompositeDisposable()
    /**
     * The last overview shown; the recommend button and shareCourse read it.
     */
    private var course: GetOverviewModel.OverViewCourseModel? = null
    private var loaded = false

    private val courseId get() = arguments?.getInt(ARG_COURSE_ID) ?: -1
    /**
     * Null when the hosting activity does not implement CourseOverviewListener, and then every
     * listener call is skipped.
     */
    private val listener get() = activity as? CourseOverviewListener
    private val dataManager get() = (requireContext().applicationContext as ValmeraApplication).appComponent.dataManager()
    private fun api() = dataManager.api(CourseApi::class.java)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_course_overview, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The name from the arguments shows until the overview arrives.
        view.findViewById<TextView>(R.id.tv_overview_name).text = arguments?.getString(ARG_COURSE_NAME)
        view.findViewById<Button>(R.id.btn_apply_coupon).setOnClickListener { applyCoupon() }
        // Reports only screen name "course" with no manual amount; the purchase uses the amount
        // and coupon set on the listener earlier.
        view.findViewById<Button>(R.id.btn_buy_now).setOnClickListener { listener?.trackPurchaseClick("course", false) }
        view.findViewById<Button>(R.id.btn_recommend_course).setOnClickListener {
            // Falls back to an empty name when no overview has loaded yet.
            startActivity(RecommendCourseActivity.createIntent(requireContext(), courseId, course?.details?.name.orEmpty(), null, null))
        }
        loadData()
    }

    override fun isDataLoaded() = loaded

    override fun loadData() = reloadOverview()

    fun reloadOverview() {
        // A failure shows only RetrofitException's errorMessage, with no fallback to the
        // throwable's message.
        calls.add(api().overview(dataManager.bearer(), courseId)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ show(it.data?.overViewCourseModel) }, { showMessage(RetrofitException.from(it).errorMessage) }))
    }

    /**
     * Amounts are in hundredths: 123450 becomes 1234.5, whose string goes to ShareHelper's format
     * with 2, behind the currency sign; null counts as 0.
     */
    private fun price(hundredths: Long?) = "₹" + ShareHelper.getInstance().format(((hundredths ?: 0L) / 100.0).toString(), 2)

    private fun show(model: GetOverviewModel.OverViewCourseModel?) {
        // An answer arriving after the view is gone is ignored, and loaded stays false.
        val root = view ?: return
        loaded = true
        course = model
        // A purchased course shows the purchased label and hides the checkout block.
        val purchased = model?.metadata?.isPurchased.isEnabled()
        root.findViewById<TextView>(R.id.tv_overview_name).text = model?.details?.name
        root.findViewById<TextView>(R.id.tv_overview_description).text = model?.details?.description
        root.findViewById<TextView>(R.id.tv_overview_price).text = price(model?.priceDetails?.totalPayableAmount)
        root.findViewById<TextView>(R.id.tv_overview_purchased).visibility = if (purchased) View.VISIBLE else View.GONE
        root.findViewById<View>(R.id.ll_overview_checkout).visibility = if (purchased) View.GONE else View.VISIBLE
        // Recommending is offered only when isOwn is exactly 1.
        root.findViewById<View>(R.id.btn_recommend_course).visibility = if (model?.metadata?.isOwn == 1) View.VISIBLE else View.GONE
        listener?.setToolbarTitle(model?.details?.name)
        // The full payable amount, or 0 when missing; with the coupon and redemption resets below
        // it undoes any coupon applied before a reload.
        listener?.setAmount(model?.priceDetails?.totalPayableAmount ?: 0L)
        listener?.setInstallmentType(model?.installments?.installmentType)
        listener?.setCouponInfo(0, null)
        listener?.setRedemptionId(null)
    }

    /** An empty code is not sent; a code the backend refuses leaves the price as it was. */
    private fun applyCoupon() {
        val root = view ?: return
        val status = root.findViewById<TextView>(R.id.tv_coupon_status)
        val code = root.findViewById<EditText>(R.id.et_coupon_code).text.toString().trim()
        status.visibility = View.VISIBLE
        // An empty code shows a prompt in the status line and no request is made.
        if (code.isEmpty()) {
            status.setText(R.string.store_enter_coupon_code)
            return
        }
        val body = JsonObject().apply {
            addProperty("courseId", courseId)
            addProperty("code", code)
        }
        calls.add(api().applyCoupon(dataManager.bearer(), body)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ answer ->
                val data = answer.getAsJsonObject("data")
                // payable and discount are in hundredths, like the overview's price.
                val payable = data.get("payable").asLong
                // 1 is the value CoursePresenter.orderBody needs before it sends a coupon code and
                // redemption id.
                listener?.setCouponInfo(1, code)
                listener?.setRedemptionId(data.get("redemptionId").asString)
                listener?.setAmount(payable)
                listener?.trackCourseEvent("coupon_applied", true)
                root.findViewById<TextView>(R.id.tv_overview_price).text = price(payable)
                status.text = getString(R.string.store_coupon_applied, code, price(data.get("discount").asLong))
            }, { status.text = RetrofitException.from(it).errorMessage ?: it.message }))
    }

    fun onStateSelected(state: GetOverviewModel.States) {
        listener?.updateSelectedState(state)
    }

    /** Shares the course's link as text. */
    fun shareCourse(courseName: String?) {
        // Nothing happens until an overview with a copy link has loaded.
        val link = course?.socialLinks?.copyUrl ?: return
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, listOfNotNull(courseName, link).joinToString("\n")), courseName))
    }

    fun shareLink() = shareCourse(null)

    override fun onDestroyView() {
        calls.clear()
        super.onDestroyView()
    }

    companion object {
        private const val ARG_COURSE_ID = "PARAM_COURSE_ID"
        private const val ARG_COURSE_NAME = "PARAM_COURSE_NAME"

        fun newInstance(courseId: Int, coursePurchased: Boolean, courseName: String?) = CourseOverviewFragment().apply {
            // The id and name are kept in arguments so they survive the fragment being re-created.
            arguments = Bundle().apply {
                putInt(ARG_COURSE_ID, courseId)
                putString(ARG_COURSE_NAME, courseName)
                putBoolean("PARAM_COURSE_PURCHASED", coursePurchased)
            }
        }
    }
}
