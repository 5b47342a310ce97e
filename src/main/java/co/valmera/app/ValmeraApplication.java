package co.valmera.app;

import android.app.Application;

import co.valmera.app.data.network.config.EnvironmentStore;
import co.valmera.app.data.network.config.OrgConfig;
import co.valmera.app.ui.common.di.component.AppComponent;
import co.valmera.app.ui.common.di.component.DaggerAppComponent;

/**
 * The application: builds the Dagger graph and holds the few process-wide flags the screens share.
 */
public class ValmeraApplication extends Application {

    /** How many times the splash retried its start-up calls in this process. */
    public static int retryCount = 0;
    /** How many times the home was opened in this process. */
    public static int launchCount = 0;
    public static boolean shouldCheckForceUpdate = true;
    public static boolean isForceUpdateCheckPending = false;

    public AppComponent appComponent;

    @Override
    public void onCreate() {
        super.onCreate();
        appComponent = DaggerAppComponent.factory().create(this);
        OrgConfig.setStore(appComponent.environmentStore());
    }

    public AppComponent getAppComponent() {
        return appComponent;
    }
}
