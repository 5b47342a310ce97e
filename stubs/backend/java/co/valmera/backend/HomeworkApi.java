// Part of the backend stand-in (see BackendServer): homeworks given to a batch and the students'
// submissions, which the batch's tutor approves. A submission waits with status SUBMITTED until
// approved; the list of submissions to approve holds only those. Seeded from
// backend-seed-homework.json; batches and their tutors come from HomeListsApi.
package co.valmera.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class HomeworkApi {

    /** Submissions are listed 20 to a page. */
    static final int PAGE_SIZE = 20;

    private final BackendServer server;
    private final HomeListsApi homeLists;
    private final JsonArray homeworks;

    HomeworkApi(BackendServer server, HomeListsApi homeLists) throws IOException {
        this.server = server;
        this.homeLists = homeLists;
        try (InputStream in = HomeworkApi.class.getResourceAsStream("/backend-seed-homework.json")) {
            homeworks = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("homeworks");
        }
    }

    void register() {
        server.route("GET", "/v1/homework/students", true, this::submissions);
        server.route("POST", "/v1/homework/approve", true, this::approve);
    }

    private JsonObject homework(String id) {
        if (id == null) return null;
        for (JsonElement element : homeworks) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) return element.getAsJsonObject();
        }
        return null;
    }

    /** Whether the user is the tutor of the homework's batch. */
    private boolean isBatchTutor(JsonObject user, JsonObject homework) {
        String code = homework.get("batchCode").getAsString();
        synchronized (homeLists.batches()) {
            for (JsonElement element : homeLists.batches()) {
                JsonObject batch = element.getAsJsonObject();
                if (batch.get("code").getAsString().equalsIgnoreCase(code)) {
                    return batch.get("tutor").getAsString().equals(user.get("id").getAsString());
                }
            }
        }
        return false;
    }

    /** The submissions waiting for approval, by name, a page at a time, matching the search. */
    private synchronized BackendServer.Reply submissions(BackendServer.Call call) {
        JsonObject homework = homework(call.param("homeworkId"));
        if (homework == null) return BackendServer.error(404, "No such homework");
        if (!isBatchTutor(call.user, homework)) return BackendServer.error(403, "Only the batch's tutor can see its submissions");
        int page = call.param("page") == null ? 1 : Integer.parseInt(call.param("page"));
        if (page < 1) return BackendServer.error(400, "Pages start at 1");
        String search = call.param("search") == null ? "" : call.param("search").trim().toLowerCase(Locale.ROOT);
        List<JsonObject> waiting = new ArrayList<>();
        for (JsonElement element : homework.getAsJsonArray("submissions")) {
            JsonObject submission = element.getAsJsonObject();
            if (!"SUBMITTED".equals(submission.get("status").getAsString())) continue;
            JsonObject student = server.users.get(submission.get("studentId").getAsString());
            if (student == null) continue;
            String name = student.get("name").getAsString();
            if (!search.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(search)) continue;
            JsonObject view = new JsonObject();
            view.addProperty("studentId", Integer.parseInt(student.get("id").getAsString()));
            view.addProperty("name", name);
            view.addProperty("mobile", student.has("mobile") ? student.get("mobile").getAsString() : "");
            waiting.add(view);
        }
        waiting.sort(Comparator.comparing(view -> view.get("name").getAsString().toLowerCase(Locale.ROOT)));
        JsonArray students = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(waiting.size(), page * PAGE_SIZE); i++) students.add(waiting.get(i));
        JsonObject data = new JsonObject();
        data.addProperty("totalStudents", waiting.size());
        data.add("students", students);
        return BackendServer.data(data);
    }

    /**
     * Approves the chosen waiting submissions: with isAllSelected every one but the unselected ids,
     * else the selected ids, each of which must be waiting.
     */
    private synchronized BackendServer.Reply approve(BackendServer.Call call) {
        JsonObject homework = homework(call.body.has("homeworkId") ? call.body.get("homeworkId").getAsString() : null);
        if (homework == null) return BackendServer.error(404, "No such homework");
        if (!isBatchTutor(call.user, homework)) return BackendServer.error(403, "Only the batch's tutor can approve submissions");
        boolean all = call.body.has("isAllSelected") && call.body.get("isAllSelected").getAsBoolean();
        Set<String> selected = ids(call.body.get("selectedIds"));
        Set<String> unselected = ids(call.body.get("unselectedIds"));
        List<JsonObject> chosen = new ArrayList<>();
        for (JsonElement element : homework.getAsJsonArray("submissions")) {
            JsonObject submission = element.getAsJsonObject();
            String studentId = submission.get("studentId").getAsString();
            boolean waiting = "SUBMITTED".equals(submission.get("status").getAsString());
            if (all ? waiting && !unselected.contains(studentId) : selected.remove(studentId)) {
                if (!waiting) return BackendServer.error(400, "The homework of " + name(studentId) + " is not waiting for approval");
                chosen.add(submission);
            }
        }
        if (!all && !selected.isEmpty()) return BackendServer.error(400, "Only submitted homework can be approved");
        if (chosen.isEmpty()) return BackendServer.error(400, "Please select at least one student");
        for (JsonObject submission : chosen) submission.addProperty("status", "APPROVED");
        JsonObject data = new JsonObject();
        data.addProperty("approved", chosen.size());
        data.addProperty("smsSent", call.body.has("sendSms") && call.body.get("sendSms").getAsInt() == 1 ? chosen.size() : 0);
        return BackendServer.data(data);
    }

    private String name(String userId) {
        JsonObject user = server.users.get(userId);
        return user == null ? userId : user.get("name").getAsString();
    }

    private static Set<String> ids(JsonElement list) {
        Set<String> ids = new HashSet<>();
        for (JsonElement id : BackendServer.array(list)) ids.add(id.getAsString());
        return ids;
    }
}
