package co.valmera.app.ui.tutor.couponManagement.createCoupon

import co.valmera.app.data.DataManager
import co.valmera.app.ui.tutor.couponManagement.CouponCalls
import co.valmera.app.utils.rx.SchedulerProvider
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Asks the backend whether a coupon code typed in step 2 is still free in the org. */
class CouponPresenter<V : CouponView> @Inject constructor(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : CouponCalls<V>(dataManager, schedulerProvider, compositeDisposable) {

    private var lastAsked: String? = null

    /** Answers only for the code asked last, so a slow answer for an older text is dropped. */
    fun checkCouponCodeAvailability(couponCode: String) {
        lastAsked = couponCode
        run(api().availability(auth(), couponCode), withLoader = false) {
            if (couponCode != lastAsked) return@run
            if (it.data?.available == true) view?.onCouponCodeValid(couponCode)
            else view?.onCouponCodeInvalid(it)
        }
    }
}
