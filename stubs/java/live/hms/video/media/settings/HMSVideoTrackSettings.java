// Stand-in for the 100ms live video SDK (live.hms.video), which no registry serves: only the members the app calls; rooms live in this process (HMSSDK).
package live.hms.video.media.settings;

public class HMSVideoTrackSettings {
    public enum CameraFacing { FRONT, BACK }

    private final CameraFacing cameraFacing;
    private final boolean disableAutoResize;

    public HMSVideoTrackSettings(CameraFacing cameraFacing, boolean disableAutoResize) {
        this.cameraFacing = cameraFacing;
        this.disableAutoResize = disableAutoResize;
    }

    public CameraFacing getCameraFacing() {
        return cameraFacing;
    }

    public boolean getDisableAutoResize() {
        return disableAutoResize;
    }

    public static class Builder {
        private boolean disableAutoResize;
        private CameraFacing cameraFacing = CameraFacing.FRONT;

        public Builder cameraFacing(CameraFacing facing) {
            cameraFacing = facing;
            return this;
        }

        public Builder disableAutoResize(boolean disable) {
            disableAutoResize = disable;
            return this;
        }

        /** Video starts on the front camera unless another is given. */
        public HMSVideoTrackSettings build() {
            return new HMSVideoTrackSettings(cameraFacing, disableAutoResize);
        }
    }
}
