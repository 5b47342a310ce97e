// Stand-in for the Truecaller SDK, which is not served: only the members the app calls.
package com.truecaller.android.sdk;

/** Receives the outcome of {@link TruecallerSDK#getUserProfile}. */
public interface ITrueCallback {
    void onSuccessProfileShared(TrueProfile trueProfile);

    void onFailureProfileShared(TrueError trueError);

    void onVerificationRequired(TrueError trueError);
}
