// Stand-in for the 100ms live video SDK (live.hms.video), which no registry serves: only the members the app calls; rooms live in this process (HMSSDK).
package live.hms.video.sdk.models;

/** A room role by name: "tutor", "student", "studenthandraise"... */
public class HMSRole {
    private final String name;

    public HMSRole(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
