// Stand-in for the 100ms live video SDK (live.hms.video), which no registry serves: only the members the app calls; rooms live in this process (HMSSDK).
package live.hms.video.sdk.models;

/** Why this peer is out of its room: removed, or the room ended. */
public class HMSRemovedFromRoom {
    private final String reason;
    private final HMSPeer peerWhoRemoved;
    private final boolean roomWasEnded;

    public HMSRemovedFromRoom(String reason, HMSPeer peerWhoRemoved, boolean roomWasEnded) {
        this.reason = reason;
        this.peerWhoRemoved = peerWhoRemoved;
        this.roomWasEnded = roomWasEnded;
    }

    public String getReason() {
        return reason;
    }

    public HMSPeer getPeerWhoRemoved() {
        return peerWhoRemoved;
    }

    public boolean getRoomWasEnded() {
        return roomWasEnded;
    }
}
