// Stand-in for the 100ms live video SDK (live.hms.video), which no registry serves: only the members the app calls; rooms live in this process (HMSSDK).
package live.hms.video.media.settings;

public class HMSAudioTrackSettings {
    private final boolean useHardwareAcousticEchoCanceler;

    HMSAudioTrackSettings(boolean useHardwareAcousticEchoCanceler) {
        this.useHardwareAcousticEchoCanceler = useHardwareAcousticEchoCanceler;
    }

    public boolean getUseHardwareAcousticEchoCanceler() {
        return useHardwareAcousticEchoCanceler;
    }

    public static class Builder {
        private boolean echoCanceler = true;

        public Builder setUseHardwareAcousticEchoCanceler(boolean use) {
            echoCanceler = use;
            return this;
        }

        public HMSAudioTrackSettings build() {
            return new HMSAudioTrackSettings(echoCanceler);
        }
    }
}
