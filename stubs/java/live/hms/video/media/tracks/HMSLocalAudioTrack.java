// Stand-in for the 100ms live video SDK (live.hms.video), which no registry serves: only the members the app calls; rooms live in this process (HMSSDK).
package live.hms.video.media.tracks;

/** The joined user's mic. */
public class HMSLocalAudioTrack extends HMSAudioTrack {
    public HMSLocalAudioTrack(String trackId) {
        super(trackId);
    }

    public void setMute(boolean mute) {
        changeMute(mute);
    }
}
