// Stand-in for the 100ms live video SDK (live.hms.video), which no registry serves: only the members the app calls; rooms live in this process (HMSSDK).
package live.hms.video.sdk.models;

/** Who joins (the name others see) with which room token, and the peer's metadata. */
public class HMSConfig {
    private final String userName;
    private final String authtoken;
    private final String metadata;

    public HMSConfig(String userName, String authtoken, String metadata) {
        this.userName = userName;
        this.authtoken = authtoken;
        this.metadata = metadata;
    }

    public HMSConfig(String userName, String authtoken) {
        this(userName, authtoken, "");
    }

    public String getUserName() {
        return userName;
    }

    public String getAuthtoken() {
        return authtoken;
    }

    public String getMetadata() {
        return metadata;
    }
}
