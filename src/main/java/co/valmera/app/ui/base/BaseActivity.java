package co.valmera.app.ui.base;

import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import javax.inject.Inject;

import co.valmera.app.ValmeraApplication;
import co.valmera.app.di.component.ActivityComponent;

/**
 * Base of the app's screens: the injector for the screen, the view-model factory that injection
 * fills in, and the messages every screen shows.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Inject
    public ViewModelProvider.Factory viewModelFactory;

    private ActivityComponent activityComponent;

    public ActivityComponent getActivityComponent() {
        if (activityComponent == null) {
            activityComponent = ((ValmeraApplication) getApplication()).getAppComponent().activityComponent();
        }
        return activityComponent;
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showToast(@StringRes int message) {
        showToast(getString(message));
    }

    public void showMessage(String message) {
        showToast(message);
    }
}
