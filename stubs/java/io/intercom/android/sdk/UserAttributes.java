// Stand-in for the Intercom SDK, which is not served: only the members the app calls.
package io.intercom.android.sdk;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Attributes of the current user: the standard ones and the app's custom ones. */
public class UserAttributes {
    final Map<String, Object> standard;
    final Map<String, Object> custom;

    private UserAttributes(Builder builder) {
        standard = Collections.unmodifiableMap(new LinkedHashMap<>(builder.standard));
        custom = Collections.unmodifiableMap(new LinkedHashMap<>(builder.custom));
    }

    public static class Builder {
        private final Map<String, Object> standard = new LinkedHashMap<>();
        private final Map<String, Object> custom = new LinkedHashMap<>();

        public Builder withUserId(String userId) {
            standard.put("user_id", userId);
            return this;
        }

        public Builder withEmail(String email) {
            standard.put("email", email);
            return this;
        }

        public Builder withName(String name) {
            standard.put("name", name);
            return this;
        }

        public Builder withPhone(String phone) {
            standard.put("phone", phone);
            return this;
        }

        /** Adds to the custom attributes; a later value for the same key wins. */
        public Builder withCustomAttributes(Map<String, ?> attributes) {
            if (attributes != null) {
                custom.putAll(attributes);
            }
            return this;
        }

        public UserAttributes build() {
            return new UserAttributes(this);
        }
    }
}
