// Stand-in for the Freshchat SDK, which is not served: only the members the app calls.
package com.freshchat.consumer.sdk;

import android.content.Context;
import com.freshchat.consumer.sdk.exception.MethodNotAllowedException;
import com.google.firebase.messaging.RemoteMessage;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the config, user, user properties, notification config and push token in memory. There
 * are no Freshchat servers for this device, so nothing is sent and no chat push is shown.
 */
public class Freshchat {
    /** The data key and value that mark a push as Freshchat's. */
    static final String MARKER_KEY = "source";
    static final String MARKER_VALUE = "freshchat_user";

    private static Freshchat instance;

    FreshchatConfig config;
    FreshchatUser user = new FreshchatUser();
    final Map<String, String> userProperties = new LinkedHashMap<>();
    FreshchatNotificationConfig notificationConfig;
    String pushToken;

    private Freshchat() {
    }

    /** One instance per process, whatever context is passed. */
    public static synchronized Freshchat getInstance(Context context) {
        if (instance == null) {
            instance = new Freshchat();
        }
        return instance;
    }

    public synchronized void init(FreshchatConfig config) {
        this.config = config;
    }

    /** A copy of the current user, to change and hand back through {@link #setUser}. */
    public synchronized FreshchatUser getUser() {
        return new FreshchatUser(user);
    }

    /** @throws MethodNotAllowedException when {@link #init} has not been called yet. */
    public synchronized void setUser(FreshchatUser user) throws MethodNotAllowedException {
        requireInit("setUser");
        this.user = new FreshchatUser(user);
    }

    /**
     * Merges the properties into the ones kept for the user.
     *
     * @throws MethodNotAllowedException when {@link #init} has not been called yet.
     */
    public synchronized void setUserProperties(Map<String, String> properties) throws MethodNotAllowedException {
        requireInit("setUserProperties");
        if (properties != null) {
            userProperties.putAll(properties);
        }
    }

    public synchronized void setNotificationConfig(FreshchatNotificationConfig notificationConfig) {
        this.notificationConfig = notificationConfig;
    }

    public synchronized void setPushRegistrationToken(String token) {
        this.pushToken = token;
    }

    /** Forgets the user and its properties; the config stays. */
    public static void resetUser(Context context) {
        Freshchat freshchat = getInstance(context);
        synchronized (freshchat) {
            freshchat.user = new FreshchatUser();
            freshchat.userProperties.clear();
        }
    }

    /** True only when the message data carries "source" = "freshchat_user". */
    public static boolean isFreshchatNotification(RemoteMessage message) {
        if (message == null) {
            return false;
        }
        Map<String, String> data = message.getData();
        return data != null && MARKER_VALUE.equals(data.get(MARKER_KEY));
    }

    /** Does nothing: no Freshchat conversation exists on this device to show. */
    public static void handleFcmMessage(Context context, RemoteMessage message) {
    }

    private void requireInit(String method) throws MethodNotAllowedException {
        if (config == null) {
            throw new MethodNotAllowedException(method + " needs Freshchat.init(config) first");
        }
    }
}
