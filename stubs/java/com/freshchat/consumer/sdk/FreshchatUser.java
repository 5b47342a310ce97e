// Stand-in for the Freshchat SDK, which is not served: only the members the app calls.
package com.freshchat.consumer.sdk;

/** The chat user's details, kept as given. */
public class FreshchatUser {
    String firstName;
    String email;
    String phoneCountryCode;
    String phone;

    FreshchatUser() {
    }

    FreshchatUser(FreshchatUser other) {
        firstName = other.firstName;
        email = other.email;
        phoneCountryCode = other.phoneCountryCode;
        phone = other.phone;
    }

    public FreshchatUser setFirstName(String firstName) {
        this.firstName = firstName;
        return this;
    }

    public FreshchatUser setEmail(String email) {
        this.email = email;
        return this;
    }

    public FreshchatUser setPhone(String countryCode, String phone) {
        this.phoneCountryCode = countryCode;
        this.phone = phone;
        return this;
    }
}
