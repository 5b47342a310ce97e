// Stand-in for the Intercom SDK, which is not served: only the members the app calls.
package io.intercom.android.sdk.identity;

/** Identifies a registered user by the app's own user id. */
public class Registration {
    private String userId;

    public static Registration create() {
        return new Registration();
    }

    public Registration withUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getUserId() {
        return userId;
    }
}
