// Stand-in for the Freshchat SDK, which is not served: only the members the app calls.
package com.freshchat.consumer.sdk;

/** How Freshchat notifications would look; kept as given. */
public class FreshchatNotificationConfig {
    boolean notificationSoundEnabled;
    int smallIcon;
    int largeIcon;
    int priority;

    public FreshchatNotificationConfig() {
    }

    public FreshchatNotificationConfig setNotificationSoundEnabled(boolean enabled) {
        this.notificationSoundEnabled = enabled;
        return this;
    }

    public FreshchatNotificationConfig setSmallIcon(int drawableRes) {
        this.smallIcon = drawableRes;
        return this;
    }

    public FreshchatNotificationConfig setLargeIcon(int drawableRes) {
        this.largeIcon = drawableRes;
        return this;
    }

    public FreshchatNotificationConfig setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
