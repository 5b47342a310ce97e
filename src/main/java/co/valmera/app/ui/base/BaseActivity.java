package co.valmera.app.ui.base;

import androidx.appcompat.app.AlertDialog;
import butterknife.Unbinder;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import io.reactivex.android.schedulers.AndroidSchedulers;

import co.valmera.app.R;
import co.valmera.app.ValmeraApplication;
import co.valmera.app.data.manager.SessionExpiredEvent;
import co.valmera.app.data.network.config.OrgConfig;
import co.valmera.app.di.component.ActivityComponent;
import co.valmera.app.ui.common.loginV2.LoginLandingActivity;
import co.valmera.app.utils.PermissionEvent;

/**
 * Base of the app's screens: the injector for the screen, the view-model factory, and what every
 * screen shows (messages, a progress dialog, a retry state).
 */
public abstract class BaseActivity extends AppCompatActivity implements CouponHelpView {

    /** Makes the screen's view models; ready once onCreate has run. */
    public ViewModelProvider.Factory viewModelFactory;

    private ActivityComponent activityComponent;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        viewModelFactory = getBaseApplication().getAppComponent().viewModelFactory();
        super.onCreate(savedInstanceState);
    }

    /** While the screen is in front, a push saying the session expired ends the session here. */
    private io.reactivex.disposables.Disposable sessionExpiry;

    @Override
    protected void onResume() {
        super.onResume();
        sessionExpiry = getBaseApplication().getEventBus().toObservable().ofType(SessionExpiredEvent.class)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(event -> openActivityOnTokenExpire());
    }

    @Override
    protected void onPause() {
        if (sessionExpiry != null) sessionExpiry.dispose();
        super.onPause();
    }

    private butterknife.Unbinder unBinder;

    /** Keeps the screen's ButterKnife binding, to unbind when the screen is destroyed. */
    public void setUnBinder(butterknife.Unbinder unBinder) {
        this.unBinder = unBinder;
    }

    /** The screen's injector; the same as getActivityComponent(). */
    public ActivityComponent getComponent() {
        return getActivityComponent();
    }

    public void showMessageRes(@StringRes int message) {
        showMessage(getString(message));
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

    // ---- what CouponHelpView asks of a screen ----

    public void showMessage(@StringRes int message) {
        showMessage(getString(message));
    }

    public void showStringRes(@StringRes int message) {
        showToast(message);
    }

    /** A message named by its string resource. */
    public void showSpecificMessage(@StringRes int message) {
        showMessage(getString(message));
    }

    public void showError(String message) {
        showErrorMessage(message);
    }

    public void showError(@StringRes int message) {
        showErrorMessage(getString(message));
    }

    /** A message; cancelable tells whether the user may dismiss it before it times out (a toast either way). */
    public void showMessage(@StringRes int message, boolean cancelable) {
        showMessage(getString(message));
    }

    public void showProgress() {
        showLoading();
    }

    public void hideProgress() {
        hideLoading();
    }

    /** A failed call the screen could retry; without a retry layout its message shows. */
    public void showApiError(Bundle bundle, String retryApi, Integer errorType) {
        showErrorMessage(null);
    }

    public String getOrgId() {
        return getOrganizationId();
    }

    public Context getContext() {
        return this;
    }

    /** The session ended: what is kept of it is dropped and the app starts again at its login. */
    public void openActivityOnTokenExpire() {
        getBaseApplication().getAppComponent().dataManager().clearSession();
        startActivity(new Intent(this, LoginLandingActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    /** A page whose data failed to load; a screen with a retry layout shows it. */
    public void showRetryLayout(Bundle error, String title, String message) {
        showErrorMessage(message);
    }

    // ---- runtime permissions ----

    private PermissionEvent.PermissionRequestUseCase pendingPermissionEvent;

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermissionsWithCode(int requestCode, String... permissions) {
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    /** Asks for the event's permissions; onPermissionResult gets the event once the user has answered. */
    public void sendPermissionEvent(PermissionEvent event) {
        if (event instanceof PermissionEvent.PermissionRequestUseCase) {
            pendingPermissionEvent = (PermissionEvent.PermissionRequestUseCase) event;
            requestPermissionsWithCode(pendingPermissionEvent.getRequestCode(), pendingPermissionEvent.getPermissions());
        }
    }

    /** The user answered a sendPermissionEvent request; hasPermission tells what was granted. */
    public void onPermissionResult(PermissionEvent permissionUseCase) {
        onPermissionEvent(permissionUseCase);
        if (permissionUseCase.isGranted()) handlePermissionResult(permissionUseCase);
        else onPermissionsDenied();
    }

    /** Asks for the event's permissions (as sendPermissionEvent); the answer reaches handlePermissionResult or onPermissionsDenied. */
    public void requestPermissionEvent(PermissionEvent event) {
        sendPermissionEvent(event);
    }

    /** The permissions of a requestPermissionEvent were all granted. */
    public void handlePermissionResult(PermissionEvent event) {
    }

    /** Some permission of a requestPermissionEvent was refused. */
    public void onPermissionsDenied() {
    }

    /** Asks for the event's permissions (as sendPermissionEvent); the answered event reaches onPermissionEvent. */
    public void dispatchPermissionEvent(PermissionEvent event) {
        sendPermissionEvent(event);
    }

    /** A sendPermissionEvent request was answered; isGranted tells whether all were granted. */
    public void onPermissionEvent(PermissionEvent event) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionEvent.PermissionRequestUseCase event = pendingPermissionEvent;
        if (event != null && event.getRequestCode() == requestCode) {
            pendingPermissionEvent = null;
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) granted &= result == PackageManager.PERMISSION_GRANTED;
            event.setGranted(granted);
            onPermissionResult(event);
        }
    }

    // ---- downloads ----

    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            if (id == -1 || manager == null) return;
            int status = DownloadManager.STATUS_FAILED;
            String title = null;
            try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id))) {
                if (cursor != null && cursor.moveToFirst()) {
                    status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    title = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE));
                }
            }
            Uri file = null;
            try {
                file = manager.getUriForDownloadedFile(id);
            } catch (RuntimeException e) {
                // the download left no file to open
            }
            onDownloadComplete(id, status, title, file);
        }
    };

    /** A download of the DownloadManager ended while the screen showed: its id, status, file name and file. */
    public void onDownloadComplete(Long id, int status, String fileSource, Uri uri) {
    }

    private boolean watchingDownloads;

    /** From now until the screen closes, the ends of downloads reach onDownloadComplete. */
    public void watchDownloads() {
        if (watchingDownloads) return;
        watchingDownloads = true;
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(downloadReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
        if (unBinder != null) unBinder.unbind();
        hideLoading();
        if (watchingDownloads) {
            watchingDownloads = false;
            unregisterReceiver(downloadReceiver);
        }
        super.onDestroy();
    }

    private Unbinder unbinder;

    /** The screen's ButterKnife bindings, undone when it is destroyed. */
    public void setUnbinder(Unbinder unbinder) {
        this.unbinder = unbinder;
    }

    /** A message the user has to acknowledge (cancelable: whether back or a tap outside closes it). */
    public void showAlert(String message, boolean cancelable) {
        new AlertDialog.Builder(this).setMessage(message).setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public void requestPermission(int requestCode, String[] permissions) {
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    /** The way back to login that CouponHelpView asks for: the session ends and login opens. */
    public void navigateToLogin() {
        openActivityOnTokenExpire();
    }

    public void showErrorMessage(@StringRes int message) {
        showErrorMessage(getString(message));
    }

    /**
     * The apps the organisation blocks (screen recorders and the like), once they are known; a
     * screen that refuses to run beside them checks which are installed.
     */
    public void onBlockedPackagesFetched(java.util.ArrayList<String> blockedPackages) {
    }
}
