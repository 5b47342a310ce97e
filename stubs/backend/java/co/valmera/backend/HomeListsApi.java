// Part of the backend stand-in (see BackendServer): the home tabs' lists (batches, timetable,
// chats, dashboards, attendance) and a batch's students, answered for the signed-in user's role.
package co.valmera.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class HomeListsApi {

    private static final String TIME = "([01][0-9]|2[0-3]):[0-5][0-9]";

    private final BackendServer server;
    private final JsonArray batches;
    private final JsonArray classes;
    private final JsonArray conversations;
    private final JsonArray attendance;

    HomeListsApi(BackendServer server) {
        this.server = server;
        JsonObject seed;
        try (InputStream in = HomeListsApi.class.getResourceAsStream("/backend-seed-homelists.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (JsonElement user : BackendServer.array(seed.get("users"))) {
            server.users.putIfAbsent(user.getAsJsonObject().get("id").getAsString(), user.getAsJsonObject());
        }
        batches = seed.getAsJsonArray("batches");
        classes = seed.getAsJsonArray("classes");
        conversations = seed.getAsJsonArray("conversations");
        attendance = seed.getAsJsonArray("attendance");
    }

    void register() {
        server.route("GET", "/v1/home/batches", true, this::listBatches);
        server.route("POST", "/v1/home/batches", true, this::createBatch);
        server.route("GET", "/v1/home/timetable", true, this::timetable);
        server.route("POST", "/v1/home/timetable", true, this::addClass);
        server.route("GET", "/v1/home/chats", true, this::chats);
        server.route("GET", "/v1/home/chats/contacts", true, call -> BackendServer.data(contacts(call.user)));
        server.route("POST", "/v1/home/chats", true, this::startChat);
        server.route("GET", "/v1/tutor/dashboard", true, this::tutorDashboard);
        server.route("GET", "/v1/student/dashboard", true, this::studentDashboard);
        server.route("GET", "/v1/student/attendance", true, this::attendance);
        server.route("GET", "/v1/batch/students", true, this::batchStudents);
        server.route("POST", "/v1/batch/students/accept-all", true, this::acceptAll);
    }

    /** The batch store, for the other areas' endpoints (BatchesApi); they lock on this object to use it. */
    JsonArray batches() {
        return batches;
    }

    /** The weekly classes, for the other areas' endpoints (TutorBatchesApi); locked on this object too. */
    JsonArray classes() {
        return classes;
    }

    /** The attendance records, for the tutor's marking (AttendanceMarkApi); locked on this object too. */
    JsonArray attendanceRecords() {
        return attendance;
    }

    // ---- whose data ----

    private static String id(JsonObject user) {
        return user.get("id").getAsString();
    }

    private static String type(JsonObject user) {
        return user.get("type").getAsString();
    }

    private static boolean has(JsonElement list, String id) {
        for (JsonElement item : BackendServer.array(list)) {
            if (item.getAsString().equals(id)) return true;
        }
        return false;
    }

    /** The students whose data the user sees: himself, or a parent's children. */
    private static List<String> studentIds(JsonObject user) {
        List<String> ids = new ArrayList<>();
        if ("STUDENT".equals(type(user))) {
            ids.add(id(user));
        } else if ("PARENT".equals(type(user))) {
            for (JsonElement child : BackendServer.array(user.get("children"))) ids.add(child.getAsString());
        }
        return ids;
    }

    /** A tutor's batches he teaches, a student's he is in, a parent's his children are in. */
    private List<JsonObject> batchesOf(JsonObject user) {
        List<JsonObject> mine = new ArrayList<>();
        List<String> students = studentIds(user);
        for (JsonElement element : batches) {
            JsonObject batch = element.getAsJsonObject();
            boolean in = "TUTOR".equals(type(user)) ? batch.get("tutor").getAsString().equals(id(user))
                    : students.stream().anyMatch(student -> has(batch.get("students"), student));
            if (in) mine.add(batch);
        }
        return mine;
    }

    private JsonObject batchByCode(String code) {
        for (JsonElement element : batches) {
            if (element.getAsJsonObject().get("code").getAsString().equalsIgnoreCase(code)) return element.getAsJsonObject();
        }
        return null;
    }

    private String name(String userId) {
        JsonObject user = server.users.get(userId);
        return user == null ? "" : user.get("name").getAsString();
    }

    // ---- batches ----

    private JsonObject batchView(JsonObject batch) {
        JsonObject view = new JsonObject();
        view.addProperty("code", batch.get("code").getAsString());
        view.addProperty("name", batch.get("name").getAsString());
        view.addProperty("subject", batch.has("subject") ? batch.get("subject").getAsString() : null);
        view.addProperty("tutorName", name(batch.get("tutor").getAsString()));
        view.addProperty("studentCount", BackendServer.array(batch.get("students")).size());
        return view;
    }

    private synchronized BackendServer.Reply listBatches(BackendServer.Call call) {
        JsonArray list = new JsonArray();
        for (JsonObject batch : batchesOf(call.user)) list.add(batchView(batch));
        return BackendServer.data(list);
    }

    /** A tutor's new batch, with no students yet; names are unique among his batches. */
    private synchronized BackendServer.Reply createBatch(BackendServer.Call call) {
        if (!"TUTOR".equals(type(call.user))) return BackendServer.error(403, "Only a tutor can create a batch");
        String name = call.param("name") == null ? "" : call.param("name").trim();
        if (name.isEmpty()) return BackendServer.error(400, "Please enter the batch name");
        for (JsonObject batch : batchesOf(call.user)) {
            if (batch.get("name").getAsString().equalsIgnoreCase(name)) {
                return BackendServer.error(400, "You already have a batch named " + name);
            }
        }
        String code;
        int number = batches.size() + 1;
        do {
            code = "B" + number++;
        } while (batchByCode(code) != null);
        JsonObject batch = new JsonObject();
        batch.addProperty("code", code);
        batch.addProperty("name", name);
        String subject = call.param("subject");
        if (subject != null && !subject.trim().isEmpty()) batch.addProperty("subject", subject.trim());
        batch.addProperty("tutor", id(call.user));
        batch.add("students", new JsonArray());
        batch.add("requested", new JsonArray());
        batches.add(batch);
        return BackendServer.data(batchView(batch));
    }

    // ---- timetable ----

    private JsonObject classView(JsonObject lesson, JsonObject batch) {
        JsonObject view = lesson.deepCopy();
        view.addProperty("batchName", batch.get("name").getAsString());
        return view;
    }

    /** The weekly classes of the user's batches, Monday first, by start time. */
    private synchronized BackendServer.Reply timetable(BackendServer.Call call) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject batch : batchesOf(call.user)) {
            for (JsonElement element : classes) {
                JsonObject lesson = element.getAsJsonObject();
                if (lesson.get("batchCode").getAsString().equals(batch.get("code").getAsString())) {
                    list.add(classView(lesson, batch));
                }
            }
        }
        list.sort(Comparator.comparingInt((JsonObject lesson) -> lesson.get("weekday").getAsInt())
                .thenComparing(lesson -> lesson.get("startTime").getAsString()));
        JsonArray data = new JsonArray();
        list.forEach(data::add);
        return BackendServer.data(data);
    }

    /** A tutor's new weekly class in one of his batches. */
    private synchronized BackendServer.Reply addClass(BackendServer.Call call) {
        if (!"TUTOR".equals(type(call.user))) return BackendServer.error(403, "Only a tutor can add a class");
        JsonObject batch = batchByCode(call.param("batchCode"));
        if (batch == null || !batch.get("tutor").getAsString().equals(id(call.user))) {
            return BackendServer.error(404, "No such batch");
        }
        int weekday;
        try {
            weekday = Integer.parseInt(call.param("weekday"));
        } catch (NumberFormatException e) {
            weekday = 0;
        }
        if (weekday < 1 || weekday > 7) return BackendServer.error(400, "Please pick a day");
        String start = call.param("startTime");
        String end = call.param("endTime");
        if (start == null || end == null || !start.matches(TIME) || !end.matches(TIME)) {
            return BackendServer.error(400, "Please enter times as HH:mm");
        }
        if (start.compareTo(end) >= 0) return BackendServer.error(400, "The class must end after it starts");
        JsonObject lesson = new JsonObject();
        lesson.addProperty("batchCode", batch.get("code").getAsString());
        lesson.addProperty("weekday", weekday);
        lesson.addProperty("startTime", start);
        lesson.addProperty("endTime", end);
        String topic = call.param("topic");
        lesson.addProperty("topic", topic == null ? "" : topic.trim());
        classes.add(lesson);
        return BackendServer.data(classView(lesson, batch));
    }

    // ---- chats ----

    private static String lastAt(JsonObject conversation) {
        JsonArray messages = BackendServer.array(conversation.get("messages"));
        return messages.size() == 0 ? conversation.get("createdAt").getAsString()
                : messages.get(messages.size() - 1).getAsJsonObject().get("sentAt").getAsString();
    }

    /** A conversation as one member sees it: its title or the other members' names, its last message. */
    private JsonObject conversationView(JsonObject conversation, JsonObject user) {
        JsonObject view = new JsonObject();
        view.addProperty("id", conversation.get("id").getAsString());
        String title;
        if (conversation.has("title")) {
            title = conversation.get("title").getAsString();
        } else {
            List<String> names = new ArrayList<>();
            for (JsonElement member : BackendServer.array(conversation.get("members"))) {
                if (!member.getAsString().equals(id(user))) names.add(name(member.getAsString()));
            }
            title = String.join(", ", names);
        }
        view.addProperty("name", title);
        JsonArray messages = BackendServer.array(conversation.get("messages"));
        if (messages.size() > 0) {
            view.addProperty("lastMessage", messages.get(messages.size() - 1).getAsJsonObject().get("text").getAsString());
        }
        view.addProperty("lastMessageAt", lastAt(conversation));
        return view;
    }

    /** The user's conversations, the latest message first. */
    private synchronized BackendServer.Reply chats(BackendServer.Call call) {
        List<JsonObject> mine = new ArrayList<>();
        for (JsonElement element : conversations) {
            if (has(element.getAsJsonObject().get("members"), id(call.user))) mine.add(element.getAsJsonObject());
        }
        mine.sort(Comparator.comparing(HomeListsApi::lastAt).reversed());
        JsonArray data = new JsonArray();
        for (JsonObject conversation : mine) data.add(conversationView(conversation, call.user));
        return BackendServer.data(data);
    }

    /**
     * Whom the user may chat with: a tutor, his batches' students and their parents; a student or
     * a parent, the tutors of the batches the student (the children) is in. By name.
     */
    private synchronized JsonArray contacts(JsonObject user) {
        Set<String> ids = new LinkedHashSet<>();
        for (JsonObject batch : batchesOf(user)) {
            if ("TUTOR".equals(type(user))) {
                for (JsonElement student : BackendServer.array(batch.get("students"))) {
                    ids.add(student.getAsString());
                    for (JsonObject other : server.users.values()) {
                        if (has(other.get("children"), student.getAsString())) ids.add(id(other));
                    }
                }
            } else {
                ids.add(batch.get("tutor").getAsString());
            }
        }
        ids.remove(id(user));
        List<JsonObject> people = new ArrayList<>();
        for (String contactId : ids) {
            JsonObject other = server.users.get(contactId);
            if (other == null) continue;
            JsonObject contact = new JsonObject();
            contact.addProperty("id", contactId);
            contact.addProperty("name", other.get("name").getAsString());
            contact.addProperty("role", type(other));
            people.add(contact);
        }
        people.sort(Comparator.comparing(contact -> contact.get("name").getAsString().toLowerCase(Locale.ROOT)));
        JsonArray list = new JsonArray();
        people.forEach(list::add);
        return list;
    }

    /** The conversation of the user and one contact: the one they have, else a new, empty one. */
    private synchronized BackendServer.Reply startChat(BackendServer.Call call) {
        String memberId = call.param("memberId");
        boolean allowed = false;
        for (JsonElement contact : contacts(call.user)) {
            if (contact.getAsJsonObject().get("id").getAsString().equals(memberId)) allowed = true;
        }
        if (!allowed) return BackendServer.error(403, "You can only chat with people of your batches");
        for (JsonElement element : conversations) {
            JsonObject conversation = element.getAsJsonObject();
            JsonArray members = BackendServer.array(conversation.get("members"));
            if (!conversation.has("title") && members.size() == 2
                    && has(members, id(call.user)) && has(members, memberId)) {
                return BackendServer.data(conversationView(conversation, call.user));
            }
        }
        JsonObject conversation = new JsonObject();
        conversation.addProperty("id", "c" + (conversations.size() + 1));
        JsonArray members = new JsonArray();
        members.add(id(call.user));
        members.add(memberId);
        conversation.add("members", members);
        conversation.addProperty("createdAt", Instant.now().toString());
        conversation.add("messages", new JsonArray());
        conversations.add(conversation);
        return BackendServer.data(conversationView(conversation, call.user));
    }

    // ---- dashboards and attendance ----

    private int classesPerWeek(List<JsonObject> ofBatches) {
        int count = 0;
        for (JsonElement element : classes) {
            String code = element.getAsJsonObject().get("batchCode").getAsString();
            if (ofBatches.stream().anyMatch(batch -> batch.get("code").getAsString().equals(code))) count++;
        }
        return count;
    }

    /** A tutor's batches, distinct students, open join requests and weekly classes. */
    private synchronized BackendServer.Reply tutorDashboard(BackendServer.Call call) {
        if (!"TUTOR".equals(type(call.user))) return BackendServer.error(403, "Only a tutor has this dashboard");
        List<JsonObject> mine = batchesOf(call.user);
        Set<String> students = new LinkedHashSet<>();
        int requests = 0;
        for (JsonObject batch : mine) {
            for (JsonElement student : BackendServer.array(batch.get("students"))) students.add(student.getAsString());
            requests += BackendServer.array(batch.get("requested")).size();
        }
        JsonObject counts = new JsonObject();
        counts.addProperty("batches", mine.size());
        counts.addProperty("students", students.size());
        counts.addProperty("joinRequests", requests);
        counts.addProperty("classesPerWeek", classesPerWeek(mine));
        return BackendServer.data(counts);
    }

    /** A student's (a parent's children's) batches, weekly classes, and classes attended and missed. */
    private synchronized BackendServer.Reply studentDashboard(BackendServer.Call call) {
        if (!"STUDENT".equals(type(call.user)) && !"PARENT".equals(type(call.user))) {
            return BackendServer.error(403, "Only a student or a parent has this dashboard");
        }
        List<String> students = studentIds(call.user);
        List<JsonObject> mine = batchesOf(call.user);
        int present = 0;
        int absent = 0;
        for (JsonElement element : attendance) {
            JsonObject record = element.getAsJsonObject();
            if (!students.contains(record.get("studentId").getAsString())) continue;
            if ("PRESENT".equals(record.get("status").getAsString())) present++; else absent++;
        }
        JsonObject counts = new JsonObject();
        counts.addProperty("batches", mine.size());
        counts.addProperty("classesPerWeek", classesPerWeek(mine));
        counts.addProperty("present", present);
        counts.addProperty("absent", absent);
        return BackendServer.data(counts);
    }

    /** A student's (a parent's children's, named) attendance records, the latest first. */
    private synchronized BackendServer.Reply attendance(BackendServer.Call call) {
        if (!"STUDENT".equals(type(call.user)) && !"PARENT".equals(type(call.user))) {
            return BackendServer.error(403, "Only a student or a parent can see attendance here");
        }
        List<String> students = studentIds(call.user);
        List<JsonObject> records = new ArrayList<>();
        for (JsonElement element : attendance) {
            JsonObject record = element.getAsJsonObject();
            if (!students.contains(record.get("studentId").getAsString())) continue;
            JsonObject view = record.deepCopy();
            JsonObject batch = batchByCode(record.get("batchCode").getAsString());
            view.addProperty("batchName", batch == null ? "" : batch.get("name").getAsString());
            if ("PARENT".equals(type(call.user))) view.addProperty("studentName", name(record.get("studentId").getAsString()));
            records.add(view);
        }
        records.sort(Comparator.comparing((JsonObject record) -> record.get("date").getAsString()).reversed());
        JsonArray data = new JsonArray();
        records.forEach(data::add);
        return BackendServer.data(data);
    }

    // ---- a batch's students ----

    /** The batch a call names by batchCode, else by courseId. */
    private JsonObject namedBatch(BackendServer.Call call) {
        if (call.param("batchCode") != null) return batchByCode(call.param("batchCode"));
        String courseId = call.param("courseId");
        for (JsonElement element : batches) {
            JsonObject batch = element.getAsJsonObject();
            if (courseId != null && batch.has("courseId") && batch.get("courseId").getAsString().equals(courseId)) return batch;
        }
        return null;
    }

    /** A batch's students ("current"), join requests ("requested") or archived students, for its tutor; search matches name or mobile. */
    private synchronized BackendServer.Reply batchStudents(BackendServer.Call call) {
        JsonObject batch = namedBatch(call);
        if (batch == null) return BackendServer.error(404, "No such batch");
        if (!batch.get("tutor").getAsString().equals(id(call.user))) {
            return BackendServer.error(403, "Only the batch's tutor can see its students");
        }
        String status = call.param("status") == null ? "current" : call.param("status").toLowerCase(Locale.ROOT);
        String field;
        switch (status) {
            case "current": field = "students"; break;
            case "requested": field = "requested"; break;
            case "archived": field = "archived"; break;
            default: return BackendServer.error(400, "Unknown student status: " + status);
        }
        String search = call.param("search") == null ? "" : call.param("search").trim().toLowerCase(Locale.ROOT);
        List<JsonObject> people = new ArrayList<>();
        for (JsonElement studentId : BackendServer.array(batch.get(field))) {
            JsonObject student = server.users.get(studentId.getAsString());
            if (student == null) continue;
            String name = student.get("name").getAsString();
            String mobile = student.has("mobile") ? student.get("mobile").getAsString() : "";
            if (!search.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(search) && !mobile.contains(search)) continue;
            JsonObject view = new JsonObject();
            view.addProperty("id", id(student));
            view.addProperty("name", name);
            view.addProperty("mobile", mobile);
            people.add(view);
        }
        people.sort(Comparator.comparing(person -> person.get("name").getAsString().toLowerCase(Locale.ROOT)));
        JsonArray data = new JsonArray();
        people.forEach(data::add);
        return BackendServer.data(data);
    }

    /** The batch's tutor takes every join request in. */
    private synchronized BackendServer.Reply acceptAll(BackendServer.Call call) {
        JsonObject batch = namedBatch(call);
        if (batch == null) return BackendServer.error(404, "No such batch");
        if (!batch.get("tutor").getAsString().equals(id(call.user))) {
            return BackendServer.error(403, "Only the batch's tutor can accept requests");
        }
        JsonArray requested = BackendServer.array(batch.get("requested"));
        JsonArray students = BackendServer.array(batch.get("students"));
        int accepted = 0;
        for (JsonElement request : requested) {
            if (!has(students, request.getAsString())) students.add(request.getAsString());
            accepted++;
        }
        batch.add("students", students);
        batch.add("requested", new JsonArray());
        JsonObject result = new JsonObject();
        result.addProperty("accepted", accepted);
        return BackendServer.data(result);
    }

    // ---- for the chat stand-in, which works on the same conversations under this object's lock ----

    JsonArray conversations() {
        return conversations;
    }

    JsonArray contactsOf(JsonObject user) {
        return contacts(user);
    }
}
