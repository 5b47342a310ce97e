package co.valmera.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import co.valmera.app.data.model.base.BaseResponseModel;
import co.valmera.app.data.model.base.ForceUpdateModel;
import co.valmera.app.data.model.dynamiccards.cards.FetchCardsResponseModel;
import co.valmera.app.data.model.login_signup_otp.OrgDetailsResponse;
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails;
import co.valmera.app.data.model.splash.OrgSettingsResponse;
import co.valmera.app.data.model.tabs.BottomTabsResponse;
import co.valmera.app.data.network.ApiService;
import co.valmera.app.data.prefs.AppPreferences;
import co.valmera.app.data.network.config.OrgConfig;
import io.reactivex.Single;
import retrofit2.Retrofit;
import co.valmera.app.data.analytics.events.AnalyticsTracker;
import co.valmera.app.data.model.base.AuthTokenModel;
import co.valmera.app.data.model.jwplayer.HelpVideoData;
import co.valmera.app.data.model.payments.ezcredit.CreateLeadResponse;
import co.valmera.app.data.model.payments.settings.FeeSettingsModel;
import co.valmera.app.data.network.SessionApi;
import co.valmera.app.utils.AppConstants;
import com.google.gson.reflect.TypeToken;
import io.reactivex.schedulers.Schedulers;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * The screens' one way to the backend (ApiService) and to what the app keeps between runs
 * (SharedPreferences): the signed-in session, the org's settings and the saved login id.
 */
@Singleton
public class DataManager {

    private static final String KEY_TOKEN = "auth_token";
    private static final String KEY_USER_TYPE = "user_type";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_LOGIN_DETAILS = "login_details_json";
    private static final String KEY_ORG_SETTINGS = "org_settings_json";
    private static final String KEY_SAVED_MOBILE = "saved_mobile";
    private static final String KEY_SAVED_EMAIL = "saved_email";
    private static final String KEY_CARDS = "home_cards_json";
    private static final String KEY_ORG_DETAILS = "org_details_json";
    private static final String KEY_SHOWN_COUNTER = "coach_mark_shown_counter";
    private static final String KEY_LAST_SHOWN_DATE = "coach_mark_last_shown_date";
    private static final String KEY_REVIEWER = "is_reviewer";

    private final Context context;
    private final SharedPreferences prefs;
    private final ApiService apiService;
    private final Retrofit retrofit;
    private final Gson gson;
    private final Map<Class<?>, Object> apis = new HashMap<>();

    @Inject
    public DataManager(Context context, SharedPreferences prefs, Retrofit retrofit, ApiService apiService, Gson gson) {
        this.context = context;
        this.prefs = prefs;
        this.retrofit = retrofit;
        this.apiService = apiService;
        this.gson = gson;
    }

    public ApiService getApiService() {
        return apiService;
    }

    /** An area's own Retrofit interface of backend calls, made once. */
    @SuppressWarnings("unchecked")
    public synchronized <T> T api(Class<T> service) {
        Object api = apis.get(service);
        if (api == null) {
            api = retrofit.create(service);
            apis.put(service, api);
        }
        return (T) api;
    }

    public Gson getGson() {
        return gson;
    }

    public AppPreferences getPreferences() {
        return new AppPreferences(prefs);
    }

    // ---- session ----

    public String getAuthToken() {
        return prefs.getString(KEY_TOKEN, null);
    }

    public boolean isUserLoggedIn() {
        return getAuthToken() != null;
    }

    /** Keeps the session a sign-in returned: its token, the user's type and id, and the whole answer. */
    public void saveLogin(String token, String userType, JsonObject loginDetails) {
        JsonObject user = loginDetails.has("user") && loginDetails.get("user").isJsonObject()
                ? loginDetails.getAsJsonObject("user") : new JsonObject();
        prefs.edit()
                .putString(KEY_TOKEN, token)
                .putString(KEY_USER_TYPE, userType)
                .putString(KEY_USER_ID, user.has("id") ? user.get("id").getAsString() : null)
                .putString(KEY_USER_NAME, user.has("name") ? user.get("name").getAsString() : null)
                .putString(KEY_LOGIN_DETAILS, loginDetails.toString())
                .apply();
    }

    /** Ends the session but keeps the org's settings and the login id to offer next time. */
    public void clearSession() {
        prefs.edit().remove(KEY_TOKEN).remove(KEY_USER_TYPE).remove(KEY_USER_ID).remove(KEY_USER_NAME)
                .remove(KEY_LOGIN_DETAILS).remove(KEY_CARDS).remove(KEY_ORG_DETAILS).apply();
    }

    public String getUserType() {
        return prefs.getString(KEY_USER_TYPE, null);
    }

    public String getUserId() {
        return prefs.getString(KEY_USER_ID, null);
    }

    /** The signed-in tutor's id as a number; -1 when there is none. */
    public int getTutorId() {
        try {
            return Integer.parseInt(getUserId());
        } catch (NumberFormatException | NullPointerException e) {
            return -1;
        }
    }

    /** The org's help-and-support link, or null. */
    public co.valmera.app.data.model.common.deeplink.DeeplinkModel getSupportDeeplink() {
        OrganizationDetails details = getOrganizationDetails();
        return details == null || details.getHelpAndSupport() == null ? null : details.getHelpAndSupport().getDeeplink();
    }

    /** The org's help-and-support button, or null. */
    public co.valmera.app.data.model.dynamiccards.CTAModel getHelpAndSupportInfo() {
        OrganizationDetails details = getOrganizationDetails();
        return details == null ? null : details.getHelpAndSupport();
    }

    public String getUserName() {
        return prefs.getString(KEY_USER_NAME, null);
    }

    public String getLoginDetailsJson() {
        return prefs.getString(KEY_LOGIN_DETAILS, null);
    }

    public String getSavedMobile() {
        return prefs.getString(KEY_SAVED_MOBILE, null);
    }

    public void setSavedMobile(String mobile) {
        prefs.edit().putString(KEY_SAVED_MOBILE, mobile).apply();
    }

    public String getSavedEmail() {
        return prefs.getString(KEY_SAVED_EMAIL, null);
    }

    public void setSavedEmail(String email) {
        prefs.edit().putString(KEY_SAVED_EMAIL, email).apply();
    }

    // ---- coach marks and reviewer ----

    /** How many times the home's coach mark was shown. */
    public int getShownCounter() {
        return prefs.getInt(KEY_SHOWN_COUNTER, 0);
    }

    public void setShownCounter(int count) {
        prefs.edit().putInt(KEY_SHOWN_COUNTER, count).apply();
    }

    /** The day (as DateUtils.DATE_FORMAT text) the coach mark was last shown. */
    public String getLastShownDate() {
        return prefs.getString(KEY_LAST_SHOWN_DATE, null);
    }

    public void saveShownDate(String date) {
        prefs.edit().putString(KEY_LAST_SHOWN_DATE, date).apply();
    }

    /** Whether the signed-in tutor reviews the app for the store (1), as the home tabs say. */
    public void setReviewer(int isReviewer) {
        prefs.edit().putInt(KEY_REVIEWER, isReviewer).apply();
    }

    public int getReviewer() {
        return prefs.getInt(KEY_REVIEWER, -1);
    }

    /** Whether the signed-in student has sent the onboarding (KYC) survey. */
    public void setKycSurveySubmitted(boolean submitted) {
        prefs.edit().putBoolean("kyc_survey_submitted", submitted).apply();
    }

    public boolean isKycSurveySubmitted() {
        return prefs.getBoolean("kyc_survey_submitted", false);
    }

    // ---- org ----

    public OrgSettingsResponse getOrgSettings() {
        String json = prefs.getString(KEY_ORG_SETTINGS, null);
        return json == null ? null : gson.fromJson(json, OrgSettingsResponse.class);
    }

    public void saveOrgSettings(OrgSettingsResponse settings) {
        prefs.edit().putString(KEY_ORG_SETTINGS, gson.toJson(settings)).apply();
    }

    /** The org's details: the latest the backend sent, else those the login answer carried. */
    public OrganizationDetails getOrganizationDetails() {
        String json = prefs.getString(KEY_ORG_DETAILS, null);
        if (json != null) {
            return gson.fromJson(json, OrganizationDetails.class);
        }
        String login = getLoginDetailsJson();
        if (login == null) {
            return null;
        }
        JsonObject details = JsonParser.parseString(login).getAsJsonObject();
        return details.has("organizationDetails")
                ? gson.fromJson(details.get("organizationDetails"), OrganizationDetails.class) : null;
    }

    public void saveOrganizationDetails(OrganizationDetails details) {
        prefs.edit().putString(KEY_ORG_DETAILS, gson.toJson(details)).apply();
        setNewLiveStackFlag(details.getNewLiveServiceEnabled());
    }

    public void saveCards(FetchCardsResponseModel cards) {
        prefs.edit().putString(KEY_CARDS, cards == null ? null : gson.toJson(cards)).apply();
    }

    public FetchCardsResponseModel getCards() {
        String json = prefs.getString(KEY_CARDS, null);
        return json == null ? null : gson.fromJson(json, FetchCardsResponseModel.class);
    }

    // ---- backend ----

    /** The Authorization header of a signed-in call, or null when no one is signed in. */
    public String bearer() {
        String token = getAuthToken();
        return token == null ? null : "Bearer " + token;
    }

    public Single<BaseResponseModel> sendCloneCheck(int clientId, String clientKey, String packageName) {
        JsonObject body = new JsonObject();
        body.addProperty("clientId", clientId);
        body.addProperty("clientKey", clientKey);
        body.addProperty("packageName", packageName);
        body.addProperty("orgCode", OrgConfig.getOrgCode());
        return apiService.cloneCheck(body);
    }

    public Single<OrgSettingsResponse> fetchOrgSettings(String orgCode, String deviceId, String timeZone) {
        return apiService.orgSettings(orgCode, deviceId, timeZone).doOnSuccess(this::saveOrgSettings);
    }

    public Single<JsonObject> fetchUrlConfig(String url) {
        return apiService.urlConfig(url);
    }

    public Single<ForceUpdateModel> checkForceUpdate(String orgCode, String version) {
        return apiService.forceUpdate(orgCode, version);
    }

    public Single<JsonObject> requestOtp(String loginId, boolean isEmail) {
        JsonObject body = new JsonObject();
        body.addProperty(isEmail ? "email" : "mobile", loginId);
        body.addProperty("orgCode", OrgConfig.getOrgCode());
        return apiService.requestOtp(body);
    }

    /** Checks the code; on success the answer's session is kept and the login id saved for next time. */
    public Single<JsonObject> verifyOtp(String loginId, boolean isEmail, String otp) {
        JsonObject body = new JsonObject();
        body.addProperty(isEmail ? "email" : "mobile", loginId);
        body.addProperty("otp", otp);
        body.addProperty("orgCode", OrgConfig.getOrgCode());
        return apiService.verifyOtp(body).doOnSuccess(answer -> {
            JsonObject data = answer.getAsJsonObject("data");
            saveLogin(data.get("token").getAsString(), data.get("userType").getAsString(), data);
            if (isEmail) {
                setSavedEmail(loginId);
            } else {
                setSavedMobile(loginId);
            }
        });
    }

    public Single<JsonObject> loginAsGuest(String orgId) {
        JsonObject body = new JsonObject();
        body.addProperty("orgId", orgId);
        return apiService.guestLogin(body).doOnSuccess(answer -> {
            JsonObject data = answer.getAsJsonObject("data");
            saveLogin(data.get("token").getAsString(), data.get("userType").getAsString(), data);
        });
    }

    public Single<JsonObject> fetchLoginDetails() {
        return apiService.loginDetails(bearer());
    }

    public Single<OrgDetailsResponse> fetchOrgDetails() {
        return apiService.orgDetails(bearer());
    }

    public Single<BottomTabsResponse> fetchHomeTabs() {
        return apiService.homeTabs(bearer());
    }

    public Single<FetchCardsResponseModel> fetchHomeCards(String query) {
        return apiService.homeCards(bearer(), query);
    }

    // ---- the base presenter's session, profile, org, push and fee data ----

    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_TOKEN_EXPIRY = "token_expiry_time";
    private static final String KEY_LOGIN_MODE = "login_mode";
    private static final String KEY_LOGIN_MODE_TOKEN = "login_mode_token";
    private static final String KEY_LOGOUT_PROMPT = "logout_prompt";
    private static final String KEY_LOGOUT_ID = "logout_id";
    private static final String KEY_PENDING_ROWS = "pending_rows_json";
    private static final String KEY_USER_EMAIL = "user_email";
    private static final String KEY_USER_MOBILE = "user_mobile";
    private static final String KEY_USER_IMAGE = "user_image_url";
    private static final String KEY_USER_DOB = "user_dob";
    private static final String KEY_USER_BIO = "user_bio";
    private static final String KEY_RENEWAL_PENDING = "renewal_pending";
    private static final String KEY_USER_CREATED = "user_created_date";
    private static final String KEY_SMS_ENABLED = "sms_enabled";
    private static final String KEY_EMAILS_ENABLED = "emails_enabled";
    private static final String KEY_NOTIFICATIONS_ENABLED = "notifications_enabled";
    private static final String KEY_PUSH_ENABLED = "push_notifications_enabled";
    private static final String KEY_GUEST_ID = "guest_id";
    private static final String KEY_PARENT_ID = "parent_id";
    private static final String KEY_STUDENT_ID = "student_id";
    private static final String KEY_CHILDREN = "children_json";
    private static final String KEY_PARENTS = "parents_json";
    private static final String KEY_PREMIUM_EXPIRY = "premium_expiry";
    private static final String KEY_PREMIUM_STATUS = "premium_status";
    private static final String KEY_PREMIUM_TYPE = "premium_type";
    private static final String KEY_UPGRADE_TO_PRO = "upgrade_to_pro_json";
    private static final String KEY_NOTIFICATION_COUNT = "notification_count";
    private static final String KEY_PENDING_COUNT = "pending_count";
    private static final String KEY_TOTAL_COUNT = "total_count";
    private static final String KEY_PUSH_TOKEN_SAVED = "push_token_saved";
    private static final String KEY_TOKEN_RESET = "push_token_reset";
    private static final String KEY_HELP_VIDEOS = "help_videos_json";
    private static final String KEY_YOUTUBE_KEY = "youtube_key";
    private static final String KEY_YOUTUBE_HTML = "youtube_html";
    private static final String KEY_CONTENT_STORE = "content_store_feature";
    private static final String KEY_STORE_ENABLED = "store_enabled";
    private static final String KEY_GENERIC_SHARE = "generic_share";
    private static final String KEY_GROUP_STUDY = "group_study_enabled";
    private static final String KEY_WATERMARK = "watermark_active";
    private static final String KEY_FACEBOOK_APP_ID = "facebook_app_id";
    private static final String KEY_FACEBOOK_CLIENT_TOKEN = "facebook_client_token";
    private static final String KEY_TOTAL_STUDENTS = "total_students";
    private static final String KEY_ORG_CREATED = "org_created_date";
    private static final String KEY_TOTAL_SIGNED_UP = "total_signed_up";
    private static final String KEY_TOTAL_STUDY_MATERIAL = "total_study_material";
    private static final String KEY_APP_USAGE_START = "app_usage_start_date";
    private static final String KEY_UXCAM = "uxcam_enabled";
    private static final String KEY_RESTRICT_SCREEN_CAST = "restrict_screen_cast";
    private static final String KEY_CURRENCY_SYMBOL = "currency_symbol";
    private static final String KEY_INTERNATIONAL_FORMAT = "international_format";
    private static final String KEY_POSTFIX = "currency_postfix";
    private static final String KEY_APP_ICON = "app_icon_url";
    private static final String KEY_ORG_NAME = "org_name";
    private static final String KEY_CONTACT_US = "contact_us_json";
    private static final String KEY_SEND_SMS = "send_sms_enabled";
    private static final String KEY_NEW_STORE_UI = "new_store_ui";
    private static final String KEY_NEW_LOADER = "new_loader";
    private static final String KEY_WEB_STORE_ENABLED = "web_store_enabled";
    private static final String KEY_WEB_STORE_URL = "web_store_url";
    private static final String KEY_ORG_APP_COLOR = "org_app_color";
    private static final String KEY_MARKETING_IMAGE = "marketing_image";
    private static final String KEY_DIY = "diy_enabled";
    private static final String KEY_ACTIVE_SUBSCRIBER = "active_subscriber";
    private static final String KEY_OFFLINE_DELETION = "offline_deletion_on_logout";
    private static final String KEY_OFFLINE_MAX_HOURS = "offline_check_max_hours";
    private static final String KEY_ASSIGN_LIVE_CLASS = "can_assign_live_class";
    private static final String KEY_APP_MODE = "app_mode";
    private static final String KEY_TAX = "fee_tax";
    private static final String KEY_CARETAKER_TUTOR = "caretaker_tutor_id";

    private SharedPreferences.Editor putOrRemove(SharedPreferences.Editor editor, String key, Integer value) {
        return value == null ? editor.remove(key) : editor.putInt(key, value);
    }

    private SharedPreferences.Editor putOrRemove(SharedPreferences.Editor editor, String key, Long value) {
        return value == null ? editor.remove(key) : editor.putLong(key, value);
    }

    /** The Authorization header for a token handed in by the caller. */
    private static String bearerOf(String token) {
        return token == null ? null : "Bearer " + token;
    }

    // session

    /** The signed-in user's id as a number, or -1 when no one is signed in. */
    public int getUserIdValue() {
        try {
            return Integer.parseInt(getUserId());
        } catch (NumberFormatException noId) {
            return -1;
        }
    }

    public void setUserId(int userId) {
        prefs.edit().putString(KEY_USER_ID, String.valueOf(userId)).apply();
    }

    public void setUserName(String name) {
        prefs.edit().putString(KEY_USER_NAME, name).apply();
    }

    /** The signed-in user's AppConstants.UserType value, or -1 when it is not known. */
    public int getUserTypeValue() {
        AppConstants.UserType type = AppConstants.UserType.fromName(getUserType());
        return type == null ? -1 : type.getValue();
    }

    /**
     * Keeps the user's type by its AppConstants.UserType value, under the name getUserType gives;
     * a null or unknown value leaves the kept type (the sign-in's "userType") as it is.
     */
    public void setUserType(Integer type) {
        AppConstants.UserType known = type == null ? null : AppConstants.UserType.getInstance(type);
        if (known != null) {
            prefs.edit().putString(KEY_USER_TYPE, known.name()).apply();
        }
    }

    /** The role the user signed in with (AppConstants.UserRole, whose numbers match UserType), or -1. */
    public int getRoleCode() {
        return getUserTypeValue();
    }

    public void setAuthToken(String token) {
        prefs.edit().putString(KEY_TOKEN, token).apply();
    }

    public String getRefreshToken() {
        return prefs.getString(KEY_REFRESH_TOKEN, null);
    }

    public void setRefreshToken(String refreshToken) {
        prefs.edit().putString(KEY_REFRESH_TOKEN, refreshToken).apply();
    }

    /** When the access token expires (epoch milliseconds), or -1 when the backend did not say. */
    public long getTokenExpiryTime() {
        return prefs.getLong(KEY_TOKEN_EXPIRY, -1L);
    }

    public void setTokenExpiryTime(Long expiryTime) {
        putOrRemove(prefs.edit(), KEY_TOKEN_EXPIRY, expiryTime).apply();
    }

    /**
     * An AppConstants.LoginMode type. A mode set for the current token wins; otherwise it follows
     * the session: no token is logged out, a guest's token is guest mode, any other is logged in.
     */
    public int getLoginMode() {
        String token = getAuthToken();
        if (prefs.contains(KEY_LOGIN_MODE) && String.valueOf(token).equals(prefs.getString(KEY_LOGIN_MODE_TOKEN, null))) {
            return prefs.getInt(KEY_LOGIN_MODE, AppConstants.LoginMode.MODE_LOGGED_OUT.getType());
        }
        if (token == null) {
            return AppConstants.LoginMode.MODE_LOGGED_OUT.getType();
        }
        return getUserTypeValue() == AppConstants.UserType.GUEST.getValue()
                ? AppConstants.LoginMode.MODE_GUEST.getType() : AppConstants.LoginMode.MODE_LOGGED_IN.getType();
    }

    /** Sets the mode for the current session token; a later sign-in with another token starts afresh. */
    public void setLoginMode(AppConstants.LoginMode mode) {
        prefs.edit().putInt(KEY_LOGIN_MODE, mode.getType())
                .putString(KEY_LOGIN_MODE_TOKEN, String.valueOf(getAuthToken())).apply();
    }

    /** Signed in (not logged out) with a token that has not expired. */
    public boolean isLoggedInSessionValid() {
        long expiry = getTokenExpiryTime();
        return getAuthToken() != null
                && getLoginMode() != AppConstants.LoginMode.MODE_LOGGED_OUT.getType()
                && (expiry <= 0 || expiry > System.currentTimeMillis());
    }

    /** A new access token for a refresh token; the body carries "refreshToken" and "orgId". */
    public Single<AuthTokenModel> refreshToken(JsonObject body) {
        return api(SessionApi.class).refreshToken(body);
    }

    /**
     * Records the logout (the analytics "logout" event with the departing user's name, org code
     * and mobile) and ends the session on the backend, which forgets its token, refresh token and
     * this device's push token. The backend's answer is not waited for; a failure changes nothing
     * here, since the session is dropped on the device anyway.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public void logLogoutEvent(String userName, String orgCode, String mobile) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("user_name", userName);
        properties.put("org_code", orgCode);
        properties.put("mobile", mobile);
        AnalyticsTracker.trackEvent("logout", properties, context);
        String token = getAuthToken();
        if (token != null) {
            JsonObject body = new JsonObject();
            body.addProperty("token", token);
            body.addProperty("refreshToken", getRefreshToken());
            body.addProperty("deviceToken", getPreferences().getPushToken());
            api(SessionApi.class).logout(bearerOf(token), body)
                    .subscribeOn(Schedulers.io())
                    .subscribe(answer -> {
                    }, error -> {
                    });
        }
    }

    /**
     * Whether a logout also forgets the user (AppConstants.YesNo): YES, the default, clears the
     * user's data and goes to login; NO keeps them and only remembers who logged out.
     */
    public int getLogoutPrompt() {
        return prefs.getInt(KEY_LOGOUT_PROMPT, AppConstants.YesNo.YES.getValue());
    }

    public void setLogoutPrompt(int logoutPrompt) {
        prefs.edit().putInt(KEY_LOGOUT_PROMPT, logoutPrompt).apply();
    }

    /** The id of the user who last logged out, or -1. */
    public int getLogoutId() {
        return prefs.getInt(KEY_LOGOUT_ID, -1);
    }

    public void saveLogoutId(int userId) {
        prefs.edit().putInt(KEY_LOGOUT_ID, userId).apply();
    }

    /** Rows not yet synced to the backend, oldest first; at logout a student's are kept by DbHelper. */
    public Single<List<JsonObject>> getPendingData() {
        return Single.fromCallable(this::pendingRows);
    }

    public int getPendingSyncCount() {
        return pendingRows().size();
    }

    /** Keeps a row for the backend that could not be sent yet. */
    public synchronized void addPendingData(JsonObject row) {
        List<JsonObject> rows = pendingRows();
        rows.add(row);
        prefs.edit().putString(KEY_PENDING_ROWS, gson.toJson(rows)).apply();
    }

    private synchronized List<JsonObject> pendingRows() {
        String json = prefs.getString(KEY_PENDING_ROWS, null);
        List<JsonObject> rows = json == null ? null
                : gson.fromJson(json, new TypeToken<ArrayList<JsonObject>>() {
                }.getType());
        return rows == null ? new ArrayList<>() : rows;
    }

    /**
     * Drops the user's cached content: home cards, org details, help videos, children and parents,
     * rows pending sync, counts and fee settings. The session and the profile stay.
     */
    public void clearDatabase() {
        prefs.edit().remove(KEY_CARDS).remove(KEY_ORG_DETAILS).remove(KEY_HELP_VIDEOS).remove(KEY_CHILDREN)
                .remove(KEY_PARENTS).remove(KEY_UPGRADE_TO_PRO).remove(KEY_PENDING_ROWS)
                .remove(KEY_NOTIFICATION_COUNT).remove(KEY_PENDING_COUNT).remove(KEY_TOTAL_COUNT)
                .remove(KEY_TAX).remove(KEY_CARETAKER_TUTOR).apply();
    }

    /** Ends the session on the device (as clearSession) with its refresh token, login mode and push token. */
    public void clearCache() {
        clearSession();
        prefs.edit().remove(KEY_REFRESH_TOKEN).remove(KEY_TOKEN_EXPIRY).remove(KEY_LOGIN_MODE)
                .remove(KEY_LOGIN_MODE_TOKEN).remove(KEY_PUSH_TOKEN_SAVED).remove(KEY_TOKEN_RESET).apply();
        getPreferences().setPushToken(null);
    }

    /**
     * Forgets the user: everything clearDatabase and clearCache drop, the profile, the user's ids
     * and plan, the selected child and who logged out. The org's settings and the login id to
     * offer next time stay.
     */
    public void clearUserData() {
        clearDatabase();
        clearCache();
        prefs.edit().remove(KEY_USER_EMAIL).remove(KEY_USER_MOBILE).remove(KEY_USER_IMAGE).remove(KEY_USER_DOB)
                .remove(KEY_USER_BIO).remove(KEY_RENEWAL_PENDING).remove(KEY_USER_CREATED).remove(KEY_SMS_ENABLED)
                .remove(KEY_EMAILS_ENABLED).remove(KEY_NOTIFICATIONS_ENABLED).remove(KEY_GUEST_ID)
                .remove(KEY_PARENT_ID).remove(KEY_STUDENT_ID).remove(KEY_PREMIUM_EXPIRY).remove(KEY_PREMIUM_STATUS)
                .remove(KEY_PREMIUM_TYPE).remove(KEY_LOGOUT_ID).apply();
        getPreferences().setTutorId(-1);
        getPreferences().setSelectedStudentId(-1);
    }

    // profile

    /** The signed-in user's email, or "" when none is kept. */
    public String getUserEmail() {
        return prefs.getString(KEY_USER_EMAIL, "");
    }

    public void setUserEmail(String email) {
        prefs.edit().putString(KEY_USER_EMAIL, email).apply();
    }

    /** The signed-in user's mobile number with its "+" and country code, or "" when none is kept. */
    public String getUserMobile() {
        return prefs.getString(KEY_USER_MOBILE, "");
    }

    public void setUserMobile(String mobile) {
        prefs.edit().putString(KEY_USER_MOBILE, mobile).apply();
    }

    /** The same number as getUserMobile. */
    public String getUserPhone() {
        return getUserMobile();
    }

    public String getUserImageUrl() {
        return prefs.getString(KEY_USER_IMAGE, null);
    }

    public void setUserImageUrl(String imageUrl) {
        prefs.edit().putString(KEY_USER_IMAGE, imageUrl).apply();
    }

    public void setUserDob(String dob) {
        prefs.edit().putString(KEY_USER_DOB, dob).apply();
    }

    public void setUserBio(String bio) {
        prefs.edit().putString(KEY_USER_BIO, bio).apply();
    }

    public void setRenewalPending(Integer renewalPending) {
        putOrRemove(prefs.edit(), KEY_RENEWAL_PENDING, renewalPending).apply();
    }

    public void setUserCreatedDate(Long createdDate) {
        putOrRemove(prefs.edit(), KEY_USER_CREATED, createdDate).apply();
    }

    public void setSmsEnabled(Integer enabled) {
        putOrRemove(prefs.edit(), KEY_SMS_ENABLED, enabled).apply();
    }

    public void setEmailsEnabled(Integer enabled) {
        putOrRemove(prefs.edit(), KEY_EMAILS_ENABLED, enabled).apply();
    }

    public void setNotificationsEnabled(Integer enabled) {
        putOrRemove(prefs.edit(), KEY_NOTIFICATIONS_ENABLED, enabled).apply();
    }

    public void setGuestId(Integer guestId) {
        putOrRemove(prefs.edit(), KEY_GUEST_ID, guestId).apply();
    }

    public void setParentId(Integer parentId) {
        putOrRemove(prefs.edit(), KEY_PARENT_ID, parentId).apply();
    }

    public void setStudentId(Integer studentId) {
        putOrRemove(prefs.edit(), KEY_STUDENT_ID, studentId).apply();
    }

    /** A parent's children (StudentBaseModel list) as JSON. */
    public void setChildrenJson(String childrenJson) {
        prefs.edit().putString(KEY_CHILDREN, childrenJson).apply();
    }

    /** The students the user looks after (a parent's children) as a JSON StudentBaseModel list, or null. */
    public String getStudentsJson() {
        return prefs.getString(KEY_CHILDREN, null);
    }

    /** A student's parents (UserBaseModel list) as JSON. */
    public void setParentsJson(String parentsJson) {
        prefs.edit().putString(KEY_PARENTS, parentsJson).apply();
    }

    /** The child a parent is viewing, or -1 when none is chosen. */
    public int getSelectedChildId() {
        return getPreferences().getSelectedStudentId();
    }

    public void setSelectedChildId(int studentId) {
        getPreferences().setSelectedStudentId(studentId);
    }

    public void setTutorId(int tutorId) {
        getPreferences().setTutorId(tutorId);
    }

    public void setPremiumExpiry(long premiumExpiry) {
        prefs.edit().putLong(KEY_PREMIUM_EXPIRY, premiumExpiry).apply();
    }

    public void setPremiumStatus(Integer premiumStatus) {
        putOrRemove(prefs.edit(), KEY_PREMIUM_STATUS, premiumStatus).apply();
    }

    /** The tutor's premium status (1 = premium), or -1 when none is kept. */
    public int getPremiumFlag() {
        return prefs.getInt(KEY_PREMIUM_STATUS, -1);
    }

    public void setPremiumType(String premiumType) {
        prefs.edit().putString(KEY_PREMIUM_TYPE, premiumType).apply();
    }

    /** The tutor's plan ("premium", "faculty"...), the premium type of the login; "" when none. */
    public String getPlanType() {
        String type = prefs.getString(KEY_PREMIUM_TYPE, null);
        return type == null ? "" : type;
    }

    public void setUpgradeToProJson(String upgradeJson) {
        prefs.edit().putString(KEY_UPGRADE_TO_PRO, upgradeJson).apply();
    }

    /** The device's offset from UTC now, in minutes. */
    public int getTimeZoneOffset() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    }

    public int getNotificationCount() {
        return prefs.getInt(KEY_NOTIFICATION_COUNT, 0);
    }

    public void setNotificationCount(int count) {
        prefs.edit().putInt(KEY_NOTIFICATION_COUNT, count).apply();
    }

    public int getPendingCount() {
        return prefs.getInt(KEY_PENDING_COUNT, 0);
    }

    public void setPendingCount(int count) {
        prefs.edit().putInt(KEY_PENDING_COUNT, count).apply();
    }

    public int getTotalCount() {
        return prefs.getInt(KEY_TOTAL_COUNT, 0);
    }

    public void setTotalCount(int count) {
        prefs.edit().putInt(KEY_TOTAL_COUNT, count).apply();
    }

    // push

    public void setPushNotifications(boolean enabled) {
        prefs.edit().putBoolean(KEY_PUSH_ENABLED, enabled).apply();
    }

    public void setPushToken(String token) {
        getPreferences().setPushToken(token);
    }

    /** Whether the backend accepted this device's current push token. */
    public void setPushTokenSaved(boolean saved) {
        prefs.edit().putBoolean(KEY_PUSH_TOKEN_SAVED, saved).apply();
    }

    /** A push token is kept and the backend accepted it. */
    public boolean isFcmTokenSent() {
        return prefs.getBoolean(KEY_PUSH_TOKEN_SAVED, false) && getPreferences().getPushToken() != null;
    }

    /** Set when the push token was dropped because the session had ended. */
    public void setTokenReset(boolean reset) {
        prefs.edit().putBoolean(KEY_TOKEN_RESET, reset).apply();
    }

    public boolean isTokenReset() {
        return prefs.getBoolean(KEY_TOKEN_RESET, false);
    }

    /** Registers this device's push token for the user: body "deviceToken" and "deviceType". */
    public Single<BaseResponseModel> registerPushToken(String authToken, JsonObject body) {
        return api(SessionApi.class).registerPushToken(bearerOf(authToken), body);
    }

    // org

    /** The org's id as a number (OrgConfig's, else the stored org details'), or -1. */
    public int getOrganizationId() {
        try {
            return Integer.parseInt(OrgConfig.getOrgId());
        } catch (RuntimeException notReady) {
            OrganizationDetails details = getOrganizationDetails();
            return details == null ? -1 : details.getOrgId();
        }
    }

    /** The org's code (OrgConfig's, else the stored org details'), or null. */
    public String getOrgCode() {
        try {
            return OrgConfig.getOrgCode();
        } catch (RuntimeException notReady) {
            OrganizationDetails details = getOrganizationDetails();
            return details == null ? null : details.getOrgCode();
        }
    }

    /**
     * The org details as JSON, from where getOrganizationDetails reads them: the latest the backend
     * sent, else those the login answer carried; null when there are none.
     */
    public String getOrganizationDetailsJson() {
        String json = prefs.getString(KEY_ORG_DETAILS, null);
        if (json != null) {
            return json;
        }
        String login = getLoginDetailsJson();
        if (login == null) {
            return null;
        }
        JsonObject details = JsonParser.parseString(login).getAsJsonObject();
        return details.has("organizationDetails") && details.get("organizationDetails").isJsonObject()
                ? details.get("organizationDetails").toString() : null;
    }

    public void setOrganizationDetailsJson(String json) {
        prefs.edit().putString(KEY_ORG_DETAILS, json).apply();
    }

    public Single<OrgDetailsResponse> getOrgDetails(String authToken) {
        return apiService.orgDetails(bearerOf(authToken));
    }

    /** The org's help videos; empty when none are kept. */
    public ArrayList<HelpVideoData> getHelpVideos() {
        String json = prefs.getString(KEY_HELP_VIDEOS, null);
        ArrayList<HelpVideoData> videos = json == null ? null
                : gson.fromJson(json, new TypeToken<ArrayList<HelpVideoData>>() {
                }.getType());
        return videos == null ? new ArrayList<>() : videos;
    }

    public void setHelpVideos(ArrayList<HelpVideoData> helpVideos) {
        prefs.edit().putString(KEY_HELP_VIDEOS, helpVideos == null ? null : gson.toJson(helpVideos)).apply();
    }

    public void setYoutubeKey(String youtubeKey) {
        prefs.edit().putString(KEY_YOUTUBE_KEY, youtubeKey).apply();
    }

    public void setYoutubeHtml(String youtubeHtml) {
        prefs.edit().putString(KEY_YOUTUBE_HTML, youtubeHtml).apply();
    }

    // The org's flags below are AppConstants.YesNo values (1 yes, 0 no), as the backend sends them.

    public void setContentStoreFeature(int flag) {
        prefs.edit().putInt(KEY_CONTENT_STORE, flag).apply();
    }

    public void setStoreEnabled(int flag) {
        prefs.edit().putInt(KEY_STORE_ENABLED, flag).apply();
    }

    public void setGenericShare(int flag) {
        prefs.edit().putInt(KEY_GENERIC_SHARE, flag).apply();
    }

    public void setGroupStudyEnabled(int flag) {
        prefs.edit().putInt(KEY_GROUP_STUDY, flag).apply();
    }

    public void setWatermarkActive(int flag) {
        prefs.edit().putInt(KEY_WATERMARK, flag).apply();
    }

    public void setUxCamEnabled(int flag) {
        prefs.edit().putInt(KEY_UXCAM, flag).apply();
    }

    public void setWebSocketEnabled(int flag) {
        getPreferences().setWebSocketEnabled(flag == AppConstants.YesNo.YES.getValue());
    }

    public void setRestrictScreenCast(int flag) {
        prefs.edit().putInt(KEY_RESTRICT_SCREEN_CAST, flag).apply();
    }

    public void setInternationalFormat(int flag) {
        prefs.edit().putInt(KEY_INTERNATIONAL_FORMAT, flag).apply();
    }

    /** Whether the currency symbol follows the amount. */
    public void setPostfix(int flag) {
        prefs.edit().putInt(KEY_POSTFIX, flag).apply();
    }

    public void setSendSmsEnabled(int flag) {
        prefs.edit().putInt(KEY_SEND_SMS, flag).apply();
    }

    public void setNewStoreUi(int flag) {
        prefs.edit().putInt(KEY_NEW_STORE_UI, flag).apply();
    }

    public void setNewLoader(int flag) {
        prefs.edit().putInt(KEY_NEW_LOADER, flag).apply();
    }

    public void setWebStoreEnabled(int flag) {
        prefs.edit().putInt(KEY_WEB_STORE_ENABLED, flag).apply();
    }

    /** The org's web store is on (its flag is YES). */
    public boolean isWebStoreActive() {
        return prefs.getInt(KEY_WEB_STORE_ENABLED, -1) == AppConstants.YesNo.YES.getValue();
    }

    public void setDiyEnabled(int flag) {
        prefs.edit().putInt(KEY_DIY, flag).apply();
    }

    public void setActiveSubscriber(int flag) {
        prefs.edit().putInt(KEY_ACTIVE_SUBSCRIBER, flag).apply();
    }

    public void setOfflineDeletionOnLogout(int flag) {
        prefs.edit().putInt(KEY_OFFLINE_DELETION, flag).apply();
    }

    public void setCanAssignLiveClass(int flag) {
        prefs.edit().putInt(KEY_ASSIGN_LIVE_CLASS, flag).apply();
    }

    public void setFacebookAppId(String appId) {
        prefs.edit().putString(KEY_FACEBOOK_APP_ID, appId).apply();
    }

    public void setFacebookClientToken(String clientToken) {
        prefs.edit().putString(KEY_FACEBOOK_CLIENT_TOKEN, clientToken).apply();
    }

    public void setTotalStudents(String totalStudents) {
        prefs.edit().putString(KEY_TOTAL_STUDENTS, totalStudents).apply();
    }

    public void setOrgCreatedDate(Long createdDate) {
        putOrRemove(prefs.edit(), KEY_ORG_CREATED, createdDate).apply();
    }

    public void setTotalSignedUp(int totalSignedUp) {
        prefs.edit().putInt(KEY_TOTAL_SIGNED_UP, totalSignedUp).apply();
    }

    public void setTotalStudyMaterial(int totalStudyMaterial) {
        prefs.edit().putInt(KEY_TOTAL_STUDY_MATERIAL, totalStudyMaterial).apply();
    }

    public void setAppUsageStartDate(String startDate) {
        prefs.edit().putString(KEY_APP_USAGE_START, startDate).apply();
    }

    public void setCurrencySymbol(String currencySymbol) {
        prefs.edit().putString(KEY_CURRENCY_SYMBOL, currencySymbol).apply();
    }

    public void setAppIconUrl(String appIconUrl) {
        prefs.edit().putString(KEY_APP_ICON, appIconUrl).apply();
    }

    public void setOrgName(String orgName) {
        prefs.edit().putString(KEY_ORG_NAME, orgName).apply();
    }

    /** The org's contact-us link (a DeeplinkModel) as JSON. */
    public void setContactUs(String contactUsJson) {
        prefs.edit().putString(KEY_CONTACT_US, contactUsJson).apply();
    }

    public void setWebStoreUrl(String webStoreUrl) {
        prefs.edit().putString(KEY_WEB_STORE_URL, webStoreUrl).apply();
    }

    public void setOrgAppColor(String color) {
        prefs.edit().putString(KEY_ORG_APP_COLOR, color).apply();
    }

    public void setMarketingImage(String imageUrl) {
        prefs.edit().putString(KEY_MARKETING_IMAGE, imageUrl).apply();
    }

    /** How many hours offline downloads play before the app must check in again; -1 for no limit. */
    public void setOfflineCheckMaxHours(long hours) {
        prefs.edit().putLong(KEY_OFFLINE_MAX_HOURS, hours).apply();
    }

    /** The mode the app runs in for the user, or -1 when none is set. */
    public int getAppMode() {
        return prefs.getInt(KEY_APP_MODE, -1);
    }

    public void setAppMode(int appMode) {
        prefs.edit().putInt(KEY_APP_MODE, appMode).apply();
    }

    // fees and payments

    /** The tax rate of the last fee settings fetched, or -1 when none is kept. */
    public float getCachedFloat() {
        return prefs.getFloat(KEY_TAX, -1f);
    }

    public void setTax(Float tax) {
        if (tax == null) {
            prefs.edit().remove(KEY_TAX).apply();
        } else {
            prefs.edit().putFloat(KEY_TAX, tax).apply();
        }
    }

    /** The tutor whose fee settings were fetched last (-1 for the signed-in user's own). */
    public int getCaretakerTutorId() {
        return prefs.getInt(KEY_CARETAKER_TUTOR, -1);
    }

    public void setCaretakerTutorId(int tutorId) {
        prefs.edit().putInt(KEY_CARETAKER_TUTOR, tutorId).apply();
    }

    /** The org's fee settings, as the given tutor has them; a null tutorId asks for the user's own. */
    public Single<FeeSettingsModel> getFeeSettings(String authToken, Integer tutorId) {
        return api(SessionApi.class).feeSettings(bearerOf(authToken), tutorId);
    }

    /** A payment lead for the user: body "instalmentId" when it is for one instalment. */
    public Single<CreateLeadResponse> createLead(String authToken, JsonObject body) {
        return api(SessionApi.class).createLead(bearerOf(authToken), body);
    }
    // ---- push messages ----
    private static final String KEY_LAST_PUSH = "last_push_json";
    private static final String KEY_NOTIFICATION_SOUND = "notification_sound";
    private static final String KEY_NOTIFICATION_VIBRATION = "notification_vibration";
    private static final String KEY_USER_STATE = "user_state";

    /** Keeps the last push's data (JSON), for the screen it opens. */
    public void saveNotificationData(java.util.Map<String, String> data) {
        prefs.edit().putString(KEY_LAST_PUSH, new org.json.JSONObject(data).toString()).apply();
    }

    public String getLastNotificationData() {
        return prefs.getString(KEY_LAST_PUSH, null);
    }

    public boolean isNotificationSoundEnabled() {
        return prefs.getBoolean(KEY_NOTIFICATION_SOUND, true);
    }

    public boolean isNotificationVibrationEnabled() {
        return prefs.getBoolean(KEY_NOTIFICATION_VIBRATION, true);
    }

    /** A service's context: the preferences are the application's, so there is nothing to swap. */
    public void attachContext(android.content.Context context) {
    }

    /** Forgets the user's cached details (the session stays). */
    public void resetUserData() {
        prefs.edit().remove(KEY_LOGIN_DETAILS).remove(KEY_CARDS).apply();
    }

    public void updateUserState(int state) {
        prefs.edit().putInt(KEY_USER_STATE, state).apply();
    }

    /** A new push token: it is sent again at the next home start. */
    public void refreshFcmToken() {
        setPushTokenSaved(false);
    }

    /** How a student rejoins a live session from its end screen: 1 through the session's param list, 0 through its entity. */
    public int getRejoinDeeplinkMode() {
        return prefs.getInt("rejoin_deeplink_mode", 0);
    }

    // ---- live classes ----

    private static final String KEY_LIVE_NOTIFICATION = "live_notification_flag";
    private static final String KEY_NEW_LIVE_STACK = "new_live_stack_flag";

    /** Whether a multiple-course live class may be assigned to another tutor (the org's canAssignLiveClass). */
    public int getLiveAssigneeFlag() {
        return prefs.getInt(KEY_ASSIGN_LIVE_CLASS, AppConstants.YesNo.NO.getValue());
    }

    /** Whether the go-live form starts with "notify students" on; on unless set off. */
    public int getLiveNotificationFlag() {
        return prefs.getInt(KEY_LIVE_NOTIFICATION, AppConstants.YesNo.YES.getValue());
    }

    public void setLiveNotificationFlag(int flag) {
        prefs.edit().putInt(KEY_LIVE_NOTIFICATION, flag).apply();
    }

    /** 1 when the org's live classes run on the new stack (rooms named by stackType), else 0: its newLiveServiceEnabled. */
    public int getNewLiveStackFlag() {
        return prefs.getInt(KEY_NEW_LIVE_STACK, 0);
    }

    public void setNewLiveStackFlag(int flag) {
        prefs.edit().putInt(KEY_NEW_LIVE_STACK, flag).apply();
    }

    /** The signed-in user's hash, which peer-challenge links carry in place of "{hash}". */
    public String getHash() {
        String id = getUserId();
        return id == null ? "" : Integer.toHexString(id.hashCode());
    }

    /** Whether the user sends SMS with notifications by default: 1 yes, 0 no, null not set. */
    public Integer getSmsPreference() {
        Object value = prefs.getAll().get(KEY_SMS_ENABLED);
        if (value instanceof Boolean) return (Boolean) value ? 1 : 0;
        return value instanceof Integer ? (Integer) value : null;
    }

    /** The state the user picked on the store's web page, for its prices and taxes; null until picked. */
    public String getSelectedState() {
        return prefs.getString("store_selected_state", null);
    }

    public void setSelectedState(String state) {
        prefs.edit().putString("store_selected_state", state).apply();
    }

    // ---- the Agora live class room ----

    private static final String KEY_LIVE_CLASS_TYPE = "live_class_type";

    /** 1 when live classes are held for courses (their room named by a deep link's params), else 0. */
    public int getLiveClassType() {
        return prefs.getInt(KEY_LIVE_CLASS_TYPE, 0);
    }

    public void setLiveClassType(int type) {
        prefs.edit().putInt(KEY_LIVE_CLASS_TYPE, type).apply();
    }

    /** What identifies the user to others in a class (the watermark over the video): the mobile number, else the id. */
    public String getUserDisplayId() {
        String mobile = getUserMobile();
        return mobile != null && !mobile.isEmpty() ? mobile : getUserId();
    }

    /** The signed-in user's role number (AppConstants.UserRole: 3 is a tutor), or -1. */
    public int getUserRole() {
        return getUserTypeValue();
    }

    /** The signed-in user's profile picture, or null. */
    public String getProfilePicUrl() {
        return getUserImageUrl();
    }

    // ---- the live session room (100ms) ----

    /** Which answer the live session join gives: 1 the newer (room, watermark, entity), else the older HLS one. */
    public int getSessionVersion() {
        return prefs.getInt("live_session_version", 1);
    }

    /** 1 when live sessions start and end on the live-class stack (by entity name), else through the session calls. */
    public int getLiveClassVersion() {
        return prefs.getInt("live_class_version", 0);
    }

    /** 1 when live sessions join their 100ms room through the join call, else as existing sessions of the older stack. */
    public int getLiveSessionType() {
        return prefs.getInt("live_session_type", 1);
    }

    /** 1 when a live session belongs to a batch (ending it stops the batch's live), else 0. */
    public int getAntMediaRole() {
        return prefs.getInt("antmedia_role", 0);
    }

    // ---- what the live session room keeps between its screens ----

    /** The stream quality the user picked last in a live session ("720p"...), or null for automatic. */
    public String getStreamData() {
        return prefs.getString("live_last_quality", null);
    }

    public void saveLastSelectedQuality(String quality) {
        prefs.edit().putString("live_last_quality", quality).apply();
    }

    /** The live session's status snackbar: 1 when it was dismissed last, 2 while it shows. */
    public void setSnackbarPending(int state) {
        prefs.edit().putInt("live_snackbar_pending", state).apply();
    }

    /** The signed-in user's id as the student id analytics carry; empty when signed out. */
    public String getStudentId() {
        String id = getUserId();
        return id == null ? "" : id;
    }

    /** The signed-in user's id as a number, -1 when there is none. */
    public int getCurrentUserId() {
        return getUserIdValue();
    }

    /** The label the tutor's room state carries: the user's name, else the id. */
    public String getSessionData() {
        String name = getUserName();
        return name != null && !name.isEmpty() ? name : getUserId();
    }

    /** The live session the user last asked to join, or null. */
    public String getCurrentSessionId() {
        return prefs.getString("live_current_session_id", null);
    }

    public void setCurrentSessionId(String sessionId) {
        prefs.edit().putString("live_current_session_id", sessionId).apply();
    }

    /** Whether the org lets a live session switch between the front and back camera (on unless turned off). */
    public boolean isFeatureEnabled() {
        return prefs.getBoolean("live_camera_switch_enabled", true);
    }
}
