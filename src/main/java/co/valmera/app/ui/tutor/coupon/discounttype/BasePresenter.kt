package co.valmera.app.ui.tutor.coupon.discounttype

import co.valmera.app.data.DataManager
import co.valmera.app.ui.tutor.couponManagement.CouponCalls
import co.valmera.app.utils.rx.SchedulerProvider
import io.reactivex.disposables.CompositeDisposable
import java.util.Calendar
import javax.inject.Inject

/** Step 1's presenter: loads a coupon to edit, and checks the percent and the times picked. */
class BasePresenter<V : CouponCreateView> @Inject constructor(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : CouponCalls<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun fetchCouponDetails(couponCode: String) {
        run(api().coupon(auth(), couponCode), onError = {
            view?.onCouponFetched(null)
            true
        }) { view?.onCouponFetched(it) }
    }

    /** A percent off is 1 to 100. */
    fun validatePercentAmount(percent: Int) {
        view?.onValidationResult(percent in 1..MAX_PERCENT)
    }

    /** The day in calendar at hourOfDay:minute lies before this minute. */
    fun isBeforeCurrentTime(calendar: Calendar, hourOfDay: Int, minute: Int): Boolean {
        val picked = at(calendar, hourOfDay, minute)
        val now = Calendar.getInstance().apply {
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        return picked.before(now)
    }

    /** The day in calendar at hourOfDay:minute is not after the start. */
    fun isBeforeStartTime(calendar: Calendar, startCalendar: Calendar, hourOfDay: Int, minute: Int): Boolean =
        !at(calendar, hourOfDay, minute).after(startCalendar)

    private fun at(calendar: Calendar, hourOfDay: Int, minute: Int): Calendar =
        (calendar.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, hourOfDay)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

    private companion object {
        const val MAX_PERCENT = 100
    }
}
