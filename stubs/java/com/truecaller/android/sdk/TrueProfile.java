// Stand-in for the Truecaller SDK, which is not served: only the members the app calls.
package com.truecaller.android.sdk;

/**
 * The profile Truecaller shares on success. The app reads only the phone number; this stand-in
 * never produces a profile, since no Truecaller account exists on this device.
 */
public class TrueProfile {
    public String phoneNumber;

    public TrueProfile() {
    }
}
