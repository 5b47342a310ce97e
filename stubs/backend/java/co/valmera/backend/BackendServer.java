// Stand-in for the app's backend, which cannot be had here: a small HTTP server on 127.0.0.1 that
// keeps its data in memory (seeded from backend-seed.json) and does the work of each endpoint the
// app calls. The app reaches it through the environment setting's base URL.
package co.valmera.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class BackendServer implements AutoCloseable {

    /** An answer: HTTP status and JSON body. */
    public static final class Reply {
        final int status;
        final JsonObject body;
        /** A web page to answer instead of the JSON body, when not null. */
        final String html;
        /** A file's bytes and content type to answer instead, when not null. */
        byte[] file;
        String fileType;

        Reply(int status, JsonObject body) {
            this(status, body, null);
        }

        Reply(int status, JsonObject body, String html) {
            this.status = status;
            this.body = body;
            this.html = html;
        }
    }

    /** What a handler gets: the query, the JSON body, the signed-in user, if any, and the org of the user's session. */
    public static final class Call {
        public final Map<String, String> query;
        public final JsonObject body;
        public final JsonObject user;
        JsonObject org;

        Call(Map<String, String> query, JsonObject body, JsonObject user) {
            this.query = query;
            this.body = body;
            this.user = user;
        }

        public String param(String name) {
            if (query.containsKey(name)) return query.get(name);
            JsonElement value = body.get(name);
            return value == null || value.isJsonNull() ? null : value.getAsString();
        }
    }

    interface Handler {
        Reply handle(Call call);
    }

    private final HttpServer http;
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, Boolean> signedInOnly = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private ChatApi chat;

    /** The org, its users and everything the endpoints store, as JSON. */
    final JsonObject org;
    /** The orgs served, by code: the seed's org, and its other orgs (the same with their own id, code and details). */
    final Map<String, JsonObject> orgs = new LinkedHashMap<>();
    /** The org each session token was given for. */
    final Map<String, JsonObject> tokenOrgs = new ConcurrentHashMap<>();
    final Map<String, JsonObject> users = new LinkedHashMap<>();
    final JsonObject tabsByRole;
    final Map<String, String> tokens = new ConcurrentHashMap<>();
    final Map<String, String> otps = new ConcurrentHashMap<>();
    /** The subjective tests (TestsApi's), which a course's content lists by their contentId. */
    JsonArray subjectiveTests = new JsonArray();

    public BackendServer() throws IOException {
        JsonObject seed;
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend-seed.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        org = seed.getAsJsonObject("org");
        orgs.put(org.get("code").getAsString(), org);
        for (JsonElement element : array(seed.get("otherOrgs"))) {
            JsonObject other = org.deepCopy();
            JsonObject changes = element.getAsJsonObject();
            other.add("id", changes.get("id"));
            other.add("code", changes.get("code"));
            changes.getAsJsonObject("details").entrySet().forEach(e -> other.getAsJsonObject("details").add(e.getKey(), e.getValue()));
            orgs.put(other.get("code").getAsString(), other);
        }
        for (JsonElement user : seed.getAsJsonArray("users")) {
            users.put(user.getAsJsonObject().get("id").getAsString(), user.getAsJsonObject());
        }
        tabsByRole = seed.getAsJsonObject("tabs");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        new StartApi(this).register();
        HomeShellApi homeShell = new HomeShellApi(this);
        homeShell.register();
        HomeListsApi homeLists = new HomeListsApi(this);
        homeLists.register();
        HomeTabsApi homeTabs = new HomeTabsApi(this);
        StoreWebApi storeWeb = new StoreWebApi(this, homeTabs);
        new HomeApi(this, homeLists, homeTabs, storeWeb).register();
        new BatchesApi(this, homeLists).register();
        new TutorBatchesApi(this, homeLists).register();
        homeTabs.register();
        new StoreApi(this, homeTabs, homeLists).register();
        new StoreCourseApi(this, homeTabs, homeLists).register();
        SmsRechargeApi smsRecharge = new SmsRechargeApi(this);
        smsRecharge.register();
        new EnquiryApi(this).register();
        new GrowApi(this).register();
        new CouponApi(this, homeLists).register();
        new ProfileKycApi(this).register();
        new SessionApi(this).register();
        new FeeRecordsApi(this).register();
        new AttendanceMarkApi(this, homeLists).register();
        new NoticesApi(this, homeLists).register();
        new PlayerApi(this).register();
        LiveClassesApi liveClasses = new LiveClassesApi(this, homeTabs, homeShell);
        liveClasses.register();
        chat = new ChatApi(this, homeLists);
        chat.register();
        new TestsApi(this, homeLists).register();
        new SelectItemsApi(this, homeLists).register();
        new HomeworkApi(this, homeLists).register();
        new NotificationsApi(this, homeLists, homeTabs, smsRecharge, homeShell).register();
        storeWeb.register();
        new LiveSessionApi(this, liveClasses).register();
        http.createContext("/", this::serve);
        http.start();
    }

    /** The base URL the app's environment setting is to point at. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    void route(String method, String path, boolean needsUser, Handler handler) {
        routes.put(method + " " + path, handler);
        signedInOnly.put(method + " " + path, needsUser);
    }

    // ---- data the tests read and add, as a person would through other channels ----

    /** The last code sent to this mobile number or email, as the SMS or mail would show it. */
    public String lastOtpFor(String loginId) {
        return otps.get(loginId);
    }

    /** Whether any code has been sent since the server started. */
    public boolean otpRequested() {
        return !otps.isEmpty();
    }

    public JsonObject addUser(String type, String name, String mobile, String email) {
        JsonObject user = new JsonObject();
        user.addProperty("id", String.valueOf(1000 + users.size()));
        user.addProperty("type", type);
        user.addProperty("name", name);
        user.addProperty("mobile", mobile);
        if (email != null) user.addProperty("email", email);
        users.put(user.get("id").getAsString(), user);
        return user;
    }

    String newOtp() {
        return String.format("%04d", random.nextInt(10000));
    }

    String newToken(JsonObject user, JsonObject org) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.get("id").getAsString());
        tokenOrgs.put(token, org);
        return token;
    }

    /** The org with this id or code (any case), or null. */
    JsonObject orgNamed(String idOrCode) {
        for (JsonObject candidate : orgs.values()) {
            if (candidate.get("id").getAsString().equals(idOrCode) || candidate.get("code").getAsString().equalsIgnoreCase(idOrCode)) return candidate;
        }
        return null;
    }

    JsonObject findUser(String field, String value) {
        if (value == null) return null;
        for (JsonObject user : users.values()) {
            if (user.has(field) && value.equalsIgnoreCase(user.get(field).getAsString())) return user;
        }
        return null;
    }

    static Reply ok(JsonObject body) {
        return new Reply(200, body);
    }

    static Reply data(JsonElement data) {
        JsonObject body = message("OK");
        body.add("data", data);
        return ok(body);
    }

    static Reply html(int status, String page) {
        return new Reply(status, null, page);
    }

    /** A seed file of stubs/backend/resources (a video clip, a PDF), of that content type. */
    static Reply file(String resource, String type) {
        Reply reply = new Reply(200, null, null);
        try (InputStream in = BackendServer.class.getResourceAsStream("/" + resource)) {
            reply.file = in.readAllBytes();
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        reply.fileType = type;
        return reply;
    }

    static Reply error(int status, String text) {
        return new Reply(status, message(text));
    }

    static JsonObject message(String text) {
        JsonObject body = new JsonObject();
        body.addProperty("message", text);
        return body;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String key = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().replaceAll("/+$", "");
            Handler handler = routes.get(key);
            if (handler == null) {
                reply = error(404, "No such endpoint: " + key);
            } else {
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                JsonObject user = userFor(authorization);
                if (user == null && signedInOnly.get(key)) {
                    reply = error(401, "Session expired, please log in again");
                } else {
                    Call call = new Call(query(exchange), body(exchange), user);
                    call.org = user == null ? org : tokenOrgs.getOrDefault(authorization.substring("Bearer ".length()), org);
                    reply = handler.handle(call);
                }
            }
        } catch (RuntimeException e) {
            reply = error(400, "Bad request: " + e.getMessage());
        }
        byte[] bytes = reply.file != null ? reply.file : (reply.html != null ? reply.html : reply.body.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.file != null ? reply.fileType
                : reply.html != null ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject userFor(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        String userId = tokens.get(authorization.substring("Bearer ".length()));
        return userId == null ? null : users.get(userId);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        if (bytes.length == 0) return new JsonObject();
        JsonElement parsed = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
        return parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
    }

    static JsonArray array(JsonElement element) {
        return element == null || !element.isJsonArray() ? new JsonArray() : element.getAsJsonArray();
    }

    @Override
    public void close() {
        http.stop(0);
        chat.close();
    }
}
