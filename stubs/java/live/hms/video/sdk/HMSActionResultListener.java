// Stand-in for the 100ms live video SDK (live.hms.video), which no registry serves: only the members the app calls; rooms live in this process (HMSSDK).
package live.hms.video.sdk;

import live.hms.video.error.HMSException;

public interface HMSActionResultListener {
    void onSuccess();

    void onError(HMSException error);
}
