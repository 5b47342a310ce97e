// Part of the backend stand-in (see BackendServer): what the home screens open — notifications,
// app feedback, the category of interest, free study material, a parent linking a student and the
// install's UTM campaign (the Fees list is FeeRecordsApi's). Seeded from backend-seed-homeshell.json.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class HomeShellApi {

    private static final int PAGE_SIZE = 20;

    private final BackendServer server;
    private final List<JsonObject> notifications = new ArrayList<>();
    private final JsonArray categories;
    private final JsonArray freeResources;
    private final List<JsonObject> feedback = new ArrayList<>();
    private final Map<String, String> categoryByUser = new HashMap<>();
    private final Map<String, JsonObject> utmByUser = new HashMap<>();

    HomeShellApi(BackendServer server) throws IOException {
        this.server = server;
        JsonObject seed;
        try (InputStream in = HomeShellApi.class.getResourceAsStream("/backend-seed-homeshell.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (JsonElement notification : seed.getAsJsonArray("notifications")) {
            notifications.add(notification.getAsJsonObject());
        }
        categories = seed.getAsJsonArray("categories");
        freeResources = seed.getAsJsonArray("freeResources");
    }

    void register() {
        server.route("GET", "/v1/notifications", true, this::notifications);
        server.route("GET", "/v1/notifications/unread-count", true, this::unreadCount);
        server.route("POST", "/v1/notifications/seen", true, this::markSeen);
        server.route("POST", "/v1/app/feedback", true, this::feedback);
        server.route("GET", "/v1/categories", true, this::categories);
        server.route("POST", "/v1/user/category", true, this::saveCategory);
        server.route("GET", "/v1/free-resources", true, this::freeResources);
        server.route("GET", "/v1/parent/students/search", true, this::searchStudent);
        server.route("POST", "/v1/parent/children", true, this::linkStudent);
        server.route("POST", "/v1/user/utm", true, this::saveUtm);
    }

    private static String id(JsonObject user) {
        return user.get("id").getAsString();
    }

    private static String type(JsonObject user) {
        return user.get("type").getAsString();
    }

    // ---- notifications ----

    /** The user's notifications whose time has come (a scheduled one waits until its createdAt). */
    private List<JsonObject> notificationsOf(JsonObject user) {
        List<JsonObject> mine = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (JsonObject notification : notifications) {
            if (notification.get("userId").getAsString().equals(id(user)) && notification.get("createdAt").getAsLong() <= now) mine.add(notification);
        }
        return mine;
    }

    private int unreadOf(JsonObject user) {
        int unread = 0;
        for (JsonObject notification : notificationsOf(user)) {
            if (!notification.get("seen").getAsBoolean()) unread++;
        }
        return unread;
    }

    /** The user's notifications, newest first, a page at a time (page 1 first). */
    private BackendServer.Reply notifications(BackendServer.Call call) {
        int page = call.param("page") == null ? 1 : Integer.parseInt(call.param("page"));
        int size = call.param("size") == null ? PAGE_SIZE : Integer.parseInt(call.param("size"));
        if (page < 1 || size < 1) return BackendServer.error(400, "Page and size start at 1");
        List<JsonObject> mine = notificationsOf(call.user);
        mine.sort(Comparator.comparingLong((JsonObject n) -> n.get("createdAt").getAsLong()).reversed());
        JsonArray items = new JsonArray();
        int from = (page - 1) * size;
        for (int i = from; i < Math.min(from + size, mine.size()); i++) {
            items.add(mine.get(i).deepCopy());
        }
        JsonObject data = new JsonObject();
        data.add("items", items);
        data.addProperty("page", page);
        data.addProperty("hasMore", from + size < mine.size());
        data.addProperty("unreadCount", unreadOf(call.user));
        return BackendServer.data(data);
    }

    /** Puts a notification in a user's panel; its deeplink opens a screen of the app. */
    void notify(String userId, String title, String body, JsonObject deeplink) {
        notify(userId, title, body, deeplink, System.currentTimeMillis());
    }

    /** The same, shown from the time given on (a later one waits until then); the entry, kept in the panel. */
    JsonObject notify(String userId, String title, String body, JsonObject deeplink, long at) {
        JsonObject notification = new JsonObject();
        notification.addProperty("id", "n" + (notifications.size() + 1));
        notification.addProperty("userId", userId);
        notification.addProperty("title", title);
        notification.addProperty("body", body);
        notification.addProperty("createdAt", at);
        notification.addProperty("seen", false);
        notification.add("deeplink", deeplink);
        notifications.add(notification);
        return notification;
    }

    private BackendServer.Reply unreadCount(BackendServer.Call call) {
        JsonObject data = new JsonObject();
        data.addProperty("count", unreadOf(call.user));
        return BackendServer.data(data);
    }

    private BackendServer.Reply markSeen(BackendServer.Call call) {
        for (JsonObject notification : notificationsOf(call.user)) {
            notification.addProperty("seen", true);
        }
        return unreadCount(call);
    }

    // ---- feedback and category ----

    /** A rating of 1 to 5 with an optional comment, kept with who sent it. */
    private BackendServer.Reply feedback(BackendServer.Call call) {
        JsonElement rating = call.body.get("rating");
        int stars = rating == null || rating.isJsonNull() ? 0 : rating.getAsInt();
        if (stars < 1 || stars > 5) return BackendServer.error(400, "Please choose a rating from 1 to 5");
        String comment = call.param("comment");
        JsonObject saved = new JsonObject();
        saved.addProperty("id", "fb" + (feedback.size() + 1));
        saved.addProperty("userId", id(call.user));
        saved.addProperty("rating", stars);
        saved.addProperty("comment", comment == null ? "" : comment.trim());
        saved.addProperty("createdAt", System.currentTimeMillis());
        feedback.add(saved);
        return BackendServer.data(saved);
    }

    private JsonObject category(JsonElement category, String selectedId) {
        JsonObject shown = category.getAsJsonObject().deepCopy();
        shown.addProperty("selected", shown.get("id").getAsString().equals(selectedId));
        return shown;
    }

    /** The org's categories, the user's chosen one marked selected. */
    private BackendServer.Reply categories(BackendServer.Call call) {
        JsonArray list = new JsonArray();
        for (JsonElement category : categories) {
            list.add(category(category, categoryByUser.get(id(call.user))));
        }
        return BackendServer.data(list);
    }

    private BackendServer.Reply saveCategory(BackendServer.Call call) {
        String categoryId = call.param("categoryId");
        for (JsonElement category : categories) {
            if (category.getAsJsonObject().get("id").getAsString().equals(categoryId)) {
                categoryByUser.put(id(call.user), categoryId);
                return BackendServer.data(category(category, categoryId));
            }
        }
        return BackendServer.error(404, "Please choose one of the listed categories");
    }

    // ---- free study material ----

    /** All free material, or only the given type's (VIDEOS, DOCUMENTS). */
    private BackendServer.Reply freeResources(BackendServer.Call call) {
        String type = call.param("type");
        JsonArray list = new JsonArray();
        for (JsonElement resource : freeResources) {
            if (type == null || type.isEmpty()
                    || resource.getAsJsonObject().get("type").getAsString().equalsIgnoreCase(type)) {
                list.add(resource.deepCopy());
            }
        }
        return BackendServer.data(list);
    }

    // ---- a parent linking a student ----

    static boolean isChildOf(JsonObject parent, String studentId) {
        for (JsonElement child : BackendServer.array(parent.get("children"))) {
            if (child.getAsString().equals(studentId)) return true;
        }
        return false;
    }

    /** A student found by mobile number, and whether this parent has already linked them. */
    private BackendServer.Reply searchStudent(BackendServer.Call call) {
        if (!"PARENT".equals(type(call.user))) return BackendServer.error(403, "Only a parent can link a student");
        String mobile = call.param("mobile");
        String regex = server.org.getAsJsonObject("settings").get("mobileRegex").getAsString();
        if (mobile == null || !mobile.matches(regex)) return BackendServer.error(400, "Please enter a valid mobile number");
        JsonObject student = null;
        for (JsonObject user : server.users.values()) {
            if ("STUDENT".equals(type(user)) && mobile.equals(user.get("mobile").getAsString())) student = user;
        }
        if (student == null) return BackendServer.error(404, "No student is registered with " + mobile);
        JsonObject found = StartApi.publicUser(student);
        found.addProperty("linked", isChildOf(call.user, id(student)));
        return BackendServer.data(found);
    }

    /** Adds the student to the parent's children; the answer is the children now linked. */
    private BackendServer.Reply linkStudent(BackendServer.Call call) {
        if (!"PARENT".equals(type(call.user))) return BackendServer.error(403, "Only a parent can link a student");
        String studentId = call.param("studentId");
        JsonObject student = studentId == null ? null : server.users.get(studentId);
        if (student == null || !"STUDENT".equals(type(student))) return BackendServer.error(404, "No such student");
        if (isChildOf(call.user, studentId)) {
            return BackendServer.error(409, student.get("name").getAsString() + " is already linked to your account");
        }
        JsonArray children = BackendServer.array(call.user.get("children"));
        children.add(studentId);
        call.user.add("children", children);
        JsonArray linked = new JsonArray();
        for (JsonElement child : children) {
            JsonObject user = server.users.get(child.getAsString());
            if (user != null) linked.add(StartApi.publicUser(user));
        }
        JsonObject data = new JsonObject();
        data.add("children", linked);
        return BackendServer.data(data);
    }

    // ---- UTM ----

    /** Keeps the campaign the user's install came from; a later post replaces it. */
    private BackendServer.Reply saveUtm(BackendServer.Call call) {
        if (call.body.size() == 0) return BackendServer.error(400, "No UTM parameters were sent");
        JsonObject utm = call.body.deepCopy();
        utm.addProperty("userId", id(call.user));
        utmByUser.put(id(call.user), utm);
        return BackendServer.data(utm);
    }
}
