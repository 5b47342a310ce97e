// Part of the backend stand-in (see BackendServer): a tutor's subjects, courses and categories
// that the picker lists and adds to. A tutor's subjects also take in those his batches name
// (HomeListsApi.batches()). Seeded from backend-seed-selectitem.json.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class SelectItemsApi {

    private final BackendServer server;
    private final HomeListsApi homeLists;
    /** "subjects", "courses", "categories": every tutor's items, each with its "tutor". */
    private final Map<String, List<JsonObject>> items = new HashMap<>();
    private int nextId = 1000;

    SelectItemsApi(BackendServer server, HomeListsApi homeLists) throws IOException {
        this.server = server;
        this.homeLists = homeLists;
        JsonObject seed;
        try (InputStream in = SelectItemsApi.class.getResourceAsStream("/backend-seed-selectitem.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (String kind : new String[]{"subjects", "courses", "categories"}) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement item : seed.getAsJsonArray(kind)) list.add(item.getAsJsonObject());
            items.put(kind, list);
        }
    }

    void register() {
        for (String kind : items.keySet()) {
            server.route("GET", "/v1/tutor/" + kind, true, call -> tutorOnly(call, c -> list(c, kind)));
            server.route("POST", "/v1/tutor/" + kind, true, call -> tutorOnly(call, c -> create(c, kind)));
        }
    }

    private BackendServer.Reply tutorOnly(BackendServer.Call call, BackendServer.Handler handler) {
        if (!"TUTOR".equals(call.user.get("type").getAsString())) {
            return BackendServer.error(403, "Only a tutor keeps subjects, courses and categories");
        }
        synchronized (this) {
            return handler.handle(call);
        }
    }

    private BackendServer.Reply list(BackendServer.Call call, String kind) {
        String tutor = call.user.get("id").getAsString();
        if (kind.equals("subjects")) {
            for (JsonElement element : homeLists.batches()) {
                JsonObject batch = element.getAsJsonObject();
                if (tutor.equals(batch.get("tutor").getAsString()) && batch.has("subject")
                        && find(kind, tutor, batch.get("subject").getAsString()) == null) {
                    store(kind, tutor, batch.get("subject").getAsString());
                }
            }
        }
        JsonArray list = new JsonArray();
        for (JsonObject item : items.get(kind)) {
            if (tutor.equals(item.get("tutor").getAsString())) list.add(view(item));
        }
        return BackendServer.data(list);
    }

    /** A new item by "name", unique among the tutor's of its kind; a course may name its "categoryId". */
    private BackendServer.Reply create(BackendServer.Call call, String kind) {
        String tutor = call.user.get("id").getAsString();
        String name = call.param("name");
        if (name == null || name.trim().isEmpty()) return BackendServer.error(400, "Enter a name");
        if (find(kind, tutor, name) != null) return BackendServer.error(409, name.trim() + " is already added");
        String categoryId = call.param("categoryId");
        if (kind.equals("courses") && categoryId != null && !categoryId.equals("-1")
                && items.get("categories").stream().noneMatch(c -> c.get("id").getAsString().equals(categoryId)
                && tutor.equals(c.get("tutor").getAsString()))) {
            return BackendServer.error(404, "No such category");
        }
        JsonObject item = store(kind, tutor, name);
        if (kind.equals("courses") && categoryId != null) item.addProperty("categoryId", Integer.parseInt(categoryId));
        return BackendServer.data(view(item));
    }

    private JsonObject find(String kind, String tutor, String name) {
        for (JsonObject item : items.get(kind)) {
            if (tutor.equals(item.get("tutor").getAsString()) && item.get("name").getAsString().equalsIgnoreCase(name.trim())) {
                return item;
            }
        }
        return null;
    }

    private JsonObject store(String kind, String tutor, String name) {
        JsonObject item = new JsonObject();
        item.addProperty("id", nextId++);
        item.addProperty("name", name.trim());
        item.addProperty("tutor", tutor);
        items.get(kind).add(item);
        return item;
    }

    private static JsonObject view(JsonObject item) {
        JsonObject view = new JsonObject();
        view.add("id", item.get("id"));
        view.add("name", item.get("name"));
        return view;
    }
}
