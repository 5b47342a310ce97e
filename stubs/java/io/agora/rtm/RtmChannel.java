// Stand-in for Agora's real-time messaging SDK (io.agora.rtm), which needs its maker's servers: a channel a
// logged-in client joins. Members of one channel (same app id and channel id) in this process hear
// each other's messages and joins and leaves.
package io.agora.rtm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RtmChannel {

    /**
     * In this stub, channel members live only in this process's memory, keyed by app id and
     * channel id, so a channel never reaches another device, unlike Agora's SDK, whose channels go
     * through its servers.
     */
    private static final Map<String, List<RtmChannel>> CHANNELS = new HashMap<>();

    private final RtmClient client;
    private final String channelId;
    private final RtmChannelListener listener;
    private String memberId;

    RtmChannel(RtmClient client, String channelId, RtmChannelListener listener) {
        this.client = client;
        this.channelId = channelId;
        this.listener = listener;
    }

    public String getId() { return channelId; }

    private String key() { return client.appId + "/" + channelId; }

    private List<RtmChannel> members() {
        List<RtmChannel> list = CHANNELS.get(key());
        if (list == null) {
            list = new ArrayList<>();
            CHANNELS.put(key(), list);
        }
        return list;
    }

    /** Joins as the client's user; the other members hear of it. Fails when the client is not logged in. */
    public void join(ResultCallback<Void> callback) {
        List<RtmChannel> others;
        synchronized (RtmChannel.class) {
            if (client.userId == null) {
                RtmClient.fail(callback, 102, "not logged in");
                return;
            }
            memberId = client.userId;
            others = new ArrayList<>(members());
            members().add(this);
        }
        int count = others.size() + 1;
        RtmChannelMember me = new RtmChannelMember(memberId, channelId);
        RtmClient.post(() -> {
            if (callback != null) callback.onSuccess(null);
            if (listener != null) listener.onMemberCountUpdated(count);
            for (RtmChannel other : others) {
                if (other.listener == null) continue;
                other.listener.onMemberJoined(me);
                other.listener.onMemberCountUpdated(count);
            }
        });
    }

    public void leave(ResultCallback<Void> callback) {
        List<RtmChannel> others;
        RtmChannelMember me;
        synchronized (RtmChannel.class) {
            if (!members().remove(this)) {
                RtmClient.fail(callback, 1, "not in the channel");
                return;
            }
            others = new ArrayList<>(members());
            me = new RtmChannelMember(memberId, channelId);
            memberId = null;
        }
        RtmClient.post(() -> {
            if (callback != null) callback.onSuccess(null);
            for (RtmChannel other : others) {
                if (other.listener == null) continue;
                other.listener.onMemberLeft(me);
                other.listener.onMemberCountUpdated(others.size());
            }
        });
    }

    /** Sends the message to every other member; fails when this client is not in the channel. */
    public void sendMessage(RtmMessage message, ResultCallback<Void> callback) {
        List<RtmChannel> others = new ArrayList<>();
        String from;
        synchronized (RtmChannel.class) {
            from = memberId;
            if (from == null || !members().contains(this)) {
                RtmClient.fail(callback, 5, "not in the channel");
                return;
            }
            for (RtmChannel other : members()) if (other != this) others.add(other);
        }
        RtmChannelMember sender = new RtmChannelMember(from, channelId);
        RtmClient.post(() -> {
            for (RtmChannel other : others) {
                // Each receiver gets its own copy, whose server timestamp is this device's clock
                // at the moment of copying, because no server stamps messages in this stub.
                if (other.listener != null) other.listener.onMessageReceived(message.copy(), sender);
            }
            if (callback != null) callback.onSuccess(null);
        });
    }

    public void getMembers(ResultCallback<List<RtmChannelMember>> callback) {
        List<RtmChannelMember> list = new ArrayList<>();
        synchronized (RtmChannel.class) {
            if (!members().contains(this)) {
                RtmClient.fail(callback, 2, "not in the channel");
                return;
            }
            for (RtmChannel member : members()) list.add(new RtmChannelMember(member.memberId, channelId));
        }
        RtmClient.post(() -> callback.onSuccess(list));
    }

    public void release() {
        synchronized (RtmChannel.class) {
            members().remove(this);
        }
    }
}
