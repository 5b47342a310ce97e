// Part of the backend stand-in (see BackendServer): the tutor's marketing (grow) material. A tutor's
// generated videos (paged, by course, deletable), the forms that personalise a video template (what
// the backend knows is prefilled: the org's name, the tutor's phone, the picked course or batch), the
// videos made from them, and the count of shared posters. Seeded from backend-seed-grow.json, whose
// video URLs are paths on this server: each video's file is served there while the video exists.
package co.valmera.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class GrowApi {

    private final BackendServer server;
    private final int pageSize;
    private final List<JsonObject> videos = new ArrayList<>();
    private final List<JsonObject> templates = new ArrayList<>();
    private final JsonArray courses;
    private final JsonArray batches;
    private final Map<Integer, Integer> posterShares = new HashMap<>();
    private int nextVideo = 1000;

    GrowApi(BackendServer server) throws IOException {
        this.server = server;
        JsonObject seed;
        try (InputStream in = GrowApi.class.getResourceAsStream("/backend-seed-grow.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        pageSize = seed.get("pageSize").getAsInt();
        for (JsonElement video : seed.getAsJsonArray("videos")) videos.add(video.getAsJsonObject());
        for (JsonElement template : seed.getAsJsonArray("templates")) templates.add(template.getAsJsonObject());
        courses = seed.getAsJsonArray("courses");
        batches = seed.getAsJsonArray("batches");
    }

    void register() {
        server.route("GET", "/v1/grow/videos", true, call -> tutorOnly(call, this::myVideos));
        server.route("POST", "/v1/grow/videos", true, call -> tutorOnly(call, this::generate));
        server.route("POST", "/v1/grow/videos/delete", true, call -> tutorOnly(call, this::delete));
        server.route("GET", "/v1/grow/videos/template-form", true, call -> tutorOnly(call, this::templateForm));
        server.route("GET", "/v1/grow/videos/recipients", true, call -> tutorOnly(call, this::recipients));
        server.route("POST", "/v1/grow/posters/shared", true, call -> tutorOnly(call, this::posterShared));
        for (JsonObject video : videos) serveFile(video);
    }

    /** The video's file (the placeholder clip) at its path, to play, download and share, until the video is deleted. */
    private void serveFile(JsonObject video) {
        server.route("GET", "/" + video.get("videoUrl").getAsString(), false, call -> {
            synchronized (this) {
                if (!videos.contains(video)) return BackendServer.html(404, "No such video");
            }
            return BackendServer.file("backend-seed-video.ts", "video/mp2t");
        });
    }

    private BackendServer.Reply tutorOnly(BackendServer.Call call, BackendServer.Handler handler) {
        if (!"TUTOR".equals(call.user.get("type").getAsString())) {
            return BackendServer.error(403, "Only a tutor has marketing material");
        }
        return handler.handle(call);
    }

    private static String id(JsonObject user) {
        return user.get("id").getAsString();
    }

    private List<JsonObject> own(String tutorId, int courseId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject video : videos) {
            if (!video.get("tutorId").getAsString().equals(tutorId)) continue;
            if (courseId > 0 && video.get("courseId").getAsInt() != courseId) continue;
            list.add(video);
        }
        list.sort((a, b) -> b.get("createdAt").getAsString().compareTo(a.get("createdAt").getAsString()));
        return list;
    }

    private JsonObject shown(JsonObject video) {
        JsonObject copy = video.deepCopy();
        copy.remove("tutorId");
        copy.addProperty("videoUrl", server.baseUrl() + video.get("videoUrl").getAsString());
        return copy;
    }

    private synchronized BackendServer.Reply myVideos(BackendServer.Call call) {
        int page = call.param("page") == null ? 1 : Integer.parseInt(call.param("page"));
        int courseId = call.param("courseId") == null ? 0 : Integer.parseInt(call.param("courseId"));
        if (page < 1) return BackendServer.error(400, "Pages start at 1");
        List<JsonObject> list = own(id(call.user), courseId);
        JsonArray shown = new JsonArray();
        int from = (page - 1) * pageSize;
        for (int i = from; i < Math.min(list.size(), from + pageSize); i++) shown.add(shown(list.get(i)));
        JsonObject data = new JsonObject();
        data.add("myVideosList", shown);
        data.addProperty("hasNextPage", from + pageSize < list.size());
        return BackendServer.data(data);
    }

    private synchronized BackendServer.Reply delete(BackendServer.Call call) {
        String videoId = call.param("videoId");
        for (JsonObject video : videos) {
            if (video.get("videoId").getAsString().equals(videoId)) {
                if (!video.get("tutorId").getAsString().equals(id(call.user))) {
                    return BackendServer.error(403, "This video is not yours");
                }
                videos.remove(video);
                return BackendServer.ok(BackendServer.message("Video deleted"));
            }
        }
        return BackendServer.error(404, "No such video");
    }

    private JsonObject template(String templateId) {
        if (templateId == null) return null;
        for (JsonObject template : templates) {
            if (template.get("templateId").getAsString().equals(templateId)) return template;
        }
        return null;
    }

    private static JsonObject find(JsonArray list, String id, String tutorId) {
        if (id == null) return null;
        for (JsonElement element : list) {
            JsonObject item = element.getAsJsonObject();
            if (item.get("id").getAsString().equals(id) && item.get("tutorId").getAsString().equals(tutorId)) return item;
        }
        return null;
    }

    private synchronized BackendServer.Reply templateForm(BackendServer.Call call) {
        JsonObject template = template(call.param("templateId"));
        if (template == null) return BackendServer.error(404, "No such template");
        String screen = template.get("templateFormScreen").getAsString();
        JsonObject course = find(courses, call.param("courseId"), id(call.user));
        JsonObject batch = find(batches, call.param("batchId"), id(call.user));
        if ("courseScreen".equals(screen) && course == null) return BackendServer.error(400, "Pick one of your courses");
        if ("batchScreen".equals(screen) && batch == null) return BackendServer.error(400, "Pick one of your batches");
        Map<String, String> known = new HashMap<>();
        JsonObject details = server.org.getAsJsonObject("details");
        if (details != null && details.has("name")) known.put("orgName", details.get("name").getAsString());
        if (call.user.has("mobile")) known.put("phone", call.user.get("mobile").getAsString());
        if (course != null) known.put("courseName", course.get("name").getAsString());
        if (batch != null) known.put("batchName", batch.get("name").getAsString());
        JsonArray fields = new JsonArray();
        for (JsonElement element : template.getAsJsonArray("fields")) {
            JsonObject field = element.getAsJsonObject().deepCopy();
            String value = known.get(field.get("key").getAsString());
            if (value != null) field.addProperty("value", value);
            fields.add(field);
        }
        JsonObject form = new JsonObject();
        form.add("templateId", template.get("templateId"));
        form.add("title", template.get("title"));
        form.add("fields", fields);
        return BackendServer.data(form);
    }

    private synchronized BackendServer.Reply recipients(BackendServer.Call call) {
        String type = call.param("type");
        JsonArray source;
        if ("course".equals(type)) source = courses;
        else if ("batch".equals(type)) source = batches;
        else return BackendServer.error(400, "Recipients are courses or batches");
        JsonArray list = new JsonArray();
        for (JsonElement element : source) {
            JsonObject item = element.getAsJsonObject();
            if (!item.get("tutorId").getAsString().equals(id(call.user))) continue;
            JsonObject shown = item.deepCopy();
            shown.remove("tutorId");
            list.add(shown);
        }
        return BackendServer.data(list);
    }

    private synchronized BackendServer.Reply generate(BackendServer.Call call) {
        JsonObject template = template(call.param("templateId"));
        if (template == null) return BackendServer.error(404, "No such template");
        JsonObject values = call.body.has("values") && call.body.get("values").isJsonObject()
                ? call.body.getAsJsonObject("values") : new JsonObject();
        for (JsonElement element : template.getAsJsonArray("fields")) {
            JsonObject field = element.getAsJsonObject();
            String key = field.get("key").getAsString();
            boolean missing = !values.has(key) || values.get(key).getAsString().trim().isEmpty();
            if (field.get("required").getAsBoolean() && missing) {
                return BackendServer.error(400, field.get("label").getAsString() + " is required");
            }
        }
        String videoId = "v" + (nextVideo++);
        JsonObject video = new JsonObject();
        video.addProperty("videoId", videoId);
        video.addProperty("tutorId", id(call.user));
        video.addProperty("courseId", 0);
        video.addProperty("videoTitle", template.get("title").getAsString());
        video.addProperty("videoUrl", "grow/" + videoId + ".mp4");
        video.addProperty("shareUrl", "https://valmera.app/v/" + videoId);
        video.addProperty("shareText", template.get("title").getAsString());
        video.addProperty("categoryType", template.get("templateFormScreen").getAsString());
        video.addProperty("createdAt", Instant.now().toString());
        videos.add(video);
        serveFile(video);
        return BackendServer.data(shown(video));
    }

    private synchronized BackendServer.Reply posterShared(BackendServer.Call call) {
        String posterId = call.param("posterId");
        if (posterId == null || Integer.parseInt(posterId) <= 0) return BackendServer.error(400, "Which poster was shared?");
        posterShares.merge(Integer.parseInt(posterId), 1, Integer::sum);
        return BackendServer.ok(BackendServer.message("OK"));
    }
}
