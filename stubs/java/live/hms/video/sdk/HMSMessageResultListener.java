// Stand-in for the 100ms live video SDK (live.hms.video), which no registry serves: only the members the app calls; rooms live in this process (HMSSDK).
package live.hms.video.sdk;

import live.hms.video.error.HMSException;
import live.hms.video.sdk.models.HMSMessage;

public interface HMSMessageResultListener {
    void onSuccess(HMSMessage hmsMessage);

    void onError(HMSException error);
}
