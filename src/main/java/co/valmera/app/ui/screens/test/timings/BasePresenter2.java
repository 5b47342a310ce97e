package co.valmera.app.ui.screens.test.timings;

import java.util.Calendar;

import co.valmera.app.data.prefs.AppPreferences;
import co.valmera.app.ui.base.CouponHelpView;

/** The test timings step's presenter: how its times are shown and checked. */
public interface BasePresenter2<V extends CouponHelpView> extends co.valmera.app.ui.base.BasePresenter2<V> {

    AppPreferences getPreferences();

    void detachView();

    /** "10 Jun 2024". */
    String formatDate(Calendar calendar);

    /** "03:30 PM". */
    String formatTime(Calendar calendar);

    /** "10 Jun 2024, 03:30 PM". */
    String formatDateTime(Calendar calendar);

    /** As formatDateTime, for a time the test already had. */
    String formatDateTimeText(Calendar calendar);

    boolean isBeforeNow(Calendar calendar);

    /** The day of date at hour:minute is before now. */
    boolean isTimeInPast(Calendar date, int hour, int minute);

    /** start is before end; false when either is missing. */
    boolean isValidRange(Calendar start, Calendar end);

    /** A server time as a calendar, or null. */
    Calendar toCalendar(String serverTime);
}
