/*
 * Wraps the org settings call: Gson fills data from the response's "data" object, and OrgSettings
 * holds the login options, default language and country details. The getters and setters only read
 * and write the fields; the JSON mapping comes from the SerializedName on each field, not from the
 * accessor names.
 */
package co.valmera.app.data.model.splash;

import co.valmera.app.data.model.base.BaseResponseModel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** The backend's answer to the org settings call: the login options and locale the app starts with. */
public class OrgSettingsResponse extends BaseResponseModel {

    @Expose
    @SerializedName("data")
    private OrgSettings data;

    public OrgSettings getData() {
        return data;
    }

    public void setData(OrgSettings data) {
        this.data = data;
    }

    /** The organisation's login options (1 = yes, 0 = no flags), default language and country. */
    public static class OrgSettings {

        /**
         * The empty default stays when the JSON has no defaultLanguage key, but an explicit null
         * in the JSON still sets the field to null.
         */
        @Expose
        @SerializedName("defaultLanguage")
        private String defaultLanguage = "";

        @Expose
        @SerializedName("countryCode")
        private String countryCode = "";

        /**
         * Unlike the two fields above, this has no default, so it is null whenever the key is
         * missing.
         */
        @Expose
        @SerializedName("deviceCountry")
        private String deviceCountry;

        @Expose
        @SerializedName("countryISO")
        private String countryISO;

        @Expose
        @SerializedName("mobileRegex")
        private String mobileRegex;

        @Expose
        @SerializedName("loginText")
        private String loginText;

        /**
         * Left at 0 when the key is missing, as are all the int flags below; with the 1 = yes, 0 =
         * no flags, an absent flag reads as off.
         */
        @Expose
        @SerializedName("loginType")
        private int loginType;

        @Expose
        @SerializedName("toShowAlternateOption")
        private int toShowAlternateOption;

        @Expose
        @SerializedName("isRetryViaCallEnabled")
        private int isRetryViaCallEnabled;

        @Expose
        @SerializedName("isMobileVerificationRequired")
        private int isMobileVerificationRequired;

        @Expose
        @SerializedName("isParentLoginAvailable")
        private int isParentLoginAvailable;

        @Expose
        @SerializedName("isManualOTP")
        private int isManualOTP;

        @Expose
        @SerializedName("guestLoginEnabled")
        private int guestLoginEnabled;

        @Expose
        @SerializedName("isSingleImageEnabled")
        private int isSingleImageEnabled;

        @Expose
        @SerializedName("isTruecallerEnabled")
        private int isTruecallerEnabled;

        /**
         * Returns the default language as Gson left it: empty when the key is absent from the
         * JSON, null when the JSON sent null.
         */
        public String getDefaultLanguage() {
            return defaultLanguage;
        }

        public void setDefaultLanguage(String defaultLanguage) {
            this.defaultLanguage = defaultLanguage;
        }

        public String getCountryCode() {
            return countryCode;
        }

        public void setCountryCode(String countryCode) {
            this.countryCode = countryCode;
        }

        public String getDeviceCountry() {
            return deviceCountry;
        }

        public void setDeviceCountry(String deviceCountry) {
            this.deviceCountry = deviceCountry;
        }

        public String getCountryISO() {
            return countryISO;
        }

        public void setCountryISO(String countryISO) {
            this.countryISO = countryISO;
        }

        public String getMobileRegex() {
            return mobileRegex;
        }

        public void setMobileRegex(String mobileRegex) {
            this.mobileRegex = mobileRegex;
        }

        public String getLoginText() {
            return loginText;
        }

        public void setLoginText(String loginText) {
            this.loginText = loginText;
        }

        public int getLoginType() {
            return loginType;
        }

        public void setLoginType(int loginType) {
            this.loginType = loginType;
        }

        public int getToShowAlternateOption() {
            return toShowAlternateOption;
        }

        public void setToShowAlternateOption(int toShowAlternateOption) {
            this.toShowAlternateOption = toShowAlternateOption;
        }

        /**
         * Despite the is prefix this returns the int flag, not a boolean, so a caller must compare
         * it with 1; the matching setter drops the prefix.
         */
        public int isRetryViaCallEnabled() {
            return isRetryViaCallEnabled;
        }

        public void setRetryViaCallEnabled(int isRetryViaCallEnabled) {
            this.isRetryViaCallEnabled = isRetryViaCallEnabled;
        }

        public int isMobileVerificationRequired() {
            return isMobileVerificationRequired;
        }

        public void setMobileVerificationRequired(int isMobileVerificationRequired) {
            this.isMobileVerificationRequired = isMobileVerificationRequired;
        }

        public int isParentLoginAvailable() {
            return isParentLoginAvailable;
        }

        public void setParentLoginAvailable(int isParentLoginAvailable) {
            this.isParentLoginAvailable = isParentLoginAvailable;
        }

        /**
         * Returns the raw isManualOTP value, 1 or 0 as the backend sends it; any other number is
         * passed through unchanged.
         */
        public int isManualOTP() {
            return isManualOTP;
        }

        public void setManualOTP(int isManualOTP) {
            this.isManualOTP = isManualOTP;
        }

        /**
         * Unlike the is-named accessors around it, this flag uses a get prefix, though it too is
         * an int.
         */
        public int getGuestLoginEnabled() {
            return guestLoginEnabled;
        }

        public void setGuestLoginEnabled(int guestLoginEnabled) {
            this.guestLoginEnabled = guestLoginEnabled;
        }

        public int isSingleImageEnabled() {
            return isSingleImageEnabled;
        }

        public void setSingleImageEnabled(int isSingleImageEnabled) {
            this.isSingleImageEnabled = isSingleImageEnabled;
        }

        /**
         * Like the other flag getters, this returns the int straight from the JSON, and 0 when
         * isTruecallerEnabled was absent.
         */
        public int isTruecallerEnabled() {
            return isTruecallerEnabled;
        }

        public void setTruecallerEnabled(int isTruecallerEnabled) {
            this.isTruecallerEnabled = isTruecallerEnabled;
        }
    }
}
