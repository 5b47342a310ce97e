// Stand-in for the Survicate SDK, which is not served: only the members the app calls.
package com.survicate.surveys;

import com.survicate.surveys.traits.UserTrait;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the user traits in memory. There is no Survicate workspace for this device, so entering a
 * screen or invoking an event never shows a survey.
 */
public final class Survicate {
    static final Map<String, String> traits = new LinkedHashMap<>();

    private Survicate() {
    }

    /** Sets each trait; a later value for the same key wins. */
    public static void setUserTraits(List<? extends UserTrait> userTraits) {
        if (userTraits == null) {
            return;
        }
        synchronized (traits) {
            for (UserTrait trait : userTraits) {
                if (trait != null) {
                    traits.put(trait.key, trait.value);
                }
            }
        }
    }

    /** Does nothing: no survey is targeted at this event. */
    public static void invokeEvent(String eventName) {
    }

    /** Does nothing: no survey is targeted at this screen. */
    public static void enterScreen(String screenName) {
    }

    /** Forgets the user's traits, as at logout. */
    public static void reset() {
        synchronized (traits) {
            traits.clear();
        }
    }
}
