// Stand-in for the 100ms live video SDK (live.hms.video), which no registry serves: only the members the app calls; rooms live in this process (HMSSDK).
package live.hms.video.error;

/** Which part of the room ("room_service", "hls", "beam"...) refused which action ("END_ROOM", "HLS_URL"...). */
public class HMSProtocolError {
    private final String owner;
    private final String action;

    public HMSProtocolError(String owner, String action) {
        this.owner = owner;
        this.action = action;
    }

    public String getOwner() {
        return owner;
    }

    public String getAction() {
        return action;
    }
}
