// Part of the backend stand-in (see BackendServer): live classes. A tutor's courses that a class can
// be held for (searched and paged), classes created now or scheduled for a batch, a course or several
// courses, edited, listed and deleted, the tutors a class may be assigned to, and the room each class
// is joined in: the tutor starts it (its courses' students find it in their notification panel),
// students join it once started, and the tutor ends it. Seeded from backend-seed-liveclasses.json.
package co.valmera.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

final class LiveClassesApi {

    private static final int BATCH = 1;
    private static final int COURSE = 2;
    private static final int MULTIPLE_COURSE = 3;

    private final BackendServer server;
    private final HomeTabsApi homeTabs;
    private final HomeShellApi homeShell;
    private final List<JsonObject> courses = new ArrayList<>();
    private final JsonArray assignees;
    private final Map<Integer, JsonObject> sessions = new LinkedHashMap<>();
    private final String appId;
    private final long expectedDuration;
    private int nextId = 9100;

    LiveClassesApi(BackendServer server, HomeTabsApi homeTabs, HomeShellApi homeShell) throws IOException {
        this.server = server;
        this.homeTabs = homeTabs;
        this.homeShell = homeShell;
        JsonObject seed;
        try (InputStream in = LiveClassesApi.class.getResourceAsStream("/backend-seed-liveclasses.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (JsonElement course : seed.getAsJsonArray("courses")) courses.add(course.getAsJsonObject());
        assignees = seed.getAsJsonArray("assignees");
        for (JsonElement session : seed.getAsJsonArray("sessions")) {
            sessions.put(session.getAsJsonObject().get("id").getAsInt(), session.getAsJsonObject());
        }
        appId = seed.get("appId").getAsString();
        expectedDuration = seed.get("expectedDuration").getAsLong();
    }

    void register() {
        server.route("GET", "/v1/live-classes/setup", true, call -> tutorOnly(call, this::setup));
        server.route("GET", "/v1/live-classes/details", true, call -> tutorOnly(call, this::details));
        server.route("GET", "/v1/live-classes", true, call -> tutorOnly(call, this::scheduled));
        server.route("POST", "/v1/live-classes", true, call -> tutorOnly(call, c -> save(c, false)));
        server.route("POST", "/v1/live-classes/v2", true, call -> tutorOnly(call, c -> save(c, true)));
        server.route("POST", "/v1/live-classes/delete", true, call -> tutorOnly(call, this::delete));
        server.route("GET", "/v1/live-classes/assignees", true, call -> tutorOnly(call, this::assignees));
        server.route("GET", "/v1/live-classes/courses", true, call -> tutorOnly(call, this::courses));
        server.route("GET", "/v1/live-classes/room", true, this::joinRoom);
        server.route("POST", "/v1/live-classes/start", true, this::start);
        server.route("POST", "/v1/live-classes/end", true, this::end);
        server.route("GET", "/v1/live-classes/students", true, call -> tutorOnly(call, this::students));
        server.route("GET", "/v1/live-classes/participant", true, this::participant);
    }

    private BackendServer.Reply tutorOnly(BackendServer.Call call, BackendServer.Handler handler) {
        if (!"TUTOR".equals(call.user.get("type").getAsString())) {
            return BackendServer.error(403, "Only a tutor can hold live classes");
        }
        return handler.handle(call);
    }

    // ---- courses ----

    /** The tutor's course with this id, or null. */
    private JsonObject course(JsonObject tutor, int id) {
        for (JsonObject course : courses) {
            if (course.get("id").getAsInt() == id && course.get("tutorId").getAsString().equals(tutor.get("id").getAsString())) {
                return course;
            }
        }
        return null;
    }

    private static List<Integer> ids(String csv) {
        List<Integer> ids = new ArrayList<>();
        if (csv == null) return ids;
        for (String part : csv.split(",")) {
            if (!part.trim().isEmpty()) ids.add(Integer.parseInt(part.trim()));
        }
        return ids;
    }

    /** The tutor's courses whose names hold the search, those in courseIds first and marked selected; paged. */
    private BackendServer.Reply courses(BackendServer.Call call) {
        int page = Math.max(1, Integer.parseInt(call.param("page")));
        int pageSize = Math.max(1, Integer.parseInt(call.param("pageSize")));
        String search = call.param("search");
        List<Integer> selected = ids(call.param("courseIds"));
        List<JsonObject> matching = new ArrayList<>();
        for (JsonObject course : courses) {
            if (!course.get("tutorId").getAsString().equals(call.user.get("id").getAsString())) continue;
            String name = course.get("name").getAsString().toLowerCase(Locale.ROOT);
            if (search != null && !name.contains(search.trim().toLowerCase(Locale.ROOT))) continue;
            matching.add(course);
        }
        matching.sort(Comparator.comparingInt(course -> {
            int at = selected.indexOf(course.get("id").getAsInt());
            return at < 0 ? Integer.MAX_VALUE : at;
        }));
        JsonArray data = new JsonArray();
        int from = (page - 1) * pageSize;
        for (int i = from; i < Math.min(matching.size(), from + pageSize); i++) {
            JsonObject course = matching.get(i);
            JsonObject row = new JsonObject();
            row.addProperty("courseId", course.get("id").getAsInt());
            row.addProperty("name", course.get("name").getAsString());
            row.addProperty("subscribers", course.get("subscribers").getAsInt());
            row.addProperty("isSelected", selected.contains(course.get("id").getAsInt()) ? 1 : 0);
            data.add(row);
        }
        JsonObject body = BackendServer.message("OK");
        body.add("data", data);
        body.addProperty("hasMore", from + pageSize < matching.size());
        return BackendServer.ok(body);
    }

    // ---- the form and saved classes ----

    /** What the form starts from: the seat count of the course(s) or the saved class; a batch has none here. */
    private BackendServer.Reply setup(BackendServer.Call call) {
        JsonObject data = new JsonObject();
        data.addProperty("rechargeMessage", "");
        String sessionId = call.param("sessionId");
        if (sessionId != null) {
            JsonObject session = own(call, Integer.parseInt(sessionId));
            if (session == null) return BackendServer.error(404, "No such live class");
            data.addProperty("maxStudents", students(call.user, session));
            return BackendServer.data(data);
        }
        int type = Integer.parseInt(call.param("type"));
        int entityId = Integer.parseInt(call.param("entityId"));
        if (type == COURSE || type == MULTIPLE_COURSE) {
            JsonObject course = course(call.user, entityId);
            if (course == null) return BackendServer.error(404, "No such course");
            data.addProperty("maxStudents", course.get("subscribers").getAsInt());
        } else if (type != BATCH) {
            return BackendServer.error(400, "Unknown kind of class: " + type);
        }
        return BackendServer.data(data);
    }

    private int students(JsonObject tutor, JsonObject session) {
        int total = 0;
        for (JsonElement id : BackendServer.array(session.get("courseIds"))) {
            JsonObject course = course(tutor, id.getAsInt());
            if (course != null) total += course.get("subscribers").getAsInt();
        }
        return total;
    }

    private JsonObject own(BackendServer.Call call, int sessionId) {
        JsonObject session = sessions.get(sessionId);
        return session != null && session.get("tutorId").getAsString().equals(call.user.get("id").getAsString()) ? session : null;
    }

    /** A saved class as the form loads and the list shows it. */
    private JsonObject describe(JsonObject tutor, JsonObject session) {
        JsonObject out = new JsonObject();
        out.addProperty("id", session.get("id").getAsInt());
        out.addProperty("title", session.get("title").getAsString());
        out.addProperty("type", session.get("type").getAsInt());
        out.addProperty("entityId", session.get("entityId").getAsInt());
        boolean scheduled = session.get("isScheduled").getAsInt() == 1;
        out.addProperty("isSchedule", scheduled ? 1 : 0);
        out.addProperty("isScheduled", scheduled);
        if (session.has("scheduleTime")) out.addProperty("scheduleTime", serverTime(session.get("scheduleTime").getAsLong()));
        out.addProperty("isWeb", session.get("isWeb").getAsInt());
        out.addProperty("canAttendFromWeb", session.get("isWeb").getAsInt() == 1);
        out.addProperty("showVideoOnWeb", session.get("showVideoOnWeb").getAsInt());
        out.addProperty("showRecordingOnWeb", session.get("showVideoOnWeb").getAsInt() == 1);
        out.addProperty("expectedStudents", students(tutor, session));
        JsonArray list = new JsonArray();
        for (JsonElement id : BackendServer.array(session.get("courseIds"))) {
            JsonObject course = course(tutor, id.getAsInt());
            if (course == null) continue;
            JsonObject row = new JsonObject();
            row.addProperty("id", course.get("id").getAsInt());
            row.addProperty("name", course.get("name").getAsString());
            row.addProperty("subscribers", course.get("subscribers").getAsInt());
            list.add(row);
        }
        out.add("courses", list);
        if (session.has("assigneeId")) {
            for (JsonElement assignee : assignees) {
                if (assignee.getAsJsonObject().get("userId").getAsInt() == session.get("assigneeId").getAsInt()) {
                    out.add("defaultAssignee", assignee);
                }
            }
        }
        return out;
    }

    private static String serverTime(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private BackendServer.Reply details(BackendServer.Call call) {
        JsonObject session = own(call, Integer.parseInt(call.param("sessionId")));
        if (session == null) return BackendServer.error(404, "No such live class");
        return BackendServer.data(describe(call.user, session));
    }

    /** The tutor's scheduled classes, soonest first. */
    private BackendServer.Reply scheduled(BackendServer.Call call) {
        List<JsonObject> own = new ArrayList<>();
        for (JsonObject session : sessions.values()) {
            if (session.get("tutorId").getAsString().equals(call.user.get("id").getAsString())
                    && session.get("isScheduled").getAsInt() == 1) {
                own.add(session);
            }
        }
        own.sort(Comparator.comparingLong(session -> session.get("scheduleTime").getAsLong()));
        JsonArray data = new JsonArray();
        for (JsonObject session : own) data.add(describe(call.user, session));
        return BackendServer.data(data);
    }

    /**
     * Creates a class, or updates the tutor's saved one (sessionId): a title, an entity of a known
     * kind, courses the tutor owns for several courses, and for a scheduled class a time to come.
     * A class not scheduled starts now and answers its room.
     */
    private synchronized BackendServer.Reply save(BackendServer.Call call, boolean newStack) {
        JsonObject body = call.body;
        String title = call.param("title");
        if (title == null || title.trim().isEmpty()) return BackendServer.error(400, "Give the class a title");
        int type = body.get("type").getAsInt();
        int entityId = body.get("entityId").getAsInt();
        JsonArray courseIds = new JsonArray();
        if (type == MULTIPLE_COURSE) {
            JsonArray asked = BackendServer.array(body.get("courseIds"));
            JsonObject existing = body.has("sessionId") ? own(call, body.get("sessionId").getAsInt()) : null;
            if (asked.size() == 0 && existing != null) asked = existing.getAsJsonArray("courseIds");
            // The new stack sends no course list: it names only the first course, as the entity.
            if (asked.size() == 0 && newStack) {
                asked = new JsonArray();
                asked.add(entityId);
            }
            if (asked.size() == 0) return BackendServer.error(400, "Select at least one course");
            for (JsonElement id : asked) {
                if (course(call.user, id.getAsInt()) == null) return BackendServer.error(404, "No such course: " + id.getAsInt());
                courseIds.add(id.getAsInt());
            }
        } else if (type == COURSE) {
            if (course(call.user, entityId) == null) return BackendServer.error(404, "No such course");
            courseIds.add(entityId);
        } else if (type != BATCH) {
            return BackendServer.error(400, "Unknown kind of class: " + type);
        }
        boolean scheduled = body.has("isScheduled") && body.get("isScheduled").getAsInt() == 1;
        long now = System.currentTimeMillis();
        long time = body.has("scheduleTime") && !body.get("scheduleTime").isJsonNull() ? body.get("scheduleTime").getAsLong() : now;
        if (scheduled && time <= now) return BackendServer.error(400, "The class time should be after the current time");

        JsonObject session;
        if (body.has("sessionId")) {
            session = own(call, body.get("sessionId").getAsInt());
            if (session == null) return BackendServer.error(404, "No such live class");
        } else {
            session = new JsonObject();
            session.addProperty("id", nextId++);
            session.addProperty("tutorId", call.user.get("id").getAsString());
            session.addProperty("channel", "live-" + UUID.randomUUID());
            sessions.put(session.get("id").getAsInt(), session);
        }
        session.addProperty("title", title.trim());
        session.addProperty("type", type);
        session.addProperty("entityId", entityId);
        session.add("courseIds", courseIds);
        session.addProperty("isScheduled", scheduled ? 1 : 0);
        session.addProperty("scheduleTime", time);
        session.addProperty("isWeb", body.has("isWeb") ? body.get("isWeb").getAsInt() : 0);
        session.addProperty("showVideoOnWeb", body.has("showVideoOnWeb") ? body.get("showVideoOnWeb").getAsInt() : 0);
        session.addProperty("notify", !body.has("notify") || body.get("notify").getAsBoolean());
        if (body.has("assigneeId")) session.addProperty("assigneeId", body.get("assigneeId").getAsInt());
        if (!session.has("channel")) session.addProperty("channel", "live-" + UUID.randomUUID());
        String message = scheduled ? "Live class is scheduled" : "Live class started";
        if (newStack) {
            JsonObject created = new JsonObject();
            created.addProperty("liveSessionId", session.get("id").getAsInt());
            created.addProperty("title", title.trim());
            created.addProperty("isLiveClassEliglible", 1);
            created.addProperty("showRechargeButton", 0);
            JsonObject data = new JsonObject();
            data.add("session", created);
            data.addProperty("message", message);
            return BackendServer.data(data);
        }
        JsonObject reply = BackendServer.message(message);
        reply.add("data", room(call.user, session));
        return BackendServer.ok(reply);
    }

    /** A class as created or started: its id and title, and how to join its room. */
    private JsonObject room(JsonObject tutor, JsonObject session) {
        JsonObject data = new JsonObject();
        int id = session.get("id").getAsInt();
        data.addProperty("liveSessionId", id);
        data.addProperty("sessionId", id);
        data.addProperty("title", session.get("title").getAsString());
        data.addProperty("tutorName", tutor.get("name").getAsString());
        data.addProperty("tutorUserId", tutor.get("id").getAsInt());
        data.addProperty("uid", tutor.get("id").getAsInt());
        data.addProperty("expectedDuration", expectedDuration);
        data.addProperty("isScheduled", session.get("isScheduled").getAsInt());
        data.addProperty("scheduleTime", session.get("scheduleTime").getAsLong());
        data.addProperty("isLiveClassEliglible", 1);
        data.addProperty("showRechargeButton", 0);
        data.addProperty("entityType", String.valueOf(session.get("type").getAsInt()));
        data.addProperty("entityId", session.get("entityId").getAsInt());
        data.add("courseIds", session.get("courseIds"));
        data.addProperty("appId", appId);
        data.addProperty("channelName", session.get("channel").getAsString());
        data.addProperty("agoraId", "rtc-" + id + "-" + tutor.get("id").getAsString());
        data.addProperty("chatId", "rtm-" + id + "-" + tutor.get("id").getAsString());
        data.addProperty("showVideo", 1);
        return data;
    }

    // ---- the room ----

    /** The class with this id that the user may be in: the tutor's own class, or any class for a student. */
    private JsonObject roomOf(BackendServer.Call call, int sessionId) {
        JsonObject session = sessions.get(sessionId);
        if (session == null) return null;
        String type = call.user.get("type").getAsString();
        if ("TUTOR".equals(type)) return own(call, sessionId);
        return "STUDENT".equals(type) ? session : null;
    }

    /** How the signed-in user joins the class's room: the class's room with this user's uid and tokens. */
    private synchronized BackendServer.Reply joinRoom(BackendServer.Call call) {
        JsonObject session = roomOf(call, Integer.parseInt(call.param("sessionId")));
        if (session == null) return BackendServer.error(404, "No such live class");
        if (!session.has("channel")) session.addProperty("channel", "live-" + session.get("id").getAsInt());
        JsonObject tutor = server.users.get(session.get("tutorId").getAsString());
        JsonObject data = room(tutor, session);
        String userId = call.user.get("id").getAsString();
        int id = session.get("id").getAsInt();
        data.addProperty("uid", Integer.parseInt(userId));
        data.addProperty("agoraId", "rtc-" + id + "-" + userId);
        data.addProperty("chatId", "rtm-" + id + "-" + userId);
        JsonObject reply = BackendServer.message("OK");
        reply.add("data", data);
        return BackendServer.ok(reply);
    }

    /** The tutor starts the class; a student joins it once the tutor has started it (409 before). */
    private synchronized BackendServer.Reply start(BackendServer.Call call) {
        JsonObject session = roomOf(call, call.body.get("liveSessionId").getAsInt());
        if (session == null) return BackendServer.error(404, "No such live class");
        JsonObject reply;
        if ("TUTOR".equals(call.user.get("type").getAsString())) {
            session.addProperty("live", 1);
            session.add("attendees", new JsonArray());
            tellStudents(session.get("id").getAsInt(), "SCREEN_JOIN_LIVE_CLASS");
            reply = BackendServer.message("Live class started");
        } else {
            if (!session.has("live") || session.get("live").getAsInt() != 1) {
                return BackendServer.error(409, "The tutor has not started this class yet");
            }
            JsonArray attendees = BackendServer.array(session.get("attendees"));
            if (!attendees.contains(call.user.get("id"))) attendees.add(call.user.get("id"));
            session.add("attendees", attendees);
            reply = BackendServer.message("Joined the live class");
        }
        reply.addProperty("status", "success");
        return BackendServer.ok(reply);
    }

    /**
     * Tells each student who bought one of the class's courses, in their notification panel, that
     * the class is live, unless the tutor chose not to notify; the link (this screen, the class's
     * id) opens its room.
     */
    synchronized void tellStudents(int sessionId, String screen) {
        JsonObject session = sessions.get(sessionId);
        if (session == null || (session.has("notify") && !session.get("notify").getAsBoolean())) return;
        Set<String> students = new LinkedHashSet<>();
        for (JsonElement element : homeTabs.courses()) {
            JsonObject course = element.getAsJsonObject();
            for (JsonElement id : BackendServer.array(session.get("courseIds"))) {
                if (id.getAsInt() != course.get("id").getAsInt()) continue;
                for (JsonElement buyer : BackendServer.array(course.get("buyers"))) students.add(buyer.getAsString());
            }
        }
        JsonObject link = new JsonObject();
        link.addProperty("screen", screen);
        link.addProperty("paramOne", String.valueOf(sessionId));
        String tutor = server.users.get(session.get("tutorId").getAsString()).get("name").getAsString();
        for (String student : students) {
            homeShell.notify(student, tutor + " is live: " + session.get("title").getAsString(), "Tap to join the class", link.deepCopy());
        }
    }

    /** The tutor ends the class (it is no longer joined); a student leaves it. */
    private synchronized BackendServer.Reply end(BackendServer.Call call) {
        JsonObject session = roomOf(call, call.body.get("liveSessionId").getAsInt());
        if (session == null) return BackendServer.error(404, "No such live class");
        if ("TUTOR".equals(call.user.get("type").getAsString())) {
            session.addProperty("live", 0);
            session.add("attendees", new JsonArray());
            return BackendServer.ok(BackendServer.message("Live class ended"));
        }
        BackendServer.array(session.get("attendees")).remove(call.user.get("id"));
        return BackendServer.ok(BackendServer.message("Left the live class"));
    }

    /** The org's students, whom a class can have. */
    private BackendServer.Reply students(BackendServer.Call call) {
        JsonArray data = new JsonArray();
        for (JsonObject user : server.users.values()) {
            if (!"STUDENT".equals(user.get("type").getAsString())) continue;
            JsonObject row = new JsonObject();
            row.addProperty("id", Integer.parseInt(user.get("id").getAsString()));
            row.addProperty("name", user.get("name").getAsString());
            data.add(row);
        }
        return BackendServer.data(data);
    }

    /** Who the user with this id in a class is. */
    private BackendServer.Reply participant(BackendServer.Call call) {
        JsonObject user = server.users.get(call.param("userId"));
        if (user == null) return BackendServer.error(404, "No such user");
        JsonObject data = new JsonObject();
        data.addProperty("userId", Integer.parseInt(user.get("id").getAsString()));
        data.addProperty("name", user.get("name").getAsString());
        data.addProperty("isHostedOnWeb", 0);
        return BackendServer.data(data);
    }

    private synchronized BackendServer.Reply delete(BackendServer.Call call) {
        JsonObject session = own(call, Integer.parseInt(call.param("sessionId")));
        if (session == null) return BackendServer.error(404, "No such live class");
        sessions.remove(session.get("id").getAsInt());
        return BackendServer.ok(BackendServer.message("Live class is deleted"));
    }

    /** Who may take a class for these courses: the org's tutors and assistants, once the tutor owns every course. */
    private BackendServer.Reply assignees(BackendServer.Call call) {
        for (int id : ids(call.param("courseIds"))) {
            if (course(call.user, id) == null) return BackendServer.error(404, "No such course: " + id);
        }
        return BackendServer.data(assignees.deepCopy());
    }
}
