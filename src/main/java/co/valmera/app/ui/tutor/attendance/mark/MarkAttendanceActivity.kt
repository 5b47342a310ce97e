/*
 * Shows the students of one batch's class on one date and saves their marks. onCreate embeds
 * AttendanceFragment, wires the save button and calls load(). load() fetches the class, and show()
 * stores the server's marked flag and hands the students to the fragment. save() then reads that
 * flag to choose between posting every mark and posting only the changed ones. Each response of a
 * save also goes through show(). run() gives every request the same loader and error message, and
 * onDestroy disposes whatever is still running.
 */
package co.valmera.app.ui.tutor.attendance.mark

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.attendance.viewmark.AttendanceFragment
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A batch's class of a date (extras "PARAM_BATCH_CODE", "PARAM_DATE", today by default): the
 * students in AttendanceFragment, marked present or absent, saved; then changed marks and remarks.
 */
class MarkAttendanceActivity : BaseActivity(), AttendanceFragment.ActionListener {

    private val disposables = CompositeDisposable()
    private lateinit var fragment: AttendanceFragment
    /**
     * False until a response reports the class as marked; save() reads it to choose mark or
     * update.
     */
    private var marked = false

    private val batchCode get() = intent.getStringExtra(PARAM_BATCH_CODE)
    /**
     * This is re-evaluated on every read: the extra if it was given, otherwise the current day as
     * year-month-day with hyphens in the US locale.
     */
    private val date get() = intent.getStringExtra(PARAM_DATE) ?: SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mark_attendance)
        setTitle(R.string.attendance_title)
        findViewById<TextView>(R.id.tv_attendance_date).text = date
        // commitNow adds the fragment synchronously, so it is in place before load() can deliver
        // students to it.
        fragment = AttendanceFragment.newInstance(true, 0, 0)
        supportFragmentManager.beginTransaction().replace(R.id.fl_attendance, fragment, AttendanceFragment.TAG).commitNow()
        findViewById<Button>(R.id.b_save_attendance).setOnClickListener { save() }
        load()
    }

    /**
     * Both the api and the bearer token are fetched again from the app component's data manager on
     * each call.
     */
    private fun api() = baseApplication.appComponent.dataManager().let { it.api(AttendanceApi::class.java) to it.bearer() }

    private fun load() {
        val (api, auth) = api()
        run(api.classAttendance(auth, batchCode, date)) { show(it) }
    }

    private fun show(answer: AttendanceApi.Answer<AttendanceApi.ClassAttendance>) {
        // An answer without data leaves both the list and the marked flag as they were.
        val data = answer.data ?: return
        marked = data.marked
        fragment.setAttendanceList(data.students, true)
    }

    /** Marks a class not saved yet; for a saved one, sends the changed marks, if any. */
    private fun save() {
        // Suppose three students are loaded and one box is toggled after the class was saved: the
        // update array holds one entry. If nothing was toggled, the array is empty, so the toast
        // shows and no request is sent.
        val marks = if (marked) fragment.updateAttendanceObservable else fragment.markAttendanceObservable
        if (marks.size() == 0) {
            showToast(R.string.attendance_nothing_changed)
            return
        }
        val body = JsonObject().apply {
            addProperty("batchCode", batchCode)
            addProperty("date", date)
            add("attendance", marks)
        }
        val (api, auth) = api()
        // The saved class comes back through show(), so marked takes the server's new value and
        // the next save follows it.
        run(if (marked) api.update(auth, body) else api.mark(auth, body)) {
            show(it)
            showToast(R.string.attendance_saved)
        }
    }

    /**
     * Reloading brings back the remarks and attendance records as the server now holds them.
     */
    override fun onRemarkSaved() = load()

    /**
     * Runs the request on the io scheduler and delivers the result on the main thread. hideLoading
     * runs on both paths, so the loader never stays up.
     */
    private fun <T : Any> run(call: Single<T>, onSuccess: (T) -> Unit) {
        showLoading()
        disposables.add(call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            hideLoading()
            onSuccess(it)
        }, {
            hideLoading()
            showErrorMessage(RetrofitException.from(it).errorMessage)
        }))
    }

    override fun onDestroy() {
        // Disposing stops pending callbacks from reaching this activity after it is destroyed.
        disposables.dispose()
        super.onDestroy()
    }

    companion object {
        const val PARAM_BATCH_CODE = "PARAM_BATCH_CODE"
        const val PARAM_DATE = "PARAM_DATE"

        @JvmStatic
        fun createIntent(context: Context, batchCode: String?, date: String? = null): Intent =
            Intent(context, MarkAttendanceActivity::class.java).putExtra(PARAM_BATCH_CODE, batchCode).putExtra(PARAM_DATE, date)
    }
}
