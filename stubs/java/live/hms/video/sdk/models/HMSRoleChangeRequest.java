// Stand-in for the 100ms live video SDK (live.hms.video), which no registry serves: only the members the app calls; rooms live in this process (HMSSDK).
package live.hms.video.sdk.models;

/** Another peer asks this one to take a role. */
public class HMSRoleChangeRequest {
    private final HMSPeer requestedBy;
    private final HMSRole suggestedRole;

    public HMSRoleChangeRequest(HMSPeer requestedBy, HMSRole suggestedRole) {
        this.requestedBy = requestedBy;
        this.suggestedRole = suggestedRole;
    }

    public HMSPeer getRequestedBy() {
        return requestedBy;
    }

    public HMSRole getSuggestedRole() {
        return suggestedRole;
    }
}
