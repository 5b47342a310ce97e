// Stand-in for the 100ms live video SDK (live.hms.video), which no registry serves: only the members the app calls; rooms live in this process (HMSSDK).
package live.hms.video.media.settings;

/** What a peer publishes: audio always, video only when video settings are given. */
public class HMSTrackSettings {
    /** Whether a track starts muted when the room is joined. */
    public enum InitState { UNMUTED, MUTED }

    private final HMSAudioTrackSettings audio;
    private final HMSVideoTrackSettings video;

    HMSTrackSettings(HMSAudioTrackSettings audio, HMSVideoTrackSettings video) {
        this.audio = audio;
        this.video = video;
    }

    public HMSAudioTrackSettings getAudioSettings() {
        return audio;
    }

    public HMSVideoTrackSettings getVideoSettings() {
        return video;
    }

    public static class Builder {
        private HMSAudioTrackSettings audio = new HMSAudioTrackSettings.Builder().build();
        private HMSVideoTrackSettings video;

        public Builder audio(HMSAudioTrackSettings settings) {
            audio = settings;
            return this;
        }

        public Builder video(HMSVideoTrackSettings settings) {
            video = settings;
            return this;
        }

        public HMSTrackSettings build() {
            return new HMSTrackSettings(audio, video);
        }
    }
}
