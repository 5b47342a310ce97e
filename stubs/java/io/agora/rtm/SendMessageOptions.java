// Stand-in for Agora's real-time messaging SDK (io.agora.rtm), which needs its maker's servers: how a peer
// message is sent.
package io.agora.rtm;

public class SendMessageOptions {
    public boolean enableOfflineMessaging;
    public boolean enableHistoricalMessaging;
}
