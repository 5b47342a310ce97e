// Stand-in for the WebEngage SDK, which is not served: only the members the app calls.
package com.webengage.sdk.android;

/** Standard profile fields of the logged-in user. */
public class UserProfile {
    final String firstName;
    final String email;
    final String phoneNumber;

    private UserProfile(Builder builder) {
        firstName = builder.firstName;
        email = builder.email;
        phoneNumber = builder.phoneNumber;
    }

    public static class Builder {
        private String firstName;
        private String email;
        private String phoneNumber;

        public Builder() {
        }

        public Builder setFirstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        public Builder setEmail(String email) {
            this.email = email;
            return this;
        }

        public Builder setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

        public UserProfile build() {
            return new UserProfile(this);
        }
    }
}
