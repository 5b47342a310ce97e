// Stand-in for the CleverTap SDK, which is not served: only the members the app calls.
package com.clevertap.android.sdk;

import android.os.Handler;
import android.os.Looper;

/** Small helpers the app borrows from the SDK. */
public final class Utils {
    private Utils() {
    }

    /** Runs the task now when on the main thread, else posts it to the main thread. */
    public static void runOnUiThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }
}
