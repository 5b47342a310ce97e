/*
 * Holds organization-level settings that Gson fills from a JSON object, binding each field to a
 * JSON key through @SerializedName. The getters and setters read or replace those values directly,
 * with no checks or conversions. Gson builds the object through its implicit no-argument
 * constructor before copying in the keys it finds, so each field initializer is the value kept
 * when a key is missing. Many flags are ints that default to 0, -1 or a value from
 * AppConstants.YesNo. The nested HotlineModel is filled from the clpHotline key and has getters
 * only.
 */
package co.valmera.app.data.model.login_signup_otp;

import co.valmera.app.data.model.base.ToolbarItem;
import co.valmera.app.data.model.common.deeplink.DeeplinkModel;
import co.valmera.app.data.model.drawer.DrawerOptionsModel;
import co.valmera.app.data.model.dynamiccards.CTAModel;
import co.valmera.app.data.model.jwplayer.HelpVideoData;
import co.valmera.app.ui.common.appSharability.data.AppSharingData;

import co.valmera.app.utils.AppConstants;
import co.valmera.app.utils.FreshchatKeys;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class OrganizationDetails {

    /**
     * The JSON key is id, not orgId, so raw JSON built or read elsewhere must use id; getOrgId and
     * setOrgId are the only accessors.
     */
    @Expose
    @SerializedName("id")
    private int orgId;

    @Expose
    @SerializedName("totalSignedUp")
    private int totalSignedUp;

    @Expose
    @SerializedName("totalStudyMaterial")
    private int totalStudyMaterial;

    /**
     * Public, and also returned by getHoltine. It stays null when the response has no clpHotline
     * object, so check for null before reading its fields.
     */
    @Expose
    @SerializedName("clpHotline")
    public HotlineModel holtine;

    /**
     * Public as well as wrapped by getIsAppLite and setIsAppLite, so code can change it without
     * the setter. With no initializer, a missing key leaves 0.
     */
    @Expose
    @SerializedName("isAppLite")
    public int isAppLite;

    /**
     * Non-static inner class for the hotline contact. It has no setters, so enabled, phoneNo and
     * contactName come only from deserialization. enabled is 0 and the two strings are null when
     * their keys are absent.
     */
    public class HotlineModel {

        @Expose
        @SerializedName("enabled")
        private int enabled;

        @Expose
        @SerializedName("phoneNo")
        private String phoneNo;

        @Expose
        @SerializedName("contactName")
        private String contactName;

        public int getEnabled() {
            return enabled;
        }

        public String getPhoneNo() {
            return phoneNo;
        }

        public String getContactName() {
            return contactName;
        }
    }

    /**
     * The initializer -1 survives only when the key is absent or the server sends -1 itself. A
     * caller can therefore tell a missing toShowCategorySelection (-1) from an explicit 0 or 1.
     */
    @Expose
    @SerializedName("toShowCategorySelection")
    private int toShowCategorySelection = -1;

    /**
     * Declared as List rather than ArrayList. It stays null when shareabilityData is absent, since
     * it has no initializer.
     */
    @Expose
    @SerializedName("shareabilityData")
    private List<AppSharingData> appSharingDataList;

    /**
     * Set at construction from FreshchatKeys.getYoutubeKey(), so that key is used when the
     * response lacks youtubeKey. A JSON null still replaces it with null, because Gson writes null
     * into reference fields.
     */
    @Expose
    @SerializedName("youtubeKey")
    private String youtubeKey = FreshchatKeys.getYoutubeKey();

    @Expose
    @SerializedName("appUrl")
    private String appUrl;

    @Expose
    @SerializedName("appUsageStartDate")
    private String appUsageStartDate;

    @Expose
    @SerializedName("drawer")
    private ArrayList<DrawerOptionsModel> drawerOptions;

    /**
     * A boxed Long, so it is null rather than 0 when orgCreatedDate is missing. Unboxing the
     * getter's result into a long without a null check would throw NullPointerException.
     */
    @Expose
    @SerializedName("orgCreatedDate")
    private Long orgCreatedDate;

    /**
     * Uses the same -1 marker for a missing key. practiceTestTagMsg is a separate key and is
     * neither filled nor cleared because of this value.
     */
    @Expose
    @SerializedName("practiceTestTag")
    private int practiceTestTag = -1;

    @Expose
    @SerializedName("practiceTestTagMsg")
    private String practiceTestTagMsg;

    @Expose
    @SerializedName("currencySymbol")
    private String currencySymbol;

    @Expose
    @SerializedName("isInternationalFormat")
    private int isInternationalFormat;

    /**
     * A String, unlike the int counters totalSignedUp and totalStudyMaterial, so the value is kept
     * as text and not parsed here.
     */
    @Expose
    @SerializedName("totalStudents")
    private String totalStudents;

    /**
     * Bound to the JSON key resources, not isResourcesFeature. The same split between key and
     * field name holds for contentStore and customTest below.
     */
    @Expose
    @SerializedName("resources")
    private int isResourcesFeature;

    @Expose
    @SerializedName("isShareOnFacebookVisible")
    private int isShareOnFacebookVisible;

    @Expose
    @SerializedName("facebookAppId")
    private String facebookAppId;

    @Expose
    @SerializedName("facebookClientToken")
    private String facebookClientToken;

    /**
     * Starts as an empty list, so without a helpVideos key getHelpVideos returns an empty list
     * rather than null. An explicit JSON null still leaves null.
     */
    @Expose
    @SerializedName("helpVideos")
    private ArrayList<HelpVideoData> helpVideos = new ArrayList<>();

    @Expose
    @SerializedName("isWatermarkActive")
    private int isWatermarkActive = -1;

    @Expose
    @SerializedName("countryISO")
    private String countryISO;

    @Expose
    @SerializedName("mobileRegex")
    private String mobileRegex;

    /**
     * Defaults to the NO value of AppConstants.YesNo when isInternational is missing.
     * isInternationalFormat has no initializer and falls back to 0.
     */
    @Expose
    @SerializedName("isInternational")
    private int isInternational = AppConstants.YesNo.NO.getValue();

    @Expose
    @SerializedName("appColor")
    private String orgAppColor;

    @Expose
    @SerializedName("appIcon")
    private String appIconUrl;

    @Expose
    @SerializedName("name")
    private String orgName;

    @Expose
    @SerializedName("color")
    private String orgColor;

    @Expose
    @SerializedName("code")
    private String orgCode;

    @Expose
    @SerializedName("surveyEnabled")
    private int surveyEnabled;

    @Expose
    @SerializedName("contentStore")
    private int isContentStoreFeature;

    @Expose
    @SerializedName("isVoiceNotes")
    private int isVoiceNotes = -1;

    /**
     * Empty-list default, like helpVideos, so iterating getToolbarItems is safe from null only
     * when toolbarConfig is absent, not when it is sent as null.
     */
    @Expose
    @SerializedName("toolbarConfig")
    private ArrayList<ToolbarItem> toolbarItems = new ArrayList<>();

    @Expose
    @SerializedName("customTest")
    private int isCustomTestFeature;

    @Expose
    @SerializedName("countryCode")
    private String countryCode;

    @Expose
    @SerializedName("newLoader")
    private int newLoader;

    @Expose
    @SerializedName("helpAndSupport")
    private CTAModel helpAndSupport;

    @Expose
    @SerializedName("isPostfix")
    private int isPostfix;

    @Expose
    @SerializedName("isDiy")
    private int isDiy;

    @Expose
    @SerializedName("contactUs")
    private DeeplinkModel contactUs;

    @Expose
    @SerializedName("isNewStoreUI")
    private int isNewStoreUI;

    @Expose
    @SerializedName("isActiveSubscriber")
    private int isActiveSubscriber;

    @Expose
    @SerializedName("isPromotionalNotificationsOn")
    private int isPromotionalNotificationsOn;

    /**
     * This field and offlineCheckMaxHours both start at -1. For example, a response with
     * offlineCheckMaxHours 48 and no offlineDeletionOnLogout gives getOfflineCheckMaxHours 48 and
     * getOfflineDeletionOnLogout -1.
     */
    @Expose
    @SerializedName("offlineDeletionOnLogout")
    private int offlineDeletionOnLogout = -1;

    /**
     * A long, unlike the int flags, so a large hour count from the server is stored without int
     * overflow.
     */
    @Expose
    @SerializedName("offlineCheckMaxHours")
    private long offlineCheckMaxHours = -1L;

    /**
     * Same -1 default for a missing isNotificationPanel key as isVoiceNotes above.
     */
    @Expose
    @SerializedName("isNotificationPanel")
    private int isNotificationPanel = -1;

    /**
     * Defaults to the YES value, so getRestrictScreenCast reports YES unless the server sends a
     * different value.
     */
    @Expose
    @SerializedName("restrictScreenCast")
    private int restrictScreenCast = AppConstants.YesNo.YES.getValue();

    /**
     * Defaults to INVALID, a third state beside YES and NO that remains when isGroupStudyEnabled
     * is absent.
     */
    @Expose
    @SerializedName("isGroupStudyEnabled")
    private int isGroupStudyEnabled = AppConstants.YesNo.INVALID.getValue();

    @Expose
    @SerializedName("privacyPolicyUrl")
    private String privacyPolicyUrl;

    /**
     * Declared final and given no setter; its initializer sets it to the NO value of
     * AppConstants.YesNo.
     */
    @Expose
    @SerializedName("isGenericShare")
    private final int isGenericShare = AppConstants.YesNo.NO.getValue();


    @Expose
    @SerializedName("isStoreEnabled")
    private int isStoreEnabled;

    @Expose
    @SerializedName("newLiveServiceEnabled")
    private int newLiveServiceEnabled;

    /**
     * isPaymentEnabled and isParentLoginAvailable both default to YES, so omitting either key
     * reads as YES rather than 0.
     */
    @Expose
    @SerializedName("isPaymentEnabled")
    private int isPaymentEnabled = AppConstants.YesNo.YES.getValue();

    @Expose
    @SerializedName("isParentLoginAvailable")
    private int isParentLoginAvailable = AppConstants.YesNo.YES.getValue();

    /**
     * Defaults to the value of AppConstants.SaveUserInfoType.MOBILE. The stored type is the int
     * from getValue, not the enum constant.
     */
    @Expose
    @SerializedName("saveUserInfoType")
    private int saveUserInfoType = AppConstants.SaveUserInfoType.MOBILE.getValue();


    @Expose
    @SerializedName("isWhatsAppEnabled")
    private int isWhatsAppEnabled;

    /**
     * The JSON key is isNewCourseView, not isWebStoreEnabled. The value defaults to YES and is
     * paired with webStoreUrl below.
     */
    @Expose
    @SerializedName("isNewCourseView")
    private int isWebStoreEnabled = AppConstants.YesNo.YES.getValue();

    /**
     * Bound to the key ytPlayerHtml; null when the key is absent.
     */
    @Expose
    @SerializedName("ytPlayerHtml")
    private String youtubeHtml;

    @Expose
    @SerializedName("canAssignLiveClass")
    private int canAssignLiveClass = AppConstants.YesNo.NO.getValue();

    /**
     * Starts as an empty string rather than null, so a missing courseWebviewBaseUrl gives "" from
     * getWebStoreUrl. imgMarketing below follows the same pattern.
     */
    @Expose
    @SerializedName("courseWebviewBaseUrl")
    private String webStoreUrl = "";

    @Expose
    @SerializedName("imgMarketing")
    private String imgMarketing = "";

    /**
     * These accessors come before the field they use. Declaration order does not affect Java field
     * access or Gson's key matching.
     */
    public int getIsBatchVideoUploadEnabled() {
        return isBatchVideoUploadEnabled;
    }

    public void setIsBatchVideoUploadEnabled(int isBatchVideoUploadEnabled) {
        this.isBatchVideoUploadEnabled = isBatchVideoUploadEnabled;
    }

    /**
     * The explicit 0 equals the int default, so a missing isBatchVideoUploadEnabled reads as 0
     * either way.
     */
    @Expose
    @SerializedName("isBatchVideoUploadEnabled")
    private int isBatchVideoUploadEnabled = 0;

    public int getSaveUserInfoType() {
        return saveUserInfoType;
    }

    public void setSaveUserInfoType(int saveUserInfoType) {
        this.saveUserInfoType = saveUserInfoType;
    }

    public int getIsPaymentEnabled() {
        return isPaymentEnabled;
    }

    public void setIsPaymentEnabled(int isPaymentEnabled) {
        this.isPaymentEnabled = isPaymentEnabled;
    }

    public int getIsParentLoginAvailable() {
        return isParentLoginAvailable;
    }

    public void setIsParentLoginAvailable(int isParentLoginAvailable) {
        this.isParentLoginAvailable = isParentLoginAvailable;
    }

    public int getIsStoreEnabled() {
        return isStoreEnabled;
    }

    public void setIsStoreEnabled(int isStoreEnabled) {
        this.isStoreEnabled = isStoreEnabled;
    }

    @SerializedName("isWatermarkImg")
    private int isWatermarkImg = 0;

    public int getIsDiy() {
        return isDiy;
    }

    public void setIsDiy(int isDiy) {
        this.isDiy = isDiy;
    }

    public int getIsAppLite() {
        return isAppLite;
    }

    /**
     * Returns the public holtine field as it is, which is null when clpHotline was absent.
     */
    public HotlineModel getHoltine() {
        return holtine;
    }

    public int getIsWatermarkImg() {
        return isWatermarkImg;
    }

    public void setIsWatermarkImg(int isWatermarkImg) {
        this.isWatermarkImg = isWatermarkImg;
    }

    public void setIsAppLite(int isAppLite) {
        this.isAppLite = isAppLite;
    }

    public int getIsNewStoreUI() {
        return isNewStoreUI;
    }

    public void setIsNewStoreUI(int isNewStoreUI) {
        this.isNewStoreUI = isNewStoreUI;
    }

    public int getIsActiveSubscriber() {
        return isActiveSubscriber;
    }

    public void setIsActiveSubscriber(int isActiveSubscriber) {
        this.isActiveSubscriber = isActiveSubscriber;
    }

    public DeeplinkModel getContactUs() {
        return contactUs;
    }

    public void setContactUs(DeeplinkModel contactUs) {
        this.contactUs = contactUs;
    }

    /**
     * Returns either the server's youtubeKey or the FreshchatKeys value set at construction,
     * whichever was last written.
     */
    public String getYoutubeKey() {
        return youtubeKey;
    }

    public void setYoutubeKey(String youtubeKey) {
        this.youtubeKey = youtubeKey;
    }

    public int getIsInternationalFormat() {
        return isInternationalFormat;
    }

    public int getIsPostfix() {
        return isPostfix;
    }

    public void setIsPostfix(int isPostfix) {
        this.isPostfix = isPostfix;
    }

    public void setIsInternationalFormat(int isInternationalFormat) {
        this.isInternationalFormat = isInternationalFormat;
    }

    public String getWebStoreUrl() {
        return webStoreUrl;
    }

    public void setWebStoreUrl(String webStoreUrl) {
        this.webStoreUrl = webStoreUrl;
    }

    public int getIsWebStoreEnabled() {
        return isWebStoreEnabled;
    }

    public void setIsWebStoreEnabled(int isWebStoreEnabled) {
        this.isWebStoreEnabled = isWebStoreEnabled;
    }

    public void setNewLoader(int newLoader) {
        this.newLoader = newLoader;
    }

    public int getNewLoader() {
        return newLoader;
    }

    public CTAModel getHelpAndSupport() {
        return helpAndSupport;
    }

    public void setHelpAndSupport(CTAModel helpAndSupport) {
        this.helpAndSupport = helpAndSupport;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public int getIsContentStoreFeature() {
        return isContentStoreFeature;
    }

    public void setIsContentStoreFeature(int isContentStoreFeature) {
        this.isContentStoreFeature = isContentStoreFeature;
    }

    public int getIsCustomTestFeature() {
        return isCustomTestFeature;
    }

    public void setIsCustomTestFeature(int isCustomTestFeature) {
        this.isCustomTestFeature = isCustomTestFeature;
    }

    public int getToShowCategorySelection() {
        return toShowCategorySelection;
    }

    public void setToShowCategorySelection(int toShowCategorySelection) {
        this.toShowCategorySelection = toShowCategorySelection;
    }

    public int getSurveyEnabled() {
        return surveyEnabled;
    }

    public void setSurveyEnabled(int surveyEnabled) {
        this.surveyEnabled = surveyEnabled;
    }

    public long getOfflineCheckMaxHours() {
        return offlineCheckMaxHours;
    }

    public void setOfflineCheckMaxHours(long offlineCheckMaxHours) {
        this.offlineCheckMaxHours = offlineCheckMaxHours;
    }

    public int getOfflineDeletionOnLogout() {
        return offlineDeletionOnLogout;
    }

    public void setOfflineDeletionOnLogout(int offlineDeletionOnLogout) {
        this.offlineDeletionOnLogout = offlineDeletionOnLogout;
    }

    /**
     * The we-prefixed values are plain accessors for fields declared further down, under the keys
     * weCohort, weCategory, weIsStore, weIsBlacklisted and weIsSale.
     */
    public String getWeCohort() {
        return weCohort;
    }

    public void setWeCohort(String weCohort) {
        this.weCohort = weCohort;
    }

    public String getWeCategory() {
        return weCategory;
    }

    public void setWeCategory(String weCategory) {
        this.weCategory = weCategory;
    }

    public int getWeIsStore() {
        return weIsStore;
    }

    public void setWeIsStore(int weIsStore) {
        this.weIsStore = weIsStore;
    }

    public int getWeIsBlacklisted() {
        return weIsBlacklisted;
    }

    public void setWeIsBlacklisted(int weIsBlacklisted) {
        this.weIsBlacklisted = weIsBlacklisted;
    }

    public int getWeIsSale() {
        return weIsSale;
    }

    public void setWeIsSale(int weIsSale) {
        this.weIsSale = weIsSale;
    }

    @SerializedName("weCategory")
    private String weCategory;

    @SerializedName("weCohort")
    private String weCohort;

    @SerializedName("weIsStore")
    private int weIsStore;

    @SerializedName("weIsBlacklisted")
    private int weIsBlacklisted;

    @SerializedName("weIsSale")
    private int weIsSale;

    @SerializedName("uxCamEnabled")
    private int uxCamEnabled;

    public int getUxCamEnabled() {
        return uxCamEnabled;
    }

    public void setUxCamEnabled(int uxCamEnabled) {
        this.uxCamEnabled = uxCamEnabled;
    }

    @SerializedName("sendSmsEnabled")
    private int sendSmsEnabled;

    public String getWaterMarkUrl() {
        return waterMarkUrl;
    }

    public void setWaterMarkUrl(String waterMarkUrl) {
        this.waterMarkUrl = waterMarkUrl;
    }

    /**
     * Bound to the key wmUrl and null when it is missing. It is set independently of
     * isWatermarkActive and isWatermarkImg.
     */
    @SerializedName("wmUrl")
    private String waterMarkUrl;

    public int getCanAssignLiveClass() {
        return canAssignLiveClass;
    }

    public void setCanAssignLiveClass(int canAssignLiveClass) {
        this.canAssignLiveClass = canAssignLiveClass;
    }

    public String getImgMarketing() {
        return imgMarketing;
    }

    public void setImgMarketing(String imgMarketing) {
        this.imgMarketing = imgMarketing;
    }

    /**
     * isWhatsAppEnabled has a getter but no setter, so it changes only through deserialization.
     */
    public int getIsWhatsAppEnabled() {
        return isWhatsAppEnabled;
    }

    public int getNewLiveServiceEnabled() {
        return newLiveServiceEnabled;
    }

    public void setNewLiveServiceEnabled(int newLiveServiceEnabled) {
        this.newLiveServiceEnabled = newLiveServiceEnabled;
    }

    /**
     * Returns the final field, which has no setter.
     */
    public int getIsGenericShare() {
        return isGenericShare;
    }

    public String getPrivacyPolicyUrl() {
        return privacyPolicyUrl;
    }

    public void setPrivacyPolicyUrl(String privacyPolicyUrl) {
        this.privacyPolicyUrl = privacyPolicyUrl;
    }

    public int getOrgId() {
        return orgId;
    }

    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }

    public int getIsResourcesFeature() {
        return isResourcesFeature;
    }

    public void setIsResourcesFeature(int isResourcesFeature) {
        this.isResourcesFeature = isResourcesFeature;
    }

    public int getTotalSignedUp() {
        return totalSignedUp;
    }

    public void setTotalSignedUp(int totalSignedUp) {
        this.totalSignedUp = totalSignedUp;
    }

    public String getYoutubeHtml() {
        return youtubeHtml;
    }

    public void setYoutubeHtml(String youtubeHtml) {
        this.youtubeHtml = youtubeHtml;
    }

    public int getTotalStudyMaterial() {
        return totalStudyMaterial;
    }

    public void setTotalStudyMaterial(int totalStudyMaterial) {
        this.totalStudyMaterial = totalStudyMaterial;
    }

    public String getFacebookAppId() {
        return facebookAppId;
    }

    public void setFacebookAppId(String facebookAppId) {
        this.facebookAppId = facebookAppId;
    }

    public String getFacebookClientToken() {
        return facebookClientToken;
    }

    public void setFacebookClientToken(String facebookClientToken) {
        this.facebookClientToken = facebookClientToken;
    }

    public int getIsShareOnFacebookVisible() {
        return isShareOnFacebookVisible;
    }

    public void setIsShareOnFacebookVisible(int isShareOnFacebookVisible) {
        this.isShareOnFacebookVisible = isShareOnFacebookVisible;
    }

    public int getIsGroupStudyEnabled() {
        return isGroupStudyEnabled;
    }

    public void setIsGroupStudyEnabled(int isGroupStudyEnabled) {
        this.isGroupStudyEnabled = isGroupStudyEnabled;
    }

    public int getIsInternational() {
        return isInternational;
    }

    public void setIsInternational(int isInternational) {
        this.isInternational = isInternational;
    }

    public String getTotalStudents() {
        return totalStudents;
    }

    public void setTotalStudents(String totalStudents) {
        this.totalStudents = totalStudents;
    }

    public String getAppIconUrl() {
        return appIconUrl;
    }

    public void setAppIconUrl(String appIconUrl) {
        this.appIconUrl = appIconUrl;
    }

    public String getOrgAppColor() {
        return orgAppColor;
    }

    public void setOrgAppColor(String orgAppColor) {
        this.orgAppColor = orgAppColor;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getOrgColor() {
        return orgColor;
    }

    public void setOrgColor(String orgColor) {
        this.orgColor = orgColor;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    /**
     * Returns the stored list itself, so adding or removing items through the result changes this
     * object's list. setHelpVideos replaces the reference rather than copying the elements.
     */
    public ArrayList<HelpVideoData> getHelpVideos() {
        return helpVideos;
    }

    public void setHelpVideos(ArrayList<HelpVideoData> helpVideos) {
        this.helpVideos = helpVideos;
    }

    /**
     * currencySymbol has no setter and no initializer, so it is null unless the response carries
     * currencySymbol.
     */
    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public String getPracticeTestTagMsg() {
        return practiceTestTagMsg;
    }

    public void setPracticeTestTagMsg(String practiceTestTagMsg) {
        this.practiceTestTagMsg = practiceTestTagMsg;
    }

    public void setCountryISO(String countryISO) {
        this.countryISO = countryISO;
    }

    public String getCountryISO() {
        return countryISO;
    }

    public int getIsWatermarkActive() {
        return isWatermarkActive;
    }

    public void setIsWatermarkActive(int isWatermarkActive) {
        this.isWatermarkActive = isWatermarkActive;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    public String getMobileRegex() {
        return mobileRegex;
    }

    public void setMobileRegex(String mobileRegex) {
        this.mobileRegex = mobileRegex;
    }

    /**
     * Returns the same list object that was deserialized or set, null when drawer was absent.
     * getAppSharingDataList and getToolbarItems below return their own fields in the same way.
     */
    public ArrayList<DrawerOptionsModel> getDrawerOptions() {
        return drawerOptions;
    }

    public void setDrawerOptions(ArrayList<DrawerOptionsModel> drawerOptions) {
        this.drawerOptions = drawerOptions;
    }

    public List<AppSharingData> getAppSharingDataList() {
        return appSharingDataList;
    }

    public void setAppSharingDataList(List<AppSharingData> appSharingDataList) {
        this.appSharingDataList = appSharingDataList;
    }

    public ArrayList<ToolbarItem> getToolbarItems() {
        return toolbarItems;
    }

    public void setToolbarItems(ArrayList<ToolbarItem> toolbarItems) {
        this.toolbarItems = toolbarItems;
    }

    public int getIsPromotionalNotificationsOn() {
        return isPromotionalNotificationsOn;
    }

    public void setIsPromotionalNotificationsOn(int isPromotionalNotificationsOn) {
        this.isPromotionalNotificationsOn = isPromotionalNotificationsOn;
    }

    public int getSendSmsEnabled() {
        return sendSmsEnabled;
    }

    public void setSendSmsEnabled(int sendSmsEnabled) {
        this.sendSmsEnabled = sendSmsEnabled;
    }

    public int getIsNotificationPanel() {
        return isNotificationPanel;
    }

    public void setIsNotificationPanel(int isNotificationPanel) {
        this.isNotificationPanel = isNotificationPanel;
    }

    public int getRestrictScreenCast() {
        return restrictScreenCast;
    }

    public void setRestrictScreenCast(int restrictScreenCast) {
        this.restrictScreenCast = restrictScreenCast;
    }

    public int getIsVoiceNotes() {
        return isVoiceNotes;
    }

    public void setIsVoiceNotes(int isVoiceNotes) {
        this.isVoiceNotes = isVoiceNotes;
    }

    /**
     * May return null, since the boxed field has no initializer.
     */
    public Long getOrgCreatedDate() {
        return orgCreatedDate;
    }

    public void setOrgCreatedDate(Long orgCreatedDate) {
        this.orgCreatedDate = orgCreatedDate;
    }

    public String getAppUsageStartDate() {
        return appUsageStartDate;
    }

    public void setAppUsageStartDate(String appUsageStartDate) {
        this.appUsageStartDate = appUsageStartDate;
    }

    public int getIsWebSocketEnabled() {
        return isWebSocketEnabled;
    }

    public void setIsWebSocketEnabled(int isWebSocketEnabled) {
        this.isWebSocketEnabled = isWebSocketEnabled;
    }

    /**
     * Defaults to the YES value, so getIsWebSocketEnabled reports YES when the key is absent.
     */
    @SerializedName("isWebSocketEnabled")
    private int isWebSocketEnabled = AppConstants.YesNo.YES.getValue();

    /** The org's kind; 3 is an auto-assist org, whose live classes the tutor joins as an assistant. */
    @SerializedName("type")
    private int type;

    /**
     * Returns the raw type code, which is 0 when the key is absent.
     */
    public int getType() {
        return type;
    }
}
