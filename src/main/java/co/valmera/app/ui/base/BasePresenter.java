/*
 * Generic MVP presenter base that holds the attached view, the data manager, an Rx scheduler
 * provider and one CompositeDisposable. On top of these it adds role checks, push-token
 * registration, organization and fee-settings fetching, API error handling with token refresh and
 * retry, persistence of login responses, and logout. Network calls subscribe on the io scheduler
 * and observe on the ui scheduler, and their result callbacks mostly check isViewAttached before
 * touching the view. An HTTP 401 flagged as unauthorized goes to refreshTokenAndRetry, which
 * stores the new token and then re-issues the failed call through retryFailedCall using an
 * endpoint key and a Bundle of its arguments. attachView must come before any method that calls
 * getView, and detach disposes every subscription and cancels the coroutine scope.
 */
package co.valmera.app.ui.base;

import android.os.Bundle;
import android.text.TextUtils;

import co.valmera.app.ValmeraApplication;
import co.valmera.app.R;
import co.valmera.app.data.model.base.AuthTokenModel;
import co.valmera.app.data.model.base.BaseResponseModel;
import co.valmera.app.data.model.base.StudentBaseModel;
import co.valmera.app.data.model.base.UserBaseModel;
import co.valmera.app.data.model.jwplayer.HelpVideoData;
import co.valmera.app.data.model.login_signup_otp.GuestLoginDetails;
import co.valmera.app.data.model.login_signup_otp.OrgDetailsResponse;
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails;
import co.valmera.app.data.model.login_signup_otp.ParentLoginDetails;
import co.valmera.app.data.model.login_signup_otp.StudentLoginDetails;
import co.valmera.app.data.model.login_signup_otp.TutorLoginDetails;
import co.valmera.app.data.model.login_signup_otp.UserLoginDetails;
import co.valmera.app.data.model.payments.ezcredit.CreateLeadResponse;
import co.valmera.app.data.model.payments.settings.FeeSettingsModel;
import co.valmera.app.data.network.retrofit.RetrofitException;

import com.freshchat.consumer.sdk.Freshchat;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.webengage.sdk.android.WebEngage;

import co.valmera.app.data.DataManager;
import co.valmera.app.data.request.RequestBuilder;
import co.valmera.app.ui.base.BasePresenter2;
import co.valmera.app.ui.base.CouponHelpView;
import co.valmera.app.ui.common.utils.ViewUtils;
import co.valmera.app.utils.AnalyticsManager;
import co.valmera.app.utils.AppConstants;
import co.valmera.app.utils.DbHelper;
import co.valmera.app.utils.ErrorLogger;
import co.valmera.app.utils.rx.SchedulerProvider;

import com.clevertap.android.sdk.Utils;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.push.IntercomPushClient;
import io.reactivex.disposables.CompositeDisposable;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.SupervisorKt;
import kotlinx.coroutines.CoroutineScope;


/**
 * Base class that implements the BasePresenter2 interface and provides a base implementation for
 * attachView() and detach(). It also keeps a reference to the view that
 * can be accessed from the children classes by calling getView().
 */

public class BasePresenter<V extends CouponHelpView> implements BasePresenter2<V> {

    /**
     * Every read and write of stored session, user and organization state goes through this
     * manager; it is set once by the constructor.
     */
    public final DataManager mDataManager;
    /**
     * The currently attached view. It is null before attachView and after detach, and
     * isViewAttached only tests this field.
     */
    public V mView;
    /**
     * Supplies the io scheduler used for subscribeOn and the ui scheduler used for observeOn in
     * every network chain here.
     */
    public final SchedulerProvider mSchedulerProvider;
    /**
     * Every Rx subscription started by this class is added here so detach can cancel them all with
     * one dispose call. Under RxJava rules, a disposable added after dispose is disposed at once,
     * so a detached presenter starts no further requests through it.
     */
    public final CompositeDisposable mCompositeDisposable;
    
    /**
     * Coroutine scope on the IO dispatcher. It is cancelled in detach together with the Rx
     * subscriptions.
     */
    public CoroutineScope applicationScope;


    /**
     * Injected constructor. The three collaborators are stored as given, and only the coroutine
     * scope is created here.
     */
    @Inject
    public BasePresenter(DataManager dataManager,
                         SchedulerProvider schedulerProvider, CompositeDisposable compositeDisposable) {
        this.mDataManager = dataManager;
        this.mSchedulerProvider = schedulerProvider;
        this.mCompositeDisposable = compositeDisposable;

        // Uses a SupervisorJob, so a failing child coroutine does not cancel its siblings or the
        // scope itself.
        applicationScope = CoroutineScopeKt.CoroutineScope(Dispatchers.getIO().plus(SupervisorKt.SupervisorJob(null)));

    }

    /**
     * Order matters: subscriptions are disposed first so no pending result reaches the view. The
     * scope is cancelled next, and the view is cleared last.
     */
    @Override
    public void detach() {
        mCompositeDisposable.dispose();
        CoroutineScopeKt.cancel(applicationScope, null);
        mView = null;
    }

    /**
     * Only stores the reference. Methods that call getView() without a null check, such as
     * fetchFeeSettings or performLogout, need this to have been called first.
     */
    @Override
    public void attachView(V mvpView) {
        mView = mvpView;
    }

    /**
     * If the logged-in session is no longer valid, this clears the stored push token and its saved
     * flag and marks the token as reset. Registration then proceeds only when the FCM-sent flag is
     * false and the login mode is logged in. In that case the stored token is cleared again and a
     * fresh instance-ID token is requested asynchronously from Firebase.
     */
    @Override
    public void updateFcmToken(final String brand) {
        boolean isSessionValid = getDataManager().isLoggedInSessionValid();
        if (!isSessionValid) {
            getDataManager().setPushToken(null);
            getDataManager().setPushTokenSaved(false);
            getDataManager().setTokenReset(true);
        }
        boolean isFcmSent = getDataManager().isFcmTokenSent();
        if (!isFcmSent) {

            // Guests and logged-out users never register a token here, even when the sent flag is
            // false.
            if (getDataManager().getLoginMode() == AppConstants.LoginMode.MODE_LOGGED_IN.getType()) {
                getDataManager().setPushToken(null);
                getDataManager().setPushTokenSaved(false);
                // The listener runs later on completion, possibly after the presenter has been
                // detached. updatePushTokenFor therefore checks the view again before using its
                // context.
                FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        // A failed token request is dropped silently. The cleared token and saved
                        // flag stay cleared until the next call.
                        if (!task.isSuccessful()) {
                            return;
                        }

                        // Get new Instance ID token
                        if (task.getResult() != null) {
                            String deviceToken = task.getResult().getToken();

                            // Routed through the static bridge with this instance, which ends in
                            // updatePushTokenFor.
                            BasePresenter.updatePushToken(BasePresenter.this, brand, deviceToken);

                        }

                    }
                });

            }

        }
    }

    /**
     * Only persists the preference. No topic subscription or server call changes here.
     */
    @Override
    public void setPushEnabled(final boolean pushEnabled) {
        getDataManager().setPushNotifications(pushEnabled);
    }

    @Override
    public List<String> getSubscriptionTopics(String... topics) {
        return ErrorLogger.toTopics(topics);
    }

    @Override
    public String[] getSubscriptionTopicArray(String... topics) {
        return ErrorLogger.toTopicArray(topics);
    }

    /**
     * Always asks for the drawer to be closed. A student with pending sync data goes through the
     * fetch-then-logout path in logoutOrRefreshData.
     */
    @Override
    public void logout2(boolean showMessage) {
        logoutOrRefreshData(showMessage, true);
    }

    @Override
    public DataManager getDataManager() {
        return mDataManager;
    }

    @Override
    public ArrayList<HelpVideoData> getHelpVideos2() {
        return getDataManager().getHelpVideos();
    }

    /**
     * Returns true only for a parent whose stored students JSON parses to a non-empty list. Gson
     * yields null for a null or empty string, which gives false. If no child is selected yet (id
     * -1), the first student becomes the selection. For example, with students [12, 40] and
     * selection -1, the selection becomes 12 and the method returns true.
     */
    @Override
    public boolean ensureChildSelected() {
        if (!isParent()) {
            return false;
        }
        Type listType = new TypeToken<ArrayList<StudentBaseModel>>() {
        }.getType();
        ArrayList<StudentBaseModel> students = new Gson().fromJson(getDataManager().getStudentsJson(), listType);
        if (students != null && students.size() > 0) {
            // An existing selection is kept as is, even if it no longer matches any student in the
            // list.
            if (getDataManager().getSelectedChildId() == -1) {
                getDataManager().setSelectedChildId(students.get(0).getStudentId());
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isDiyEnabled() {
        // DIY is treated as on only when the stored premium flag is exactly 1. Any other value,
        // including 0 or -1, counts as off.
        return getDataManager().getPremiumFlag() == 1;
    }

    @Override
    public boolean isGuestUser() {
        return getDataManager().getUserTypeValue() == AppConstants.UserRole.GUEST.getValue();
    }

    @Override
    public int getUserRole() {
        return getDataManager().getRoleCode();
    }

    @Override
    public boolean isParent() {
        return getDataManager().getUserTypeValue() == AppConstants.UserRole.PARENT.getValue();
    }

    @Override
    public boolean isTutor() {
        return getDataManager().getUserTypeValue() == AppConstants.UserRole.TUTOR.getValue();
    }

    @Override
    public boolean isFaculty() {
        // Exact, case-sensitive match on the stored plan type, which must be non-null for
        // contentEquals.
        return getDataManager().getPlanType().contentEquals("faculty");
    }

    @Override
    public boolean isStudent() {
        return getDataManager().getUserTypeValue() == AppConstants.UserRole.STUDENT.getValue();
    }

    /**
     * Builds a new model from the individually stored fields on each call, so changes made to the
     * returned object are not saved back.
     */
    @Override
    public UserBaseModel getCurrentUser() {
        UserBaseModel user = new UserBaseModel();
        user.setId(getDataManager().getUserIdValue());
        user.setName(getDataManager().getUserName());
        user.setEmail(getDataManager().getUserEmail());
        user.setMobile(getDataManager().getUserMobile());
        user.setType(getDataManager().getUserTypeValue());

        return user;
    }

    @Override
    public int getOrganizationId() {
        return getDataManager().getOrganizationId();
    }

    @Override
    public boolean isPremium() {
        // Same exact-string rule as isFaculty, applied to "premium". updatePushTokenFor uses it to
        // choose the pro or non-pro tutor topics.
        return getDataManager().getPlanType().contentEquals("premium");
    }

    @Override
    public int getTimeZoneOffset() {
        return getDataManager().getTimeZoneOffset();
    }

    /**
     * May return null. Callbacks in this class guard with isViewAttached, but request starters
     * such as fetchFeeSettings do not.
     */
    public V getView() {
        return mView;
    }

    /**
     * Runs only for a student whose view is attached. In every other case nothing is built or
     * sent.
     */
    @Override
    public void submitSupportTicket(Integer categoryId, String subject, String text, String attachment, String url) {
        if (isViewAttached() && isStudent()) {
            JsonObject supportTicketBuilder = RequestBuilder.buildSupportTicket(categoryId, subject, text, attachment, url);
            sendRequest(supportTicketBuilder);
        }
    }

    /**
     * A tutorId of -1 is sent as a null tutor argument. Any other value is passed through, so
     * fetchFeeSettings(-1) asks for the settings with no tutor, and fetchFeeSettings(7) asks for
     * tutor 7. The view must be attached because progress is shown before the request starts.
     */
    @Override
    public void fetchFeeSettings(int tutorId) {
        getView().showProgress();
        getCompositeDisposable().add(getDataManager().getFeeSettings(getDataManager().getAuthToken(), tutorId == -1 ? null : tutorId)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(feeSettingsModel -> onFeeSettingsFetched(tutorId, feeSettingsModel),
                        throwable -> onFeeSettingsError(tutorId, throwable)));
    }


    /**
     * Stores the returned tax and the tutor id that was used, so later reads and retries refer to
     * the same tutor. It then swaps the progress indicator for the settings content.
     */
    private void onFeeSettingsFetched(int tutorId, FeeSettingsModel feeSettingsModel) throws Exception {
        if (!isViewAttached()) {
            return;
        }
        getDataManager().setTax(feeSettingsModel.getFeeSettings().getTax());
        getDataManager().setCaretakerTutorId(tutorId);
        getView().hideProgress();
        getView().showFeeSettingsContent();
        getView().showFeeSettings(feeSettingsModel);
    }

    /**
     * The tutor id is packed into a Bundle under CARETAKER_TUTOR_ID, which is the key
     * retryFailedCall reads. A retry after a token refresh therefore repeats the same request.
     * Errors that are not RetrofitException only get the generic message and the failure callback.
     */
    private void onFeeSettingsError(int tutorId, Throwable throwable) throws Exception {
        if (!isViewAttached()) {
            return;
        }
        getView().hideProgress();
        getView().showMessage(R.string.error_fetching_tax_settings);
        getView().onFeeLoadFailed();
        Bundle bundle = new Bundle();
        bundle.putInt("CARETAKER_TUTOR_ID", tutorId);
        if (throwable instanceof RetrofitException) {
            showErrorMessage((RetrofitException) throwable, bundle, "API_FEE_SETTINGS");
        }
    }

    /**
     * Needs no arguments, so a retry after a token refresh can repeat it with a null Bundle.
     */
    @Override
    public void fetchOrgDetails() {
        getView().showProgress();
        getCompositeDisposable().add(getDataManager().getOrgDetails(getDataManager().getAuthToken())
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(orgDetailsResponse -> onOrgDetailsFetched(orgDetailsResponse),
                        throwable -> onOrgDetailsError(throwable)));
    }

    /**
     * A successful fetch resets the application-wide retry counter that handleApiError uses for
     * gateway errors and timeouts, so counting starts again from zero.
     */
    private void onOrgDetailsFetched(OrgDetailsResponse orgDetailsResponse) throws Exception {
        if (!isViewAttached()) {
            return;
        }
        if (ValmeraApplication.retryCount > 0)
            ValmeraApplication.retryCount = 0;

        getView().hideProgress();
        // The nested response must carry org details data. A null inner OrganizationDetails is
        // tolerated by saveOrganizationDetails, which does nothing in that case.
        saveOrganizationDetails(orgDetailsResponse.getOrgDetailsData().getOrganizationDetails());
        getView().onOrgDetailsLoaded();
    }

    /**
     * The Bundle is null because retryFailedCall needs no arguments for "API_ORG_DETAILS".
     */
    private void onOrgDetailsError(Throwable throwable) throws Exception {
        if (!isViewAttached()) {
            return;
        }
        getView().hideProgress();
        if (throwable instanceof RetrofitException) {
            showErrorMessage((RetrofitException) throwable, null, "API_ORG_DETAILS");
        }
    }

    @Override
    public boolean isWebStoreActive() {
        return getDataManager().isWebStoreActive();
    }

    @Override
    public int getAppMode() {
        return getDataManager().getAppMode();
    }

    @Override
    public String getMobile2() {
        return getDataManager().getUserMobile();
    }

    /**
     * A cached value other than -1 is returned directly. Otherwise a fee-settings fetch is started
     * for the stored caretaker tutor id and -1 is returned at once. The caller must treat -1 as
     * "not ready" and wait for the view's showFeeSettings callback.
     */
    @Override
    public float getStoredFloatValue() {
        if (getDataManager().getCachedFloat() != -1) {
            return getDataManager().getCachedFloat();
        }
        fetchFeeSettings(getDataManager().getCaretakerTutorId());
        return -1;
    }

    public boolean isViewAttached() {
        return mView != null;
    }

    /**
     * Stores the access token, the refresh token and the expiry together. buildRefreshTokenRequest
     * later reads the refresh token from here.
     */
    public void saveAuthTokens(UserLoginDetails userLoginDetails) {
        getDataManager().setAuthToken(userLoginDetails.getToken());
        getDataManager().setRefreshToken(userLoginDetails.getRefreshToken());
        getDataManager().setTokenExpiryTime(userLoginDetails.getTokenExpiryTime());
    }

    /**
     * Sends the stored refresh token with the view's org id. On success the failed endpoint is
     * re-issued, and on failure the user is logged out. The view must be attached because progress
     * is shown right away.
     */
    public void refreshTokenAndRetry(Bundle bundle, String apiEndPoint) {
        getView().showProgress();
        getCompositeDisposable().add(getDataManager().refreshToken(buildRefreshTokenRequest())
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(authTokenModel -> onTokenRefreshed(bundle, apiEndPoint, authTokenModel),
                        throwable -> onTokenRefreshError(throwable)));
    }

    /**
     * Any refresh failure ends the session. The user sees the logged-out message and the drawer is
     * closed.
     */
    private void onTokenRefreshError(Throwable throwable) throws Exception {
        getView().hideProgress();
        logout2(true);
    }

    /**
     * Only the access token and its expiry are replaced; the stored refresh token is left
     * unchanged. The new token is saved before the retry, so the retried call reads it through
     * getAuthToken.
     */
    private void onTokenRefreshed(Bundle bundle, String retryApi, AuthTokenModel authTokenModel) throws Exception {
        getDataManager().setAuthToken(authTokenModel.getAuthToken().getToken());
        getDataManager().setTokenExpiryTime(authTokenModel.getAuthToken().getTokenExpiryTime());
        retryFailedCall(bundle, retryApi);
        getView().hideProgress();
    }

    /**
     * Maps an endpoint key back to its request. "API_FEE_SETTINGS" needs a non-null Bundle holding
     * CARETAKER_TUTOR_ID, and "API_ORG_DETAILS" ignores the Bundle. Any other key asks the view to
     * show a generic error with the same Bundle and key.
     */
    @Override
    public void retryFailedCall(Bundle bundle, String retryApi) {
        if (retryApi.equals("API_FEE_SETTINGS")) {
            fetchFeeSettings(bundle.getInt("CARETAKER_TUTOR_ID"));
        } else if (retryApi.equals("API_ORG_DETAILS")) {
            fetchOrgDetails();
        } else {
            getView().showApiError(bundle, retryApi, AppConstants.ErrorType.SOMETHING_WENT_WRONG.getValue());
        }
    }

    /**
     * Same gate as submitSupportTicket: the view must be attached and the user must be a student.
     */
    @Override
    public void submitSearchQuery(Integer studyMaterial, Integer studyMaterialPdf, Integer studyMaterialRecorded, Integer studyMaterialVideo, Integer studyMaterialTest, Integer studyMaterialPaper, String createdBy, String query) {
        if (isViewAttached() && isStudent()) {
            JsonObject searchQueryBuilder = RequestBuilder.buildSearchQuery(studyMaterial, studyMaterialPdf, studyMaterialRecorded,
                    studyMaterialVideo, studyMaterialTest, studyMaterialPaper, createdBy, query);
            sendRequest(searchQueryBuilder);
        }
    }

    /**
     * A null exception is ignored. The only case acted on is an HTTP 401 with isUnauthorized true,
     * which starts a refresh and retry; every other error is left to the caller.
     */
    public void handleUnauthorizedError(RetrofitException throwable, Bundle bundle, String retryApi) {
        if (throwable == null) {
            return;
        }
        if (throwable.getKind() == RetrofitException.Kind.HTTP && throwable.getStatusCode() == 401 && throwable.isUnauthorized()) {
            refreshTokenAndRetry(bundle, retryApi);
        }
    }

    /**
     * Turns an HTTP or network failure into one of the view's error types. Gateway errors (502,
     * 503, 504) and socket timeouts share the static ValmeraApplication.retryCount. While it is
     * below 3 the counter is incremented and a generic error is shown, and from 3 onward an
     * interruption error is shown. For example, four 503s in a row with no successful org-details
     * fetch between them produce generic, generic, generic, then interruption.
     */
    public void handleApiError(RetrofitException throwable, Bundle bundle, String retryApi) {
        if (throwable == null) {
            return;
        }
        if (throwable.getKind() == RetrofitException.Kind.HTTP) {
            switch (throwable.getStatusCode()) {
                // A 401 without the unauthorized flag falls through to break, so nothing is shown
                // to the user.
                case 401:
                    if (throwable.isUnauthorized()) {
                        refreshTokenAndRetry(bundle, retryApi);
                    }
                    break;
                // Status 510 is mapped to the update-mode error type.
                case 510:
                    getView().showApiError(bundle, retryApi, AppConstants.ErrorType.UPDATE_MODE.getValue());
                    break;
                case 502:
                case 503:
                case 504:
                    // Because the counter is static, failures in different presenters add to the
                    // same count. In this class it is only reset by a successful org-details
                    // fetch.
                    if (ValmeraApplication.retryCount < 3) {
                        ValmeraApplication.retryCount++;
                        getView().showApiError(bundle, retryApi, AppConstants.ErrorType.SOMETHING_WENT_WRONG.getValue());
                    } else {
                        getView().showApiError(bundle, retryApi, AppConstants.ErrorType.INTERRUPTION.getValue());
                    }
                    break;
                default:
                    getView().showApiError(bundle, retryApi, AppConstants.ErrorType.SOMETHING_WENT_WRONG.getValue());
                    break;
            }
        } else if (throwable.getKind() == RetrofitException.Kind.NETWORK && (throwable.getCause() instanceof SocketTimeoutException)) {
            if (ValmeraApplication.retryCount < 3) {
                ValmeraApplication.retryCount++;
                getView().showApiError(bundle, retryApi, AppConstants.ErrorType.SOMETHING_WENT_WRONG.getValue());
            } else {
                getView().showApiError(bundle, retryApi, AppConstants.ErrorType.INTERRUPTION.getValue());
            }
        } else {
            // Covers network errors other than timeouts and any kind that is neither HTTP nor
            // NETWORK.
            getView().showApiError(bundle, retryApi, AppConstants.ErrorType.SOMETHING_WENT_WRONG.getValue());
        }
    }

    /**
     * Shows a string for a failed call, or starts a refresh and retry for an unauthorized 401. A
     * null exception shows the default API error. Other HTTP errors show the server's message when
     * there is one and a fallback string otherwise. Network failures show the connection error,
     * and any other kind shows the generic string.
     */
    @Override
    public void showErrorMessage(RetrofitException throwable, Bundle bundle, String retryApi) {


        if (throwable == null) {
            getView().showStringRes(R.string.api_default_error);
            return;
        }
        if (throwable.getKind() == RetrofitException.Kind.HTTP) {
            if (throwable.getStatusCode() == 401 && throwable.isUnauthorized()) {
                refreshTokenAndRetry(bundle, retryApi);
            } else {
                if (throwable.getErrorMessage() != null)
                    getView().showErrorMessage(throwable.getErrorMessage());
                else
                    getView().showStringRes(R.string.some_error);
            }
        } else if (throwable.getKind() == RetrofitException.Kind.NETWORK) {
            if (throwable.getCause() instanceof SocketTimeoutException) {
                getView().showStringRes(R.string.connection_error);
            } else {
                getView().showStringRes(R.string.connection_error);
            }
        } else {
            getView().showStringRes(R.string.some_error);
        }
    }

    /**
     * Both flags must hold. Org details are deserialised twice here, and getOrganizationInfo
     * returns null when no org JSON is stored, so this needs saved org details.
     */
    @Override
    public boolean isInternationalPaymentEnabled() {
        return ViewUtils.isTrue(getOrganizationInfo().getIsInternational()) && ViewUtils.isEnabled(getOrganizationInfo().getIsPaymentEnabled());
    }

    @Override
    public int getNotificationCount() {
        return getDataManager().getNotificationCount();
    }

    /**
     * A null instalmentId leaves the request body as an empty JSON object. Otherwise the body
     * carries only instalmentId, for example {"instalmentId":5}.
     */
    @Override
    public void createPaymentLead(Integer instalmentId) {
        JsonObject jsonObject = new JsonObject();
        if (instalmentId != null) {
            jsonObject.addProperty("instalmentId", instalmentId);
        }
        getView().showProgress();
        getCompositeDisposable().add(getDataManager().createLead(getDataManager().getAuthToken(), jsonObject)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(createLeadResponse -> onCreateLeadSuccess(createLeadResponse),
                        throwable -> onCreateLeadError(throwable)));
    }

    @Override
    public int getTotalCount() {
        return getDataManager().getTotalCount();
    }

    /**
     * The response is passed to the view unchanged; nothing from it is stored here.
     */
    private void onCreateLeadSuccess(CreateLeadResponse createLeadResponse) throws Exception {
        if (!isViewAttached()) {
            return;
        }
        getView().hideProgress();
        getView().onLeadCreated(createLeadResponse);
    }

    /**
     * Only a RetrofitException produces a message, using its error text. Any other throwable just
     * hides progress.
     */
    private void onCreateLeadError(Throwable throwable) throws Exception {
        if (!isViewAttached()) {
            return;
        }
        getView().hideProgress();
        if (throwable instanceof RetrofitException) {
            getView().showError(((RetrofitException) throwable).getErrorMessage());
        }
    }

    @Override
    public String getEmail2() {
        return getDataManager().getUserEmail();
    }

    @Override
    public int getPendingCount() {
        return getDataManager().getPendingCount();
    }

    /**
     * Kept as an interface-level name for getOrganizationDetails, so both return the same freshly
     * parsed object or null.
     */
    @Override
    public OrganizationDetails getOrganizationInfo() {
        return getOrganizationDetails();
    }

    /**
     * Declared final, so subclasses cannot change how submitSupportTicket and submitSearchQuery
     * dispatch their built JSON.
     */
    public final void sendRequest(JsonObject jsonObject) {
        // No-op.
    }

    /**
     * Static entry point used from the anonymous Firebase listener in updateFcmToken, passing the
     * enclosing presenter explicitly.
     */
    public static void updatePushToken(BasePresenter presenter, String brand, String deviceToken) {
        presenter.updatePushTokenFor(brand, deviceToken);
    }

    /**
     * A null or empty token is ignored. Otherwise the device leaves the unregistered-user topics,
     * joins the brand and global topics, and joins role-specific topics. The token is then handed
     * to the chat and analytics SDKs and registered with the backend. For example, a premium tutor
     * on brand "abc" also joins tutors, abc_tutors, pro_tutors, abc_pro_tutors, wl_tutors and
     * wl_pro_tutors.
     */
    public final void updatePushTokenFor(final String brand, final String deviceToken) {
        if (!TextUtils.isEmpty(deviceToken)) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(brand + "_unregistered_user");
            FirebaseMessaging.getInstance().unsubscribeFromTopic("unregistered_user");
            FirebaseMessaging.getInstance().subscribeToTopic(brand);
            FirebaseMessaging.getInstance().subscribeToTopic("valmera_all");
            // The "wl_" topics are used for every brand except "clp".
            if (!brand.equals("clp")) {
                FirebaseMessaging.getInstance().subscribeToTopic("wl_all");
            }
            // Roles are exclusive. A guest or unknown role gets only the brand and global topics.
            if (getDataManager().getUserTypeValue() == AppConstants.UserRole.TUTOR.getValue()) {
                FirebaseMessaging.getInstance().subscribeToTopic("tutors");
                FirebaseMessaging.getInstance().subscribeToTopic(brand + "_tutors");
                if (isPremium()) {
                    FirebaseMessaging.getInstance().subscribeToTopic("pro_tutors");
                    FirebaseMessaging.getInstance().subscribeToTopic(brand + "_pro_tutors");
                } else {
                    FirebaseMessaging.getInstance().subscribeToTopic("non_pro_tutors");
                    FirebaseMessaging.getInstance().subscribeToTopic(brand + "_non_pro_tutors");
                }
                if (!brand.equals("clp")) {
                    FirebaseMessaging.getInstance().subscribeToTopic("wl_tutors");
                    if (isPremium()) {
                        FirebaseMessaging.getInstance().subscribeToTopic("wl_pro_tutors");
                    } else {
                        FirebaseMessaging.getInstance().subscribeToTopic("wl_non_pro_tutors");
                    }
                }
            } else if (getDataManager().getUserTypeValue() == AppConstants.UserRole.STUDENT.getValue()) {
                FirebaseMessaging.getInstance().subscribeToTopic("students");
                FirebaseMessaging.getInstance().subscribeToTopic(brand + "_students");
                if (!brand.equals("clp")) {
                    FirebaseMessaging.getInstance().subscribeToTopic("wl_students");
                }
            } else if (getDataManager().getUserTypeValue() == AppConstants.UserRole.PARENT.getValue()) {
                FirebaseMessaging.getInstance().subscribeToTopic("parents");
                FirebaseMessaging.getInstance().subscribeToTopic(brand + "_parents");
                if (!brand.equals("clp")) {
                    FirebaseMessaging.getInstance().subscribeToTopic("wl_parents");
                }
            }

            // The SDK registrations need a context, so they are skipped when the view is gone or
            // has no context. Topic changes and backend registration still run in that case.
            if (getView() != null && getView().getContext() != null) {
                Freshchat.getInstance(getView().getContext()).setPushRegistrationToken(deviceToken);
                if (AnalyticsManager.getInstance().getUser(getView().getContext()) != null)
                    AnalyticsManager.getInstance().getUser(getView().getContext()).registerPush(deviceToken, true);
                final IntercomPushClient intercomPushClient = new IntercomPushClient();
                intercomPushClient.sendTokenToIntercom(getView().getApplicationContext(), deviceToken);
            }

            // Backend registration carries deviceType android. Only a successful response records
            // the token and sets the saved flag; failures are swallowed, so the flags stay as
            // updateFcmToken left them.
            getCompositeDisposable().add(getDataManager().registerPushToken(getDataManager().getAuthToken(), buildDeviceTokenRequest(deviceToken, true))
                    .subscribeOn(getSchedulerProvider().io())
                    .observeOn(getSchedulerProvider().ui())
                    .subscribe(baseResponseModel -> onPushTokenSaved(deviceToken, baseResponseModel),
                            throwable -> {
                                // Errors are ignored.
                            }));
        }
    }

    /**
     * Stores the exact token that was sent, so the stored value matches what the server accepted.
     */
    private void onPushTokenSaved(String deviceToken, BaseResponseModel baseResponseModel) throws Exception {
        getDataManager().setPushToken(deviceToken);
        getDataManager().setPushTokenSaved(true);
    }

    /**
     * Both subscribe and observe run on io, because the result callback writes rows through
     * DbHelper and must stay off the main thread. The logout itself is then posted to the UI
     * thread.
     */
    public void fetchPendingDataThenLogout(final boolean showMessage, final boolean closeDrawer) {
        getCompositeDisposable().add(getDataManager().getPendingData()
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().io())
                .subscribe(rawTables -> onLogoutDataFetched(showMessage, closeDrawer, rawTables),
                        throwable -> onLogoutDataError(showMessage, closeDrawer, throwable)));
    }

    /**
     * A null result skips the save, but the logout is still scheduled.
     */
    private void onLogoutDataFetched(final boolean showMessage, final boolean closeDrawer, List rawTables) throws Exception {
        if (rawTables != null) {
            DbHelper.saveAll(getDataManager(), rawTables);
        }
        Utils.runOnUiThread(() -> scheduleLogout(showMessage, closeDrawer));
    }


    /**
     * A failed fetch of pending data does not block logout; it continues on the UI thread without
     * saving.
     */
    private void onLogoutDataError(final boolean showMessage, final boolean closeDrawer, Throwable throwable) throws Exception {
        Utils.runOnUiThread(() -> scheduleLogoutAfterError(showMessage, closeDrawer));
    }


    private void scheduleLogoutAfterError(boolean showMessage, boolean closeDrawer) {
        performLogout(showMessage, closeDrawer);
    }

    private void scheduleLogout(boolean showMessage, boolean closeDrawer) {
        performLogout(showMessage, closeDrawer);
    }

    /**
     * Only a student with a pending sync count above zero goes through the pending-data fetch
     * first. Everyone else is logged out synchronously on the calling thread.
     */
    public void logoutOrRefreshData(final boolean showMessage, final boolean closeDrawer) {
        if (getDataManager().getPendingSyncCount() > 0 && isStudent()) {
            fetchPendingDataThenLogout(showMessage, closeDrawer);
        } else {
            performLogout(showMessage, closeDrawer);
        }
    }

    /**
     * The view must be attached, because the message, drawer close and UI reset call getView
     * without checks. The login mode is set to logged out, and user id, name, phone and org code
     * are captured before the database and cache are cleared. The logout event log and
     * saveLogoutId need those values afterwards.
     */
    public final void performLogout(boolean showMessage, boolean closeDrawer) {
        if (showMessage)
            getView().showMessage(R.string.you_have_been_logged_out);

        if (getView() != null) {
            Freshchat.resetUser(getView().getContext());
        }


        Intercom.client().logout();

        // Topics are removed for the application-wide brand, not a brand passed by the caller.
        unsubscribeFcmTopics(ValmeraApplication.brand);
        getDataManager().setLoginMode(AppConstants.LoginMode.MODE_LOGGED_OUT);
        final int logoutPrompt = getDataManager().getLogoutPrompt();
        final int logoutId = getDataManager().getUserIdValue();
        final String userName = getDataManager().getUserName();
        final String userMobile = getDataManager().getUserPhone();
        final String orgCode = getDataManager().getOrgCode();

        // The analytics user logout is skipped for guests and for an unset user type (-1).
        if (getDataManager().getUserTypeValue() != AppConstants.UserRole.GUEST.getValue() && getDataManager().getUserTypeValue() != -1) {
            WebEngage.get().user().logout();
        }
        // These run in this order: the database is cleared, then the logout is logged with the
        // captured values, then the cache is cleared.
        getDataManager().clearDatabase();
        getDataManager().logLogoutEvent(userName, orgCode, userMobile);
        getDataManager().clearCache();

        if (closeDrawer) {
            getView().closeDrawer();
        }

        getView().resetUi();

        // When the stored logout prompt is YES, user data is wiped and the view goes to login.
        // Otherwise the user id is kept through saveLogoutId and no navigation happens here.
        if (logoutPrompt == AppConstants.YesNo.YES.getValue()) {
            getDataManager().clearUserData();
            getView().navigateToLogin();
        } else {
            getDataManager().saveLogoutId(logoutId);
        }
        com.survicate.surveys.Survicate.reset();

        // Deleting the Firebase instance ID is a blocking call that may throw IOException, so it
        // runs on a new background thread. A failure is only printed.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };

        thread.start();
    }

    /**
     * Removes the brand, global, role and brand-role topics. The "wl_" ones are removed only for
     * brands other than "clp", mirroring the non-"clp" checks in updatePushTokenFor.
     */
    public final void unsubscribeFcmTopics(String brand) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(brand);
        FirebaseMessaging.getInstance().unsubscribeFromTopic("valmera_all");
        if (!brand.equals("clp")) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("wl_all");
            FirebaseMessaging.getInstance().unsubscribeFromTopic("wl_tutors");
            FirebaseMessaging.getInstance().unsubscribeFromTopic("wl_students");
            FirebaseMessaging.getInstance().unsubscribeFromTopic("wl_parents");
        }
        FirebaseMessaging.getInstance().unsubscribeFromTopic("tutors");
        FirebaseMessaging.getInstance().unsubscribeFromTopic("students");
        FirebaseMessaging.getInstance().unsubscribeFromTopic("parents");
        FirebaseMessaging.getInstance().unsubscribeFromTopic(brand + "_tutors");
        FirebaseMessaging.getInstance().unsubscribeFromTopic(brand + "_students");
        FirebaseMessaging.getInstance().unsubscribeFromTopic(brand + "_parents");
    }

    /**
     * A null model is ignored. Help videos and the YouTube key are stored only when organization
     * details come with it.
     */
    public void saveGuestLoginDetails(GuestLoginDetails model) {
        if (model == null) {
            return;
        }
        getDataManager().setGuestId(model.getGuestId());
        if (model.getOrganizationDetails() != null) {
            getDataManager().setHelpVideos(model.getOrganizationDetails().getHelpVideos());
            getDataManager().setYoutubeKey(model.getOrganizationDetails().getYoutubeKey());
        }
    }

    /**
     * Marks the session logged in and copies the user fields into storage. The user object must be
     * non-null, because most fields are read from it before the mobile null check.
     */
    public void saveUserLoginDetails(UserLoginDetails userLoginDetails) {
        getDataManager().setLoginMode(AppConstants.LoginMode.MODE_LOGGED_IN);
        getDataManager().setUserId(userLoginDetails.getUser().getId());
        getDataManager().setUserName(userLoginDetails.getUser().getName());
        getDataManager().setUserEmail(userLoginDetails.getUser().getEmail());
        // A non-null mobile is stored with a leading "+", for example "15550100" becomes
        // "+15550100". A null mobile leaves the previous stored value in place.
        if (userLoginDetails.getUser() != null && userLoginDetails.getUser().getMobile() != null) {
            getDataManager().setUserMobile("+" + userLoginDetails.getUser().getMobile());
        }
        getDataManager().setUserImageUrl(userLoginDetails.getUser().getImageUrl());
        getDataManager().setUserDob(userLoginDetails.getUser().getDob());
        getDataManager().setUserBio(userLoginDetails.getUser().getBio());
        getDataManager().setUserType(userLoginDetails.getUser().getType());
        getDataManager().setRenewalPending(userLoginDetails.getUser().getIsRenewalPending());
        getDataManager().setUserCreatedDate(userLoginDetails.getUserCreatedDate());

        // The organization fields are stored only when user settings are present, and organization
        // details are then expected to be non-null.
        if (userLoginDetails.getUserSettings() != null) {
            getDataManager().setSmsEnabled(userLoginDetails.getUserSettings().getSms());
            getDataManager().setEmailsEnabled(userLoginDetails.getUserSettings().getEmails());
            getDataManager().setNotificationsEnabled(userLoginDetails.getUserSettings().getNotifications());

            getDataManager().setContentStoreFeature(userLoginDetails.getOrganizationDetails().getIsContentStoreFeature());
            getDataManager().setStoreEnabled(userLoginDetails.getOrganizationDetails().getIsStoreEnabled());
            getDataManager().setGenericShare(userLoginDetails.getOrganizationDetails().getIsGenericShare());
            getDataManager().setGroupStudyEnabled(userLoginDetails.getOrganizationDetails().getIsGroupStudyEnabled());
            getDataManager().setOrganizationDetailsJson(new Gson().toJson(userLoginDetails.getOrganizationDetails()));
            getDataManager().setYoutubeKey(userLoginDetails.getOrganizationDetails().getYoutubeKey());
            getDataManager().setWatermarkActive(userLoginDetails.getOrganizationDetails().getIsWatermarkActive());
            getDataManager().setFacebookAppId(userLoginDetails.getOrganizationDetails().getFacebookAppId());
            getDataManager().setFacebookClientToken(userLoginDetails.getOrganizationDetails().getFacebookClientToken());
        }
    }

    /**
     * Saves the parent id and the children as JSON, then fixes the selected child. A still-valid
     * selection is kept, otherwise the first child is chosen, and with no children it is set to
     * -1. For example, children [12, 40] with stored selection 40 keep 40, while a stored
     * selection of 99 becomes 12.
     */
    public void saveParentLoginDetails(ParentLoginDetails parentLoginDetails) {
        getDataManager().setParentId(parentLoginDetails.getParentId());
        getDataManager().setChildrenJson(new Gson().toJson(parentLoginDetails.getChildren()));
        if (parentLoginDetails.getChildren() != null && parentLoginDetails.getChildren().size() > 0) {
            // Validity is checked against the stored students JSON through hasStudentWithId, not
            // against the children list just received.
            if (getDataManager().getSelectedChildId() != -1 && hasStudentWithId(getDataManager().getSelectedChildId())) {
                getDataManager().setSelectedChildId(getDataManager().getSelectedChildId());
            } else {
                getDataManager().setSelectedChildId(parentLoginDetails.getChildren().get(0).getStudentId());
            }
        } else {
            getDataManager().setSelectedChildId(-1);
        }
    }

    /**
     * Stores the student id and the parents list as JSON. The input must be non-null.
     */
    public void saveStudentLoginDetails(StudentLoginDetails studentLoginDetails) {
        getDataManager().setStudentId(studentLoginDetails.getStudentId());
        getDataManager().setParentsJson(new Gson().toJson(studentLoginDetails.getParents()));
    }

    /**
     * Parses the stored students JSON on each call and scans it linearly. The stored JSON must
     * parse to a non-null list, because the loop iterates the result directly.
     */
    public final boolean hasStudentWithId(int id) {
        Type listType = new TypeToken<ArrayList<StudentBaseModel>>() {
        }.getType();
        ArrayList<StudentBaseModel> students = new Gson().fromJson(getDataManager().getStudentsJson(), listType);
        for (StudentBaseModel student : students) {
            if (student.getStudentId() == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null input is ignored. The upgrade model is stored as JSON, and help videos and the
     * YouTube key are stored only when organization details are present.
     */
    public void saveTutorLoginDetails(TutorLoginDetails tutorLoginDetails) {
        if (tutorLoginDetails != null) {
            getDataManager().setTutorId(tutorLoginDetails.getTutorId());
            getDataManager().setPremiumExpiry(tutorLoginDetails.getPremiumExpiry());
            getDataManager().setPremiumStatus(tutorLoginDetails.getPremiumStatus());
            getDataManager().setPremiumType(tutorLoginDetails.getPremiumType());
            getDataManager().setUpgradeToProJson(new Gson().toJson(tutorLoginDetails.getUpgradeToProModel()));
            if (tutorLoginDetails.getOrganizationDetails() != null) {
                getDataManager().setHelpVideos(tutorLoginDetails.getOrganizationDetails().getHelpVideos());
                getDataManager().setYoutubeKey(tutorLoginDetails.getOrganizationDetails().getYoutubeKey());
            }
        }
    }

    /**
     * A null input is ignored. Otherwise the individual flags are copied into storage, and the
     * whole object is stored as JSON so getOrganizationDetails can rebuild it.
     */
    public void saveOrganizationDetails(OrganizationDetails organizationDetails) {
        if (organizationDetails != null) {
            getDataManager().setContentStoreFeature(organizationDetails.getIsContentStoreFeature());
            getDataManager().setStoreEnabled(organizationDetails.getIsStoreEnabled());
            getDataManager().setGroupStudyEnabled(organizationDetails.getIsGroupStudyEnabled());
            getDataManager().setOrganizationDetailsJson(new Gson().toJson(organizationDetails));
            getDataManager().setHelpVideos(organizationDetails.getHelpVideos());
            getDataManager().setYoutubeKey(organizationDetails.getYoutubeKey());
            getDataManager().setWatermarkActive(organizationDetails.getIsWatermarkActive());

            getDataManager().setTotalStudents(organizationDetails.getTotalStudents());
            getDataManager().setOrgCreatedDate(organizationDetails.getOrgCreatedDate());
            getDataManager().setTotalSignedUp(organizationDetails.getTotalSignedUp());
            getDataManager().setTotalStudyMaterial(organizationDetails.getTotalStudyMaterial());
            getDataManager().setAppUsageStartDate(organizationDetails.getAppUsageStartDate());

            getDataManager().setYoutubeHtml(organizationDetails.getYoutubeHtml());
            getDataManager().setUxCamEnabled(organizationDetails.getUxCamEnabled());
            getDataManager().setWebSocketEnabled(organizationDetails.getIsWebSocketEnabled());
            getDataManager().setFacebookAppId(organizationDetails.getFacebookAppId());
            getDataManager().setFacebookClientToken(organizationDetails.getFacebookClientToken());
            getDataManager().setRestrictScreenCast(organizationDetails.getRestrictScreenCast());
            getDataManager().setCurrencySymbol(organizationDetails.getCurrencySymbol());
            getDataManager().setInternationalFormat(organizationDetails.getIsInternationalFormat());
            getDataManager().setPostfix(organizationDetails.getIsPostfix());
            getDataManager().setAppIconUrl(organizationDetails.getAppIconUrl());
            getDataManager().setOrgName(organizationDetails.getOrgName());
            getDataManager().setContactUs(new Gson().toJson(organizationDetails.getContactUs()));
            getDataManager().setSendSmsEnabled(organizationDetails.getSendSmsEnabled());
            getDataManager().setNewStoreUi(organizationDetails.getIsNewStoreUI());
            getDataManager().setNewLoader(organizationDetails.getNewLoader());
            getDataManager().setWebStoreEnabled(organizationDetails.getIsWebStoreEnabled());
            getDataManager().setWebStoreUrl(organizationDetails.getWebStoreUrl());
            getDataManager().setOrgAppColor(organizationDetails.getOrgAppColor());
            getDataManager().setMarketingImage(organizationDetails.getImgMarketing());
            getDataManager().setDiyEnabled(organizationDetails.getIsDiy());
            getDataManager().setActiveSubscriber(organizationDetails.getIsActiveSubscriber());
            getDataManager().setOfflineDeletionOnLogout(organizationDetails.getOfflineDeletionOnLogout());
            getDataManager().setOfflineCheckMaxHours(organizationDetails.getOfflineCheckMaxHours());
            getDataManager().setCanAssignLiveClass(organizationDetails.getCanAssignLiveClass());
            getDataManager().setNewLiveStackFlag(organizationDetails.getNewLiveServiceEnabled());
        }
    }

    /**
     * Returns null when no org JSON is stored or it is the empty string. Otherwise it returns a
     * new Gson-parsed object on each call, so edits to the result are not saved.
     */
    @Override
    public OrganizationDetails getOrganizationDetails() {
        Type typelist;
        OrganizationDetails organizationDetails = null;
        String orgKey = getDataManager().getOrganizationDetailsJson();
        if (orgKey == null || orgKey.equals("")) {
            organizationDetails = null;
        } else {
            typelist = new TypeToken<OrganizationDetails>() {
            }.getType();
            organizationDetails = new Gson().fromJson(orgKey, typelist);
        }
        return organizationDetails;
    }

    /**
     * With needUpdateDeviceType true, the body is {"deviceType":"android","deviceToken":token};
     * with false, only deviceToken is included.
     */
    public JsonObject buildDeviceTokenRequest(String deviceToken, boolean needUpdateDeviceType) {
        JsonObject jsonObject = new JsonObject();
        if (needUpdateDeviceType) {
            jsonObject.addProperty("deviceType", "android");
        }
        jsonObject.addProperty("deviceToken", deviceToken);
        return jsonObject;
    }

    /**
     * Needs an attached view for the org id. It uses whatever refresh token saveAuthTokens last
     * stored.
     */
    public JsonObject buildRefreshTokenRequest() {
        String token = getDataManager().getRefreshToken();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("refreshToken", token);
        jsonObject.addProperty("orgId", getView().getOrgId());
        return jsonObject;
    }

    public CompositeDisposable getCompositeDisposable() {
        return mCompositeDisposable;
    }

    public SchedulerProvider getSchedulerProvider() {
        return mSchedulerProvider;
    }

    /**
     * Unchecked exception with a fixed message asking callers to attach a view before requesting
     * data.
     */
    public static class MvpViewNotAttachedException extends RuntimeException {
        public MvpViewNotAttachedException() {
            super("Please call Presenter.onAttach(MvpView) before requesting data to the Presenter");
        }
    }

}
