// Stand-in for Agora's real-time messaging SDK (io.agora.rtm), which needs its maker's servers: a client that
// logs a user in and sends messages. Clients of one process with the same app id reach each other:
// a peer message goes to the client logged in as that user, a channel message to the channel's other
// members, on the main thread.
package io.agora.rtm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class RtmClient {

    private static final Map<String, RtmClient> ONLINE = new HashMap<>();

    final String appId;
    private final RtmClientListener listener;
    String userId;

    private RtmClient(String appId, RtmClientListener listener) {
        this.appId = appId;
        this.listener = listener;
    }

    public static RtmClient createInstance(Context context, String appId, RtmClientListener listener) throws Exception {
        if (context == null || appId == null || appId.isEmpty()) throw new Exception("invalid app id");
        return new RtmClient(appId, listener);
    }

    /** Logs the user in; a missing token or user id, or a second login, fails. */
    public void login(String token, String userId, ResultCallback<Void> callback) {
        synchronized (RtmClient.class) {
            if (token == null || token.isEmpty() || userId == null || userId.isEmpty()) {
                fail(callback, 3, "invalid argument");
                return;
            }
            if (this.userId != null) {
                fail(callback, 8, "already logged in");
                return;
            }
            this.userId = userId;
            ONLINE.put(appId + "/" + userId, this);
        }
        post(() -> {
            if (listener != null) listener.onConnectionStateChanged(RtmStatusCode.ConnectionState.CONNECTION_STATE_CONNECTED,
                    RtmStatusCode.ConnectionChangeReason.CONNECTION_CHANGE_REASON_LOGIN_SUCCESS);
            if (callback != null) callback.onSuccess(null);
        });
    }

    public void logout(ResultCallback<Void> callback) {
        synchronized (RtmClient.class) {
            if (userId != null) ONLINE.remove(appId + "/" + userId);
            userId = null;
        }
        post(() -> {
            if (listener != null) listener.onConnectionStateChanged(RtmStatusCode.ConnectionState.CONNECTION_STATE_DISCONNECTED,
                    RtmStatusCode.ConnectionChangeReason.CONNECTION_CHANGE_REASON_LOGOUT);
            if (callback != null) callback.onSuccess(null);
        });
    }

    public RtmMessage createMessage() { return new RtmMessage(); }

    public RtmMessage createMessage(String text) {
        RtmMessage message = new RtmMessage();
        message.setText(text);
        return message;
    }

    public RtmChannel createChannel(String channelId, RtmChannelListener listener) {
        if (channelId == null || channelId.isEmpty()) return null;
        return new RtmChannel(this, channelId, listener);
    }

    /** Delivers the message to the client logged in as peerId; fails while that peer is offline. */
    public void sendMessageToPeer(String peerId, RtmMessage message, SendMessageOptions options, ResultCallback<Void> callback) {
        RtmClient peer;
        String from;
        synchronized (RtmClient.class) {
            from = userId;
            peer = ONLINE.get(appId + "/" + peerId);
        }
        if (from == null) {
            fail(callback, 102, "not logged in");
            return;
        }
        if (peer == null) {
            fail(callback, 3, "peer unreachable");
            return;
        }
        RtmMessage copy = message.copy();
        post(() -> {
            if (peer.listener != null) peer.listener.onMessageReceived(copy, from);
            if (callback != null) callback.onSuccess(null);
        });
    }

    public void release() {
        logout(null);
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static void fail(ResultCallback<?> callback, int code, String description) {
        if (callback != null) post(() -> callback.onFailure(new ErrorInfo(code, description)));
    }
}
