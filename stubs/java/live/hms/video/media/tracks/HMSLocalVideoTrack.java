// Stand-in for the 100ms live video SDK (live.hms.video), which no registry serves: only the members the app calls; rooms live in this process (HMSSDK).
package live.hms.video.media.tracks;

import live.hms.video.media.settings.HMSVideoTrackSettings;
import live.hms.video.media.settings.HMSVideoTrackSettings.CameraFacing;
import live.hms.video.sdk.HMSActionResultListener;

/** The joined user's camera. */
public class HMSLocalVideoTrack extends HMSVideoTrack {
    private HMSVideoTrackSettings settings;

    public HMSLocalVideoTrack(String trackId, HMSVideoTrackSettings settings) {
        super(trackId, "regular");
        this.settings = settings;
    }

    public HMSVideoTrackSettings getSettings() {
        return settings;
    }

    public void setMute(boolean mute) {
        changeMute(mute);
    }

    /** Turns to the other camera. */
    public void switchCamera(HMSActionResultListener listener) {
        CameraFacing other = settings.getCameraFacing() == CameraFacing.FRONT ? CameraFacing.BACK : CameraFacing.FRONT;
        settings = new HMSVideoTrackSettings(other, settings.getDisableAutoResize());
        listener.onSuccess();
    }
}
