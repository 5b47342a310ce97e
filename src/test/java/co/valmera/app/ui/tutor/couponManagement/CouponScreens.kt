/*
 * Shared harness for the coupon tests. It holds one AppTestSupport and the application's
 * DataManager, signs users in through the OTP flow, and calls CouponApi with the current session.
 * It also offers helpers that read, tap and lay out views and dialogs under Robolectric. Each
 * sign-in replaces the session, so api() calls act as whoever signed in last, and close must run
 * after each test.
 */
package co.valmera.app.ui.tutor.couponManagement

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppTestSupport
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.DataManager
import com.google.gson.JsonObject
import io.reactivex.schedulers.Schedulers
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** What the coupon tests share: signing in, reading and tapping screens, and the backend as another user sees it. */
class CouponScreens : AutoCloseable {

    val support = AppTestSupport()
    val app = RuntimeEnvironment.getApplication() as ValmeraApplication
    val dataManager: DataManager = app.appComponent.dataManager()

    fun signIn(mobile: String) {
        // The OTP is requested first so that lastOtpFor has a code to return for this number. Both
        // calls block until they answer.
        dataManager.requestOtp(mobile, false).subscribeOn(Schedulers.io()).blockingGet()
        dataManager.verifyOtp(mobile, false, support.server.lastOtpFor(mobile)).subscribeOn(Schedulers.io()).blockingGet()
    }

    fun api(): CouponApi = dataManager.api(CouponApi::class.java)

    /** A student uses a coupon on a course, as the checkout would; answers the amounts or the refusal. */
    fun redeemAs(mobile: String, code: String, courseId: String): Result<JsonObject> {
        // Leaves this user signed in afterwards, so a caller that goes on as the tutor must sign
        // in again.
        signIn(mobile)
        val body = JsonObject().apply {
            addProperty("code", code)
            addProperty("courseId", courseId)
        }
        return runCatching { api().redeem(dataManager.bearer(), body).subscribeOn(Schedulers.io()).blockingGet() }
    }

    fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    fun text(view: View, id: Int): String = view.findViewById<TextView>(id).text.toString()

    fun visible(activity: Activity, id: Int): Boolean = activity.findViewById<View>(id).visibility == View.VISIBLE

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
    }

    /** The row at a position, laid out. */
    fun row(list: RecyclerView, position: Int): View {
        // Exact 1080 by 4000 pixel specs force a layout so the RecyclerView binds its rows. A
        // position that does not fit in 4000 pixels has no view holder, and the !! throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    /** Taps a button of the latest alert. */
    fun answerAlert(which: Int = DialogInterface.BUTTON_POSITIVE) {
        (latestDialog() as AlertDialog).getButton(which).performClick()
    }

    fun idle() = support.waitUntil("the main thread") { true }

    override fun close() = support.close()

    companion object {
        const val TUTOR = "9876543210"
        const val STUDENT = "9876543211"
    }
}
