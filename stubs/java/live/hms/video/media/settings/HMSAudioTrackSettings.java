// Stand-in for the 100ms live video SDK (live.hms.video), which no registry serves: only the members the app calls; rooms live in this process (HMSSDK).
package live.hms.video.media.settings;

public class HMSAudioTrackSettings {
    private final boolean useHardwareAcousticEchoCanceler;
    private final HMSTrackSettings.InitState initialState;

    HMSAudioTrackSettings(boolean useHardwareAcousticEchoCanceler, HMSTrackSettings.InitState initialState) {
        this.useHardwareAcousticEchoCanceler = useHardwareAcousticEchoCanceler;
        this.initialState = initialState;
    }

    public HMSTrackSettings.InitState getInitialState() {
        return initialState;
    }

    public boolean getUseHardwareAcousticEchoCanceler() {
        return useHardwareAcousticEchoCanceler;
    }

    public static class Builder {
        private boolean echoCanceler = true;
        private HMSTrackSettings.InitState initialState = HMSTrackSettings.InitState.UNMUTED;

        public Builder initialState(HMSTrackSettings.InitState state) {
            initialState = state;
            return this;
        }

        public Builder setUseHardwareAcousticEchoCanceler(boolean use) {
            echoCanceler = use;
            return this;
        }

        public HMSAudioTrackSettings build() {
            return new HMSAudioTrackSettings(echoCanceler, initialState);
        }
    }
}
