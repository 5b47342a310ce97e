// Stand-in for the 100ms live video SDK (live.hms.video), which no registry serves: only the members the app calls; rooms live in this process (HMSSDK).
package live.hms.video.sdk.models;

import java.util.List;

public class HMSHLSStreamingState {
    private final boolean running;
    private final List<HMSHLSVariant> variants;

    public HMSHLSStreamingState(boolean running, List<HMSHLSVariant> variants) {
        this.running = running;
        this.variants = variants;
    }

    public boolean getRunning() {
        return running;
    }

    public List<HMSHLSVariant> getVariants() {
        return variants;
    }
}
