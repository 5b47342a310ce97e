// Stand-in for the 100ms live video SDK (live.hms.video), which no registry serves: only the members the app calls; rooms live in this process (HMSSDK).
package live.hms.video.sdk.models;

import java.util.Date;

/** A message broadcast to a room: its text, its type and who sent it. */
public class HMSMessage {
    private final String message;
    private final String type;
    private final HMSPeer sender;
    private final Date serverReceiveTime;

    public HMSMessage(String message, String type, HMSPeer sender, Date serverReceiveTime) {
        this.message = message;
        this.type = type;
        this.sender = sender;
        this.serverReceiveTime = serverReceiveTime;
    }

    public String getMessage() {
        return message;
    }

    public String getType() {
        return type;
    }

    public HMSPeer getSender() {
        return sender;
    }

    public Date getServerReceiveTime() {
        return serverReceiveTime;
    }

    @Override
    public String toString() {
        return "HMSMessage(message=" + message + ", type=" + type + ", sender=" + (sender == null ? null : sender.getName()) + ")";
    }
}
