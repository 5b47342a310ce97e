// Part of the backend stand-in (see BackendServer): the homes' tabs, meaning the course store, a
// tutor's marketing material and plan, the profile's details, options, reports and settings, and
// the home cards these tabs add.
package co.valmera.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class HomeTabsApi {

    private final BackendServer server;
    private final JsonObject seed;
    /** Each user's changed settings: user id, then setting key to on or off. */
    private final Map<String, Map<String, Boolean>> savedSettings = new ConcurrentHashMap<>();

    HomeTabsApi(BackendServer server) {
        this.server = server;
        try (InputStream in = HomeTabsApi.class.getResourceAsStream("/backend-seed-hometabs.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    void register() {
        addHomeCards();
        server.route("GET", "/v1/tabs/store/courses", true, this::storeCourses);
        server.route("GET", "/v1/tabs/grow/materials", true, this::growMaterials);
        server.route("GET", "/v1/tabs/plan", true, this::tutorPlan);
        server.route("GET", "/v1/tabs/profile", true, this::profile);
        server.route("GET", "/v1/tabs/profile/options", true, this::options);
        server.route("GET", "/v1/tabs/profile/reports", true, this::reports);
        server.route("GET", "/v1/tabs/profile/settings", true, call -> BackendServer.data(settings(call.user)));
        server.route("POST", "/v1/tabs/profile/settings", true, this::saveSetting);
        // A video material's preview (its videoUrl, a path on this server): the placeholder clip.
        for (JsonObject video : materials(null, "VIDEO")) {
            server.route("GET", "/" + video.get("videoUrl").getAsString(), false, call -> BackendServer.file("backend-seed-video.ts", "video/mp2t"));
        }
    }

    /** The cards of this area's tabs join the org's cards, which GET /v1/home/cards serves by query. */
    private void addHomeCards() {
        JsonObject cards = server.org.getAsJsonObject("cards");
        for (Map.Entry<String, JsonElement> entry : seed.getAsJsonObject("homeCards").entrySet()) {
            JsonArray list = BackendServer.array(cards.get(entry.getKey()));
            list.addAll(entry.getValue().getAsJsonArray());
            cards.add(entry.getKey(), list);
        }
    }

    private static String type(JsonObject user) {
        return user.get("type").getAsString();
    }

    private static String id(JsonObject user) {
        return user.get("id").getAsString();
    }

    /** The ids whose purchases count as the user's: a student's own, a parent's children's. */
    private List<String> buyerIds(JsonObject user) {
        List<String> ids = new ArrayList<>();
        if ("STUDENT".equals(type(user))) ids.add(id(user));
        if ("PARENT".equals(type(user))) {
            for (JsonElement child : BackendServer.array(user.get("children"))) ids.add(child.getAsString());
        }
        return ids;
    }

    private static boolean boughtBy(JsonObject course, List<String> ids) {
        for (JsonElement buyer : BackendServer.array(course.get("buyers"))) {
            if (ids.contains(buyer.getAsString())) return true;
        }
        return false;
    }

    /** What a buyer pays: the sale price when one is set, else the price. */
    static int amount(JsonObject course) {
        return course.has("salePrice") ? course.get("salePrice").getAsInt() : course.get("price").getAsInt();
    }

    private static int intParam(BackendServer.Call call, String name, int fallback) {
        String value = call.param(name);
        return value == null || value.isEmpty() ? fallback : Integer.parseInt(value);
    }

    /** Courses on sale, of one category when named, a page at a time; purchased marks the user's own. */
    private BackendServer.Reply storeCourses(BackendServer.Call call) {
        int page = intParam(call, "page", 1);
        int size = intParam(call, "size", 20);
        if (page < 1 || size < 1 || size > 100) return BackendServer.error(400, "Page must be 1 or more and size 1 to 100");
        String category = call.param("category");
        List<String> buyers = buyerIds(call.user);
        List<JsonObject> onSale = new ArrayList<>();
        for (JsonElement element : seed.getAsJsonArray("courses")) {
            JsonObject course = element.getAsJsonObject();
            if (!course.get("onSale").getAsBoolean()) continue;
            if (category != null && !category.isEmpty() && !category.equalsIgnoreCase(course.get("category").getAsString())) continue;
            onSale.add(course);
        }
        JsonArray items = new JsonArray();
        int from = (page - 1) * size;
        for (int i = from; i < Math.min(from + size, onSale.size()); i++) {
            JsonObject course = onSale.get(i);
            JsonObject shown = new JsonObject();
            for (String field : new String[]{"id", "name", "category", "price", "salePrice", "currencySymbol", "isBundle"}) {
                if (course.has(field)) shown.add(field, course.get(field));
            }
            shown.addProperty("purchased", boughtBy(course, buyers));
            items.add(shown);
        }
        JsonObject data = new JsonObject();
        data.add("items", items);
        data.addProperty("page", page);
        data.addProperty("hasMore", from + size < onSale.size());
        return BackendServer.data(data);
    }

    /** The material a tutor may share: the org's, and the tutor's own (every tutor's for none); of one type when named. */
    private List<JsonObject> materials(JsonObject tutor, String type) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : seed.getAsJsonArray("materials")) {
            JsonObject material = element.getAsJsonObject();
            if (tutor != null && material.has("tutorId") && !material.get("tutorId").getAsString().equals(id(tutor))) continue;
            if (type != null && !type.isEmpty() && !type.equalsIgnoreCase(material.get("type").getAsString())) continue;
            list.add(material);
        }
        return list;
    }

    private BackendServer.Reply growMaterials(BackendServer.Call call) {
        if (!"TUTOR".equals(type(call.user))) return BackendServer.error(403, "Only a tutor has marketing material");
        JsonArray list = new JsonArray();
        for (JsonObject material : materials(call.user, call.param("type"))) {
            JsonObject shown = material.deepCopy();
            shown.remove("tutorId");
            if (shown.has("videoUrl")) shown.addProperty("videoUrl", server.baseUrl() + material.get("videoUrl").getAsString());
            list.add(shown);
        }
        return BackendServer.data(list);
    }

    private JsonObject planOf(JsonObject tutor) {
        JsonObject tutorPlans = seed.getAsJsonObject("tutorPlans");
        String code = tutorPlans.has(id(tutor)) ? tutorPlans.get(id(tutor)).getAsString() : "FREE";
        for (JsonElement plan : seed.getAsJsonArray("plans")) {
            if (plan.getAsJsonObject().get("code").getAsString().equals(code)) return plan.getAsJsonObject();
        }
        throw new IllegalStateException("No plan " + code);
    }

    private static JsonObject shownPlan(JsonObject plan) {
        JsonObject shown = plan.deepCopy();
        shown.remove("rank");
        return shown;
    }

    /** The tutor's plan and the plans ranked above it, lowest first. */
    private BackendServer.Reply tutorPlan(BackendServer.Call call) {
        if (!"TUTOR".equals(type(call.user))) return BackendServer.error(403, "Only a tutor has a plan");
        JsonObject current = planOf(call.user);
        List<JsonObject> above = new ArrayList<>();
        for (JsonElement plan : seed.getAsJsonArray("plans")) {
            if (plan.getAsJsonObject().get("rank").getAsInt() > current.get("rank").getAsInt()) above.add(plan.getAsJsonObject());
        }
        above.sort((a, b) -> Integer.compare(a.get("rank").getAsInt(), b.get("rank").getAsInt()));
        JsonArray upgrades = new JsonArray();
        for (JsonObject plan : above) upgrades.add(shownPlan(plan));
        JsonObject data = new JsonObject();
        data.add("current", shownPlan(current));
        data.add("upgrades", upgrades);
        return BackendServer.data(data);
    }

    private BackendServer.Reply profile(BackendServer.Call call) {
        JsonObject profile = StartApi.publicUser(call.user);
        profile.addProperty("role", type(call.user));
        if ("STUDENT".equals(type(call.user))) profile.add("parents", ProfileKycApi.parentsOf(server, call.user));
        return BackendServer.data(profile);
    }

    private BackendServer.Reply options(BackendServer.Call call) {
        return BackendServer.data(BackendServer.array(seed.getAsJsonObject("options").get(type(call.user))));
    }

    private static JsonObject report(String title, String value) {
        JsonObject report = new JsonObject();
        report.addProperty("title", title);
        report.addProperty("value", value);
        return report;
    }

    /** The user's figures, counted from the store, the material and the plan as they are now. */
    private BackendServer.Reply reports(BackendServer.Call call) {
        JsonArray reports = new JsonArray();
        JsonArray courses = seed.getAsJsonArray("courses");
        switch (type(call.user)) {
            case "TUTOR": {
                int onSale = 0;
                for (JsonElement course : courses) if (course.getAsJsonObject().get("onSale").getAsBoolean()) onSale++;
                reports.add(report("Courses on sale", String.valueOf(onSale)));
                reports.add(report("Posters", String.valueOf(materials(call.user, "POSTER").size())));
                reports.add(report("Videos", String.valueOf(materials(call.user, "VIDEO").size())));
                reports.add(report("Plan", planOf(call.user).get("name").getAsString()));
                break;
            }
            case "STUDENT": {
                int bought = 0;
                int paid = 0;
                String symbol = "";
                for (JsonElement course : courses) {
                    if (boughtBy(course.getAsJsonObject(), buyerIds(call.user))) {
                        bought++;
                        paid += amount(course.getAsJsonObject());
                        symbol = course.getAsJsonObject().get("currencySymbol").getAsString();
                    }
                }
                reports.add(report("Courses bought", String.valueOf(bought)));
                reports.add(report("Amount paid", symbol + String.format("%,d", paid)));
                break;
            }
            case "PARENT":
                for (JsonElement childId : BackendServer.array(call.user.get("children"))) {
                    JsonObject child = server.users.get(childId.getAsString());
                    if (child == null) continue;
                    List<String> ids = List.of(childId.getAsString());
                    int bought = 0;
                    for (JsonElement course : courses) if (boughtBy(course.getAsJsonObject(), ids)) bought++;
                    reports.add(report(child.get("name").getAsString() + ": courses bought", String.valueOf(bought)));
                }
                break;
            default:
                break;
        }
        return BackendServer.data(reports);
    }

    /** The role's settings with the user's changes, and a studying student's blocked apps. */
    private JsonObject settings(JsonObject user) {
        Map<String, Boolean> changed = savedSettings.getOrDefault(id(user), Map.of());
        JsonArray list = new JsonArray();
        boolean studyMode = false;
        for (JsonElement element : BackendServer.array(seed.getAsJsonObject("settings").get(type(user)))) {
            JsonObject setting = element.getAsJsonObject().deepCopy();
            String key = setting.get("key").getAsString();
            if (changed.containsKey(key)) setting.addProperty("enabled", changed.get(key));
            if ("studyMode".equals(key)) studyMode = setting.get("enabled").getAsBoolean();
            list.add(setting);
        }
        JsonObject blocked = seed.getAsJsonObject("blockedPackages");
        JsonObject data = new JsonObject();
        data.add("settings", list);
        data.add("blockedPackages", studyMode && blocked.has(id(user)) ? blocked.get(id(user)).deepCopy() : new JsonArray());
        return data;
    }

    /** Turns one of the role's settings on or off for the user; the answer is all the user's settings. */
    private BackendServer.Reply saveSetting(BackendServer.Call call) {
        String key = call.param("key");
        String enabled = call.param("enabled");
        if (key == null || enabled == null) return BackendServer.error(400, "Please name the setting and whether it is on");
        boolean known = false;
        for (JsonElement setting : BackendServer.array(seed.getAsJsonObject("settings").get(type(call.user)))) {
            if (setting.getAsJsonObject().get("key").getAsString().equals(key)) known = true;
        }
        if (!known) return BackendServer.error(400, "No such setting: " + key);
        savedSettings.computeIfAbsent(id(call.user), k -> new ConcurrentHashMap<>()).put(key, Boolean.parseBoolean(enabled));
        return BackendServer.data(settings(call.user));
    }

    /** The store's courses as the seed holds them; StoreApi lists them. */
    JsonArray courses() {
        return seed.getAsJsonArray("courses");
    }

    /** Whether the user, or for a parent a child, bought the course. */
    boolean bought(JsonObject course, JsonObject user) {
        return boughtBy(course, buyerIds(user));
    }
}
