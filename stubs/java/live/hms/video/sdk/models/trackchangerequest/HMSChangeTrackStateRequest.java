// Stand-in for the 100ms live video SDK (live.hms.video), which no registry serves: only the members the app calls; rooms live in this process (HMSSDK).
package live.hms.video.sdk.models.trackchangerequest;

import live.hms.video.media.tracks.HMSTrack;
import live.hms.video.sdk.models.HMSPeer;

/** Another peer asks this one to mute or unmute a track. */
public class HMSChangeTrackStateRequest {
    private final HMSTrack track;
    private final HMSPeer requestedBy;
    private final boolean mute;

    public HMSChangeTrackStateRequest(HMSTrack track, HMSPeer requestedBy, boolean mute) {
        this.track = track;
        this.requestedBy = requestedBy;
        this.mute = mute;
    }

    public HMSTrack getTrack() {
        return track;
    }

    public HMSPeer getRequestedBy() {
        return requestedBy;
    }

    public boolean getMute() {
        return mute;
    }
}
