/*
 * Lists the redemptions of one coupon page by page and shows the price breakdown of a single
 * redemption in a bottom sheet. onCreate builds the sheet and keeps its three amount views before
 * reading the coupon code and starting the first fetch. A scroll listener requests further pages
 * once the last item is visible. onRedemptionListFetched replaces or appends adapter data and, on
 * the first page, switches between the empty state and the titled list; showRedemptionDetails
 * refills the kept views and reopens the same sheet.
 */
package co.valmera.app.ui.tutor.couponManagement.couponUsageDetails

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.ui.tutor.coupon.usage.CouponUsageAdapter
import co.valmera.app.ui.tutor.coupon.usage.CouponUsagePresenter
import co.valmera.app.ui.tutor.coupon.usage.CouponUsageView
import co.valmera.app.utils.ShareHelper
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponRedemptionBaseModel
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponRedemptionModel
import co.valmera.app.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import javax.inject.Inject
import kotlinx.android.synthetic.main.coupon_usage_details.*

class CouponUsageDetails : BaseActivity(), CouponUsageView, CouponUsageAdapter.Listener {
    private var couponCode: String? = null
    private var adapter: CouponUsageAdapter? = null
    // Built once in onCreate and reused for every redemption shown; the done and cross buttons
    // only dismiss it.
    private var bottomSheet: BottomSheetDialog? = null
    // Held so showRedemptionDetails can update the sheet without inflating its layout again.
    private var coursePriceView: TextView? = null
    private var discountView: TextView? = null
    private var amountPaidView: TextView? = null
    @Inject
    lateinit var presenter:  CouponUsagePresenter<CouponUsageView>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.coupon_usage_details)
        injectDependencies()
        setupToolbar()
        setupBottomSheet()
        // Read before setupRecyclerView, which sends this code with the first fetch.
        couponCode = intent.getStringExtra("PARAM_COUPON_CODE")
        setupRecyclerView()
    }

    private fun injectDependencies() {
        getActivityComponent().injectCouponUsageDetails(this)
        presenter.attachView(this)
    }

    private fun setupToolbar() {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.coupon_usage_details)
    }

    private fun setupRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).let {
            // The activity is passed twice, as the context and as the adapter's Listener.
            adapter = CouponUsageAdapter(this, this)
            val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
            it.layoutManager = layoutManager
            it.adapter = adapter
            presenter.fetchRedemptions(true, couponCode)

            it.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                    // Index plus one is a count: at index 9 of 10 items it equals itemCount, and
                    // unless a load is running or no pages remain, the next page is fetched.
                    val lastDisplayedPosition = layoutManager.findLastVisibleItemPosition() + 1

                    recyclerView.adapter?.run {
                        val listSize = itemCount
                        if (listSize == lastDisplayedPosition && !presenter.isLoading() && presenter.hasMorePages()) {
                            presenter.fetchRedemptions(false, couponCode)
                        }
                    }
                }
            })
        }
    }

    private fun setupBottomSheet() {
        bottomSheet = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.layout_coupon_usage_detail_bottom_sheet, null)
        bottomSheet?.setContentView(view)
        val doneButton = view.findViewById<Button>(R.id.tvDone)
        val cross = view.findViewById<ImageView>(R.id.tvCross)
        coursePriceView = view.findViewById(R.id.tvCoursePrice)
        discountView = view.findViewById(R.id.tvCouponDiscount)
        amountPaidView = view.findViewById(R.id.tvAmountPaid)

        doneButton?.setOnClickListener { bottomSheet?.dismiss() }
        cross?.setOnClickListener { bottomSheet?.dismiss() }
    }

    override fun onRedemptionListFetched(
        isFirstPage: Boolean,
        model: CouponRedemptionBaseModel?
    ) {
        if (isFirstPage) {
            // A missing count is treated as zero and shows the empty state.
            val redeemCount = model?.data?.totalCount?: 0
            if (redeemCount == 0) {
                emptyState.visibility = View.VISIBLE
                redeemList.visibility = View.GONE
            } else {
                emptyState.visibility = View.GONE
                redeemList.visibility = View.VISIBLE
                tv_description.text = getString(R.string.code_coupon, couponCode)
                // In this branch the count is non-zero, so the title shows the same value that
                // redeemCount holds.
                tv_title.text = getString(R.string.code_usage,model?.data?.totalCount)
            }
            // Runs in both branches, so the first page always replaces whatever the adapter held
            // before.
            adapter?.setRedemptions(model?.data?.redemptions)
        } else adapter?.addRedemptions(model?.data?.redemptions)
    }


    companion object {}

    override fun showRedemptionDetails(model: CouponRedemptionModel?) {
        // A null model leaves the sheet closed.
        model?.let {
            coursePriceView?.text = ShareHelper.getInstance().formatAmount("${model.coursePrice}")
            // The discount gets a leading minus sign so it reads as a deduction from the course
            // price.
            discountView?.text = " - ${ShareHelper.getInstance().formatAmount("${model.discount}")}"
            amountPaidView?.text = ShareHelper.getInstance().formatAmount("${model.amountPaid}")

            bottomSheet?.show()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow acts as back and finishes this screen.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
