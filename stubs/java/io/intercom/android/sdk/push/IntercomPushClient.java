// Stand-in for the Intercom SDK, which is not served: only the members the app calls.
package io.intercom.android.sdk.push;

import android.app.Application;
import android.content.Context;
import java.util.Map;

/** Recognises Intercom pushes by their marker; keeps the last push token it was given. */
public class IntercomPushClient {
    /** The data key and value that mark a push as Intercom's. */
    static final String MARKER_KEY = "receiver";
    static final String MARKER_VALUE = "intercom_sdk";

    static volatile String lastToken;

    public IntercomPushClient() {
    }

    /** Keeps the token in memory; there is no Intercom server to send it to. */
    public void sendTokenToIntercom(Context context, String token) {
        lastToken = token;
    }

    /** True only when the data carries "receiver" = "intercom_sdk". */
    public boolean isIntercomPush(Map<String, String> data) {
        return data != null && MARKER_VALUE.equals(data.get(MARKER_KEY));
    }

    /** Does nothing: no Intercom conversation exists on this device to show. */
    public void handlePush(Application application, Map<String, String> data) {
    }
}
