// Part of the backend stand-in (see BackendServer): homeworks given to a batch and the students'
// submissions, which the batch's tutor approves. A submission waits with status SUBMITTED until
// approved; the list of submissions to approve holds only those. The tutor also reviews one
// submission (status, remarks and their files) and reminds a student whose homework is PENDING,
// once a day. Seeded from backend-seed-homework.json; batches and their tutors come from HomeListsApi.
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
        server.route("GET", "/v1/homework/assignments", true, this::assignments);
        server.route("GET", "/v1/homework/submission", true, this::submission);
        server.route("POST", "/v1/homework/submission/status", true, this::submitStatus);
        server.route("POST", "/v1/homework/submission/remind", true, this::remind);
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

    /** A batch's homeworks (batch: its code or number) with each student's submission, for its tutor. */
    private synchronized BackendServer.Reply assignments(BackendServer.Call call) {
        String batch = call.param("batch") == null ? "" : call.param("batch");
        JsonArray list = new JsonArray();
        for (JsonElement element : homeworks) {
            JsonObject homework = element.getAsJsonObject();
            if (!homework.get("batchCode").getAsString().equalsIgnoreCase(batch)
                    && !homework.get("batchId").getAsString().equals(batch)) continue;
            if (!isBatchTutor(call.user, homework)) return BackendServer.error(403, "Only the batch's tutor can see its homework");
            JsonObject view = new JsonObject();
            view.addProperty("id", homework.get("id").getAsInt());
            view.addProperty("batchId", homework.get("batchId").getAsInt());
            view.addProperty("title", homework.get("title").getAsString());
            JsonArray submissions = new JsonArray();
            for (JsonElement submission : homework.getAsJsonArray("submissions")) {
                submissions.add(detail(homework, submission.getAsJsonObject()));
            }
            view.add("submissions", submissions);
            list.add(view);
        }
        return BackendServer.data(list);
    }

    /** One submission as its batch's tutor or its student sees it. */
    private synchronized BackendServer.Reply submission(BackendServer.Call call) {
        JsonObject homework = homework(call.param("homeworkId"));
        JsonObject submission = homework == null ? null : submission(homework, call.param("studentHwId"));
        if (submission == null) return BackendServer.error(404, "No such homework");
        boolean own = submission.get("studentId").getAsString().equals(call.user.get("id").getAsString());
        if (!own && !isBatchTutor(call.user, homework)) return BackendServer.error(403, "This homework is not yours to see");
        return BackendServer.data(detail(homework, submission));
    }

    /** The tutor marks a submitted homework (submitted, approved or rejected) with remarks and their files. */
    private synchronized BackendServer.Reply submitStatus(BackendServer.Call call) {
        JsonObject homework = homework(call.param("homeworkId"));
        JsonObject submission = homework == null ? null : submission(homework, call.param("studentHwId"));
        if (submission == null) return BackendServer.error(404, "No such homework");
        if (!isBatchTutor(call.user, homework)) return BackendServer.error(403, "Only the batch's tutor can mark its homework");
        String status = call.param("status") == null ? "" : call.param("status").trim().toUpperCase(Locale.ROOT);
        if (!Set.of("SUBMITTED", "APPROVED", "REJECTED").contains(status)) return BackendServer.error(400, "Choose submitted, approved or rejected");
        if ("PENDING".equals(submission.get("status").getAsString())) {
            return BackendServer.error(400, name(submission.get("studentId").getAsString()) + " has not submitted this homework yet");
        }
        JsonArray files = new JsonArray();
        for (JsonElement element : BackendServer.array(call.body.get("remarkAttachments"))) {
            JsonObject given = element.getAsJsonObject();
            String url = given.has("attachment") && !given.get("attachment").isJsonNull() ? given.get("attachment").getAsString() : "";
            if (url.isEmpty()) return BackendServer.error(400, "A file of the remarks is not uploaded");
            JsonObject file = new JsonObject();
            file.addProperty("id", given.has("id") && !given.get("id").isJsonNull() ? given.get("id").getAsInt() : ++lastFileId);
            file.addProperty("url", url);
            file.addProperty("fileName", given.has("filename") ? given.get("filename").getAsString() : url.substring(url.lastIndexOf('/') + 1));
            files.add(file);
        }
        submission.addProperty("status", status);
        submission.addProperty("remarks", call.param("remarks") == null ? "" : call.param("remarks").trim());
        submission.add("remarkAttachments", files);
        return BackendServer.data(detail(homework, submission));
    }

    /** Reminds a student whose homework is pending, at most once a day. */
    private synchronized BackendServer.Reply remind(BackendServer.Call call) {
        JsonObject homework = homework(call.param("homeworkId"));
        JsonObject submission = homework == null ? null : submission(homework, call.param("studentHwId"));
        if (submission == null) return BackendServer.error(404, "No such homework");
        if (!isBatchTutor(call.user, homework)) return BackendServer.error(403, "Only the batch's tutor can send reminders");
        String name = name(submission.get("studentId").getAsString());
        if (!"PENDING".equals(submission.get("status").getAsString())) return BackendServer.error(400, name + " has already submitted this homework");
        String today = java.time.LocalDate.now().toString();
        if (submission.has("remindedOn") && submission.get("remindedOn").getAsString().equals(today)) {
            return BackendServer.error(400, name + " was already reminded today");
        }
        submission.addProperty("remindedOn", today);
        return BackendServer.ok(BackendServer.message("Reminder sent to " + name));
    }

    private int lastFileId = 1000;

    private static JsonObject submission(JsonObject homework, String id) {
        for (JsonElement element : homework.getAsJsonArray("submissions")) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) return element.getAsJsonObject();
        }
        return null;
    }

    /** A submission as the app shows it: status lower case with its label and colour. */
    private JsonObject detail(JsonObject homework, JsonObject submission) {
        String status = submission.get("status").getAsString();
        JsonObject view = new JsonObject();
        view.addProperty("id", submission.get("id").getAsInt());
        view.addProperty("studentName", name(submission.get("studentId").getAsString()));
        view.addProperty("imageUrl", "");
        view.add("answers", submission.has("answers") ? submission.get("answers").deepCopy() : new JsonArray());
        if (submission.has("submittedOn")) view.addProperty("submittedOn", submission.get("submittedOn").getAsLong());
        view.addProperty("submissionDate", homework.get("dueDate").getAsLong());
        view.addProperty("tutorRemarks", submission.has("remarks") ? submission.get("remarks").getAsString() : "");
        view.addProperty("status", status.toLowerCase(Locale.ROOT));
        view.addProperty("statusValueToShow", status.charAt(0) + status.substring(1).toLowerCase(Locale.ROOT));
        view.addProperty("statusColor", STATUS_COLORS.getOrDefault(status, "#E0E0E0"));
        view.addProperty("showOnPendingState", 0);
        view.add("remarksAttachments", submission.has("remarkAttachments") ? submission.get("remarkAttachments").deepCopy() : new JsonArray());
        return view;
    }

    private static final java.util.Map<String, String> STATUS_COLORS = java.util.Map.of(
            "PENDING", "#FFE0B2", "SUBMITTED", "#B6F0FF", "APPROVED", "#B4F0BD", "REJECTED", "#FFC2C2");
}
