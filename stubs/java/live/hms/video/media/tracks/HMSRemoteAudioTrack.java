// Stand-in for the 100ms live video SDK (live.hms.video), which no registry serves: only the members the app calls; rooms live in this process (HMSSDK).
package live.hms.video.media.tracks;

/** Another peer's mic, with the playback volume this device gives it. */
public class HMSRemoteAudioTrack extends HMSAudioTrack {
    private double volume = 1.0;

    public HMSRemoteAudioTrack(String trackId) {
        super(trackId);
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }

    public double getVolume() {
        return volume;
    }
}
