package co.valmera.app.utils;

import androidx.annotation.Nullable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time formatting for the screens and for the server. The server's timestamps use
 * SERVER_FORMAT ("...'Z'") and are read and written in UTC; every other pattern is local time.
 * The static calls and the shared instance (INSTANCE, instance, Companion) do the same work.
 */
public final class DateUtils {

    public static final DateUtils INSTANCE = new DateUtils();
    public static final DateUtils instance = INSTANCE;
    public static final DateUtils Companion = INSTANCE;

    /** The server's timestamp pattern, in UTC. */
    public static final String SERVER_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    public static final String DATE_FORMAT = "dd MMM yyyy";
    public static final String TIME_FORMAT = "hh:mm a";
    public static final String DATE_TIME_FORMAT = DATE_FORMAT + ", " + TIME_FORMAT;
    public static final String DATE_PATTERN = DATE_FORMAT;
    public static final String TIME_PATTERN = TIME_FORMAT;
    public static final String DISPLAY_DATE_FORMAT = DATE_FORMAT;
    public static final String FULL_DATE_FORMAT = "dd MMMM yyyy";
    public static final String FULL_TIME_FORMAT = "hh:mm a";
    /** A compact date and 24-hour time, for example for names made unique by their time. */
    public static final String TIMESTAMP_FORMAT = "dd-MM-yyyy HH:mm";

    /** The date pattern the user chose (the home screens set it from the saved preference). */
    public static String dateFormat = DATE_FORMAT;
    /** The time pattern the user chose (the home screens set it from the saved preference). */
    public static String timeFormat = TIME_FORMAT;

    private DateUtils() {
    }

    /**
     * A formatter for the pattern: for patterns ending in a literal 'Z' (the server's) UTC with
     * plain digits, otherwise the device's time zone and language.
     */
    public static SimpleDateFormat formatter(String pattern) {
        boolean server = pattern.endsWith("'Z'");
        SimpleDateFormat format = new SimpleDateFormat(pattern, server ? Locale.US : Locale.getDefault());
        if (server) format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format;
    }

    /** The user's display pattern for a date with its time, for example "dd MMM yyyy, hh:mm a". */
    public static String getDisplayFormat() {
        return dateFormat + ", " + timeFormat;
    }

    // ---- millis or Date to text ----

    /** A moment as "dd MMM yyyy, hh:mm a" (DATE_FORMAT and TIME_FORMAT joined by ", "). */
    public static String formatDateTime(long millis) {
        return formatter(DATE_TIME_FORMAT).format(new Date(millis));
    }

    public static String getDateTimeFromTimeStamp(long millis) {
        return formatter(DATE_TIME_FORMAT).format(new Date(millis));
    }

    public static String getDateTimeFromTimeStamp(Date date) {
        return formatter(DATE_TIME_FORMAT).format(date);
    }

    public static String formatTimeStamp(long millis, String pattern) {
        return formatter(pattern).format(new Date(millis));
    }

    public static String formatTimestamp(long millis, String pattern) {
        return formatter(pattern).format(new Date(millis));
    }

    public static String formatTime(long millis, String pattern) {
        return formatter(pattern).format(new Date(millis));
    }

    public static String formatDate(Date date, String pattern) {
        return formatter(pattern).format(date);
    }

    /** A moment as the server's timestamp (SERVER_FORMAT, UTC). */
    public static String formatDate(long millis) {
        return formatter(SERVER_FORMAT).format(new Date(millis));
    }

    /** A moment as the server's timestamp (SERVER_FORMAT, UTC). */
    public static String formatMillis(long millis) {
        return formatter(SERVER_FORMAT).format(new Date(millis));
    }

    /** A moment in the user's display pattern (dateFormat, timeFormat). */
    public static String getFormattedDate(long millis) {
        return formatter(getDisplayFormat()).format(new Date(millis));
    }

    // ---- text to millis, Date or Calendar ----

    /** The millis of a server timestamp, or null when it is blank or not in SERVER_FORMAT. */
    @Nullable
    public static Long parseTime(@Nullable String serverTime) {
        Date date = parse(serverTime, SERVER_FORMAT);
        return date == null ? null : date.getTime();
    }

    /** The text read with the pattern as a Calendar, or null when it does not match. */
    @Nullable
    public static Calendar parseDate(@Nullable String text, String pattern) {
        Date date = parse(text, pattern);
        if (date == null) return null;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    @Nullable
    public static Date parse(@Nullable String text, String pattern) {
        if (text == null || text.trim().isEmpty()) return null;
        try {
            return formatter(pattern).parse(text.trim());
        } catch (ParseException e) {
            Logger.d("DateUtils", "Not " + pattern + ": " + text);
            return null;
        }
    }

    // ---- text to text ----

    /** The text read with one pattern and written with another; text that does not match is returned unchanged. */
    public static String convertFormat(@Nullable String text, String fromPattern, String toPattern) {
        Date date = parse(text, fromPattern);
        return date == null ? text : formatter(toPattern).format(date);
    }

    public static String convertDate(@Nullable String text, String fromPattern, String toPattern) {
        return convertFormat(text, fromPattern, toPattern);
    }

    public static String convertTime(@Nullable String text, String fromPattern, String toPattern) {
        return convertFormat(text, fromPattern, toPattern);
    }

    public static String formatTime(@Nullable String text, String fromPattern, String toPattern) {
        return convertFormat(text, fromPattern, toPattern);
    }
}
