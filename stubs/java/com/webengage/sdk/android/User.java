// Stand-in for the WebEngage SDK, which is not served: only the members the app calls.
package com.webengage.sdk.android;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/** The current WebEngage user, kept in memory: its id, profile and attributes. */
public class User {
    String userId;
    UserProfile profile;
    final Map<String, Object> attributes = new LinkedHashMap<>();

    User() {
    }

    /** Switches to this user; the profile and attributes of an earlier user are dropped. */
    public synchronized void login(String userId) {
        if (this.userId != null && !this.userId.equals(userId)) {
            profile = null;
            attributes.clear();
        }
        this.userId = userId;
    }

    /** Back to an anonymous user with no profile or attributes. */
    public synchronized void logout() {
        userId = null;
        profile = null;
        attributes.clear();
    }

    public synchronized void setUserProfile(UserProfile profile) {
        this.profile = profile;
    }

    public synchronized void setAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public synchronized void setAttribute(String key, Boolean value) {
        attributes.put(key, value);
    }

    public synchronized void setAttribute(String key, Number value) {
        attributes.put(key, value);
    }

    public synchronized void setAttribute(String key, Date value) {
        attributes.put(key, value);
    }
}
