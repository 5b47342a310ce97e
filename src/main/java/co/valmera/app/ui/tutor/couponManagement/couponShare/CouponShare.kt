/*
 * Shows the coupon_share layout and links it to an injected presenter. onCreate sets the content
 * first, then injection fills the lateinit presenter, which is cast to
 * BasePresenter<CouponHelpView> so this activity can attach itself as the view.
 */
package co.valmera.app.ui.tutor.couponManagement.couponShare

import android.os.Bundle
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.ui.base.CouponHelpView
import co.valmera.app.ui.base.BasePresenter2
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import javax.inject.Inject

class CouponShare : BaseActivity(), CouponHelpView{
    @Inject
    lateinit var presenter: BasePresenter2<*>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.coupon_share)
        initPresenter()
    }

    private fun initPresenter() {
        getActivityComponent().injectCouponShare(this)
        (presenter as BasePresenter<CouponHelpView>).attachView(this)
    }
}
