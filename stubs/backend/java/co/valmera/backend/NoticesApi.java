// Part of the backend stand-in (see BackendServer): a tutor's announcements, each to his batches
// or courses, to students or to mobile numbers, with attachments uploaded first (kept in memory by
// name; the url names the upload). The tutor and the students of a named batch find its announcements.
package co.valmera.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class NoticesApi {

    private final BackendServer server;
    private final HomeListsApi lists;
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final List<JsonObject> notices = new ArrayList<>();

    NoticesApi(BackendServer server, HomeListsApi lists) {
        this.server = server;
        this.lists = lists;
    }

    void register() {
        server.route("POST", "/v1/notices/upload", true, this::upload);
        server.route("POST", "/v1/notices", true, this::send);
        server.route("GET", "/v1/notices", true, this::list);
    }

    private static boolean isTutor(JsonObject user) {
        return "TUTOR".equals(user.get("type").getAsString());
    }

    private synchronized BackendServer.Reply upload(BackendServer.Call call) {
        if (!isTutor(call.user)) return BackendServer.error(403, "Only a tutor uploads announcements' files");
        String content = call.param("content");
        if (content == null || content.isEmpty()) return BackendServer.error(400, "The file is empty");
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(content);
        } catch (IllegalArgumentException e) {
            return BackendServer.error(400, "The file is not base64");
        }
        String url = server.baseUrl() + "files/" + (uploads.size() + 1) + "/" + call.param("fileName");
        uploads.put(url, bytes);
        JsonObject data = new JsonObject();
        data.addProperty("url", url);
        data.addProperty("size", bytes.length);
        return BackendServer.data(data);
    }

    /** The tutor's own batch of this code, or null. */
    private JsonObject ownBatch(JsonObject user, String code) {
        synchronized (lists) {
            for (JsonElement element : lists.batches()) {
                JsonObject batch = element.getAsJsonObject();
                if (batch.get("code").getAsString().equalsIgnoreCase(code)
                        && batch.get("tutor").getAsString().equals(user.get("id").getAsString())) return batch;
            }
        }
        return null;
    }

    private synchronized BackendServer.Reply send(BackendServer.Call call) {
        if (!isTutor(call.user)) return BackendServer.error(403, "Only a tutor sends announcements");
        JsonObject body = call.body;
        String text = call.param("text");
        if (text == null || text.trim().isEmpty()) return BackendServer.error(400, "Write something to announce");
        int targets = 0;
        for (String key : new String[]{"batchCodes", "courseIds", "studentIds", "mobileNumbers"}) {
            targets += BackendServer.array(body.get(key)).size();
        }
        if (targets == 0) return BackendServer.error(400, "Pick whom to announce to");
        for (JsonElement code : BackendServer.array(body.get("batchCodes"))) {
            if (ownBatch(call.user, code.getAsString()) == null) return BackendServer.error(403, "Not your batch: " + code.getAsString());
        }
        for (JsonElement number : BackendServer.array(body.get("mobileNumbers"))) {
            if (!number.getAsString().matches("\\d{10}")) return BackendServer.error(400, "Not a mobile number: " + number.getAsString());
        }
        for (JsonElement attachment : BackendServer.array(body.get("attachments"))) {
            if (!uploads.containsKey(attachment.getAsJsonObject().get("url").getAsString())) {
                return BackendServer.error(400, "An attachment was not uploaded");
            }
        }
        JsonObject notice = body.deepCopy();
        notice.addProperty("id", notices.size() + 1);
        notice.addProperty("tutorId", call.user.get("id").getAsString());
        notices.add(notice);
        return BackendServer.data(notice);
    }

    /** Whether the user teaches the batch of this code or is one of its students. */
    private boolean belongs(JsonObject user, String code) {
        if (ownBatch(user, code) != null) return true;
        synchronized (lists) {
            for (JsonElement element : lists.batches()) {
                JsonObject batch = element.getAsJsonObject();
                if (!batch.get("code").getAsString().equalsIgnoreCase(code)) continue;
                for (JsonElement student : BackendServer.array(batch.get("students"))) {
                    if (student.getAsString().equals(user.get("id").getAsString())) return true;
                }
            }
        }
        return false;
    }

    /** The announcements sent to a batch ("batchCode"), for its tutor and its students. */
    private synchronized BackendServer.Reply list(BackendServer.Call call) {
        String code = String.valueOf(call.param("batchCode"));
        if (!belongs(call.user, code)) return BackendServer.error(403, "Not your batch: " + code);
        JsonArray mine = new JsonArray();
        for (JsonObject notice : notices) {
            boolean toBatch = false;
            for (JsonElement batch : BackendServer.array(notice.get("batchCodes"))) toBatch |= batch.getAsString().equalsIgnoreCase(code);
            if (toBatch) mine.add(notice);
        }
        JsonObject data = new JsonObject();
        data.add("notices", mine);
        return BackendServer.data(data);
    }
}
