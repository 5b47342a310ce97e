// Stand-in for the 100ms live video SDK (live.hms.video), which no registry serves: only the members the app calls; rooms live in this process (HMSSDK).
package live.hms.video.sdk.models;

import live.hms.video.media.tracks.HMSAudioTrack;
import live.hms.video.media.tracks.HMSVideoTrack;

/** A peer in a room as one participant sees it. */
public class HMSPeer {
    private final String peerID;
    private final String name;
    private final String customerUserID;
    private final boolean isLocal;
    HMSRole hmsRole;
    String metadata;

    public HMSPeer(String peerID, String name, String customerUserID, HMSRole hmsRole, String metadata, boolean isLocal) {
        this.peerID = peerID;
        this.name = name;
        this.customerUserID = customerUserID;
        this.hmsRole = hmsRole;
        this.metadata = metadata;
        this.isLocal = isLocal;
    }

    public String getPeerID() {
        return peerID;
    }

    public String getName() {
        return name;
    }

    public String getCustomerUserID() {
        return customerUserID;
    }

    public HMSRole getHmsRole() {
        return hmsRole;
    }

    public String getMetadata() {
        return metadata;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public HMSAudioTrack getAudioTrack() {
        return null;
    }

    public HMSVideoTrack getVideoTrack() {
        return null;
    }

    /** Set by the room on a role or metadata change. */
    public void update(HMSRole role, String metadata) {
        this.hmsRole = role;
        this.metadata = metadata;
    }
}
