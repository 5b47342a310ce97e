// Stand-in for the 100ms live video SDK (live.hms.video), which no registry serves: only the members the app calls; rooms live in this process (HMSSDK).
package live.hms.video.sdk.models;

import java.util.List;

/** A room as one participant sees it at one moment. */
public class HMSRoom {
    private final String roomId;
    private final String name;
    private final List<HMSPeer> peerList;
    private final HMSHLSStreamingState hlsStreamingState;

    public HMSRoom(String roomId, String name, List<HMSPeer> peerList, HMSHLSStreamingState hlsStreamingState) {
        this.roomId = roomId;
        this.name = name;
        this.peerList = peerList;
        this.hlsStreamingState = hlsStreamingState;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getName() {
        return name;
    }

    public List<HMSPeer> getPeerList() {
        return peerList;
    }

    public HMSHLSStreamingState getHlsStreamingState() {
        return hlsStreamingState;
    }
}
