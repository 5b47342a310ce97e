// Stand-in for the Intercom SDK, which is not served: only the members the app calls.
package io.intercom.android.sdk;

import io.intercom.android.sdk.identity.Registration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the registered user and its attributes in memory. There are no Intercom servers for this
 * device, so the messenger and composer never open.
 */
public class Intercom {
    private static final Intercom CLIENT = new Intercom();

    Registration registration;
    final Map<String, Object> attributes = new LinkedHashMap<>();
    final Map<String, Object> customAttributes = new LinkedHashMap<>();

    private Intercom() {
    }

    public static Intercom client() {
        return CLIENT;
    }

    /** Switches to this user; attributes kept for an earlier user are dropped. */
    public synchronized void registerIdentifiedUser(Registration registration) {
        String previous = this.registration == null ? null : this.registration.getUserId();
        String next = registration == null ? null : registration.getUserId();
        if (previous != null && !previous.equals(next)) {
            attributes.clear();
            customAttributes.clear();
        }
        this.registration = registration;
    }

    /** Merges the given attributes into the ones kept for the current user. */
    public synchronized void updateUser(UserAttributes userAttributes) {
        if (userAttributes == null) {
            return;
        }
        attributes.putAll(userAttributes.standard);
        customAttributes.putAll(userAttributes.custom);
    }

    /** Does nothing: no messenger is available on this device. */
    public void displayMessenger() {
    }

    /** Does nothing: no messenger is available on this device. */
    public void displayMessageComposer(String initialMessage) {
    }

    /** Forgets the user and its attributes. */
    public synchronized void logout() {
        registration = null;
        attributes.clear();
        customAttributes.clear();
    }
}
