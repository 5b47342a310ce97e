// Stand-in for the 100ms live video SDK (live.hms.video), which no registry serves: only the members the app calls; rooms live in this process (HMSSDK).
package live.hms.video.sdk.models;

/** One running HLS stream of the room: where players fetch it. */
public class HMSHLSVariant {
    private final String hlsStreamUrl;
    private final String meetingUrl;

    public HMSHLSVariant(String hlsStreamUrl, String meetingUrl) {
        this.hlsStreamUrl = hlsStreamUrl;
        this.meetingUrl = meetingUrl;
    }

    public String getHlsStreamUrl() {
        return hlsStreamUrl;
    }

    public String getMeetingUrl() {
        return meetingUrl;
    }
}
