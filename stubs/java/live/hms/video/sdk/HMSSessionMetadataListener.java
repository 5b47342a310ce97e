// Stand-in for the 100ms live video SDK (live.hms.video), which no registry serves: only the members the app calls; rooms live in this process (HMSSDK).
package live.hms.video.sdk;

import live.hms.video.error.HMSException;

/** Receives the room's session metadata text (null when none was set). */
public interface HMSSessionMetadataListener {
    void onSuccess(String sessionMetadata);

    void onError(HMSException error);
}
