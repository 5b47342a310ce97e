// Stand-in for the 100ms live video SDK (live.hms.video), which no registry serves: only the members the app calls; rooms live in this process (HMSSDK).
package live.hms.video.sdk.models;

import live.hms.video.media.tracks.HMSRemoteAudioTrack;
import live.hms.video.media.tracks.HMSVideoTrack;

/** Another participant, with the tracks it publishes. */
public class HMSRemotePeer extends HMSPeer {
    private final HMSRemoteAudioTrack audioTrack;
    private final HMSVideoTrack videoTrack;

    public HMSRemotePeer(String peerID, String name, String customerUserID, HMSRole role, String metadata,
                         HMSRemoteAudioTrack audioTrack, HMSVideoTrack videoTrack) {
        super(peerID, name, customerUserID, role, metadata, false);
        this.audioTrack = audioTrack;
        this.videoTrack = videoTrack;
    }

    @Override
    public HMSRemoteAudioTrack getAudioTrack() {
        return audioTrack;
    }

    @Override
    public HMSVideoTrack getVideoTrack() {
        return videoTrack;
    }
}
