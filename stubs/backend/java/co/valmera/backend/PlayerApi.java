// Part of the backend stand-in (see BackendServer): the course videos the players play. A hosted
// video's playable URL is a signed link to its playlist, which this stand-in serves (a short HLS
// playlist of its segments, each a one-second placeholder clip); each subscriber's progress in a video (where it stopped, views counted
// online and offline, time watched), the views reported for the course's analytics, and logged
// player errors. Seeded from backend-seed-player.json.
package co.valmera.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class PlayerApi {

    private final BackendServer server;
    private final Map<String, JsonObject> videos = new LinkedHashMap<>();
    /** The signed links handed out: token to the video's playlist file. */
    private final Map<String, String> signed = new HashMap<>();
    /** Progress by user id and content id. */
    private final Map<String, JsonObject> progress = new HashMap<>();
    private final List<JsonObject> views = new ArrayList<>();
    private final List<JsonObject> errors = new ArrayList<>();

    PlayerApi(BackendServer server) throws IOException {
        this.server = server;
        JsonObject seed;
        try (InputStream in = PlayerApi.class.getResourceAsStream("/backend-seed-player.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (JsonElement video : seed.getAsJsonArray("videos")) {
            videos.put(video.getAsJsonObject().get("contentId").getAsString(), video.getAsJsonObject());
        }
    }

    void register() {
        server.route("GET", "/v1/player/video-url", true, this::videoUrl);
        server.route("GET", "/v1/player/media", false, this::media);
        server.route("POST", "/v1/player/progress", true, this::updateProgress);
        server.route("GET", "/v1/player/progress", true, this::progress);
        server.route("POST", "/v1/player/subscriber-data", true, this::subscriberData);
        server.route("POST", "/v1/player/errors", true, this::playerError);
        server.route("POST", "/v1/player/offline-events", true, this::offlineEvent);
    }

    /** A hosted video's playable URL, for the key its content gives. */
    private synchronized BackendServer.Reply videoUrl(BackendServer.Call call) {
        JsonObject video = videos.get(call.param("contentId"));
        if (video == null || !video.get("key").getAsString().equals(call.param("url"))) {
            return BackendServer.error(404, "No such video");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        signed.put(token, video.get("file").getAsString());
        JsonObject data = new JsonObject();
        data.addProperty("url", server.baseUrl() + "v1/player/media?token=" + token);
        return BackendServer.data(data);
    }

    /**
     * The playlist a signed link names: one-second segments for the video's length, which this route
     * serves too. Each segment is the same one-second clip (backend-seed-video.ts, one colour, no
     * sound), so each after the first starts a discontinuity (its timestamps start again).
     */
    private synchronized BackendServer.Reply media(BackendServer.Call call) {
        if (call.param("segment") != null) return BackendServer.file("backend-seed-video.ts", "video/mp2t");
        String file = signed.get(call.param("token"));
        if (file == null) return BackendServer.error(403, "This link is not valid");
        JsonObject video = videos.values().stream().filter(v -> v.get("file").getAsString().equals(file)).findFirst().get();
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n");
        for (int i = 0; i < video.get("seconds").getAsInt(); i++) {
            if (i > 0) playlist.append("#EXT-X-DISCONTINUITY\n");
            playlist.append("#EXTINF:1.0,\n").append("media?segment=").append(file.replace(".m3u8", "")).append("-").append(i).append(".ts\n");
        }
        return BackendServer.html(200, playlist.append("#EXT-X-ENDLIST\n").toString());
    }

    private JsonObject progressOf(JsonObject user, String contentId) {
        return progress.computeIfAbsent(user.get("id").getAsString() + "/" + contentId, key -> {
            JsonObject entry = new JsonObject();
            entry.addProperty("contentId", contentId);
            entry.addProperty("lastSeek", 0L);
            entry.addProperty("views", 0);
            entry.addProperty("offlineViews", 0);
            entry.addProperty("watchedDuration", 0L);
            return entry;
        });
    }

    private static long number(BackendServer.Call call, String name, long otherwise) {
        String value = call.param(name);
        return value == null ? otherwise : Long.parseLong(value);
    }

    /** Start (1) or end (2) of watching: a counted view, the time watched against a limit, where it stopped. */
    private synchronized BackendServer.Reply updateProgress(BackendServer.Call call) {
        String contentId = call.param("contentId");
        if (!videos.containsKey(contentId)) return BackendServer.error(404, "No such video");
        long eventType = number(call, "eventType", 0);
        long position = number(call, "position", -1);
        if (eventType != 1 && eventType != 2) return BackendServer.error(400, "eventType is 1 (start) or 2 (end)");
        if (position < 0) return BackendServer.error(400, "position must not be negative");
        JsonObject entry = progressOf(call.user, contentId);
        entry.addProperty("lastSeek", position);
        if (number(call, "count", -1) == 1) entry.addProperty("views", entry.get("views").getAsInt() + 1);
        long duration = number(call, "duration", -1);
        if (duration > 0) entry.addProperty("watchedDuration", entry.get("watchedDuration").getAsLong() + duration);
        return BackendServer.data(entry);
    }

    private synchronized BackendServer.Reply progress(BackendServer.Call call) {
        String contentId = call.param("contentId");
        if (!videos.containsKey(contentId)) return BackendServer.error(404, "No such video");
        return BackendServer.data(progressOf(call.user, contentId));
    }

    private synchronized BackendServer.Reply subscriberData(BackendServer.Call call) {
        JsonObject video = videos.get(call.param("contentId"));
        if (video == null || video.get("courseId").getAsInt() != number(call, "courseId", -1)) {
            return BackendServer.error(404, "No such video in this course");
        }
        JsonObject view = call.body.deepCopy();
        view.addProperty("userId", call.user.get("id").getAsString());
        views.add(view);
        return BackendServer.data(view);
    }

    /** Logs the error; answers the address the call came from. */
    private synchronized BackendServer.Reply playerError(BackendServer.Call call) {
        errors.add(call.body.deepCopy());
        JsonObject data = new JsonObject();
        data.addProperty("ip", "127.0.0.1");
        return BackendServer.data(data);
    }

    /** A downloaded video's event: 1 a view, 2 the time watched, 3 a stop, 5 an offline view. */
    private synchronized BackendServer.Reply offlineEvent(BackendServer.Call call) {
        String contentId = call.param("contentId");
        if (!videos.containsKey(contentId)) return BackendServer.error(404, "No such video");
        JsonObject entry = progressOf(call.user, contentId);
        switch ((int) number(call, "type", 0)) {
            case 1:
                entry.addProperty("views", entry.get("views").getAsInt() + 1);
                break;
            case 2:
                entry.addProperty("watchedDuration", Math.max(0L, number(call, "currentWatchDuration", 0)));
                entry.addProperty("lastSeek", Math.max(0L, number(call, "lastSeek", 0)));
                break;
            case 3:
                entry.addProperty("lastSeek", Math.max(0L, number(call, "lastSeek", 0)));
                break;
            case 5:
                entry.addProperty("offlineViews", Math.max(entry.get("offlineViews").getAsInt(), (int) number(call, "offlineViews", 0)));
                break;
            default:
                return BackendServer.error(400, "type is 1, 2, 3 or 5");
        }
        return BackendServer.data(entry);
    }
}
