package co.valmera.app;

import android.app.Application;

import co.valmera.app.data.network.config.EnvironmentStore;
import co.valmera.app.data.network.config.OrgConfig;
import co.valmera.app.ui.common.di.component.AppComponent;
import co.valmera.app.ui.common.di.component.DaggerAppComponent;
import co.valmera.app.utils.DbHelper;
import co.valmera.app.utils.FreshchatKeys;
import co.valmera.app.utils.events.AppEventBus;
import co.valmera.app.utils.events.TypedEventBus;
import co.valmera.app.data.model.chatV2.events.BaseSocketEvent;
import co.valmera.app.ui.common.chat.ChatSocketManager;
import co.valmera.app.events.model.PosterShareEvent;
import co.valmera.app.ui.common.offline.helper.MediaHelper;
import co.valmera.app.ui.common.offline.download.OfflineDownloadManager;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.util.concurrent.Executors;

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
    /** The device's push token, once Firebase has given one. */
    public static String fcmToken = "";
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
        // Firebase from res/values/firebase.xml; where FirebaseInitProvider already started it
        // (it runs before onCreate), this returns that app.
        FirebaseApp.initializeApp(this);
        // Each start of the app checks once, on its first home, whether an update is due.
        isForceUpdateCheckPending = true;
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

    // ---- offline downloads and players ----

    private final TypedEventBus<BaseSocketEvent> rxBus = new TypedEventBus<>();
    private final TypedEventBus<PosterShareEvent> rxPosterEventBus = new TypedEventBus<>();
    private StandaloneDatabaseProvider databaseProvider;
    private Cache downloadCache;
    private DownloadManager downloadManager;
    private MediaHelper mediaHelper;
    private String contentToken = "";
    private int contentFlag = 0;
    private int contentTypeId = 0;

    /** Download state events (DownloadSocketEvent, DownloadUpdateSocketEvent) for the offline lists. */
    public TypedEventBus<BaseSocketEvent> getRxBus() {
        return rxBus;
    }

    /** Sent when a marketing poster is shared. */
    public TypedEventBus<PosterShareEvent> getRxPosterEventBus() {
        return rxPosterEventBus;
    }

    private synchronized StandaloneDatabaseProvider getDatabaseProvider() {
        if (databaseProvider == null) databaseProvider = new StandaloneDatabaseProvider(this);
        return databaseProvider;
    }

    /** The cache downloaded videos are kept in (app files, "downloads"); it is never evicted. */
    public synchronized Cache getDownloadCache() {
        if (downloadCache == null) {
            downloadCache = new SimpleCache(new File(getFilesDir(), "downloads"), new NoOpCacheEvictor(), getDatabaseProvider());
        }
        return downloadCache;
    }

    /** The player's download manager, which downloads videos into the download cache. */
    public synchronized DownloadManager getDownloadManager() {
        if (downloadManager == null) {
            downloadManager = new DownloadManager(this, getDatabaseProvider(), getDownloadCache(),
                    buildHttpDataSourceFactory(), Executors.newFixedThreadPool(2));
            // A new manager starts paused; the app has no download service to resume it.
            downloadManager.resumeDownloads();
        }
        return downloadManager;
    }

    public OfflineDownloadManager getOfflineDownloadManager() {
        return new OfflineDownloadManager(getDownloadManager());
    }

    public synchronized MediaHelper getMediaHelper() {
        if (mediaHelper == null) mediaHelper = new MediaHelper(getDownloadManager(), rxBus);
        return mediaHelper;
    }

    public HttpDataSource.Factory buildHttpDataSourceFactory() {
        return new DefaultHttpDataSource.Factory().setUserAgent("Valmera/" + getPackageName()).setAllowCrossProtocolRedirects(true);
    }

    /** Plays from the download cache when the media is there, else from its source (file, asset or network), caching nothing. */
    public DataSource.Factory buildReadOnlyCacheDataSourceFactory() {
        return new CacheDataSource.Factory()
                .setCache(getDownloadCache())
                .setUpstreamDataSourceFactory(buildDataSourceFactory())
                .setCacheWriteDataSinkFactory(null)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
    }

    /** Any URI the player may get: file, content, asset or http(s). */
    public DataSource.Factory buildDataSourceFactory() {
        return new DefaultDataSource.Factory(this, buildHttpDataSourceFactory());
    }

    public RenderersFactory buildRenderersFactory(boolean preferExtensionRenderer) {
        return new DefaultRenderersFactory(this).setExtensionRendererMode(preferExtensionRenderer
                ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
                : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
    }

    public RenderersFactory getRenderersFactory(boolean preferExtensionRenderer) {
        return buildRenderersFactory(preferExtensionRenderer);
    }

    /** The secured content's token, flag and type, for the data sources of the content being played. */
    public void setContentToken(String token) {
        contentToken = token == null ? "" : token;
    }

    public String getContentToken() {
        return contentToken;
    }

    public void setContentFlag(int flag) {
        contentFlag = flag;
    }

    public int getContentFlag() {
        return contentFlag;
    }

    public void setContentTypeId(int typeId) {
        contentTypeId = typeId;
    }

    public int getContentTypeId() {
        return contentTypeId;
    }

    // ---- chat ----

    /** The conversation on screen, whose new messages need no notification. */
    public static String activeConversationId = null;

    private final TypedEventBus<BaseSocketEvent> socketEventBus = new TypedEventBus<>();
    private ChatSocketManager chatSocketManager;

    /** What the chat socket hears: messages, typing, pins. */
    public TypedEventBus<BaseSocketEvent> getSocketEventBus() {
        return socketEventBus;
    }

    public synchronized ChatSocketManager getChatSocketManager() {
        if (chatSocketManager == null) {
            chatSocketManager = new ChatSocketManager(appComponent.dataManager(), socketEventBus);
        }
        return chatSocketManager;
    }

    // ---- the Agora live class room ----

    /** The live class in progress on this device, or -1. */
    private int liveSessionId = -1;

    public int getLiveSessionId() {
        return liveSessionId;
    }

    public void setLiveSessionId(int liveSessionId) {
        this.liveSessionId = liveSessionId;
    }
}
