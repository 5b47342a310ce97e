package co.valmera.app.ui.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import co.valmera.app.R;
import co.valmera.app.ValmeraApplication;
import co.valmera.app.data.network.config.OrgConfig;
import co.valmera.app.di.component.ActivityComponent;

/**
 * Base of the app's screens: the injector for the screen, the view-model factory, and what every
 * screen shows (messages, a progress dialog, a retry state).
 */
public abstract class BaseActivity extends AppCompatActivity {

    /** Makes the screen's view models; ready once onCreate has run. */
    public ViewModelProvider.Factory viewModelFactory;

    private ActivityComponent activityComponent;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        viewModelFactory = getBaseApplication().getAppComponent().viewModelFactory();
        super.onCreate(savedInstanceState);
    }

    public ActivityComponent getActivityComponent() {
        if (activityComponent == null) {
            activityComponent = getBaseApplication().getAppComponent().activityComponent();
        }
        return activityComponent;
    }

    public ValmeraApplication getBaseApplication() {
        return (ValmeraApplication) getApplication();
    }

    public Context getViewContext() {
        return this;
    }

    /** The id of the org this app serves. */
    public String getOrganizationId() {
        return OrgConfig.getOrgId();
    }

    /**
     * A launcher screen opened again while the app's task is already running stops here, so the
     * running task comes back as it was instead of starting over.
     */
    public boolean shouldStopLaunch() {
        Intent intent = getIntent();
        if (!isTaskRoot() && intent != null && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && Intent.ACTION_MAIN.equals(intent.getAction())) {
            finish();
            return true;
        }
        return false;
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showToast(@StringRes int message) {
        showToast(getString(message));
    }

    public void showMessage(String message) {
        if (message != null && !message.isEmpty()) {
            showToast(message);
        }
    }

    /** A failed call's message, or the generic one when the call gave none. */
    public void showErrorMessage(String message) {
        showToast(message != null && !message.isEmpty() ? message : getString(R.string.some_error));
    }

    public void showLoading() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setCancelable(false);
        }
        if (!isFinishing() && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void hideLoading() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public boolean isLoadingShown() {
        return progressDialog != null && progressDialog.isShowing();
    }

    public void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @SuppressWarnings("deprecation")
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** A page whose data failed to load; a screen with a retry layout shows it. */
    public void showRetryLayout(Bundle error, String title, String message) {
        showErrorMessage(message);
    }

    @Override
    protected void onDestroy() {
        hideLoading();
        super.onDestroy();
    }
}
