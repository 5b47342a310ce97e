// Stand-in for the 100ms live video SDK (live.hms.video), which no registry serves: only the members the app calls; rooms live in this process (HMSSDK).
package live.hms.video.sdk;

import live.hms.video.error.HMSException;
import live.hms.video.media.tracks.HMSTrack;
import live.hms.video.sdk.models.HMSMessage;
import live.hms.video.sdk.models.HMSPeer;
import live.hms.video.sdk.models.HMSRemovedFromRoom;
import live.hms.video.sdk.models.HMSRoleChangeRequest;
import live.hms.video.sdk.models.HMSRoom;
import live.hms.video.sdk.models.enums.HMSPeerUpdate;
import live.hms.video.sdk.models.enums.HMSRoomUpdate;
import live.hms.video.sdk.models.enums.HMSTrackUpdate;
import live.hms.video.sdk.models.trackchangerequest.HMSChangeTrackStateRequest;

/** What a joined peer hears from its room. */
public interface HMSUpdateListener {
    void onJoin(HMSRoom room);

    void onPeerUpdate(HMSPeerUpdate type, HMSPeer peer);

    void onRoomUpdate(HMSRoomUpdate type, HMSRoom hmsRoom);

    void onTrackUpdate(HMSTrackUpdate type, HMSTrack track, HMSPeer peer);

    void onMessageReceived(HMSMessage message);

    void onRoleChangeRequest(HMSRoleChangeRequest request);

    void onError(HMSException error);

    default void onChangeTrackStateRequest(HMSChangeTrackStateRequest details) {
    }

    default void onRemovedFromRoom(HMSRemovedFromRoom notification) {
    }

    default void onReconnecting(HMSException error) {
    }

    default void onReconnected() {
    }
}
