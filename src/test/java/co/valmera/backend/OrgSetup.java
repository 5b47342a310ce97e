package co.valmera.backend;

import com.google.gson.JsonObject;

/** What an org's admin sets up outside the app, done on the stand-in for the tests. */
public final class OrgSetup {

    private OrgSetup() {
    }

    /** Sets how the org saves a user's contact: 1 mobile, 2 email, 3 both. */
    public static void setSaveUserInfoType(BackendServer server, int type) {
        server.org.getAsJsonObject("details").addProperty("saveUserInfoType", type);
    }

    /** Releases a version of the app: older apps are offered it, those below minimum have to update. */
    public static void releaseAppVersion(BackendServer server, String latest, String minimum) {
        server.org.getAsJsonObject("appVersion").addProperty("latest", latest);
        server.org.getAsJsonObject("appVersion").addProperty("minimum", minimum);
    }

    /** Has the org ask its users to take its survey; the app asks for it where offline checks are on. */
    public static void turnOnSurvey(BackendServer server) {
        server.org.getAsJsonObject("details").addProperty("surveyEnabled", 1);
        server.org.getAsJsonObject("details").addProperty("offlineCheckMaxHours", 24);
    }

    /** The parents' names and numbers now linked to the student, as "name mobile". */
    public static java.util.List<String> parentsOf(BackendServer server, String studentId) {
        java.util.List<String> list = new java.util.ArrayList<>();
        for (com.google.gson.JsonElement parent : ProfileKycApi.parentsOf(server, server.users.get(studentId))) {
            JsonObject p = parent.getAsJsonObject();
            list.add(p.get("name").getAsString() + " " + (p.has("mobile") && !p.get("mobile").isJsonNull() ? p.get("mobile").getAsString() : ""));
        }
        return list;
    }
}
