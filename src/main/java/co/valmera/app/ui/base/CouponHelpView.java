package co.valmera.app.ui.base;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.StringRes;

import co.valmera.app.data.model.payments.ezcredit.CreateLeadResponse;
import co.valmera.app.data.model.payments.settings.FeeSettingsModel;

/**
 * The view every MVP screen is to its presenter (BasePresenter): progress, messages and errors,
 * the way back to login, and the answers of the calls BasePresenter makes itself. BaseActivity and
 * BaseFragment are to implement the members without a body; a screen overrides the callbacks with
 * a body (they do nothing by default) only when it shows what they carry.
 */
public interface CouponHelpView {

    // ---- progress ----

    void showLoading();

    void hideLoading();

    /** A blocking progress indicator while a call runs. */
    void showProgress();

    void hideProgress();

    // ---- messages ----

    void showMessage(String message);

    void showMessage(@StringRes int message);

    /** The message of a failed call, as the backend wrote it. */
    void showErrorMessage(String message);

    void showError(String message);

    void showStringRes(@StringRes int message);

    /**
     * A failed call the screen may retry: errorType is an AppConstants.ErrorType value
     * (SOMETHING_WENT_WRONG, UPDATE_MODE, INTERRUPTION, NO_INTERNET); retryApi and bundle name the
     * call and its arguments for BasePresenter.retryFailedCall.
     */
    void showApiError(Bundle bundle, String retryApi, Integer errorType);

    // ---- session ----

    /** The session could not be renewed: the screen sends the user to sign in again. */
    void openActivityOnTokenExpire();

    void navigateToLogin();

    /** The org the app serves, as the backend knows it (OrgConfig's org id). */
    String getOrgId();

    // ---- the platform ----

    Context getContext();

    Context getApplicationContext();

    boolean isNetworkConnected();

    void hideKeyboard();

    // ---- answers of BasePresenter's own calls; nothing by default ----

    default void closeDrawer() {
    }

    /** After logout: the screen drops what it showed of the user. */
    default void resetUi() {
    }

    default void onOrgDetailsLoaded() {
    }

    default void showFeeSettingsContent() {
    }

    default void showFeeSettings(FeeSettingsModel feeSettingsModel) {
    }

    default void onFeeLoadFailed() {
    }

    default void onLeadCreated(CreateLeadResponse createLeadResponse) {
    }
}
