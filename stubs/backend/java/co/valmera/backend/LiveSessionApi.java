// Part of the backend stand-in (see BackendServer): the live session room of the 100ms stack. The
// tutor opens a session's room by joining or starting it; students join it once it is live (409
// before, 410 once ended). A join answers with the room's id, the user's role in it and a room token
// ("roomId:role:userId", the form the 100ms SDK stand-in reads). The stand-in also keeps who is in
// the room, the session's settings, its stream key, HLS and RTMP addresses and recording, its polls,
// their answers and results, and each student's raised hand; the tutor ends the session.
package co.valmera.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class LiveSessionApi {

    private static final String NONE = "HR_NONE";
    private static final String REQUESTED = "HR_REQ";
    private static final String ACCEPTED = "HR_ACC";
    private static final String WITHDRAWN = "HR_REQ_WITHDRAW";
    private static final String ACCEPTED_WITHDRAWN = "HR_REQ_ACC_WITHDRAW";
    private static final String REJECTED = "HR_REQ_REJ";

    /** One session's room and what happens in it. */
    private static final class Session {
        final int id;
        final String roomId;
        final String streamKey;
        String title;
        String entityType = "1";
        String tutorId;
        boolean live;
        boolean ended;
        long startedAt;
        long endedAt;
        boolean hlsStarted;
        final Set<String> present = new LinkedHashSet<>();
        final Set<String> attendees = new LinkedHashSet<>();
        final Map<String, JsonObject> polls = new LinkedHashMap<>();
        final Map<String, String> hands = new LinkedHashMap<>();
        final JsonObject settings = defaultSettings();

        Session(int id) {
            this.id = id;
            this.roomId = "live-session-" + id;
            this.streamKey = "sk-" + id + "-" + UUID.randomUUID().toString().substring(0, 8);
            this.title = "Live session " + id;
        }
    }

    private final BackendServer server;
    private final LiveClassesApi liveClasses;
    private final Map<Integer, Session> sessions = new LinkedHashMap<>();

    LiveSessionApi(BackendServer server, LiveClassesApi liveClasses) {
        this.server = server;
        this.liveClasses = liveClasses;
    }

    void register() {
        server.route("POST", "/v3/live-sessions/join", true, call -> join(call, true));
        server.route("POST", "/v1/live-sessions/join", true, call -> join(call, false));
        server.route("POST", "/v1/live-sessions/start", true, this::start);
        server.route("POST", "/v1/live-sessions/live-class/start", true, this::start);
        server.route("POST", "/v1/live-sessions/end", true, this::end);
        server.route("POST", "/v1/live-sessions/live-class/end", true, this::end);
        server.route("POST", "/v1/live-sessions/batch/stop", true, call -> tutorOnly(call, this::end));
        server.route("GET", "/v1/live-sessions/existing", true, call -> tutorOnly(call, this::existing));
        server.route("POST", "/v1/live-sessions/attend", true, this::attend);
        server.route("GET", "/v1/live-sessions/settings", true, this::settings);
        server.route("GET", "/v1/live-sessions/state", true, this::state);
        server.route("POST", "/v1/live-sessions/presence", true, this::presence);
        server.route("GET", "/v1/live-sessions/stream-url", true, this::streamUrl);
        server.route("POST", "/v1/live-sessions/rtmp", true, this::rtmpUrl);
        server.route("POST", "/v1/live-sessions/publish", true, call -> tutorOnly(call, this::publish));
        server.route("GET", "/v1/live-sessions/recording", true, this::recording);
        server.route("POST", "/v1/live-sessions/polls", true, call -> tutorOnly(call, this::createPoll));
        server.route("POST", "/v1/live-sessions/polls/answer", true, this::answerPoll);
        server.route("GET", "/v1/live-sessions/polls/results", true, call -> tutorOnly(call, this::pollResults));
        server.route("POST", "/v1/live-sessions/hand-raise", true, this::handRaise);
    }

    private static JsonObject defaultSettings() {
        JsonObject settings = new JsonObject();
        settings.addProperty("chatEnabled", true);
        settings.addProperty("chatTutorOnly", false);
        settings.addProperty("participantCount", true);
        settings.addProperty("formattedCount", false);
        settings.addProperty("watermark", 1);
        settings.addProperty("audioAllowed", true);
        settings.addProperty("videoAllowed", true);
        settings.addProperty("studentAudio", true);
        settings.addProperty("hlsEnabled", true);
        settings.addProperty("durationLimit", 0);
        settings.addProperty("allowHandraise", true);
        settings.addProperty("zeroLag", false);
        settings.addProperty("hybridSession", false);
        return settings;
    }

    // ---- who asks ----

    private static boolean isTutor(BackendServer.Call call) {
        return "TUTOR".equals(call.user.get("type").getAsString());
    }

    private static boolean isStudent(BackendServer.Call call) {
        return "STUDENT".equals(call.user.get("type").getAsString());
    }

    private static String userId(BackendServer.Call call) {
        return call.user.get("id").getAsString();
    }

    private BackendServer.Reply tutorOnly(BackendServer.Call call, BackendServer.Handler handler) {
        if (!isTutor(call)) return BackendServer.error(403, "Only the tutor can do this");
        return handler.handle(call);
    }

    /** The session the call names by liveSessionId; -1 when it names none (or not a number). */
    private static int sessionId(BackendServer.Call call) {
        String id = call.param("liveSessionId");
        if (id == null) return -1;
        try {
            int value = Integer.parseInt(id.trim());
            return value > 0 ? value : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Why the user may not be in this session's room now, or null when they may. */
    private static BackendServer.Reply refusal(BackendServer.Call call, Session session) {
        if (session == null) {
            return isStudent(call) ? BackendServer.error(409, "The tutor has not started this session yet")
                    : BackendServer.error(404, "No such live session");
        }
        if (session.ended) return BackendServer.error(410, "This live session has ended");
        if (isTutor(call)) {
            if (session.tutorId != null && !session.tutorId.equals(userId(call))) {
                return BackendServer.error(403, "This live session is another tutor's");
            }
            return null;
        }
        if (!isStudent(call)) return BackendServer.error(403, "Only the tutor and students can be in a live session");
        if (!session.live) return BackendServer.error(409, "The tutor has not started this session yet");
        return null;
    }

    /** The session a tutor opens (made when first opened) or a student may be in. */
    private synchronized Session open(BackendServer.Call call, int id) {
        Session session = sessions.get(id);
        if (session == null && isTutor(call)) {
            session = new Session(id);
            session.tutorId = userId(call);
            sessions.put(id, session);
        }
        return session;
    }

    /** Puts the user in the room: a tutor makes the session live, which the class's students are told of. */
    private void enter(BackendServer.Call call, Session session) {
        if (isTutor(call)) {
            session.tutorId = userId(call);
            if (!session.live) {
                session.startedAt = System.currentTimeMillis();
                liveClasses.tellStudents(session.id, "SCREEN_JOIN_LIVE_SESSION");
            }
            session.live = true;
        } else {
            session.attendees.add(userId(call));
        }
        session.present.add(userId(call));
    }

    private static String role(BackendServer.Call call, Session session) {
        if (isTutor(call)) return "tutor";
        if (ACCEPTED.equals(session.hands.get(userId(call)))) return "studenthandraise";
        return session.settings.get("zeroLag").getAsBoolean() ? "studentwebrtc" : "student";
    }

    private static String token(BackendServer.Call call, Session session) {
        return session.roomId + ":" + role(call, session) + ":" + userId(call);
    }

    private String hlsUrl(Session session) {
        return server.baseUrl() + "hls/" + session.roomId + "/index.m3u8";
    }

    // ---- joining, starting, ending ----

    /**
     * Joins the session's room: the room, the token and the session's settings, in the newer
     * shape (room under "hms", with the watermark and entity) or the older one.
     */
    private synchronized BackendServer.Reply join(BackendServer.Call call, boolean newer) {
        int id = sessionId(call);
        if (id == -1) return BackendServer.error(400, "Give the live session's id");
        Session session = open(call, id);
        BackendServer.Reply refused = refusal(call, session);
        if (refused != null) return refused;
        String entityName = call.param("entityName");
        if (isTutor(call) && entityName != null && !entityName.trim().isEmpty()) session.title = entityName.trim();
        String entityType = call.param("entityType");
        if (isTutor(call) && entityType != null) session.entityType = entityType;
        enter(call, session);

        JsonObject room = new JsonObject();
        JsonObject settings = session.settings;
        room.addProperty("allowHandraise", settings.get("allowHandraise").getAsBoolean());
        room.addProperty("echoCancellation", true);
        room.addProperty("entityType", session.entityType);
        room.addProperty("hideStudentCount", !settings.get("participantCount").getAsBoolean());
        room.addProperty("meetingUrl", hlsUrl(session));
        room.addProperty("rejoinDelay", 3);
        room.addProperty("roomId", session.roomId);
        room.addProperty("role", role(call, session));
        room.addProperty("screenMirroring", false);
        room.addProperty("streamKey", isTutor(call) ? session.streamKey : "");
        room.addProperty("token", token(call, session));
        room.addProperty("zeroLag", settings.get("zeroLag").getAsBoolean());
        room.addProperty("hlsUrl", hlsUrl(session));
        room.addProperty("doubleStudentCount", false);
        room.addProperty("hybridSession", settings.get("hybridSession").getAsBoolean());

        JsonObject data;
        if (newer) {
            room.addProperty("hasRecording", true);
            data = new JsonObject();
            data.add("hms", room);
            JsonObject watermark = new JsonObject();
            watermark.addProperty("isLogoAnimationEnabled", false);
            watermark.addProperty("isTextAnimationEnabled", settings.get("watermark").getAsInt() == 1);
            watermark.addProperty("userName", call.user.get("name").getAsString());
            watermark.addProperty("userPhone", call.user.has("mobile") ? call.user.get("mobile").getAsString() : "");
            data.add("liveWatermark", watermark);
            data.addProperty("entityName", session.title);
            data.addProperty("entityType", session.entityType);
            data.add("deviceDetails", JsonNull.INSTANCE);
        } else {
            JsonObject recording = new JsonObject();
            recording.addProperty("video", true);
            recording.addProperty("hls", true);
            room.add("hasRecording", recording);
            data = room;
        }
        JsonObject reply = BackendServer.message("OK");
        reply.addProperty("status", "success");
        reply.add("data", data);
        return BackendServer.ok(reply);
    }

    /** The tutor starts the session (its room goes live); a student attends a live one. The room token answers. */
    private synchronized BackendServer.Reply start(BackendServer.Call call) {
        int id = sessionId(call);
        if (id == -1) return BackendServer.error(400, "Give the live session's id");
        Session session = open(call, id);
        BackendServer.Reply refused = refusal(call, session);
        if (refused != null) return refused;
        String entityName = call.param("entityName");
        if (isTutor(call) && entityName != null && !entityName.trim().isEmpty()) session.title = entityName.trim();
        enter(call, session);
        JsonObject data = new JsonObject();
        data.addProperty("token", token(call, session));
        data.addProperty("roomId", session.roomId);
        data.addProperty("role", role(call, session));
        JsonObject reply = BackendServer.message(isTutor(call) ? "Live session started" : "Joined the live session");
        reply.add("data", data);
        return BackendServer.ok(reply);
    }

    /** The tutor ends the session (no one can be in it after); a student leaves it. */
    private synchronized BackendServer.Reply end(BackendServer.Call call) {
        int id = sessionId(call);
        if (id == -1) return BackendServer.error(400, "Give the live session's id");
        Session session = sessions.get(id);
        if (session == null) return BackendServer.error(404, "No such live session");
        if (isTutor(call)) {
            if (session.tutorId != null && !session.tutorId.equals(userId(call))) {
                return BackendServer.error(403, "This live session is another tutor's");
            }
            if (session.ended) return BackendServer.error(410, "This live session has already ended");
            session.live = false;
            session.ended = true;
            session.endedAt = System.currentTimeMillis();
            session.present.clear();
        } else {
            if (!session.present.remove(userId(call))) return BackendServer.error(409, "You are not in this live session");
            if (ACCEPTED.equals(session.hands.get(userId(call)))) session.hands.put(userId(call), ACCEPTED_WITHDRAWN);
        }
        JsonObject data = new JsonObject();
        data.addProperty("liveSessionId", session.id);
        data.addProperty("studentCount", session.attendees.size());
        long until = session.ended ? session.endedAt : System.currentTimeMillis();
        data.addProperty("duration", session.startedAt == 0 ? 0 : (until - session.startedAt) / 1000);
        if (isTutor(call) && !session.attendees.isEmpty()) {
            JsonObject share = new JsonObject();
            share.addProperty("name", "live_class");
            share.addProperty("source", "live_session_end");
            share.addProperty("title", "You taught " + session.attendees.size() + " student"
                    + (session.attendees.size() == 1 ? "" : "s") + " live");
            share.addProperty("shareMessage", "I just taught " + session.title + " live.");
            share.addProperty("isGenericShare", 1);
            data.add("shareabilityDialog", share);
        }
        JsonObject reply = BackendServer.message(isTutor(call) ? "Live session ended" : "Left the live session");
        reply.add("data", data);
        return BackendServer.ok(reply);
    }

    /** The session as the older stack describes it (what ExistingData reads). */
    private JsonObject describe(Session session) {
        JsonObject data = new JsonObject();
        data.addProperty("batchCode", "");
        long expected = 3600;
        long elapsed = session.startedAt == 0 ? 0 : (System.currentTimeMillis() - session.startedAt) / 1000;
        data.addProperty("durationAllotted", String.valueOf(expected));
        data.addProperty("durationLeft", String.valueOf(Math.max(0, expected - elapsed)));
        data.addProperty("entityId", session.id);
        data.addProperty("expectedDuration", expected);
        data.addProperty("expectedStudents", session.attendees.size());
        data.addProperty("isSchedule", 0);
        data.addProperty("isWeb", 0);
        data.addProperty("maxStudents", 100);
        data.addProperty("percentage", 0.0);
        data.addProperty("scheduleTime", session.startedAt);
        data.addProperty("showVideoOnWeb", 1);
        data.addProperty("title", session.title);
        data.addProperty("tutorUserId", session.tutorId == null ? 0 : Integer.parseInt(session.tutorId));
        data.addProperty("type", 1);
        data.addProperty("streamKey", session.streamKey);
        data.addProperty("isTextAnimationEnabled", session.settings.get("watermark").getAsInt());
        data.addProperty("isLocalLogEnabled", 0);
        return data;
    }

    /** The tutor's session as it stands, to carry on with it (or rejoin it). */
    private synchronized BackendServer.Reply existing(BackendServer.Call call) {
        int id = sessionId(call);
        if (id == -1) return BackendServer.error(400, "Give the live session's id");
        Session session = open(call, id);
        BackendServer.Reply refused = refusal(call, session);
        if (refused != null) return refused;
        return BackendServer.data(describe(session));
    }

    /** A student attends a live session on the older stack. */
    private synchronized BackendServer.Reply attend(BackendServer.Call call) {
        int id = sessionId(call);
        if (id == -1) return BackendServer.error(400, "Give the live session's id");
        Session session = sessions.get(id);
        BackendServer.Reply refused = refusal(call, session);
        if (refused != null) return refused;
        enter(call, session);
        return BackendServer.data(describe(session));
    }

    // ---- the session as it stands ----

    private synchronized BackendServer.Reply settings(BackendServer.Call call) {
        Session session = sessions.get(sessionId(call));
        if (session == null) return BackendServer.error(404, "No such live session");
        return BackendServer.data(session.settings.deepCopy());
    }

    private JsonObject stateOf(BackendServer.Call call, Session session) {
        JsonObject data = new JsonObject();
        data.addProperty("live", session.live);
        data.addProperty("ended", session.ended);
        data.addProperty("participantCount", session.present.size());
        data.addProperty("studentCount", session.attendees.size());
        data.addProperty("handRaiseStatus", session.hands.getOrDefault(userId(call), NONE));
        data.addProperty("hlsStarted", session.hlsStarted);
        return data;
    }

    private synchronized BackendServer.Reply state(BackendServer.Call call) {
        Session session = sessions.get(sessionId(call));
        if (session == null) return BackendServer.error(404, "No such live session");
        return BackendServer.data(stateOf(call, session));
    }

    /** The user is in the room (connected) or has left it; the room's head count answers. */
    private synchronized BackendServer.Reply presence(BackendServer.Call call) {
        Session session = sessions.get(sessionId(call));
        if (session == null) return BackendServer.error(404, "No such live session");
        String connected = call.param("connected");
        if (connected == null) return BackendServer.error(400, "Say whether the user is connected");
        if (Boolean.parseBoolean(connected)) {
            BackendServer.Reply refused = refusal(call, session);
            if (refused != null) return refused;
            session.present.add(userId(call));
            if (!isTutor(call)) session.attendees.add(userId(call));
        } else {
            session.present.remove(userId(call));
        }
        return BackendServer.data(stateOf(call, session));
    }

    // ---- streams ----

    /** The session's HLS address, once the session is live. */
    private synchronized BackendServer.Reply streamUrl(BackendServer.Call call) {
        Session session = sessions.get(sessionId(call));
        BackendServer.Reply refused = refusal(call, session);
        if (refused != null) return refused;
        if (!session.live) return BackendServer.error(409, "The session is not live yet");
        session.hlsStarted = true;
        JsonObject reply = BackendServer.message("OK");
        reply.addProperty("data", hlsUrl(session));
        return BackendServer.ok(reply);
    }

    /** Where the session's stream (at this HLS address) is pushed for recording. */
    private synchronized BackendServer.Reply rtmpUrl(BackendServer.Call call) {
        Session session = sessions.get(sessionId(call));
        BackendServer.Reply refused = refusal(call, session);
        if (refused != null) return refused;
        String hls = call.param("hlsUrl");
        if (hls == null || hls.trim().isEmpty()) return BackendServer.error(400, "Give the stream's HLS address");
        JsonObject reply = BackendServer.message("OK");
        reply.addProperty("data", "rtmp://127.0.0.1/live/" + session.streamKey);
        return BackendServer.ok(reply);
    }

    /** The tutor publishes the session's stream under its key. */
    private synchronized BackendServer.Reply publish(BackendServer.Call call) {
        Session session = sessions.get(sessionId(call));
        BackendServer.Reply refused = refusal(call, session);
        if (refused != null) return refused;
        if (!session.streamKey.equals(call.param("streamKey"))) return BackendServer.error(403, "Wrong stream key");
        enter(call, session);
        session.hlsStarted = true;
        return BackendServer.ok(BackendServer.message("Stream published"));
    }

    private synchronized BackendServer.Reply recording(BackendServer.Call call) {
        Session session = sessions.get(sessionId(call));
        if (session == null) return BackendServer.error(404, "No such live session");
        JsonObject data = new JsonObject();
        data.addProperty("status", session.ended ? "stopped" : session.live ? "recording" : "not_recording");
        data.addProperty("video", true);
        data.addProperty("hls", true);
        return BackendServer.data(data);
    }

    // ---- polls ----

    /** The tutor puts a poll to the live session: a question, two or more options, 10 s to 10 min. */
    private synchronized BackendServer.Reply createPoll(BackendServer.Call call) {
        Session session = sessions.get(sessionId(call));
        BackendServer.Reply refused = refusal(call, session);
        if (refused != null) return refused;
        if (!session.live) return BackendServer.error(409, "The session is not live");
        String question = call.param("question");
        if (question == null || question.trim().isEmpty()) return BackendServer.error(400, "Give the poll a question");
        JsonArray options = BackendServer.array(call.body.get("options"));
        JsonArray optionList = new JsonArray();
        for (JsonElement option : options) {
            String text = option.isJsonNull() ? "" : option.getAsString().trim();
            JsonObject row = new JsonObject();
            row.addProperty("index", String.valueOf(optionList.size()));
            row.addProperty("text", text);
            optionList.add(row);
        }
        if (optionList.size() < 2) return BackendServer.error(400, "A poll needs at least two options");
        String durationText = call.param("duration");
        int duration = durationText == null ? 60 : Integer.parseInt(durationText);
        if (duration < 10 || duration > 600) return BackendServer.error(400, "A poll runs for 10 seconds to 10 minutes");
        for (JsonObject running : session.polls.values()) {
            if (running.get("endsAt").getAsLong() > System.currentTimeMillis()) {
                return BackendServer.error(409, "A poll is already running");
            }
        }
        String pollId = call.param("pollId");
        if (pollId == null || pollId.trim().isEmpty() || session.polls.containsKey(pollId)) {
            pollId = "poll-" + session.id + "-" + (session.polls.size() + 1);
        }
        JsonObject poll = new JsonObject();
        poll.addProperty("pollId", pollId);
        poll.addProperty("sessionId", String.valueOf(session.id));
        poll.addProperty("question", question.trim());
        poll.addProperty("duration", duration);
        poll.add("optionList", optionList);
        poll.addProperty("endsAt", System.currentTimeMillis() + duration * 1000L);
        poll.add("answers", new JsonObject());
        session.polls.put(pollId, poll);
        JsonObject shown = poll.deepCopy();
        shown.remove("endsAt");
        shown.remove("answers");
        return BackendServer.data(shown);
    }

    /** A student answers a running poll, once, with one of its options. */
    private synchronized BackendServer.Reply answerPoll(BackendServer.Call call) {
        if (!isStudent(call)) return BackendServer.error(403, "Only students answer polls");
        String sessionText = call.param("sessionId");
        int id;
        try {
            id = sessionText == null ? -1 : Integer.parseInt(sessionText.trim());
        } catch (NumberFormatException e) {
            id = -1;
        }
        Session session = sessions.get(id);
        if (session == null) return BackendServer.error(404, "No such live session");
        JsonObject poll = session.polls.get(call.param("pollId"));
        if (poll == null) return BackendServer.error(404, "No such poll");
        if (poll.get("endsAt").getAsLong() < System.currentTimeMillis()) return BackendServer.error(409, "The poll is over");
        JsonObject answers = poll.getAsJsonObject("answers");
        if (answers.has(userId(call))) return BackendServer.error(409, "You have already answered this poll");
        int option;
        try {
            option = Integer.parseInt(call.param("optionIndex"));
        } catch (RuntimeException e) {
            return BackendServer.error(400, "Choose one of the poll's options");
        }
        if (option < 0 || option >= poll.getAsJsonArray("optionList").size()) {
            return BackendServer.error(400, "Choose one of the poll's options");
        }
        answers.addProperty(userId(call), option);
        return BackendServer.ok(BackendServer.message("Answer submitted"));
    }

    /**
     * A poll's results for the tutor's clients: per option its index, its share of the answers in
     * percent and how many chose it (the shape of the tutor's metadata "pollResults").
     */
    private synchronized BackendServer.Reply pollResults(BackendServer.Call call) {
        Session session = sessions.get(sessionId(call));
        if (session == null) return BackendServer.error(404, "No such live session");
        JsonObject poll = session.polls.get(call.param("pollId"));
        if (poll == null) return BackendServer.error(404, "No such poll");
        JsonObject answers = poll.getAsJsonObject("answers");
        JsonArray options = new JsonArray();
        for (JsonElement option : poll.getAsJsonArray("optionList")) {
            int index = option.getAsJsonObject().get("index").getAsInt();
            int chosen = 0;
            for (Map.Entry<String, JsonElement> answer : answers.entrySet()) {
                if (answer.getValue().getAsInt() == index) chosen++;
            }
            JsonObject row = new JsonObject();
            row.addProperty("index", String.valueOf(index));
            row.addProperty("percent", answers.size() == 0 ? 0f : chosen * 100f / answers.size());
            row.addProperty("selection", chosen);
            options.add(row);
        }
        JsonObject data = new JsonObject();
        data.addProperty("pollId", poll.get("pollId").getAsString());
        data.add("options", options);
        return BackendServer.data(data);
    }

    // ---- raised hands ----

    /**
     * A student raises a hand (from none), withdraws a pending one or steps down from an accepted
     * one; the tutor accepts or rejects a pending hand, or ends an accepted one.
     */
    private synchronized BackendServer.Reply handRaise(BackendServer.Call call) {
        Session session = sessions.get(sessionId(call));
        BackendServer.Reply refused = refusal(call, session);
        if (refused != null) return refused;
        if (!session.live) return BackendServer.error(409, "The session is not live");
        if (!session.settings.get("allowHandraise").getAsBoolean()) {
            return BackendServer.error(403, "Hand raise is off in this session");
        }
        String status = call.param("status");
        if (status == null) return BackendServer.error(400, "Say what to do with the hand");
        String student = isTutor(call) ? call.param("userId") : userId(call);
        if (student == null || !server.users.containsKey(student)) return BackendServer.error(404, "No such student");
        String current = session.hands.getOrDefault(student, NONE);
        boolean allowed;
        if (isTutor(call)) {
            allowed = ((ACCEPTED.equals(status) || REJECTED.equals(status)) && REQUESTED.equals(current))
                    || (ACCEPTED_WITHDRAWN.equals(status) && ACCEPTED.equals(current));
        } else if (REQUESTED.equals(status)) {
            if (!session.present.contains(student)) return BackendServer.error(409, "Join the session to raise a hand");
            allowed = !REQUESTED.equals(current) && !ACCEPTED.equals(current);
        } else if (WITHDRAWN.equals(status)) {
            allowed = REQUESTED.equals(current);
        } else if (ACCEPTED_WITHDRAWN.equals(status)) {
            allowed = ACCEPTED.equals(current);
        } else {
            allowed = false;
        }
        if (!allowed) return BackendServer.error(409, "A hand in " + current + " cannot become " + status);
        session.hands.put(student, status);
        JsonObject data = new JsonObject();
        data.addProperty("userId", student);
        data.addProperty("status", status);
        return BackendServer.data(data);
    }
}
