// Part of the backend stand-in (see BackendServer): tests and what students hand in for them.
// Files are uploaded first (POST v1/attachments, the bytes as base64) and get a url; a student then
// submits the urls of his answer-sheet pages for his attempt of a subjective test, at most the
// test's page count, once. Seeded from backend-seed-tests.json.
package co.valmera.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

final class TestsApi {

    /** Uploads larger than 40 MB are refused, as the app checks before uploading. */
    static final long MAX_UPLOAD_BYTES = 40L * 1024 * 1024;

    private final BackendServer server;
    private final JsonArray subjectiveTests;
    /** Uploaded files by url: who uploaded it, its name and size. */
    private final Map<String, JsonObject> files = new HashMap<>();

    TestsApi(BackendServer server) throws IOException {
        this.server = server;
        try (InputStream in = TestsApi.class.getResourceAsStream("/backend-seed-tests.json")) {
            JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            subjectiveTests = seed.getAsJsonArray("subjectiveTests");
        }
    }

    void register() {
        server.route("POST", "/v1/attachments", true, this::upload);
        server.route("POST", "/v1/tests/subjective/answer-sheet", true, this::submitAnswerSheet);
        server.route("GET", "/v1/tests/subjective/answer-sheet", true, this::answerSheet);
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
}
