/*
 * Shows one coupon's details in an activity. onCreate reads the code and the editable flag from
 * the intent, wires three links and calls load. load fetches the coupon on the io scheduler and
 * returns to the main thread, where show fills the text views and keeps the model for the courses
 * link. The students and usage links need only the code, while the courses link also sends the
 * coupon's minimum cart value. The request is disposed in onDestroy.
 */
package co.valmera.app.ui.tutor.couponManagement.coupondetails

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.couponManagement.CouponApi
import co.valmera.app.ui.tutor.couponManagement.couponCourseDetails.CouponCourseDetails
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponListModel
import co.valmera.app.ui.tutor.couponManagement.couponStudentDetails.CouponStudentDetails
import co.valmera.app.ui.tutor.couponManagement.couponUsageDetails.CouponUsageDetails
import co.valmera.app.utils.DateUtils
import co.valmera.app.utils.ShareHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * One coupon (PARAM_COUPON_CODE): its discount, validity and limits, and the ways to the students
 * and courses it is for and to who used it.
 */
class CouponDetails : BaseActivity() {

    private var couponCode: String? = null
    private var isEditable = false
    /**
     * Held so onDestroy can dispose the request and stop its callbacks from touching a destroyed
     * activity.
     */
    private var call: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.coupon_details)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.coupon_details)
        couponCode = intent.getStringExtra("PARAM_COUPON_CODE")
        isEditable = intent.getBooleanExtra("PARAM_IS_EDITABLE", false)
        findViewById<View>(R.id.tvEligibleStudents).setOnClickListener {
            startActivity(Intent(this, CouponStudentDetails::class.java)
                .putExtra("PARAM_COUPON_CODE", couponCode)
                .putExtra("PARAM_IS_EDITABLE", isEditable))
        }
        findViewById<View>(R.id.tvUsage).setOnClickListener {
            startActivity(Intent(this, CouponUsageDetails::class.java).putExtra("PARAM_COUPON_CODE", couponCode))
        }
        findViewById<View>(R.id.tvEligibleCourses).setOnClickListener { openCourses() }
        load()
    }

    /**
     * Null until load succeeds, so opening the courses before then sends a minimum cart value of
     * 0.
     */
    private var coupon: CouponListModel? = null

    private fun openCourses() {
        // The minimum cart value is cut to a whole number and sent as text: 499.9 becomes 499, and
        // a missing coupon or value becomes 0.
        startActivity(Intent(this, CouponCourseDetails::class.java)
            .putExtra(CouponCourseDetails.PARAM_COUPON_TYPE, CouponCourseDetails.COUPON_DETAILS_SCREEN)
            .putExtra(CouponCourseDetails.PARAM_COUPON_CODE, couponCode)
            .putExtra(CouponCourseDetails.PARAM_MINIMUM_CART_VALUE,
                (coupon?.minimumCartValueAllowed ?: 0f).toInt().toString()))
    }

    private fun load() {
        val dataManager = (application as ValmeraApplication).appComponent.dataManager()
        showLoading()
        // A missing code is sent as an empty string rather than failing here.
        call = dataManager.api(CouponApi::class.java).coupon(dataManager.bearer(), couponCode.orEmpty())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                hideLoading()
                // If the answer lacks data or coupon, the loader is hidden and the fields are left
                // as they were.
                it.data?.coupon?.let { coupon -> show(coupon) }
            }, {
                hideLoading()
                showErrorMessage(RetrofitException.from(it).errorMessage)
            })
    }

    private fun show(coupon: CouponListModel) {
        this.coupon = coupon
        val amounts = ShareHelper.getInstance()
        text(R.id.tvCode, coupon.code)
        text(R.id.tvName, coupon.name)
        // Only a discountType of exactly PERCENTAGE uses the percent wording. Every other value is
        // shown as an amount off.
        text(R.id.tvDiscount, if (coupon.discountType == "PERCENTAGE")
            getString(R.string.percent_off, amounts.formatValue(coupon.amount?.toString()))
        else getString(R.string.amount_off, amounts.formatValue(coupon.amount?.toString())))
        // A start time that is missing or not a number is formatted as 0. An end time that is
        // missing, not a number, or zero or below reads as unlimited.
        text(R.id.tvValidity, getString(R.string.valid_from_to,
            DateUtils.formatDateTime(coupon.startDateTime?.toLongOrNull() ?: 0),
            coupon.endDateTime?.toLongOrNull()?.takeIf { it > 0 }?.let { DateUtils.formatDateTime(it) }
                ?: getString(R.string.unlimited)))
        text(R.id.tvLimits, getString(R.string.usage_limits,
            limit(coupon.totalLimit), limit(coupon.userLimit)))
        text(R.id.tvType, coupon.couponType)
    }

    /**
     * A null or negative limit reads as unlimited, while 0 is shown as 0.
     */
    private fun limit(value: Int?): String = if (value == null || value < 0) getString(R.string.unlimited) else value.toString()

    private fun text(id: Int, value: String?) {
        findViewById<TextView>(id).text = value
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        call?.dispose()
        super.onDestroy()
    }
}
