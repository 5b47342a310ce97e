// Part of the backend stand-in (see BackendServer): the session beyond sign-in (a new access token
// for a refresh token, logout), the push tokens of each user's devices, the org's fee settings and
// payment leads. Seeded from backend-seed-session.json.
package co.valmera.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class SessionApi {

    /** How long an access token from a refresh lasts. */
    static final long TOKEN_LIFETIME_MS = 60 * 60 * 1000L;

    /** Where a user's refresh tokens are kept, in the user's own record. */
    private static final String REFRESH_TOKENS = "refreshTokens";

    private final BackendServer server;
    private final JsonObject feeSettings;
    /** user id -> (device token -> device type). */
    private final Map<String, Map<String, String>> pushTokens = new HashMap<>();
    private final List<JsonObject> leads = new ArrayList<>();

    SessionApi(BackendServer server) throws IOException {
        this.server = server;
        JsonObject seed;
        try (InputStream in = SessionApi.class.getResourceAsStream("/backend-seed-session.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        feeSettings = seed.getAsJsonObject("feeSettings");
    }

    void register() {
        server.route("POST", "/v1/auth/refresh-token", false, this::refreshToken);
        server.route("POST", "/v1/auth/logout", true, this::logout);
        server.route("POST", "/v1/user/push-token", true, this::registerPushToken);
        server.route("GET", "/v1/payments/fee-settings", true, this::feeSettings);
        server.route("POST", "/v1/payments/lead", true, this::createLead);
    }

    /** A new refresh token for a user who signs in; the sign-in answer carries it. */
    static String issueRefreshToken(JsonObject user) {
        String refreshToken = UUID.randomUUID().toString();
        synchronized (user) {
            if (!user.has(REFRESH_TOKENS)) user.add(REFRESH_TOKENS, new JsonArray());
            user.getAsJsonArray(REFRESH_TOKENS).add(refreshToken);
        }
        return refreshToken;
    }

    private JsonObject userWithRefreshToken(String refreshToken) {
        if (refreshToken == null) return null;
        for (JsonObject user : server.users.values()) {
            synchronized (user) {
                if (BackendServer.array(user.get(REFRESH_TOKENS)).contains(new JsonPrimitive(refreshToken))) return user;
            }
        }
        return null;
    }

    // ---- session ----

    /** A refresh token the backend gave at sign-in, for this org, buys a new access token. */
    private BackendServer.Reply refreshToken(BackendServer.Call call) {
        String orgId = call.param("orgId");
        if (orgId != null && server.orgNamed(orgId) == null) {
            return BackendServer.error(401, "Session expired, please log in again");
        }
        JsonObject user = userWithRefreshToken(call.param("refreshToken"));
        if (user == null) return BackendServer.error(401, "Session expired, please log in again");
        JsonObject authToken = new JsonObject();
        authToken.addProperty("token", server.newToken(user, orgId == null ? server.org : server.orgNamed(orgId)));
        authToken.addProperty("tokenExpiryTime", System.currentTimeMillis() + TOKEN_LIFETIME_MS);
        JsonObject body = BackendServer.message("OK");
        body.add("authToken", authToken);
        return BackendServer.ok(body);
    }

    /**
     * Ends the caller's session: its access token ("token", one of the caller's own), its refresh
     * token and this device's push token are forgotten.
     */
    private BackendServer.Reply logout(BackendServer.Call call) {
        String userId = call.user.get("id").getAsString();
        String token = call.param("token");
        if (token == null || !userId.equals(server.tokens.get(token))) {
            return BackendServer.error(400, "Which session is to end?");
        }
        server.tokens.remove(token);
        String refreshToken = call.param("refreshToken");
        if (refreshToken != null) {
            synchronized (call.user) {
                BackendServer.array(call.user.get(REFRESH_TOKENS)).remove(new JsonPrimitive(refreshToken));
            }
        }
        String deviceToken = call.param("deviceToken");
        if (deviceToken != null) {
            synchronized (pushTokens) {
                Map<String, String> devices = pushTokens.get(userId);
                if (devices != null) devices.remove(deviceToken);
            }
        }
        return BackendServer.ok(BackendServer.message("Logged out"));
    }

    // ---- push tokens ----

    /** Keeps a device's push token for the caller; a device belongs to the last user who registered it. */
    private BackendServer.Reply registerPushToken(BackendServer.Call call) {
        String deviceToken = call.param("deviceToken");
        if (deviceToken == null || deviceToken.trim().isEmpty()) {
            return BackendServer.error(400, "A device token is required");
        }
        String deviceType = call.param("deviceType");
        String userId = call.user.get("id").getAsString();
        synchronized (pushTokens) {
            for (Map<String, String> devices : pushTokens.values()) devices.remove(deviceToken);
            pushTokens.computeIfAbsent(userId, id -> new LinkedHashMap<>())
                    .put(deviceToken, deviceType == null ? "android" : deviceType);
        }
        return BackendServer.ok(BackendServer.message("Push token saved"));
    }

    // ---- fees and payments ----

    /** The org's fee settings; with a tutorId, that tutor's (the org's unless the tutor has own). */
    private BackendServer.Reply feeSettings(BackendServer.Call call) {
        String tutorId = call.param("tutorId");
        JsonObject settings = feeSettings.getAsJsonObject("org").deepCopy();
        if (tutorId != null) {
            JsonObject tutor = server.users.get(tutorId);
            if (tutor == null || !"TUTOR".equals(tutor.get("type").getAsString())) {
                return BackendServer.error(404, "No such tutor in this organisation");
            }
            JsonElement own = feeSettings.getAsJsonObject("tutors").get(tutorId);
            if (own != null) settings = own.getAsJsonObject().deepCopy();
        }
        JsonObject body = BackendServer.message("OK");
        body.add("feeSettings", settings);
        return BackendServer.ok(body);
    }

    /** Keeps a payment lead for the caller, for one instalment when "instalmentId" is given. */
    private BackendServer.Reply createLead(BackendServer.Call call) {
        String instalmentId = call.param("instalmentId");
        if (instalmentId != null && Integer.parseInt(instalmentId) <= 0) {
            return BackendServer.error(400, "No such instalment");
        }
        JsonObject lead = new JsonObject();
        synchronized (leads) {
            lead.addProperty("id", leads.size() + 1);
            lead.addProperty("userId", call.user.get("id").getAsString());
            if (instalmentId != null) lead.addProperty("instalmentId", Integer.parseInt(instalmentId));
            lead.addProperty("createdAt", System.currentTimeMillis());
            leads.add(lead);
        }
        JsonObject body = BackendServer.message("We will get in touch with you shortly");
        body.addProperty("leadId", lead.get("id").getAsInt());
        return BackendServer.ok(body);
    }
}
