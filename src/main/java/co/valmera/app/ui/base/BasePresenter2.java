package co.valmera.app.ui.base;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import co.valmera.app.data.DataManager;
import co.valmera.app.data.model.base.UserBaseModel;
import co.valmera.app.data.model.jwplayer.HelpVideoData;
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails;
import co.valmera.app.data.network.retrofit.RetrofitException;

/**
 * The presenter every MVP screen talks to: attaching and detaching its view, the signed-in user
 * and org as stored on the device, push registration, logout, and the shared handling of failed
 * backend calls. BasePresenter implements it; screens' own presenters extend BasePresenter.
 */
public interface BasePresenter2<V extends CouponHelpView> {

    /** Starts delivering results to this view. */
    void attachView(V mvpView);

    /** The name some screens use for attachView. */
    default void onAttach(V mvpView) {
        attachView(mvpView);
    }

    /** Drops the running calls and the view; results that arrive later reach no view. */
    void detach();

    DataManager getDataManager();

    // ---- push notifications ----

    /** Registers this device's push token with the backend and the brand's topics, unless already sent. */
    void updateFcmToken(String brand);

    void setPushEnabled(boolean pushEnabled);

    List<String> getSubscriptionTopics(String... topics);

    String[] getSubscriptionTopicArray(String... topics);

    // ---- session ----

    /** Logs the user out; showMessage also tells the user so. */
    void logout2(boolean showMessage);

    /** Re-runs the call a token refresh interrupted, named by retryApi, with its bundle. */
    void retryFailedCall(Bundle bundle, String retryApi);

    /** Shows the message a failed call deserves; an expired session is refreshed and the call retried. */
    void showErrorMessage(RetrofitException throwable, Bundle bundle, String retryApi);

    // ---- the signed-in user ----

    UserBaseModel getCurrentUser();

    int getUserRole();

    boolean isGuestUser();

    boolean isParent();

    boolean isTutor();

    boolean isFaculty();

    boolean isStudent();

    boolean isPremium();

    boolean isDiyEnabled();

    /** For a parent: makes sure a child is selected, the first one when none is. */
    boolean ensureChildSelected();

    String getMobile2();

    String getEmail2();

    int getTimeZoneOffset();

    int getNotificationCount();

    int getPendingCount();

    int getTotalCount();

    // ---- the org ----

    int getOrganizationId();

    OrganizationDetails getOrganizationDetails();

    OrganizationDetails getOrganizationInfo();

    void fetchOrgDetails();

    ArrayList<HelpVideoData> getHelpVideos2();

    boolean isWebStoreActive();

    int getAppMode();

    boolean isInternationalPaymentEnabled();

    // ---- fees and payments ----

    void fetchFeeSettings(int tutorId);

    /** The cached tax rate, or -1 while it is being fetched. */
    float getStoredFloatValue();

    void createPaymentLead(Integer instalmentId);

    // ---- support and search ----

    void submitSupportTicket(Integer categoryId, String subject, String text, String attachment, String url);

    void submitSearchQuery(Integer studyMaterial, Integer studyMaterialPdf, Integer studyMaterialRecorded,
                           Integer studyMaterialVideo, Integer studyMaterialTest, Integer studyMaterialPaper,
                           String createdBy, String query);
}
