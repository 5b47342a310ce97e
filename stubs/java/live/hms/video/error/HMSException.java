// Stand-in for the 100ms live video SDK (live.hms.video), which no registry serves: only the members the app calls; rooms live in this process (HMSSDK).
package live.hms.video.error;

/** A failed room action: a code and what went wrong. */
public class HMSException extends Exception {
    private final int code;
    private final String description;

    public HMSException(int code, String description) {
        super(description);
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
