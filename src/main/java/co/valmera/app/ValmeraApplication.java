package co.valmera.app;

import android.app.Application;

import co.valmera.app.data.network.config.EnvironmentStore;
import co.valmera.app.data.network.config.OrgConfig;
import co.valmera.app.ui.common.di.component.AppComponent;
import co.valmera.app.ui.common.di.component.DaggerAppComponent;
import co.valmera.app.utils.DbHelper;
import co.valmera.app.utils.FreshchatKeys;
import co.valmera.app.utils.events.AppEventBus;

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
    /** The brand the push topics are named after. */
    public static String brand = "valmera";

    public AppComponent appComponent;

    /** Off while a flow that leaves the app on purpose (an in-app update) runs. */
    public boolean isForegroundCheckEnabled = true;
    public boolean isSessionActive = false;
    public boolean isSessionResumed = false;
    public boolean isScreenSharing = false;
    /** Set when the backend asks for feedback or a category choice; the home opens the screen once. */
    public boolean isFeedbackPending = false;
    public boolean isCategoryPending = false;
    public boolean shouldShowFeedback = false;
    public boolean shouldShowCategory = false;

    private final AppEventBus eventBus = new AppEventBus();
    private final AppEventBus globalSocketBus = new AppEventBus();

    @Override
    public void onCreate() {
        super.onCreate();
        appComponent = DaggerAppComponent.factory().create(this);
        OrgConfig.setStore(appComponent.environmentStore());
        FreshchatKeys.init(this);
        DbHelper.init(this);
    }

    public AppComponent getAppComponent() {
        return appComponent;
    }

    /** Screen-to-screen events, such as pausing running players. */
    public AppEventBus getEventBus() {
        return eventBus;
    }

    /** Events of the chat socket that screens listen for. */
    public AppEventBus getGlobalSocketBus() {
        return globalSocketBus;
    }
}
