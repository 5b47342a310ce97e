// Stand-in for the 100ms live video SDK (live.hms.video), which no registry serves: only the members the app calls; rooms live in this process (HMSSDK).
package live.hms.video.media.tracks;

public class HMSAudioTrack extends HMSTrack {
    public HMSAudioTrack(String trackId) {
        super(trackId, "regular");
    }
}
