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
}
