// Stand-in for the CleverTap SDK, which is not served: only the members the app calls.
package com.clevertap.android.sdk;

import android.content.Context;
import android.os.Bundle;

/** The CleverTap entry point. There is no CleverTap account for this device. */
public class CleverTapAPI {
    private CleverTapAPI() {
    }

    /** Does nothing: no CleverTap campaign exists on this device to show. */
    public static void createNotification(Context context, Bundle extras) {
    }
}
