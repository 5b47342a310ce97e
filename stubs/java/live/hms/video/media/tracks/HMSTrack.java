// Stand-in for the 100ms live video SDK (live.hms.video), which no registry serves: only the members the app calls; rooms live in this process (HMSSDK).
package live.hms.video.media.tracks;

/** A peer's audio or video track; a local track's mute reaches the room through its owner. */
public abstract class HMSTrack {
    private final String trackId;
    private final String source;
    boolean mute;
    Runnable onMuteChanged;

    protected HMSTrack(String trackId, String source) {
        this.trackId = trackId;
        this.source = source;
    }

    public String getTrackId() {
        return trackId;
    }

    /** "regular" for camera and mic, "screen" for a shared screen. */
    public String getSource() {
        return source;
    }

    public boolean isMute() {
        return mute;
    }

    /** Called by the room when a track's mute state changes; not part of the app's calls. */
    public void bindMuteChange(Runnable onChanged) {
        onMuteChanged = onChanged;
    }

    void changeMute(boolean value) {
        if (mute == value) return;
        mute = value;
        if (onMuteChanged != null) onMuteChanged.run();
    }

    public void mirrorMute(boolean value) {
        mute = value;
    }
}
