package co.valmera.app.data.prefs;

import android.content.SharedPreferences;

/** Typed access to the settings the app keeps on the device between runs. */
public class AppPreferences {

    private static final String KEY_SURVEY_DISMISSED = "survey_dismissed";
    private static final String KEY_RENEWAL_COUNT = "renewal_count";
    private static final String KEY_DATE_FORMAT = "date_format";
    private static final String KEY_TIME_FORMAT = "time_format";
    private static final String KEY_TUTOR_ID = "tutor_id";
    private static final String KEY_SELECTED_STUDENT = "selected_student_id";
    private static final String KEY_PERMISSION_ACCEPTED = "permission_accepted";
    private static final String KEY_UTM_TRACKED = "utm_tracked";
    private static final String KEY_UTM_DATA = "utm_data";
    private static final String KEY_WEB_SOCKET = "web_socket_enabled";
    private static final String KEY_PUSH_TOKEN = "push_token";

    private static final String KEY_REVIEWER = "is_reviewer";
    private static final String KEY_ADD_BATCH = "add_batch_flag";

    private final SharedPreferences prefs;

    public AppPreferences(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public boolean isSurveyDismissed() {
        return prefs.getBoolean(KEY_SURVEY_DISMISSED, false);
    }

    public void setSurveyDismissed(boolean dismissed) {
        prefs.edit().putBoolean(KEY_SURVEY_DISMISSED, dismissed).apply();
    }

    /** How many times the tutor's plan was renewed. */
    public int getRenewalCount() {
        return prefs.getInt(KEY_RENEWAL_COUNT, 0);
    }

    public void setRenewalCount(int count) {
        prefs.edit().putInt(KEY_RENEWAL_COUNT, count).apply();
    }

    /** The org's date format, or null to keep the app's default. */
    public String getDateFormat() {
        return prefs.getString(KEY_DATE_FORMAT, null);
    }

    public void setDateFormat(String format) {
        prefs.edit().putString(KEY_DATE_FORMAT, format).apply();
    }

    public String getTimeFormat() {
        return prefs.getString(KEY_TIME_FORMAT, null);
    }

    public void setTimeFormat(String format) {
        prefs.edit().putString(KEY_TIME_FORMAT, format).apply();
    }

    public int getTutorId() {
        return prefs.getInt(KEY_TUTOR_ID, -1);
    }

    public void setTutorId(int tutorId) {
        prefs.edit().putInt(KEY_TUTOR_ID, tutorId).apply();
    }

    /** The child a parent is viewing, or -1 when none is chosen. */
    public int getSelectedStudentId() {
        return prefs.getInt(KEY_SELECTED_STUDENT, -1);
    }

    public void setSelectedStudentId(int studentId) {
        prefs.edit().putInt(KEY_SELECTED_STUDENT, studentId).apply();
    }

    public boolean isPermissionAccepted() {
        return prefs.getBoolean(KEY_PERMISSION_ACCEPTED, false);
    }

    public void setPermissionAccepted(boolean accepted) {
        prefs.edit().putBoolean(KEY_PERMISSION_ACCEPTED, accepted).apply();
    }

    public boolean isUtmTracked() {
        return prefs.getBoolean(KEY_UTM_TRACKED, false);
    }

    /** Keeps the install's UTM parameters (as JSON) and marks them tracked. */
    public void saveUtmData(String utmJson) {
        prefs.edit().putString(KEY_UTM_DATA, utmJson).putBoolean(KEY_UTM_TRACKED, true).apply();
    }

    public String getUtmData() {
        return prefs.getString(KEY_UTM_DATA, null);
    }

    public boolean isWebSocketEnabled() {
        return prefs.getBoolean(KEY_WEB_SOCKET, false);
    }

    public void setWebSocketEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_WEB_SOCKET, enabled).apply();
    }

    /** The reviewer flag the home tabs carry for a tutor-considered reviewer account. */
    public void setTutorConsiderReviewer(int isReviewer) {
        prefs.edit().putInt(KEY_REVIEWER, isReviewer).apply();
    }

    /** Whether the org hides the student home's button to add a batch by code (1 = hidden); shown unless set. */
    public int getAddBatchFlag() {
        return prefs.getInt(KEY_ADD_BATCH, 0);
    }

    public void setAddBatchFlag(int flag) {
        prefs.edit().putInt(KEY_ADD_BATCH, flag).apply();
    }

    /** The utm_source of the install, sent with a purchase as its source; null when not known. */
    public String getUtmSourceHeader() {
        String utm = getUtmData();
        if (utm == null) {
            return null;
        }
        com.google.gson.JsonObject json = com.google.gson.JsonParser.parseString(utm).getAsJsonObject();
        return json.has("utmSource") && !json.get("utmSource").isJsonNull() ? json.get("utmSource").getAsString() : null;
    }

    public String getPushToken() {
        return prefs.getString(KEY_PUSH_TOKEN, null);
    }

    public void setPushToken(String token) {
        prefs.edit().putString(KEY_PUSH_TOKEN, token).apply();
    }

    /** Whether tests are announced to students by SMS unless the tutor unticks it; yes until set. */
    public boolean isSmsEnabled() {
        return prefs.getBoolean("sms_enabled", true);
    }

    public void setSmsEnabled(boolean enabled) {
        prefs.edit().putBoolean("sms_enabled", enabled).apply();
    }
}
