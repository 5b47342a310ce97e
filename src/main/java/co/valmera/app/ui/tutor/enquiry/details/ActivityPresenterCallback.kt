package co.valmera.app.ui.tutor.enquiry.details

import co.valmera.app.data.DataManager
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.tutor.enquiry.list.EnquiryApi
import co.valmera.app.utils.rx.SchedulerProvider
import io.reactivex.disposables.CompositeDisposable
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.inject.Inject

/** Loads an enquiry's follow-ups and formats their times for the rows. */
class ActivityPresenterCallback<V : ActivityView> @Inject constructor(
    private val dataManager: DataManager,
    private val schedulerProvider: SchedulerProvider,
    private val compositeDisposable: CompositeDisposable
) {

    private var view: V? = null

    fun onAttach(view: V) {
        this.view = view
    }

    fun onDetach() {
        compositeDisposable.dispose()
        view = null
    }

    fun fetchActivities(enquiryId: Int) {
        compositeDisposable.add(
            dataManager.api(EnquiryApi::class.java).activities(dataManager.bearer(), enquiryId)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ view?.showActivities(it.activities) }, {
                    view?.showErrorMessage(RetrofitException.from(it).errorMessage)
                })
        )
    }

    /** A UTC time in the given pattern as a date here ("05 Mar 2024"); text that does not parse comes back as it is. */
    fun getFormattedDate(time: String?, pattern: String): String = format(time, pattern, "dd MMM yyyy")

    /** As getFormattedDate, the time of day ("04:30 PM"). */
    fun getFormattedTime(time: String?, pattern: String): String = format(time, pattern, "hh:mm a")

    private fun format(time: String?, pattern: String, output: String): String {
        val date: Date = try {
            SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(time ?: return "")
        } catch (e: ParseException) {
            null
        } ?: return time.orEmpty()
        return SimpleDateFormat(output, Locale.US).format(date)
    }
}
