// Stand-in for the 100ms live video SDK (live.hms.video), which no registry serves: only the members the app calls; rooms live in this process (HMSSDK).
package live.hms.video.error;

import androidx.annotation.NonNull;
import java.util.HashMap;
import java.util.Map;

/**
 * A failed room action: a numeric code, a short name, what went wrong, and (when the room refused
 * an action) which part of the room refused which action.
 */
public class HMSException extends Exception {
    private final int code;
    private final String name;
    private final String description;
    private final HMSProtocolError protocolError;

    public HMSException(int code, String name, String description, HMSProtocolError protocolError) {
        super(description);
        this.code = code;
        this.name = name;
        this.description = description;
        this.protocolError = protocolError;
    }

    public HMSException(int code, String description) {
        this(code, "HMSException", description, null);
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /** The refused action and its owner, or null for errors that are not a refusal. */
    public HMSProtocolError getProtocolError() {
        return protocolError;
    }

    /** Never null: the description, or the name when there is none. */
    @NonNull
    @Override
    public String getMessage() {
        return description != null ? description : name;
    }

    /** The error's fields as analytics properties. */
    public Map<String, Object> toAnalyticsProperties() {
        Map<String, Object> map = new HashMap<>();
        map.put("error_code", code);
        map.put("error_name", name);
        map.put("error_message", getMessage());
        map.put("error_description", description);
        if (protocolError != null) {
            map.put("error_owner", protocolError.getOwner());
            map.put("error_action", protocolError.getAction());
        }
        return map;
    }

    @Override
    public String toString() {
        return "HMSException(code=" + code + ", name=" + name + ", description=" + description
                + (protocolError == null ? "" : ", owner=" + protocolError.getOwner() + ", action=" + protocolError.getAction()) + ")";
    }
}
