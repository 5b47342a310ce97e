// Stand-in for the 100ms live video SDK (live.hms.video), which no registry serves: only the members the app calls; rooms live in this process (HMSSDK).
package live.hms.video.sdk.models;

/** A page the room's HLS stream is made from. */
public class HMSHLSMeetingURLVariant {
    private final String meetingUrl;

    public HMSHLSMeetingURLVariant(String meetingUrl) {
        this.meetingUrl = meetingUrl;
    }

    public String getMeetingUrl() {
        return meetingUrl;
    }
}
