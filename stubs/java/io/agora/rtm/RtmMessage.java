// Stand-in for Agora's real-time messaging SDK (io.agora.rtm), which needs its maker's servers: a text message.
package io.agora.rtm;

public class RtmMessage {
    private String text = "";
    private long serverReceivedTs;

    RtmMessage() {}

    public String getText() { return text; }

    public void setText(String text) { this.text = text; }

    public long getServerReceivedTs() { return serverReceivedTs; }

    RtmMessage copy() {
        RtmMessage message = new RtmMessage();
        message.text = text;
        message.serverReceivedTs = System.currentTimeMillis();
        return message;
    }
}
