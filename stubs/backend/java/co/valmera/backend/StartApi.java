// Part of the backend stand-in (see BackendServer): the app's start, sign-in and home endpoints.
package co.valmera.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;


final class StartApi {

    private final BackendServer server;

    StartApi(BackendServer server) {
        this.server = server;
    }

    void register() {
        server.route("POST", "/v1/app/clone-check", false, this::cloneCheck);
        server.route("GET", "/v1/org/settings", false, this::orgSettings);
        server.route("GET", "/v1/org/url-config", false, call -> BackendServer.data(server.org.get("urlConfig")));
        server.route("GET", "/v1/app/force-update", false, this::forceUpdate);
        server.route("POST", "/v1/auth/otp", false, this::requestOtp);
        server.route("POST", "/v1/auth/otp/verify", false, this::verifyOtp);
        server.route("POST", "/v1/auth/guest", false, this::guestLogin);
        server.route("GET", "/v1/user/login-details", true, call -> BackendServer.data(loginDetails(call.user, null, call.org)));
        server.route("GET", "/v1/org/details", true, this::orgDetails);
        server.route("GET", "/v1/home/tabs", true, this::homeTabs);
        server.route("GET", "/v1/home/cards", true, this::homeCards);
    }

    /** Only a build whose client id and key the org registered may start. */
    private BackendServer.Reply cloneCheck(BackendServer.Call call) {
        JsonObject client = server.org.getAsJsonObject("client");
        boolean known = client.get("id").getAsString().equals(call.param("clientId"))
                && client.get("key").getAsString().equals(call.param("clientKey"));
        return known ? BackendServer.ok(BackendServer.message("OK"))
                : BackendServer.error(403, "This app is not registered with the organisation");
    }

    private boolean isOurOrg(String orgCode) {
        return orgCode != null && server.orgNamed(orgCode) != null;
    }

    private BackendServer.Reply orgSettings(BackendServer.Call call) {
        if (!isOurOrg(call.param("orgCode"))) return BackendServer.error(404, "Unknown organisation");
        return BackendServer.data(server.orgNamed(call.param("orgCode")).get("settings"));
    }

    /** An update is offered when the app is older than the latest version, forced below the minimum. */
    private BackendServer.Reply forceUpdate(BackendServer.Call call) {
        if (!isOurOrg(call.param("orgCode"))) return BackendServer.error(404, "Unknown organisation");
        JsonObject versions = server.org.getAsJsonObject("appVersion");
        String version = call.param("version");
        String latest = versions.get("latest").getAsString();
        JsonObject update = new JsonObject();
        update.addProperty("toUpdate", compareVersions(version, latest) < 0 ? 1 : 0);
        update.addProperty("versionName", latest);
        update.addProperty("isForceUpdate", compareVersions(version, versions.get("minimum").getAsString()) < 0);
        update.addProperty("isEnableInAppUpdate", false);
        update.addProperty("title", versions.get("title").getAsString());
        update.addProperty("message", versions.get("message").getAsString());
        return BackendServer.data(update);
    }

    static int compareVersions(String a, String b) {
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = i < left.length ? Integer.parseInt(left[i]) : 0;
            int r = i < right.length ? Integer.parseInt(right[i]) : 0;
            if (l != r) return Integer.compare(l, r);
        }
        return 0;
    }

    /** Sends a one-time code to a registered mobile number or email. */
    private BackendServer.Reply requestOtp(BackendServer.Call call) {
        String mobile = call.param("mobile");
        String email = call.param("email");
        String loginId;
        JsonObject user;
        if (mobile != null) {
            String regex = server.org.getAsJsonObject("settings").get("mobileRegex").getAsString();
            if (!mobile.matches(regex)) return BackendServer.error(400, "Please enter a valid mobile number");
            loginId = mobile;
            user = server.findUser("mobile", mobile);
        } else if (email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            loginId = email;
            user = server.findUser("email", email);
        } else {
            return BackendServer.error(400, "Please enter a valid mobile number or email");
        }
        if (user == null) return BackendServer.error(404, "No account is registered with " + loginId);
        String otp = server.newOtp();
        server.otps.put(loginId, otp);
        JsonObject sent = new JsonObject();
        sent.addProperty("otpLength", otp.length());
        sent.addProperty("loginId", loginId);
        return BackendServer.data(sent);
    }

    /** A code is good once; the answer is the session and the user's login details. */
    private BackendServer.Reply verifyOtp(BackendServer.Call call) {
        String loginId = call.param("mobile") != null ? call.param("mobile") : call.param("email");
        String expected = loginId == null ? null : server.otps.get(loginId);
        if (expected == null) return BackendServer.error(400, "Please request an OTP first");
        if (!expected.equals(call.param("otp"))) return BackendServer.error(401, "Incorrect OTP, please try again");
        server.otps.remove(loginId);
        JsonObject user = call.param("mobile") != null
                ? server.findUser("mobile", loginId) : server.findUser("email", loginId);
        JsonObject org = isOurOrg(call.param("orgCode")) ? server.orgNamed(call.param("orgCode")) : server.org;
        return BackendServer.data(loginDetails(user, server.newToken(user, org), org));
    }

    private BackendServer.Reply guestLogin(BackendServer.Call call) {
        JsonObject guest = server.addUser("GUEST", "Guest", "", null);
        JsonObject org = isOurOrg(call.param("orgId")) ? server.orgNamed(call.param("orgId")) : server.org;
        return BackendServer.data(loginDetails(guest, server.newToken(guest, org), org));
    }

    /** The login details of a user as the app reads them, by role, with the details of the org signed in to. */
    JsonObject loginDetails(JsonObject user, String token, JsonObject org) {
        JsonObject details = new JsonObject();
        if (token != null) {
            details.addProperty("token", token);
            details.addProperty("refreshToken", SessionApi.issueRefreshToken(user));
        }
        String type = user.get("type").getAsString();
        int id = user.get("id").getAsInt();
        details.addProperty("userType", type);
        details.add("user", publicUser(user));
        details.add("organizationDetails", detailsFor(org, user));
        switch (type) {
            case "TUTOR":
                details.addProperty("tutorId", id);
                details.addProperty("premiumExpiry", 0);
                break;
            case "STUDENT":
                details.addProperty("studentId", id);
                JsonArray parents = new JsonArray();
                for (JsonObject other : server.users.values()) {
                    if (other.has("children") && BackendServer.array(other.get("children")).contains(user.get("id"))) {
                        parents.add(publicUser(other));
                    }
                }
                details.add("parents", parents);
                break;
            case "PARENT":
                details.addProperty("parentId", id);
                JsonArray children = new JsonArray();
                for (JsonElement childId : BackendServer.array(user.get("children"))) {
                    JsonObject child = server.users.get(childId.getAsString());
                    if (child != null) {
                        JsonObject shown = publicUser(child);
                        shown.addProperty("studentId", child.get("id").getAsInt());
                        children.add(shown);
                    }
                }
                details.add("children", children);
                break;
            default:
                details.addProperty("guestId", id);
        }
        return details;
    }

    static JsonObject publicUser(JsonObject user) {
        JsonObject shown = new JsonObject();
        shown.addProperty("id", user.get("id").getAsInt());
        shown.addProperty("name", user.get("name").getAsString());
        shown.addProperty("mobile", user.get("mobile").getAsString());
        if (user.has("email")) shown.addProperty("email", user.get("email").getAsString());
        return shown;
    }

    /** An org's details as a user sees them: drawer items seeded with "roles" only for those roles. */
    private JsonObject detailsFor(JsonObject org, JsonObject user) {
        JsonObject details = org.getAsJsonObject("details").deepCopy();
        JsonArray drawer = new JsonArray();
        for (JsonElement item : BackendServer.array(details.get("drawer"))) {
            JsonElement roles = item.getAsJsonObject().get("roles");
            if (roles == null || roles.getAsJsonArray().contains(user.get("type"))) drawer.add(item);
        }
        details.add("drawer", drawer);
        return details;
    }

    private BackendServer.Reply orgDetails(BackendServer.Call call) {
        JsonObject data = new JsonObject();
        data.add("organizationDetails", detailsFor(call.org, call.user));
        JsonObject body = BackendServer.message("OK");
        body.add("orgDetailsData", data);
        return BackendServer.ok(body);
    }

    private BackendServer.Reply homeTabs(BackendServer.Call call) {
        JsonObject data = new JsonObject();
        data.add("tabs", BackendServer.array(server.tabsByRole.get(call.user.get("type").getAsString())));
        return BackendServer.data(data);
    }

    /** The cards a home tab shows; the tab is named by its query. */
    private BackendServer.Reply homeCards(BackendServer.Call call) {
        JsonObject cards = server.org.getAsJsonObject("cards");
        return BackendServer.data(BackendServer.array(cards.get(call.param("query"))));
    }
}
