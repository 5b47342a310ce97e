// Stand-in for the Truecaller SDK, which is not served: only the members the app calls.
package com.truecaller.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Answers as a device with no Truecaller app or account: never usable, every profile request
 * fails, and no activity result belongs to it.
 */
public class TruecallerSDK {
    /**
     * The error type reported when a profile is asked for. LoginLandingActivity shows no message
     * for types 2, 13 and 14; 2 is used here to mean "no Truecaller app or account on this
     * device", so the app falls back to its own login silently.
     */
    static final int ERROR_TYPE_NOT_AVAILABLE = 2;

    private static TruecallerSDK instance;

    private final TruecallerSdkScope scope;

    private TruecallerSDK(TruecallerSdkScope scope) {
        this.scope = scope;
    }

    /** Keeps the scope; a later init replaces it. */
    public static synchronized void init(TruecallerSdkScope scope) {
        instance = new TruecallerSDK(scope);
    }

    /** @throws IllegalStateException when init was not called (or clear was called since). */
    public static synchronized TruecallerSDK getInstance() {
        if (instance == null) {
            throw new IllegalStateException("TruecallerSDK.init(scope) must be called first");
        }
        return instance;
    }

    /** Drops the scope and its callback. */
    public static synchronized void clear() {
        instance = null;
    }

    /** Always false: there is no Truecaller app on this device. */
    public boolean isUsable() {
        return false;
    }

    /**
     * Reports failure (error type {@link #ERROR_TYPE_NOT_AVAILABLE}) to the scope's callback, on
     * the main thread after this call returns, as an answer coming back from another app would.
     */
    public void getUserProfile(Activity activity) {
        final ITrueCallback callback = scope.callback;
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(
                () -> callback.onFailureProfileShared(new TrueError(ERROR_TYPE_NOT_AVAILABLE)));
    }

    /** Always false: no result is ever Truecaller's, since it never starts an activity. */
    public boolean onActivityResultObtained(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
