// Stand-in for the 100ms live video SDK (live.hms.video), which no registry serves: only the members the app calls; rooms live in this process (HMSSDK).
package live.hms.video.sdk.models;

import live.hms.video.media.tracks.HMSLocalAudioTrack;
import live.hms.video.media.tracks.HMSLocalVideoTrack;

/** The joined user, with its own mic and camera. */
public class HMSLocalPeer extends HMSPeer {
    private final HMSLocalAudioTrack audioTrack;
    private final HMSLocalVideoTrack videoTrack;

    public HMSLocalPeer(String peerID, String name, String customerUserID, HMSRole role, String metadata,
                        HMSLocalAudioTrack audioTrack, HMSLocalVideoTrack videoTrack) {
        super(peerID, name, customerUserID, role, metadata, true);
        this.audioTrack = audioTrack;
        this.videoTrack = videoTrack;
    }

    @Override
    public HMSLocalAudioTrack getAudioTrack() {
        return audioTrack;
    }

    @Override
    public HMSLocalVideoTrack getVideoTrack() {
        return videoTrack;
    }
}
