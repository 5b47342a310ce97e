// Part of the backend stand-in (see BackendServer): the store's web page for a course, which the app
// shows in StoreCommonWebViewFragment. It lists the course's videos and PDFs (the course content of
// backend-seed-storecourse.json); for a user who may open them (a tutor, or a student or parent who
// bought the course; the app's session token in the page request's Authorization header names the
// user) each item calls the app's "mobile" bridge: openPlayer for a video, openPdf for a PDF, whose
// file this stand-in serves too.
package co.valmera.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

final class StoreWebApi {

    private final BackendServer server;
    private final HomeTabsApi homeTabs;
    private final JsonObject content;

    StoreWebApi(BackendServer server, HomeTabsApi homeTabs) throws IOException {
        this.server = server;
        this.homeTabs = homeTabs;
        try (InputStream in = StoreWebApi.class.getResourceAsStream("/backend-seed-storecourse.json")) {
            content = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("content");
        }
    }

    void register() {
        server.route("GET", "/v1/store/web", false, this::page);
        server.route("GET", "/v1/store/web/file", false, this::file);
    }

    private JsonObject course(String id) {
        for (JsonElement course : homeTabs.courses()) {
            if (course.getAsJsonObject().get("id").getAsString().equals(id)) return course.getAsJsonObject();
        }
        return null;
    }

    /** Whether the user may open the course's content: its tutor, or a buyer (for a parent, a child who bought it). */
    private static boolean mayOpen(JsonObject user, JsonObject course) {
        if (user == null) return false;
        String type = user.get("type").getAsString();
        if ("TUTOR".equals(type)) return true;
        JsonArray buyers = BackendServer.array(course.get("buyers"));
        if (buyers.contains(user.get("id"))) return true;
        for (JsonElement child : BackendServer.array(user.get("children"))) {
            if (buyers.contains(child)) return true;
        }
        return false;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
    }

    private BackendServer.Reply page(BackendServer.Call call) {
        return page(call.param("courseId"), call.user);
    }

    /** The course's page as this user (null: no one signed in) sees it; also the checkout's return page (HomeApi). */
    BackendServer.Reply page(String courseId, JsonObject user) {
        JsonObject course = courseId == null ? null : course(courseId);
        if (course == null) return BackendServer.html(404, "<html><body><p>No such course</p></body></html>");
        boolean open = mayOpen(user, course);
        StringBuilder page = new StringBuilder("<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body>")
                .append("<h3>").append(escape(course.get("name").getAsString())).append("</h3><ul>");
        for (JsonElement element : BackendServer.array(content.get(courseId))) {
            JsonObject item = element.getAsJsonObject();
            String type = item.get("type").getAsString();
            if (!"VIDEO".equals(type) && !"PDF".equals(type)) continue;
            String name = escape(item.get("name").getAsString());
            if (!open) {
                page.append("<li>").append(name).append(" (buy the course to open)</li>");
                continue;
            }
            JsonObject model = new JsonObject();
            model.addProperty("id", item.get("id").getAsInt());
            model.addProperty("name", item.get("name").getAsString());
            model.addProperty("type", type);
            model.addProperty("courseId", Integer.parseInt(courseId));
            String bridge;
            JsonObject argument;
            if ("VIDEO".equals(type)) {
                // The video's key with the host flag: the player asks PlayerApi for its playable address.
                model.add("url", item.get("url"));
                model.add("host", item.get("host"));
                bridge = "openPlayer";
                argument = model;
            } else {
                bridge = "openPdf";
                argument = new JsonObject();
                argument.add("content", model);
                JsonObject attachment = new JsonObject();
                attachment.addProperty("id", item.get("id").getAsInt());
                attachment.addProperty("url", server.baseUrl() + "v1/store/web/file?id=" + item.get("id").getAsInt());
                attachment.addProperty("fileName", item.get("name").getAsString());
                argument.add("attachment", attachment);
            }
            page.append("<li><a href=\"#\" data-bridge=\"").append(bridge).append("\" data-json='").append(escape(argument.toString()))
                    .append("' onclick=\"mobile.").append(bridge).append("(this.dataset.json); return false;\">").append(name).append("</a></li>");
        }
        return BackendServer.html(200, page.append("</ul></body></html>").toString());
    }

    /** A PDF of the content: a one-page placeholder document (backend-seed-document.pdf). */
    private BackendServer.Reply file(BackendServer.Call call) {
        String id = call.param("id");
        for (java.util.Map.Entry<String, JsonElement> course : content.entrySet()) {
            for (JsonElement element : course.getValue().getAsJsonArray()) {
                JsonObject item = element.getAsJsonObject();
                if (item.get("id").getAsString().equals(id) && "PDF".equals(item.get("type").getAsString())) {
                    return BackendServer.file("backend-seed-document.pdf", "application/pdf");
                }
            }
        }
        return BackendServer.html(404, "No such file");
    }
}
