// Part of the backend stand-in (see BackendServer): tests and what students hand in for them.
// A batch test is set for the students its batch (HomeListsApi) has when it is created; the tutor
// sets its maximum marks (or sections adding up to them) and each student's marks, and the stats
// (appeared, average, highest, ranks) are worked out from the marks held.
// Files are uploaded first (POST v1/attachments, the bytes as base64) and get a url; a student then
// submits the urls of his answer-sheet pages for his attempt of a subjective test, at most the
// test's page count, once. A student (a parent for the child) lists his batch's tests, sees his result
// and the leaderboard, and gets the link to take an online test again. An online test is set from the
// syllabus: a subject its batch is taught in (the batch's tutor names them), a chapter, its topics.
// Seeded from backend-seed-tests.json.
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
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class TestsApi {

    /** Uploads larger than 40 MB are refused, as the app checks before uploading. */
    static final long MAX_UPLOAD_BYTES = 40L * 1024 * 1024;

    private final BackendServer server;
    private final JsonArray subjectiveTests;
    private final HomeListsApi homeLists;
    /** Batch tests: batchTestId, batchCode, testName, testType, startTime, endTime, maxMarks, sections, students, marks. */
    private final JsonArray tests;
    /** Uploaded files by url: who uploaded it, its name and size. */
    private final Map<String, JsonObject> files = new HashMap<>();
    /** The syllabus: subjects (id, name) with their chapters, and the chapters' topics. */
    private final JsonArray subjects;
    /** The subjects each batch is taught in, by batch code. */
    private final JsonObject batchSubjects;

    TestsApi(BackendServer server, HomeListsApi homeLists) throws IOException {
        this.server = server;
        this.homeLists = homeLists;
        try (InputStream in = TestsApi.class.getResourceAsStream("/backend-seed-tests.json")) {
            JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            subjectiveTests = seed.getAsJsonArray("subjectiveTests");
            server.subjectiveTests = subjectiveTests;
            tests = seed.getAsJsonArray("tests");
            subjects = seed.getAsJsonArray("subjects");
            batchSubjects = seed.getAsJsonObject("batchSubjects");
        }
    }

    void register() {
        server.route("POST", "/v1/attachments", true, this::upload);
        server.route("POST", "/v1/tests/subjective/answer-sheet", true, this::submitAnswerSheet);
        server.route("GET", "/v1/tests/subjective/answer-sheet", true, this::answerSheet);
        server.route("POST", "/v1/batch/tests", true, this::createTest);
        server.route("GET", "/v1/batch/settings", true, this::batchSettings);
        server.route("GET", "/v1/batch/subjects", true, this::batchSubjects);
        server.route("POST", "/v1/batch/subjects", true, this::saveBatchSubjects);
        server.route("GET", "/v1/syllabus/subjects", true, call -> BackendServer.data(names(subjects)));
        server.route("GET", "/v1/syllabus/chapters", true, this::chapters);
        server.route("GET", "/v1/syllabus/topics", true, this::topics);
        server.route("PUT", "/v1/batch/tests", true, this::updateTest);
        server.route("DELETE", "/v1/batch/tests", true, this::deleteTest);
        server.route("GET", "/v1/batch/tests/stats", true, this::stats);
        server.route("POST", "/v1/batch/tests/max-marks", true, this::maxMarks);
        server.route("POST", "/v1/batch/tests/marks", true, this::marks);
        server.route("GET", "/v1/student/tests/stats", true, this::studentStats);
        server.route("GET", "/v1/student/tests", true, this::studentTests);
        server.route("GET", "/v1/student/tests/link", true, this::testLink);
        server.route("GET", "/v1/student/tests/leaderboard", true, this::leaderboard);
    }

    // ---- files ----

    private synchronized BackendServer.Reply upload(BackendServer.Call call) {
        String name = call.param("fileName");
        String data = call.param("data");
        if (name == null || name.trim().isEmpty()) return BackendServer.error(400, "The file has no name");
        if (data == null) return BackendServer.error(400, "The file is empty");
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(data);
        } catch (IllegalArgumentException e) {
            return BackendServer.error(400, "The file could not be read");
        }
        if (bytes.length == 0) return BackendServer.error(400, "The file is empty");
        if (bytes.length > MAX_UPLOAD_BYTES) return BackendServer.error(413, "Files larger than 40 MB cannot be uploaded");
        int id = files.size() + 1;
        String url = "https://files.valmera.test/" + id + "/" + name.trim().replace(' ', '_');
        JsonObject file = new JsonObject();
        file.addProperty("id", id);
        file.addProperty("url", url);
        file.addProperty("fileName", name.trim());
        file.addProperty("mimeType", call.param("mimeType"));
        file.addProperty("size", bytes.length);
        file.addProperty("owner", call.user.get("id").getAsString());
        files.put(url, file);
        JsonObject view = file.deepCopy();
        view.remove("owner");
        return BackendServer.data(view);
    }

    // ---- subjective tests ----

    /** The test and the attempt of it with this id, or null. */
    private JsonObject[] attempt(String studentTestId) {
        if (studentTestId == null) return null;
        for (JsonElement test : subjectiveTests) {
            for (JsonElement attempt : test.getAsJsonObject().getAsJsonArray("attempts")) {
                if (attempt.getAsJsonObject().get("studentTestId").getAsString().equals(studentTestId)) {
                    return new JsonObject[]{test.getAsJsonObject(), attempt.getAsJsonObject()};
                }
            }
        }
        return null;
    }

    private synchronized BackendServer.Reply submitAnswerSheet(BackendServer.Call call) {
        JsonObject[] found = attempt(call.param("studentTestId"));
        if (found == null) return BackendServer.error(404, "No such test attempt");
        JsonObject test = found[0];
        JsonObject attempt = found[1];
        if (!test.get("testId").getAsString().equals(call.param("testId"))
                || !test.get("contentId").getAsString().equals(call.param("contentId"))) {
            return BackendServer.error(400, "This attempt is not of that test");
        }
        if (!attempt.get("studentId").getAsString().equals(call.user.get("id").getAsString())) {
            return BackendServer.error(403, "This is not your attempt");
        }
        if (attempt.has("pages")) return BackendServer.error(409, "Your answer sheet was already submitted");
        JsonArray pages = BackendServer.array(call.body.get("pages"));
        int max = test.get("maxPages").getAsInt();
        if (pages.size() == 0) return BackendServer.error(400, "Please add your answer sheet");
        if (pages.size() > max) return BackendServer.error(400, "You can add up to " + max + " pages");
        for (JsonElement page : pages) {
            JsonObject file = files.get(page.getAsString());
            if (file == null || !file.get("owner").getAsString().equals(call.user.get("id").getAsString())) {
                return BackendServer.error(400, "Please upload every page first");
            }
        }
        attempt.add("pages", pages.deepCopy());
        JsonObject link = new JsonObject();
        link.addProperty("screen", "SCREEN_TEST_SUBMITTED");
        link.addProperty("paramOne", test.get("testId").getAsString());
        return BackendServer.data(link);
    }

    /** A student's answer sheet of an attempt: the pages' file names, in order, once submitted. */
    private synchronized BackendServer.Reply answerSheet(BackendServer.Call call) {
        JsonObject[] found = attempt(call.param("studentTestId"));
        if (found == null) return BackendServer.error(404, "No such test attempt");
        if (!found[1].get("studentId").getAsString().equals(call.user.get("id").getAsString())) {
            return BackendServer.error(403, "This is not your attempt");
        }
        JsonArray names = new JsonArray();
        for (JsonElement page : BackendServer.array(found[1].get("pages"))) {
            names.add(files.get(page.getAsString()).get("fileName").getAsString());
        }
        JsonObject data = new JsonObject();
        data.addProperty("submitted", found[1].has("pages"));
        data.add("pages", names);
        return BackendServer.data(data);
    }

    // ---- batch tests ----

    private static final int PAGE_SIZE = 20;

    private JsonObject test(String batchTestId) {
        for (JsonElement test : tests) {
            if (test.getAsJsonObject().get("batchTestId").getAsString().equals(batchTestId)) return test.getAsJsonObject();
        }
        return null;
    }

    private JsonObject batch(String code) {
        synchronized (homeLists) {
            for (JsonElement batch : homeLists.batches()) {
                if (code != null && batch.getAsJsonObject().get("code").getAsString().equalsIgnoreCase(code)) return batch.getAsJsonObject();
            }
        }
        return null;
    }

    private boolean teaches(JsonObject user, JsonObject test) {
        JsonObject batch = batch(test.get("batchCode").getAsString());
        return batch != null && batch.get("tutor").getAsString().equals(user.get("id").getAsString());
    }

    private String name(String userId) {
        JsonObject user = server.users.get(userId);
        return user == null ? "" : user.get("name").getAsString();
    }

    /** The test as the app shows it, without the marks. */
    private JsonObject testView(JsonObject test) {
        JsonObject view = test.deepCopy();
        view.remove("marks");
        view.remove("students");
        return view;
    }

    private synchronized BackendServer.Reply createTest(BackendServer.Call call) {
        JsonObject batch = batch(call.param("batchCode"));
        if (batch == null) return BackendServer.error(404, "No such batch");
        if (!batch.get("tutor").getAsString().equals(call.user.get("id").getAsString())) {
            return BackendServer.error(403, "Only the batch's tutor can set a test");
        }
        String time = call.param("testType") != null && call.param("testType").equals("2") ? call.param("endTime") : call.param("startTime");
        boolean practice = "3".equals(call.param("testType"));
        if (!practice && (time == null || time.isEmpty())) return BackendServer.error(400, "Please select the test's date and time");
        if (practice && BackendServer.array(call.body.get("attachmentUrls")).size() == 0) return BackendServer.error(400, "Please upload the question paper");
        if (practice && (call.param("questionCount") == null || Double.parseDouble(call.param("questionCount")) <= 0)) {
            return BackendServer.error(400, "Please enter the number of questions");
        }
        if ("2".equals(call.param("testType"))) {
            String refused = checkSyllabus(batch, call);
            if (refused != null) return BackendServer.error(400, refused);
        }
        JsonObject test = call.body.deepCopy();
        test.addProperty("batchTestId", 800 + tests.size() + 1);
        test.addProperty("batchCode", batch.get("code").getAsString());
        test.addProperty("batchName", batch.get("name").getAsString());
        test.addProperty("tutorName", name(call.user.get("id").getAsString()));
        if (practice && !test.has("startTime")) {
            test.addProperty("startTime", java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                    .withZone(java.time.ZoneOffset.UTC).format(java.time.Instant.now()));
        }
        if (!test.has("testName") || test.get("testName").getAsString().trim().isEmpty()) {
            test.addProperty("testName", batch.get("name").getAsString() + " test " + (tests.size() + 1));
        }
        test.addProperty("maxMarks", 0);
        test.add("sections", new JsonArray());
        test.add("students", BackendServer.array(batch.get("students")).deepCopy());
        test.add("marks", new JsonObject());
        tests.add(test);
        JsonObject data = new JsonObject();
        data.add("test", testView(test));
        return BackendServer.data(data);
    }

    // ---- the syllabus a test is set from ----

    /** Items' ids and names only. */
    private static JsonArray names(JsonArray items) {
        JsonArray list = new JsonArray();
        for (JsonElement element : items) {
            JsonObject item = new JsonObject();
            item.add("id", element.getAsJsonObject().get("id"));
            item.add("name", element.getAsJsonObject().get("name"));
            list.add(item);
        }
        return list;
    }

    private static JsonObject byId(JsonArray items, String id) {
        for (JsonElement element : items) {
            if (id != null && element.getAsJsonObject().get("id").getAsString().equals(id)) return element.getAsJsonObject();
        }
        return null;
    }

    /** Why an online test's subject, chapter or topics do not fit its batch, or null. */
    private String checkSyllabus(JsonObject batch, BackendServer.Call call) {
        String subjectId = call.param("subjectId");
        boolean taught = false;
        for (JsonElement id : BackendServer.array(batchSubjects.get(batch.get("code").getAsString()))) taught |= id.getAsString().equals(subjectId);
        if (!taught) return "Please select a subject of this batch";
        JsonObject chapter = byId(byId(subjects, subjectId).getAsJsonArray("chapters"), call.param("chapterId"));
        if (chapter == null) return "Please select a chapter";
        JsonArray topics = BackendServer.array(call.body.get("topicIds"));
        if (topics.size() == 0) return "Please select at least one topic";
        for (JsonElement topic : topics) {
            if (byId(chapter.getAsJsonArray("topics"), topic.getAsString()) == null) return "A topic is not of this chapter";
        }
        return null;
    }

    /** The batch, when the signed-in user is its tutor; else null. */
    private JsonObject ownBatch(BackendServer.Call call) {
        JsonObject batch = batch(call.param("batchCode"));
        return batch != null && batch.get("tutor").getAsString().equals(call.user.get("id").getAsString()) ? batch : null;
    }

    /** Who owns the batch; it has no co-owners here. */
    private synchronized BackendServer.Reply batchSettings(BackendServer.Call call) {
        JsonObject batch = ownBatch(call);
        if (batch == null) return BackendServer.error(403, "Only the batch's tutor sees its settings");
        JsonObject owner = new JsonObject();
        owner.addProperty("id", Integer.parseInt(batch.get("tutor").getAsString()));
        owner.addProperty("name", name(batch.get("tutor").getAsString()));
        JsonArray owners = new JsonArray();
        owners.add(owner);
        JsonObject settings = new JsonObject();
        settings.add("owner", owners);
        settings.add("batchCoownerSettings", new JsonArray());
        return BackendServer.data(settings);
    }

    private JsonArray subjectsOf(JsonObject batch) {
        JsonArray list = new JsonArray();
        for (JsonElement id : BackendServer.array(batchSubjects.get(batch.get("code").getAsString()))) {
            JsonObject subject = byId(subjects, id.getAsString());
            JsonObject item = new JsonObject();
            item.add("id", subject.get("id"));
            item.add("name", subject.get("name"));
            list.add(item);
        }
        return list;
    }

    private synchronized BackendServer.Reply batchSubjects(BackendServer.Call call) {
        JsonObject batch = ownBatch(call);
        if (batch == null) return BackendServer.error(403, "Only the batch's tutor sees its subjects");
        return BackendServer.data(subjectsOf(batch));
    }

    /** The batch's tutor names the subjects it is taught in (at least one, of the syllabus). */
    private synchronized BackendServer.Reply saveBatchSubjects(BackendServer.Call call) {
        JsonObject batch = ownBatch(call);
        if (batch == null) return BackendServer.error(403, "Only the batch's tutor can change its subjects");
        JsonArray ids = BackendServer.array(call.body.get("subjectIds"));
        if (ids.size() == 0) return BackendServer.error(400, "Please select at least one subject");
        for (JsonElement id : ids) {
            if (byId(subjects, id.getAsString()) == null) return BackendServer.error(400, "No such subject");
        }
        batchSubjects.add(batch.get("code").getAsString(), ids.deepCopy());
        return BackendServer.data(subjectsOf(batch));
    }

    private synchronized BackendServer.Reply chapters(BackendServer.Call call) {
        JsonObject subject = byId(subjects, call.param("subjectId"));
        if (subject == null) return BackendServer.error(404, "No such subject");
        return BackendServer.data(names(subject.getAsJsonArray("chapters")));
    }

    private synchronized BackendServer.Reply topics(BackendServer.Call call) {
        for (JsonElement subject : subjects) {
            JsonObject chapter = byId(subject.getAsJsonObject().getAsJsonArray("chapters"), call.param("chapterId"));
            if (chapter != null) return BackendServer.data(chapter.getAsJsonArray("topics").deepCopy());
        }
        return BackendServer.error(404, "No such chapter");
    }

    private synchronized BackendServer.Reply updateTest(BackendServer.Call call) {
        JsonObject test = test(call.param("batchTestId"));
        if (test == null) return BackendServer.error(404, "No such test");
        if (!teaches(call.user, test)) return BackendServer.error(403, "Only the batch's tutor can edit this test");
        for (String field : new String[]{"testType", "onlineTestType", "startTime", "endTime", "resultTime", "resultCheck", "numberOfAttempts", "testName"}) {
            if (call.body.has(field)) test.add(field, call.body.get(field));
        }
        JsonObject data = new JsonObject();
        data.add("test", testView(test));
        return BackendServer.data(data);
    }

    private synchronized BackendServer.Reply deleteTest(BackendServer.Call call) {
        JsonObject test = test(call.param("batchTestId"));
        if (test == null) return BackendServer.error(404, "No such test");
        if (!teaches(call.user, test)) return BackendServer.error(403, "Only the batch's tutor can delete this test");
        tests.remove(test);
        return BackendServer.ok(BackendServer.message("Test deleted"));
    }

    /** Present students' marks, highest first. */
    private List<Map.Entry<String, JsonElement>> ranked(JsonObject test) {
        List<Map.Entry<String, JsonElement>> present = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : test.getAsJsonObject("marks").entrySet()) {
            if (entry.getValue().getAsJsonObject().get("isPresent").getAsInt() == 1) present.add(entry);
        }
        present.sort((a, b) -> Double.compare(b.getValue().getAsJsonObject().get("marks").getAsDouble(),
                a.getValue().getAsJsonObject().get("marks").getAsDouble()));
        return present;
    }

    /** 1 + the number of present students with more marks; 0 for a student absent or not marked. */
    private int rank(JsonObject test, String studentId) {
        JsonObject mark = test.getAsJsonObject("marks").getAsJsonObject(studentId);
        if (mark == null || mark.get("isPresent").getAsInt() != 1) return 0;
        int rank = 1;
        for (Map.Entry<String, JsonElement> other : ranked(test)) {
            if (other.getValue().getAsJsonObject().get("marks").getAsDouble() > mark.get("marks").getAsDouble()) rank++;
        }
        return rank;
    }

    private JsonObject studentMark(JsonObject test, String studentId) {
        JsonObject view = new JsonObject();
        view.addProperty("studentId", Integer.parseInt(studentId));
        view.addProperty("studentName", name(studentId));
        JsonObject mark = test.getAsJsonObject("marks").getAsJsonObject(studentId);
        if (mark != null) {
            view.addProperty("marks", mark.get("marks").getAsDouble());
            view.addProperty("isPresent", mark.get("isPresent").getAsInt());
        } else {
            view.addProperty("isPresent", 1);
        }
        view.addProperty("rank", rank(test, studentId));
        return view;
    }

    private synchronized BackendServer.Reply stats(BackendServer.Call call) {
        JsonObject test = test(call.param("batchTestId"));
        if (test == null) return BackendServer.error(404, "No such test");
        if (!teaches(call.user, test)) return BackendServer.error(403, "Only the batch's tutor sees this test's marks");
        int page = call.param("page") == null ? 1 : Integer.parseInt(call.param("page"));
        JsonArray studentIds = BackendServer.array(test.get("students"));
        List<Map.Entry<String, JsonElement>> ranked = ranked(test);
        double total = 0;
        for (Map.Entry<String, JsonElement> entry : ranked) total += entry.getValue().getAsJsonObject().get("marks").getAsDouble();
        JsonObject stats = new JsonObject();
        stats.addProperty("batchTestId", test.get("batchTestId").getAsInt());
        stats.addProperty("maxMarks", test.get("maxMarks").getAsDouble());
        stats.addProperty("totalStudents", studentIds.size());
        stats.addProperty("appearedStudents", ranked.size());
        stats.addProperty("absentStudents", test.getAsJsonObject("marks").size() - ranked.size());
        stats.addProperty("averageMarks", ranked.isEmpty() ? 0 : Math.round(total / ranked.size() * 100) / 100.0);
        stats.addProperty("highestMarks", ranked.isEmpty() ? 0 : ranked.get(0).getValue().getAsJsonObject().get("marks").getAsDouble());
        stats.addProperty("topperName", ranked.isEmpty() ? "" : name(ranked.get(0).getKey()));
        stats.addProperty("isEditable", test.getAsJsonObject("marks").size() == 0 ? 1 : 0);
        stats.addProperty("isAllSelected", 1);
        stats.addProperty("isSectionsEnabled", BackendServer.array(test.get("sections")).size() > 0 ? 1 : 0);
        stats.add("testSections", BackendServer.array(test.get("sections")).deepCopy());
        JsonArray selected = new JsonArray();
        for (JsonElement id : studentIds) selected.add(Integer.parseInt(id.getAsString()));
        stats.add("selectedStudentsIds", selected);
        stats.add("unselectedStudentsIds", new JsonArray());
        JsonArray students = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(studentIds.size(), page * PAGE_SIZE); i++) {
            students.add(studentMark(test, studentIds.get(i).getAsString()));
        }
        stats.add("students", students);
        stats.addProperty("hasMore", page * PAGE_SIZE < studentIds.size());
        return BackendServer.data(stats);
    }

    /** The maximum marks, alone or as sections that add up to them; once marks are given they stay. */
    private synchronized BackendServer.Reply maxMarks(BackendServer.Call call) {
        JsonObject test = test(call.param("batchTestId"));
        if (test == null) return BackendServer.error(404, "No such test");
        if (!teaches(call.user, test)) return BackendServer.error(403, "Only the batch's tutor can set the marks");
        double max = Double.parseDouble(call.param("maxMarks"));
        if (max <= 0) return BackendServer.error(400, "Maximum marks should be greater than zero");
        JsonArray sections = BackendServer.array(call.body.get("sections"));
        double sum = 0;
        for (JsonElement section : sections) {
            JsonObject s = section.getAsJsonObject();
            if (!s.has("name") || s.get("name").getAsString().trim().isEmpty() || !s.has("maxMarks")) {
                return BackendServer.error(400, "Enter the name and marks of every section");
            }
            sum += s.get("maxMarks").getAsDouble();
        }
        if (sections.size() > 0 && sum != max) return BackendServer.error(400, "The sections' marks should add up to the maximum marks");
        for (Map.Entry<String, JsonElement> mark : test.getAsJsonObject("marks").entrySet()) {
            if (mark.getValue().getAsJsonObject().get("marks").getAsDouble() > max) {
                return BackendServer.error(400, "A student already has more marks than " + (int) max);
            }
        }
        test.addProperty("maxMarks", max);
        test.add("sections", sections.deepCopy());
        return BackendServer.ok(BackendServer.message("Maximum marks saved"));
    }

    /** Each student's marks, between 0 and the maximum, for the test's own students. */
    private synchronized BackendServer.Reply marks(BackendServer.Call call) {
        JsonObject test = test(call.param("batchTestId"));
        if (test == null) return BackendServer.error(404, "No such test");
        if (!teaches(call.user, test)) return BackendServer.error(403, "Only the batch's tutor can give marks");
        double max = test.get("maxMarks").getAsDouble();
        if (max <= 0) return BackendServer.error(400, "Please set the maximum marks first");
        JsonObject given = new JsonObject();
        for (JsonElement element : BackendServer.array(call.body.get("marks"))) {
            JsonObject mark = element.getAsJsonObject();
            String id = mark.get("studentId").getAsString();
            boolean inTest = false;
            for (JsonElement student : BackendServer.array(test.get("students"))) inTest |= student.getAsString().equals(id);
            if (!inTest) return BackendServer.error(400, "This student is not in the test");
            int present = mark.has("isPresent") ? mark.get("isPresent").getAsInt() : 1;
            double marks = mark.has("marks") && !mark.get("marks").isJsonNull() ? mark.get("marks").getAsDouble() : 0;
            if (present == 1 && (marks < 0 || marks > max)) {
                return BackendServer.error(400, name(id) + "'s marks should be between 0 and " + (int) max);
            }
            JsonObject stored = new JsonObject();
            stored.addProperty("marks", present == 1 ? marks : 0);
            stored.addProperty("isPresent", present);
            given.add(id, stored);
        }
        if (given.size() == 0) return BackendServer.error(400, "Enter the marks of at least one student");
        for (Map.Entry<String, JsonElement> entry : given.entrySet()) test.getAsJsonObject("marks").add(entry.getKey(), entry.getValue());
        return BackendServer.ok(BackendServer.message("Marks uploaded"));
    }

    /** A student's (or a parent's child's) own result: marks, rank, out of how many appeared. */
    private synchronized BackendServer.Reply studentStats(BackendServer.Call call) {
        JsonObject test = test(call.param("batchTestId"));
        if (test == null) return BackendServer.error(404, "No such test");
        String studentId = call.user.get("id").getAsString();
        if ("PARENT".equals(call.user.get("type").getAsString())) {
            JsonArray children = BackendServer.array(call.user.get("children"));
            studentId = children.size() > 0 ? children.get(0).getAsString() : "";
        }
        boolean inTest = false;
        for (JsonElement student : BackendServer.array(test.get("students"))) inTest |= student.getAsString().equals(studentId);
        if (!inTest) return BackendServer.error(403, "This test is not yours");
        JsonObject data = studentMark(test, studentId);
        data.add("test", testView(test));
        data.addProperty("maxMarks", test.get("maxMarks").getAsDouble());
        data.addProperty("appearedStudents", ranked(test).size());
        data.addProperty("isMarked", test.getAsJsonObject("marks").has(studentId));
        // The result screen's form: the attempt (marks null when absent) with the highest marks, once marked.
        data.addProperty("testId", test.get("batchTestId").getAsInt());
        JsonObject mark = test.getAsJsonObject("marks").getAsJsonObject(studentId);
        if (mark != null) {
            JsonObject attempt = new JsonObject();
            if (mark.get("isPresent").getAsInt() == 1) attempt.addProperty("scoredMarks", mark.get("marks").getAsDouble());
            attempt.addProperty("maxMarks", test.get("maxMarks").getAsDouble());
            attempt.addProperty("rank", rank(test, studentId));
            List<Map.Entry<String, JsonElement>> ranked = ranked(test);
            if (!ranked.isEmpty()) attempt.addProperty("maxScoredMarks", ranked.get(0).getValue().getAsJsonObject().get("marks").getAsDouble());
            data.add("firstAttempt", attempt);
            if (attempt.has("scoredMarks")) {
                JsonObject share = new JsonObject();
                share.addProperty("shareMessage", "I scored " + plain(mark.get("marks").getAsDouble()) + "/"
                        + plain(test.get("maxMarks").getAsDouble()) + " in " + test.get("testName").getAsString());
                JsonObject template = new JsonObject();
                template.addProperty("footerSubtitle", test.get("batchName").getAsString());
                share.add("template", template);
                data.add("shareabilityData", share);
            }
            data.addProperty("resultTime", test.has("resultTime") ? test.get("resultTime").getAsString() : test.get("startTime").getAsString());
        }
        return BackendServer.data(data);
    }

    /** 42.0 as "42", 42.5 as "42.5". */
    private static String plain(double value) {
        return value == Math.floor(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    /** The signed-in student, or a parent's (first) child. */
    private String studentOf(JsonObject user) {
        if (!"PARENT".equals(user.get("type").getAsString())) return user.get("id").getAsString();
        JsonArray children = BackendServer.array(user.get("children"));
        return children.size() > 0 ? children.get(0).getAsString() : "";
    }

    private boolean takes(JsonObject test, String studentId) {
        for (JsonElement student : BackendServer.array(test.get("students"))) {
            if (student.getAsString().equals(studentId)) return true;
        }
        return false;
    }

    /** The tests of a batch set for the signed-in student (a parent's child), or all of them for its tutor. */
    private synchronized BackendServer.Reply studentTests(BackendServer.Call call) {
        JsonObject batch = batch(call.param("batchCode"));
        if (batch == null) return BackendServer.error(404, "No such batch");
        String studentId = studentOf(call.user);
        JsonArray list = new JsonArray();
        for (JsonElement element : tests) {
            JsonObject test = element.getAsJsonObject();
            if (test.get("batchCode").getAsString().equals(batch.get("code").getAsString()) && (takes(test, studentId) || teaches(call.user, test))) list.add(testView(test));
        }
        return BackendServer.data(list);
    }

    /** Where an online test is taken again; only a student, while attempts are left. */
    private synchronized BackendServer.Reply testLink(BackendServer.Call call) {
        JsonObject test = test(call.param("batchTestId"));
        if (test == null) return BackendServer.error(404, "No such test");
        if (!"STUDENT".equals(call.user.get("type").getAsString()) || !takes(test, studentOf(call.user))) {
            return BackendServer.error(403, "This test is not yours to take");
        }
        if (!test.has("testType") || test.get("testType").getAsInt() == 1) return BackendServer.error(400, "This test is taken on paper");
        if (test.has("numberOfAttempts") && test.get("numberOfAttempts").getAsLong() == 0) return BackendServer.error(400, "No attempts are left");
        JsonObject link = new JsonObject();
        link.addProperty("url", "https://tests.valmera.test/" + test.get("batchTestId").getAsString());
        link.addProperty("onlineTestType", test.has("onlineTestType") ? test.get("onlineTestType").getAsInt() : 2);
        link.addProperty("isNative", 0);
        link.addProperty("testId", test.get("batchTestId").getAsInt());
        return BackendServer.data(link);
    }

    /** The best students of a test (at most limit), for those who take it. */
    private synchronized BackendServer.Reply leaderboard(BackendServer.Call call) {
        JsonObject test = test(call.param("batchTestId"));
        if (test == null) return BackendServer.error(404, "No such test");
        if (!takes(test, studentOf(call.user)) && !teaches(call.user, test)) return BackendServer.error(403, "This test is not yours");
        int limit = call.param("limit") == null ? 10 : Integer.parseInt(call.param("limit"));
        JsonArray rows = new JsonArray();
        for (Map.Entry<String, JsonElement> entry : ranked(test)) {
            if (rows.size() < limit) rows.add(studentMark(test, entry.getKey()));
        }
        return BackendServer.data(rows);
    }
}
