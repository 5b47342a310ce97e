// Stand-in for the 100ms live video SDK (live.hms.video), which no registry serves: only the members the app calls; rooms live in this process (HMSSDK).
package live.hms.video.sdk;

import android.content.Context;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import live.hms.video.error.HMSException;
import live.hms.video.error.HMSProtocolError;
import live.hms.video.media.settings.HMSTrackSettings;
import live.hms.video.media.tracks.HMSLocalAudioTrack;
import live.hms.video.media.tracks.HMSLocalVideoTrack;
import live.hms.video.media.tracks.HMSRemoteAudioTrack;
import live.hms.video.media.tracks.HMSTrack;
import live.hms.video.media.tracks.HMSVideoTrack;
import live.hms.video.sdk.models.HMSConfig;
import live.hms.video.sdk.models.HMSHLSConfig;
import live.hms.video.sdk.models.HMSHLSStreamingState;
import live.hms.video.sdk.models.HMSHLSVariant;
import live.hms.video.sdk.models.HMSLocalPeer;
import live.hms.video.sdk.models.HMSMessage;
import live.hms.video.sdk.models.HMSPeer;
import live.hms.video.sdk.models.HMSRemotePeer;
import live.hms.video.sdk.models.HMSRemovedFromRoom;
import live.hms.video.sdk.models.HMSRole;
import live.hms.video.sdk.models.HMSRoleChangeRequest;
import live.hms.video.sdk.models.HMSRoom;
import live.hms.video.sdk.models.enums.HMSPeerUpdate;
import live.hms.video.sdk.models.enums.HMSRoomUpdate;
import live.hms.video.sdk.models.enums.HMSTrackUpdate;

/**
 * One participant's connection to a room. Rooms are kept in a static registry by room id, so
 * several app instances in one process meet in the same room. A room token reads
 * "roomId:role:userId" (the backend stand-in issues them); the role names what the peer may do
 * (only "tutor" may end the room). Errors carry the codes 401 (bad token), 403 (not allowed),
 * 404 (no such peer), 409 (already in a room), 410 (room ended), 400 (nothing to act on).
 * Callbacks run on the calling thread.
 */
public class HMSSDK {

    /**
     * Rooms live only in this static map, so peers in other processes or on other devices never
     * meet; the real SDK joins rooms hosted on the 100ms servers.
     */
    private static final Map<String, Room> ROOMS = new HashMap<>();

    private final HMSTrackSettings trackSettings;
    private Room room;
    private HMSUpdateListener listener;
    private HMSLocalPeer localPeer;
    private HMSRemotePeer remoteView;

    HMSSDK(HMSTrackSettings trackSettings) {
        this.trackSettings = trackSettings;
    }

    public static class Builder {
        private HMSTrackSettings trackSettings = new HMSTrackSettings.Builder().build();

        /**
         * The context is ignored in this stub, while the real builder takes it to reach the
         * device's media.
         */
        public Builder(Context context) {
        }

        public Builder setTrackSettings(HMSTrackSettings settings) {
            trackSettings = settings;
            return this;
        }

        public HMSSDK build() {
            return new HMSSDK(trackSettings);
        }
    }

    private static final class Room {
        final String id;
        final Map<String, HMSSDK> members = new LinkedHashMap<>();
        HMSHLSStreamingState hls = new HMSHLSStreamingState(false, new ArrayList<>());
        boolean locked;
        String sessionMetadata;

        Room(String id) {
            this.id = id;
        }
    }

    public void join(HMSConfig config, HMSUpdateListener updateListener) {
        if (room != null) {
            updateListener.onError(new HMSException(409, "ALREADY_JOINED", "Already in room " + room.id,
                    new HMSProtocolError("room_service", "JOIN")));
            return;
        }
        // Only three colon-separated fields are checked here and nothing is verified; the real SDK
        // takes a signed auth token that the 100ms service checks on join.
        String[] token = config.getAuthToken() == null ? new String[0] : config.getAuthToken().split(":");
        if (token.length != 3 || token[0].isEmpty() || token[1].isEmpty()) {
            updateListener.onError(new HMSException(401, "INVALID_TOKEN", "Invalid room token", null));
            return;
        }
        List<HMSSDK> others;
        synchronized (ROOMS) {
            Room target = ROOMS.computeIfAbsent(token[0], Room::new);
            if (target.locked) {
                updateListener.onError(new HMSException(410, "ROOM_ENDED", "The room " + target.id + " has ended",
                        new HMSProtocolError("room_service", "JOIN")));
                return;
            }
            String peerId = UUID.randomUUID().toString();
            HMSRole role = new HMSRole(token[1]);
            HMSLocalAudioTrack audio = new HMSLocalAudioTrack(peerId + "-audio");
            HMSLocalVideoTrack video = trackSettings.getVideoSettings() == null ? null
                    : new HMSLocalVideoTrack(peerId + "-video", trackSettings.getVideoSettings());
            localPeer = new HMSLocalPeer(peerId, config.getUserName(), token[2], role, config.getMetadata(), audio, video);
            remoteView = new HMSRemotePeer(peerId, config.getUserName(), token[2], role, config.getMetadata(),
                    new HMSRemoteAudioTrack(audio.getTrackId()),
                    video == null ? null : new HMSVideoTrack(video.getTrackId(), "regular"));
            if (trackSettings.getAudioSettings().getInitialState() == HMSTrackSettings.InitState.MUTED) {
                audio.mirrorMute(true);
                remoteView.getAudioTrack().mirrorMute(true);
            }
            audio.bindMuteChange(() -> onMuteChanged(audio, remoteView.getAudioTrack()));
            if (video != null) video.bindMuteChange(() -> onMuteChanged(video, remoteView.getVideoTrack()));
            listener = updateListener;
            room = target;
            others = new ArrayList<>(target.members.values());
            target.members.put(peerId, this);
        }
        listener.onJoin(getRoom());
        // The joined peer hears of its own tracks first (the activity shows its camera on them).
        listener.onTrackUpdate(HMSTrackUpdate.TRACK_ADDED, localPeer.getAudioTrack(), localPeer);
        if (localPeer.getVideoTrack() != null)
            listener.onTrackUpdate(HMSTrackUpdate.TRACK_ADDED, localPeer.getVideoTrack(), localPeer);
        for (HMSSDK other : others) {
            other.listener.onPeerUpdate(HMSPeerUpdate.PEER_JOINED, remoteView);
            other.listener.onTrackUpdate(HMSTrackUpdate.TRACK_ADDED, remoteView.getAudioTrack(), remoteView);
            if (remoteView.getVideoTrack() != null)
                other.listener.onTrackUpdate(HMSTrackUpdate.TRACK_ADDED, remoteView.getVideoTrack(), remoteView);
            listener.onTrackUpdate(HMSTrackUpdate.TRACK_ADDED, other.remoteView.getAudioTrack(), other.remoteView);
            if (other.remoteView.getVideoTrack() != null)
                listener.onTrackUpdate(HMSTrackUpdate.TRACK_ADDED, other.remoteView.getVideoTrack(), other.remoteView);
        }
    }

    private void onMuteChanged(HMSTrack local, HMSTrack remote) {
        remote.mirrorMute(local.isMute());
        HMSTrackUpdate type = local.isMute() ? HMSTrackUpdate.TRACK_MUTED : HMSTrackUpdate.TRACK_UNMUTED;
        for (HMSSDK other : others()) other.listener.onTrackUpdate(type, remote, remoteView);
    }

    private List<HMSSDK> others() {
        List<HMSSDK> list = new ArrayList<>();
        if (room == null) return list;
        synchronized (ROOMS) {
            for (HMSSDK member : room.members.values()) if (member != this) list.add(member);
        }
        return list;
    }

    private HMSSDK member(HMSPeer peer) {
        if (room == null || peer == null) return null;
        synchronized (ROOMS) {
            return room.members.get(peer.getPeerID());
        }
    }

    public HMSLocalPeer getLocalPeer() {
        return localPeer;
    }

    /** The room as this peer sees it, or null before joining. */
    public HMSRoom getRoom() {
        if (room == null) return null;
        return new HMSRoom(room.id, room.id, getPeers(), room.hls);
    }

    /** Everyone in the room, this peer first. */
    public List<HMSPeer> getPeers() {
        List<HMSPeer> peers = new ArrayList<>();
        if (localPeer == null) return peers;
        peers.add(localPeer);
        for (HMSSDK other : others()) peers.add(other.remoteView);
        return peers;
    }

    /** The roles a room knows. */
    public List<HMSRole> getRoles() {
        List<HMSRole> roles = new ArrayList<>();
        // Always these four fixed names in this stub; the real SDK returns the roles set up for
        // the room on the server.
        for (String name : new String[]{"tutor", "student", "studenthandraise", "studentwebrtc"}) roles.add(new HMSRole(name));
        return roles;
    }

    public void sendBroadcastMessage(String message, String type, HMSMessageResultListener resultListener) {
        deliver(message, type, others(), resultListener);
    }

    /** Sends a message to one peer of the room only. */
    public void sendDirectMessage(String message, String type, HMSPeer peerTo, HMSMessageResultListener resultListener) {
        HMSSDK target = member(peerTo);
        if (room != null && target == null) {
            resultListener.onError(new HMSException(404, "PEER_NOT_FOUND", "No such peer in the room", null));
            return;
        }
        List<HMSSDK> to = new ArrayList<>();
        if (target != null && target != this) to.add(target);
        deliver(message, type, to, resultListener);
    }

    /** Sends a message to the peers whose role is one of the given roles. */
    public void sendGroupMessage(String message, String type, List<HMSRole> roles, HMSMessageResultListener resultListener) {
        List<HMSSDK> to = new ArrayList<>();
        for (HMSSDK other : others()) {
            for (HMSRole role : roles) {
                if (role.getName().equals(other.localPeer.getHmsRole().getName())) {
                    to.add(other);
                    break;
                }
            }
        }
        deliver(message, type, to, resultListener);
    }

    private void deliver(String message, String type, List<HMSSDK> to, HMSMessageResultListener resultListener) {
        if (room == null) {
            resultListener.onError(new HMSException(400, "NOT_JOINED", "Not in a room", null));
            return;
        }
        HMSMessage sent = new HMSMessage(message, type, remoteView, new Date());
        for (HMSSDK other : to) other.listener.onMessageReceived(sent);
        resultListener.onSuccess(new HMSMessage(message, type, localPeer, sent.getServerReceiveTime()));
    }

    /** Keeps a text for the whole room (pinned chat, blocked users...); peers read it with getSessionMetaData. */
    public void setSessionMetaData(String metadata, HMSActionResultListener resultListener) {
        if (room == null) {
            resultListener.onError(new HMSException(400, "NOT_JOINED", "Not in a room", null));
            return;
        }
        synchronized (ROOMS) {
            room.sessionMetadata = metadata;
        }
        resultListener.onSuccess();
    }

    public void getSessionMetaData(HMSSessionMetadataListener resultListener) {
        if (room == null) {
            resultListener.onError(new HMSException(400, "NOT_JOINED", "Not in a room", null));
            return;
        }
        String metadata;
        synchronized (ROOMS) {
            metadata = room.sessionMetadata;
        }
        resultListener.onSuccess(metadata);
    }

    /** Sets this peer's metadata; every other peer hears METADATA_CHANGED. */
    public void changeMetadata(String metadata, HMSActionResultListener resultListener) {
        if (room == null) {
            resultListener.onError(new HMSException(400, "NOT_JOINED", "Not in a room", null));
            return;
        }
        localPeer.update(localPeer.getHmsRole(), metadata);
        remoteView.update(remoteView.getHmsRole(), metadata);
        for (HMSSDK other : others()) other.listener.onPeerUpdate(HMSPeerUpdate.METADATA_CHANGED, remoteView);
        resultListener.onSuccess();
    }

    /**
     * Moves a peer to a role. With force the role changes at once and the whole room hears
     * ROLE_CHANGED; without it the peer is asked (onRoleChangeRequest).
     */
    public void changeRole(HMSPeer peer, HMSRole role, boolean force, HMSActionResultListener resultListener) {
        HMSSDK target = member(peer);
        if (target == null) {
            resultListener.onError(new HMSException(404, "PEER_NOT_FOUND", "No such peer in the room",
                    new HMSProtocolError("room_service", "ROOM_PERMISSIONS")));
            return;
        }
        if (!force && target != this) {
            target.listener.onRoleChangeRequest(new HMSRoleChangeRequest(remoteView, role));
            resultListener.onSuccess();
            return;
        }
        target.applyRole(role);
        resultListener.onSuccess();
    }

    /** Takes the role another peer asked this one to take; the whole room hears ROLE_CHANGED. */
    public void acceptChangeRole(HMSRoleChangeRequest request, HMSActionResultListener resultListener) {
        if (room == null) {
            resultListener.onError(new HMSException(400, "NOT_JOINED", "Not in a room", null));
            return;
        }
        applyRole(request.getSuggestedRole());
        resultListener.onSuccess();
    }

    private void applyRole(HMSRole role) {
        localPeer.update(role, localPeer.getMetadata());
        remoteView.update(role, remoteView.getMetadata());
        listener.onPeerUpdate(HMSPeerUpdate.ROLE_CHANGED, localPeer);
        for (HMSSDK other : others()) other.listener.onPeerUpdate(HMSPeerUpdate.ROLE_CHANGED, remoteView);
    }

    /** Ends the room for everyone else; with lock nobody can join it again. */
    public void endRoom(String reason, boolean lock, HMSActionResultListener resultListener) {
        if (room == null) {
            resultListener.onError(new HMSException(400, "NOT_JOINED", "Not in a room", null));
            return;
        }
        // Permission here rests on the role name alone; in the real service each role carries its
        // own end-room permission, checked by the server.
        if (!"tutor".equals(localPeer.getHmsRole().getName())) {
            resultListener.onError(new HMSException(403, "PERMISSION_DENIED", "Role " + localPeer.getHmsRole().getName()
                    + " may not end the room", new HMSProtocolError("room_service", "END_ROOM")));
            return;
        }
        List<HMSSDK> others = others();
        synchronized (ROOMS) {
            room.locked = lock;
            room.members.clear();
            if (!lock) ROOMS.remove(room.id);
        }
        for (HMSSDK other : others) {
            other.room = null;
            other.listener.onRemovedFromRoom(new HMSRemovedFromRoom(reason, remoteView, true));
        }
        room = null;
        resultListener.onSuccess();
    }

    public void leave() {
        leave(null);
    }

    public void leave(HMSActionResultListener resultListener) {
        if (room != null) {
            List<HMSSDK> others = others();
            synchronized (ROOMS) {
                room.members.remove(localPeer.getPeerID());
                if (room.members.isEmpty() && !room.locked) ROOMS.remove(room.id);
            }
            for (HMSSDK other : others) other.listener.onPeerUpdate(HMSPeerUpdate.PEER_LEFT, remoteView);
            room = null;
        }
        if (resultListener != null) resultListener.onSuccess();
    }

    /** Streams the room over HLS at the first meeting variant's address; everyone hears the new state. */
    public void startHLSStreaming(HMSHLSConfig config, HMSActionResultListener resultListener) {
        if (room == null || config == null || config.getMeetingURLVariants().isEmpty()
                || config.getMeetingURLVariants().get(0).getMeetingUrl() == null
                || config.getMeetingURLVariants().get(0).getMeetingUrl().isEmpty()) {
            resultListener.onError(new HMSException(400, "HLS_URL", "Nothing to stream",
                    new HMSProtocolError("hls", "HLS_URL")));
            return;
        }
        String url = config.getMeetingURLVariants().get(0).getMeetingUrl();
        List<HMSHLSVariant> variants = new ArrayList<>();
        // The stream address handed back is the meeting page address itself; the real service
        // produces a separate HLS stream address for players.
        variants.add(new HMSHLSVariant(url, url));
        setHls(new HMSHLSStreamingState(true, variants));
        resultListener.onSuccess();
    }

    public void stopHLSStreaming(HMSHLSConfig config, HMSActionResultListener resultListener) {
        if (room == null) {
            resultListener.onError(new HMSException(400, "NOT_JOINED", "Not in a room",
                    new HMSProtocolError("hls", "HLS_STOP")));
            return;
        }
        setHls(new HMSHLSStreamingState(false, new ArrayList<>()));
        resultListener.onSuccess();
    }

    private void setHls(HMSHLSStreamingState state) {
        room.hls = state;
        listener.onRoomUpdate(HMSRoomUpdate.HLS_STREAMING_STATE_UPDATED, getRoom());
        for (HMSSDK other : others()) other.listener.onRoomUpdate(HMSRoomUpdate.HLS_STREAMING_STATE_UPDATED, other.getRoom());
    }
}
