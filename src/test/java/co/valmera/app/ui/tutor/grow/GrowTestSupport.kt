package co.valmera.app.ui.tutor.grow

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.grow.videos.VideoList
import io.reactivex.schedulers.Schedulers
import org.robolectric.shadows.ShadowDialog

/** Signs the tutor in and reads the tutor's grow data through the app's own API client. */
class GrowTestSupport(val support: AppTestSupport) {

    val dataManager: DataManager = support.dataManager()

    fun signIn(mobile: String = TUTOR) {
        dataManager.requestOtp(mobile, false).subscribeOn(Schedulers.io()).blockingGet()
        dataManager.verifyOtp(mobile, false, support.server.lastOtpFor(mobile)).subscribeOn(Schedulers.io()).blockingGet()
    }

    /** Every video of the tutor's, newest first, as the backend lists them page by page. */
    fun myVideos(): List<VideoList.Video> {
        val all = ArrayList<VideoList.Video>()
        var page = 1
        while (true) {
            val list = dataManager.api(GrowApi::class.java).myVideos(dataManager.bearer(), page++, null)
                .subscribeOn(Schedulers.io()).blockingGet().list!!
            all.addAll(list.myVideosList.orEmpty().filterNotNull())
            if (!list.hasNextPage) return all
        }
    }

    /** Lays the list out on a tall screen, so its rows exist as views. */
    fun layOut(list: RecyclerView) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
    }

    /** Taps the confirm (positive, first) button of the confirmation dialog on screen. */
    fun confirmDialog() {
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        firstButton(dialog.window!!.decorView)!!.performClick()
    }

    private fun firstButton(view: View): Button? {
        if (view is Button) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) firstButton(view.getChildAt(i))?.let { return it }
        return null
    }

    companion object {
        const val TUTOR = "9876543210"
        const val STUDENT = "9876543211"
    }
}
