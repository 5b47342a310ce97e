// Stand-in for the WebEngage SDK, which is not served: only the members the app calls.
package com.webengage.sdk.android;

import java.util.Map;

/**
 * Keeps the user and the push registration id in memory. There are no WebEngage servers for this
 * device, so nothing is sent and no WebEngage push is shown.
 */
public class WebEngage {
    private static final WebEngage INSTANCE = new WebEngage();

    private final User user = new User();
    volatile String registrationId;

    private WebEngage() {
    }

    public static WebEngage get() {
        return INSTANCE;
    }

    public User user() {
        return user;
    }

    /** Does nothing: no WebEngage campaign exists on this device to show. */
    public void receive(Map<String, String> data) {
    }

    public void setRegistrationID(String registrationId) {
        this.registrationId = registrationId;
    }
}
