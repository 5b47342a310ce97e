// Stand-in for the 100ms live video SDK (live.hms.video), which no registry serves: only the members the app calls; rooms live in this process (HMSSDK).
package live.hms.video.sdk.models;

public class HMSHlsRecordingConfig {
    private final boolean singleFilePerLayer;
    private final boolean videoOnDemand;

    public HMSHlsRecordingConfig(boolean singleFilePerLayer, boolean videoOnDemand) {
        this.singleFilePerLayer = singleFilePerLayer;
        this.videoOnDemand = videoOnDemand;
    }

    public boolean getSingleFilePerLayer() {
        return singleFilePerLayer;
    }

    public boolean getVideoOnDemand() {
        return videoOnDemand;
    }
}
