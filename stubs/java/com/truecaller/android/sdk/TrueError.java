// Stand-in for the Truecaller SDK, which is not served: only the members the app calls.
package com.truecaller.android.sdk;

/** Why a profile request failed; the app reads only the numeric type. */
public class TrueError {
    private final int errorType;

    public TrueError(int errorType) {
        this.errorType = errorType;
    }

    public int getErrorType() {
        return errorType;
    }
}
