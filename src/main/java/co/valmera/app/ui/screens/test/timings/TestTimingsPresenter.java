/*
 * Formats a test's start and end times for display and checks them against now and against each
 * other, using DateUtils patterns and the device's current time. A missing calendar is handled in
 * each method, but not alike: formatting gives an empty string, isBeforeNow counts it as past, and
 * isTimeInPast and isValidRange answer false.
 */
package co.valmera.app.ui.screens.test.timings;

import java.util.Calendar;

import javax.inject.Inject;

import co.valmera.app.data.DataManager;
import co.valmera.app.data.prefs.AppPreferences;
import co.valmera.app.ui.base.BasePresenter;
import co.valmera.app.ui.base.CouponHelpView;
import co.valmera.app.utils.DateUtils;
import co.valmera.app.utils.rx.SchedulerProvider;
import io.reactivex.disposables.CompositeDisposable;

/** Formats and checks the times of the test timings step. */
public class TestTimingsPresenter<V extends CouponHelpView> extends BasePresenter<V> implements BasePresenter2<V> {

    @Inject
    public TestTimingsPresenter(DataManager dataManager, SchedulerProvider schedulerProvider, CompositeDisposable compositeDisposable) {
        super(dataManager, schedulerProvider, compositeDisposable);
    }

    @Override
    public AppPreferences getPreferences() {
        return getDataManager().getPreferences();
    }

    @Override
    public void detachView() {
        // Delegates to BasePresenter's detach.
        detach();
    }

    private static String format(Calendar calendar, String pattern) {
        return calendar == null ? "" : DateUtils.formatDate(calendar.getTime(), pattern);
    }

    @Override
    public String formatDate(Calendar calendar) {
        return format(calendar, DateUtils.DATE_FORMAT);
    }

    @Override
    public String formatTime(Calendar calendar) {
        return format(calendar, DateUtils.TIME_FORMAT);
    }

    @Override
    public String formatDateTime(Calendar calendar) {
        return format(calendar, DateUtils.DATE_TIME_FORMAT);
    }

    @Override
    public String formatDateTimeText(Calendar calendar) {
        // Gives the same text as formatDateTime.
        return formatDateTime(calendar);
    }

    @Override
    public boolean isBeforeNow(Calendar calendar) {
        return calendar == null || calendar.before(Calendar.getInstance());
    }

    @Override
    public boolean isTimeInPast(Calendar date, int hour, int minute) {
        if (date == null) return false;
        // Works on a clone so the caller's calendar keeps its time; seconds and milliseconds stay
        // from date, so a date at 09:15:42 with hour 15 and minute 30 is checked as 15:30:42 of
        // that day.
        Calendar time = (Calendar) date.clone();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        return time.before(Calendar.getInstance());
    }

    @Override
    public boolean isValidRange(Calendar start, Calendar end) {
        // Equal times are not a valid range, since before is strict.
        return start != null && end != null && start.before(end);
    }

    @Override
    public Calendar toCalendar(String serverTime) {
        return DateUtils.parseDate(serverTime, DateUtils.SERVER_FORMAT);
    }
}
