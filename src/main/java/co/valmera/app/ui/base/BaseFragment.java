package co.valmera.app.ui.base;

import butterknife.Unbinder;
import androidx.annotation.NonNull;
import android.view.View;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import co.valmera.app.ValmeraApplication;
import co.valmera.app.di.component.ActivityComponent;

/**
 * Base of the app's fragments: the injector and view-model factory of the hosting screen, and a
 * page's load-once state for the pagers that load a page only when it is first shown.
 */
public abstract class BaseFragment extends Fragment {

    /** Makes the fragment's view models; ready once onCreate has run. */
    public ViewModelProvider.Factory viewModelFactory;

    private boolean dataLoaded;
    private boolean paused;
    private Unbinder unbinder;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        viewModelFactory = ((ValmeraApplication) requireActivity().getApplication()).getAppComponent().viewModelFactory();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
    }

    /** Sets up the fragment's views once they exist; a fragment that has views to set up overrides this (or initViews). */
    public void setupViews(View view) {
        initViews(view);
        setUp(view);
        initView(view);
    }

    /** Another name screens use to set up their views; called by setupViews. */
    public void setUp(View view) {
    }

    /** Another name screens use to set up their views; called by setupViews. */
    public void initView(View view) {
    }

    /** The fragment's ButterKnife bindings, undone when its view is destroyed. */
    public void setUnbinder(Unbinder unbinder) {
        this.unbinder = unbinder;
    }

    @Override
    public void onDestroyView() {
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
        super.onDestroyView();
    }

    public void setUnBinder(Unbinder unbinder) {
        setUnbinder(unbinder);
    }

    /** The hosting screen's injector, under the names fragments use for it. */
    public ActivityComponent getFragmentComponent() {
        return getActivityComponent();
    }

    public ActivityComponent getComponent() {
        return getActivityComponent();
    }

    /** Prepares a freshly bound view tree; the app's views need nothing more. */
    public void initViewGroup(android.view.ViewGroup group) {
    }

    public ActivityComponent getActivityComponent() {
        return ((BaseActivity) requireActivity()).getActivityComponent();
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    public void onPause() {
        paused = true;
        super.onPause();
    }

    public boolean isPaused() {
        return paused;
    }

    /** The pager shows this page again; a page that keeps live data refreshes it here. */
    public void onResumeFragment() {
    }

    public boolean isDataLoaded() {
        return dataLoaded;
    }

    /** Loads the page's data; a page overrides this to fetch, and calls through to mark it loaded. */
    public void loadData() {
        dataLoaded = true;
    }

    public void showToast(String message) {
        if (getContext() != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    public void showToast(@StringRes int message) {
        showToast(getString(message));
    }

    public void showMessage(String message) {
        showToast(message);
    }

    /** The name some fragments use for setupViews; called from it. */
    public void initViews(View view) {
    }

    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    // ---- the hosting screen's messages, progress and session (CouponHelpView) ----

    public void showMessage(@StringRes int message) {
        showToast(message);
    }

    public void showErrorMessage(String message) {
        if (getActivity() instanceof BaseActivity) ((BaseActivity) getActivity()).showErrorMessage(message);
    }

    public void showError(String message) {
        showErrorMessage(message);
    }

    public void showStringRes(@StringRes int message) {
        showToast(message);
    }

    public void showLoading() {
        if (getActivity() instanceof BaseActivity) ((BaseActivity) getActivity()).showLoading();
    }

    public void hideLoading() {
        if (getActivity() instanceof BaseActivity) ((BaseActivity) getActivity()).hideLoading();
    }

    public void showProgress() {
        showLoading();
    }

    public void hideProgress() {
        hideLoading();
    }

    public void showApiError(Bundle bundle, String retryApi, Integer errorType) {
        showErrorMessage(null);
    }

    public void openActivityOnTokenExpire() {
        if (getActivity() instanceof BaseActivity) ((BaseActivity) getActivity()).openActivityOnTokenExpire();
    }

    public void navigateToLogin() {
        openActivityOnTokenExpire();
    }

    public String getOrgId() {
        return getActivity() instanceof BaseActivity ? ((BaseActivity) getActivity()).getOrgId() : null;
    }

    public android.content.Context getApplicationContext() {
        return requireContext().getApplicationContext();
    }

    public boolean isNetworkConnected() {
        return getActivity() instanceof BaseActivity && ((BaseActivity) getActivity()).isNetworkConnected();
    }

    public void hideKeyboard() {
        if (getActivity() instanceof BaseActivity) ((BaseActivity) getActivity()).hideKeyboard();
    }

    // ---- runtime permissions ----

    private co.valmera.app.utils.PermissionEvent.PermissionRequestUseCase pendingPermissionEvent;

    /** Asks for the event's permissions; onPermissionEvent gets the event once the user has answered. */
    public void requestPermissionEvent(co.valmera.app.utils.PermissionEvent.PermissionRequestUseCase event) {
        pendingPermissionEvent = event;
        requestPermissions(event.getPermissions(), event.getRequestCode());
    }

    /** The user answered a requestPermissionEvent request; isGranted tells whether all were granted. */
    public void onPermissionEvent(co.valmera.app.utils.PermissionEvent permissionUseCase) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        co.valmera.app.utils.PermissionEvent.PermissionRequestUseCase event = pendingPermissionEvent;
        if (event != null && event.getRequestCode() == requestCode) {
            pendingPermissionEvent = null;
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) granted &= result == android.content.pm.PackageManager.PERMISSION_GRANTED;
            event.setGranted(granted);
            onPermissionEvent(event);
        }
    }
}
