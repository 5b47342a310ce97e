// Stand-in for the Survicate SDK, which is not served: only the members the app calls.
package com.survicate.surveys.traits;

/** One key/value fact about the user, used to target surveys. */
public class UserTrait {
    public final String key;
    public final String value;

    public UserTrait(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /** The user's id, under the key "user_id". */
    public static class UserId extends UserTrait {
        public UserId(String value) {
            super("user_id", value);
        }
    }
}
