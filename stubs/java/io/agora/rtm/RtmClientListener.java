// Stand-in for Agora's real-time messaging SDK (io.agora.rtm), which needs its maker's servers: what the
// client reports: its connection state and messages sent to this user.
package io.agora.rtm;

public interface RtmClientListener {
    void onConnectionStateChanged(int state, int reason);

    void onMessageReceived(RtmMessage message, String peerId);

    void onTokenExpired();
}
