// Stand-in for Agora's RTC SDK (io.agora.rtc), whose engine loads native libraries and streams through
// its maker's servers. This one carries no media: engines of one process that join one channel (same
// app id and channel name) are told of each other as the SDK tells of remote users, on the main thread:
// a broadcaster joining or leaving (onUserJoined/onUserOffline), its video starting (state change and
// first frame) or stopping, and its camera and microphone mute state. Audience members are not reported,
// as in a live-broadcasting channel.
package io.agora.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import io.agora.rtc.video.BeautyOptions;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class RtcEngine {

    private static final Map<String, List<RtcEngine>> CHANNELS = new HashMap<>();
    private static final List<RtcEngine> ENGINES = new ArrayList<>();
    private static final Random RANDOM = new Random();

    private final String appId;
    private final List<IRtcEngineEventHandler> handlers = new CopyOnWriteArrayList<>();
    private String channel;
    private int uid;
    private int role = Constants.CLIENT_ROLE_AUDIENCE;
    private boolean videoEnabled;
    private boolean localVideoEnabled = true;
    private boolean audioEnabled = true;
    private boolean videoMuted;
    private boolean audioMuted;
    private boolean faceDetection;

    private RtcEngine(String appId, IRtcEngineEventHandler handler) {
        this.appId = appId;
        if (handler != null) handlers.add(handler);
    }

    /** A new engine for the app id; an empty app id is refused as the SDK refuses it. */
    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        if (context == null || appId == null || appId.isEmpty()) throw new Exception("invalid app id");
        RtcEngine engine = new RtcEngine(appId, handler);
        ENGINES.add(engine);
        return engine;
    }

    /** Releases the engines that are in no channel (an engine leaves its channel before it is destroyed). */
    public static synchronized void destroy() {
        List<RtcEngine> left = new ArrayList<>();
        for (RtcEngine engine : ENGINES) if (engine.channel != null) left.add(engine);
        ENGINES.retainAll(left);
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    public void addHandler(IRtcEngineEventHandler handler) { handlers.add(handler); }

    public void removeHandler(IRtcEngineEventHandler handler) { handlers.remove(handler); }

    public int setChannelProfile(int profile) { return 0; }

    public int enableVideo() { videoEnabled = true; return 0; }

    public int enableAudio() { audioEnabled = true; return 0; }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) { return config == null ? -2 : 0; }

    public int setBeautyEffectOptions(boolean enabled, BeautyOptions options) { return 0; }

    public int setupLocalVideo(VideoCanvas canvas) { return canvas == null ? -2 : 0; }

    public int setupRemoteVideo(VideoCanvas canvas) { return canvas == null ? -2 : 0; }

    public int setRemoteVideoStreamType(int uid, int streamType) { return streamType == 0 || streamType == 1 ? 0 : -2; }

    public int setRemoteRenderMode(int uid, int renderMode, int mirrorMode) {
        return renderMode == Constants.RENDER_MODE_HIDDEN || renderMode == Constants.RENDER_MODE_FIT ? 0 : -2;
    }

    public int switchCamera() { return 0; }

    /** No camera here, so no face auto-focus. */
    public boolean isCameraAutoFocusFaceModeSupported() { return false; }

    public int setCameraAutoFocusFaceModeEnabled(boolean enabled) { return 0; }

    public int enableFaceDetection(boolean enabled) { faceDetection = enabled; return 0; }

    /** Joins the channel (uid 0: one is given); the channel's broadcasters are then reported to each other. */
    public synchronized int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        if (channelName == null || channelName.isEmpty() || token == null || token.isEmpty()) return -2;
        if (channel != null) return -17;
        synchronized (RtcEngine.class) {
            channel = channelName;
            uid = optionalUid != 0 ? optionalUid : 1 + RANDOM.nextInt(Integer.MAX_VALUE - 1);
            final int joined = uid;
            post(() -> { for (IRtcEngineEventHandler h : handlers) h.onJoinChannelSuccess(channelName, joined, 0); });
            for (RtcEngine other : members()) {
                if (other == this) continue;
                if (other.isBroadcaster()) announce(other, this);
                if (isBroadcaster()) announce(this, other);
            }
            members().add(this);
            if (publishesVideo()) post(() -> { for (IRtcEngineEventHandler h : handlers) h.onFirstLocalVideoFrame(640, 360, 0); });
        }
        return 0;
    }

    public synchronized int leaveChannel() {
        if (channel == null) return 0;
        synchronized (RtcEngine.class) {
            members().remove(this);
            if (isBroadcaster()) for (RtcEngine other : members()) other.userOffline(uid, Constants.USER_OFFLINE_QUIT);
            if (members().isEmpty()) CHANNELS.remove(key());
            channel = null;
            final IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
            post(() -> { for (IRtcEngineEventHandler h : handlers) h.onLeaveChannel(stats); });
        }
        return 0;
    }

    /** Going on stage reports this user to the channel; going back to the audience reports it offline. */
    public synchronized int setClientRole(int newRole) {
        if (newRole != Constants.CLIENT_ROLE_BROADCASTER && newRole != Constants.CLIENT_ROLE_AUDIENCE) return -2;
        if (newRole == role) return 0;
        role = newRole;
        if (channel != null) {
            synchronized (RtcEngine.class) {
                for (RtcEngine other : members()) {
                    if (other == this) continue;
                    if (isBroadcaster()) announce(this, other);
                    else other.userOffline(uid, Constants.USER_OFFLINE_BECOME_AUDIENCE);
                }
            }
            if (publishesVideo()) post(() -> { for (IRtcEngineEventHandler h : handlers) h.onFirstLocalVideoFrame(640, 360, 0); });
        }
        return 0;
    }

    public int muteLocalVideoStream(boolean muted) {
        boolean before = publishesVideo();
        videoMuted = muted;
        videoChanged(before);
        for (RtcEngine other : peers()) other.post(() -> { for (IRtcEngineEventHandler h : other.handlers) h.onUserMuteVideo(uid, muted); });
        return 0;
    }

    public int enableLocalVideo(boolean enabled) {
        boolean before = publishesVideo();
        localVideoEnabled = enabled;
        videoChanged(before);
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        audioMuted = muted;
        for (RtcEngine other : peers()) {
            other.post(() -> {
                for (IRtcEngineEventHandler h : other.handlers) {
                    h.onUserMuteAudio(uid, muted);
                    h.onRemoteAudioStateChanged(uid, muted ? Constants.REMOTE_AUDIO_STATE_STOPPED : Constants.REMOTE_AUDIO_STATE_STARTING, muted ? 5 : 6, 0);
                }
            });
        }
        return 0;
    }

    // ---- the channel registry ----

    private String key() { return appId + "/" + channel; }

    private List<RtcEngine> members() {
        List<RtcEngine> list = CHANNELS.get(key());
        if (list == null) {
            list = new ArrayList<>();
            CHANNELS.put(key(), list);
        }
        return list;
    }

    /** The other broadcasters' audience: everyone else in the channel, when this engine is on stage. */
    private List<RtcEngine> peers() {
        synchronized (RtcEngine.class) {
            List<RtcEngine> list = new ArrayList<>();
            if (channel == null || !isBroadcaster()) return list;
            for (RtcEngine other : members()) if (other != this) list.add(other);
            return list;
        }
    }

    private boolean isBroadcaster() { return role == Constants.CLIENT_ROLE_BROADCASTER; }

    private boolean publishesVideo() { return isBroadcaster() && videoEnabled && localVideoEnabled && !videoMuted; }

    /** Tells the listener about a broadcaster: joined, its audio, then its video if it sends any. */
    private static void announce(RtcEngine broadcaster, RtcEngine listener) {
        final int uid = broadcaster.uid;
        final boolean audio = broadcaster.audioEnabled && !broadcaster.audioMuted;
        final boolean video = broadcaster.publishesVideo();
        listener.post(() -> {
            for (IRtcEngineEventHandler h : listener.handlers) {
                h.onUserJoined(uid, 0);
                if (audio) h.onRemoteAudioStateChanged(uid, Constants.REMOTE_AUDIO_STATE_STARTING, 0, 0);
                if (video) videoStarted(h, uid);
            }
        });
    }

    private static void videoStarted(IRtcEngineEventHandler h, int uid) {
        h.onRemoteVideoStateChanged(uid, Constants.REMOTE_VIDEO_STATE_STARTING, 0, 0);
        h.onFirstRemoteVideoDecoded(uid, 640, 360, 0);
        h.onRemoteVideoStateChanged(uid, Constants.REMOTE_VIDEO_STATE_DECODING, 0, 0);
    }

    private void videoChanged(boolean before) {
        boolean now = publishesVideo();
        if (before == now) return;
        for (RtcEngine other : peers()) {
            other.post(() -> {
                for (IRtcEngineEventHandler h : other.handlers) {
                    if (now) videoStarted(h, uid);
                    else h.onRemoteVideoStateChanged(uid, Constants.REMOTE_VIDEO_STATE_STOPPED, 5, 0);
                }
            });
        }
    }

    private void userOffline(int gone, int reason) {
        post(() -> {
            for (IRtcEngineEventHandler h : handlers) {
                h.onRemoteVideoStateChanged(gone, Constants.REMOTE_VIDEO_STATE_STOPPED, 7, 0);
                h.onUserOffline(gone, reason);
            }
        });
    }

    private void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
