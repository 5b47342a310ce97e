// Part of the backend stand-in (see BackendServer): the course store's categories, its course
// pages (search, categories, price range, paging) and the filters they offer. The courses are the
// store tab's (HomeTabsApi); the category tree and filter types are seeded from
// backend-seed-store.json. Amounts go out in hundredths.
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class StoreApi {

    private static final int OPTIONS_PAGE = 20;

    private static final int MAX_MESSAGE = 200;

    private final BackendServer server;
    private final HomeTabsApi tabs;
    private final HomeListsApi lists;
    private final JsonObject seed;
    /** The recommendations sent, each with the student ids it reached. */
    private final List<JsonObject> recommendations = new ArrayList<>();

    StoreApi(BackendServer server, HomeTabsApi tabs, HomeListsApi lists) {
        this.server = server;
        this.tabs = tabs;
        this.lists = lists;
        try (InputStream in = StoreApi.class.getResourceAsStream("/backend-seed-store.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    void register() {
        server.route("GET", "/v1/store/categories", true, this::categories);
        server.route("GET", "/v1/store/sub-categories", true, this::subCategories);
        server.route("GET", "/v1/store/courses", true, this::courses);
        server.route("GET", "/v1/store/filters", true, this::filters);
        server.route("GET", "/v1/store/filter-options", true, this::filterOptions);
        server.route("GET", "/v1/store/recommend/users", true, call -> tutorOnly(call, this::recommendUsers));
        server.route("GET", "/v1/store/recommend/filters", true, call -> tutorOnly(call, this::recommendFilters));
        server.route("POST", "/v1/store/recommend", true, call -> tutorOnly(call, this::recommend));
        server.route("GET", "/v1/store/recommend/sent", true, call -> tutorOnly(call, this::sent));
    }

    private List<JsonObject> categoryList() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : seed.getAsJsonArray("categories")) list.add(element.getAsJsonObject());
        return list;
    }

    private JsonObject category(int id) {
        for (JsonObject category : categoryList()) if (category.get("id").getAsInt() == id) return category;
        return null;
    }

    private JsonObject categoryNamed(String name) {
        for (JsonObject category : categoryList()) {
            if (category.get("name").getAsString().equalsIgnoreCase(name)) return category;
        }
        return null;
    }

    private List<JsonObject> children(int parentId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject category : categoryList()) if (category.get("parentId").getAsInt() == parentId) list.add(category);
        return list;
    }

    private static int intParam(BackendServer.Call call, String name, int fallback) {
        String value = call.param(name);
        return value == null || value.isEmpty() ? fallback : Integer.parseInt(value.trim());
    }

    /** "[3,7]" or "3" as its numbers. */
    private static List<Integer> ids(String value) {
        List<Integer> list = new ArrayList<>();
        if (value == null) return list;
        for (String part : value.replace("[", "").replace("]", "").split(",")) {
            if (!part.trim().isEmpty()) list.add(Integer.parseInt(part.trim()));
        }
        return list;
    }

    /** The categories under a parent, each with the link that lists its courses. */
    private BackendServer.Reply categories(BackendServer.Call call) {
        int parentId = intParam(call, "parentId", 0);
        if (parentId != 0 && category(parentId) == null) return BackendServer.error(404, "No such category");
        JsonArray list = new JsonArray();
        for (JsonObject category : children(parentId)) {
            JsonObject shown = new JsonObject();
            shown.add("id", category.get("id"));
            shown.add("name", category.get("name"));
            shown.addProperty("courseCount", courses(call.user, List.of(category.get("id").getAsInt()), null, -1, -1).size());
            JsonObject link = new JsonObject();
            link.addProperty("screen", "STORE_COURSES");
            link.addProperty("paramOne", String.valueOf(parentId == 0 ? category.get("id").getAsInt() : parentId));
            link.addProperty("paramTwo", "categoryId=[" + category.get("id").getAsInt() + "]");
            link.addProperty("paramThree", category.get("name").getAsString());
            shown.add("deeplink", link);
            list.add(shown);
        }
        JsonObject data = new JsonObject();
        data.add("categoryList", list);
        data.addProperty("count", list.size());
        return BackendServer.data(data);
    }

    /** The chips of a tab category: its sub-categories; of no tab (-1), every category that holds courses. */
    private BackendServer.Reply subCategories(BackendServer.Call call) {
        int tabId = intParam(call, "tabCategoryId", -1);
        JsonArray list = new JsonArray();
        List<JsonObject> shown = tabId == -1 ? new ArrayList<>() : children(tabId);
        if (tabId == -1) {
            for (JsonObject category : categoryList()) if (category.get("parentId").getAsInt() != 0) shown.add(category);
        } else if (category(tabId) == null) {
            return BackendServer.error(404, "No such category");
        }
        for (JsonObject category : shown) {
            JsonObject chip = new JsonObject();
            chip.add("id", category.get("id"));
            chip.add("name", category.get("name"));
            list.add(chip);
        }
        return BackendServer.data(list);
    }

    /** The category ids a tab covers: itself and its sub-categories. */
    private List<Integer> tabCategories(int tabId) {
        List<Integer> list = new ArrayList<>();
        list.add(tabId);
        for (JsonObject child : children(tabId)) list.add(child.get("id").getAsInt());
        return list;
    }

    /** Courses on sale in the categories (null: any), with the text in their name, whose price (hundredths) is in range. */
    private List<JsonObject> courses(JsonObject user, List<Integer> categories, String search, int min, int max) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : tabs.courses()) {
            JsonObject course = element.getAsJsonObject();
            if (!course.get("onSale").getAsBoolean()) continue;
            JsonObject category = categoryNamed(course.get("category").getAsString());
            if (categories != null && (category == null || !categories.contains(category.get("id").getAsInt()))) continue;
            if (search != null && !course.get("name").getAsString().toLowerCase().contains(search.toLowerCase())) continue;
            int pays = payable(course);
            if (min >= 0 && pays < min) continue;
            if (max >= 0 && pays > max) continue;
            list.add(course);
        }
        return list;
    }

    private static int payable(JsonObject course) {
        return (course.has("salePrice") ? course.get("salePrice").getAsInt() : course.get("price").getAsInt()) * 100;
    }

    /** A page of courses: tabCategoryId, categoryId "[3,7]", search, price "[min,max]" (hundredths), page, size. */
    private BackendServer.Reply courses(BackendServer.Call call) {
        int page = intParam(call, "page", 1);
        int size = intParam(call, "size", 20);
        if (page < 1 || size < 1 || size > 100) return BackendServer.error(400, "Page must be 1 or more and size 1 to 100");
        List<Integer> categories = null;
        String header = null;
        if (call.param("categoryId") != null) {
            categories = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (int id : ids(call.param("categoryId"))) {
                JsonObject category = category(id);
                if (category == null) continue;
                categories.addAll(tabCategories(id));
                names.add(category.get("name").getAsString());
            }
            header = String.join(", ", names);
        } else if (intParam(call, "tabCategoryId", -1) != -1) {
            int tabId = intParam(call, "tabCategoryId", -1);
            if (category(tabId) == null) return BackendServer.error(404, "No such category");
            categories = tabCategories(tabId);
            header = category(tabId).get("name").getAsString();
        }
        int min = -1;
        int max = -1;
        List<Integer> range = ids(call.param("price"));
        if (range.size() == 2) {
            min = range.get(0);
            max = range.get(1);
            if (min > max) return BackendServer.error(400, "The lowest price is above the highest");
        }
        String search = call.param("search");
        List<JsonObject> found = courses(call.user, categories, search == null || search.isBlank() ? null : search.trim(), min, max);
        JsonArray page1 = new JsonArray();
        int from = (page - 1) * size;
        for (int i = from; i < Math.min(from + size, found.size()); i++) {
            JsonObject course = found.get(i);
            JsonObject shown = new JsonObject();
            shown.add("id", course.get("id"));
            shown.add("name", course.get("name"));
            shown.addProperty("price", course.get("price").getAsInt() * 100);
            shown.addProperty("totalPayableAmount", payable(course));
            shown.addProperty("isPurchased", tabs.bought(course, call.user) ? 1 : 0);
            shown.addProperty("isOwn", 1);
            shown.addProperty("isReselling", 0);
            page1.add(shown);
        }
        JsonObject data = new JsonObject();
        data.addProperty("totalCount", found.size());
        data.add("courses", page1);
        if (header != null && !header.isEmpty()) data.addProperty("categoryIdHeader", header);
        return BackendServer.data(data);
    }

    /** The filters of the course list; a checkbox filter's options are the categories that hold courses. */
    private BackendServer.Reply filters(BackendServer.Call call) {
        JsonArray list = new JsonArray();
        for (JsonElement element : seed.getAsJsonArray("filterTypes")) {
            JsonObject filter = element.getAsJsonObject().deepCopy();
            if ("checkbox".equals(filter.get("type").getAsString())) {
                JsonArray options = new JsonArray();
                for (JsonObject option : options(filter.get("id").getAsInt(), null)) options.add(option);
                filter.add("options", options);
            }
            list.add(filter);
        }
        JsonObject data = new JsonObject();
        data.add("filters", list);
        return BackendServer.data(data);
    }

    private List<JsonObject> options(int typeId, String search) {
        List<JsonObject> list = new ArrayList<>();
        if (typeId != 1) return list;
        Set<Integer> seen = new LinkedHashSet<>();
        for (JsonObject category : categoryList()) {
            if (category.get("parentId").getAsInt() == 0) continue;
            String name = category.get("name").getAsString();
            if (search != null && !name.toLowerCase().contains(search.toLowerCase())) continue;
            if (seen.add(category.get("id").getAsInt())) {
                JsonObject option = new JsonObject();
                option.add("id", category.get("id"));
                option.addProperty("name", name);
                list.add(option);
            }
        }
        return list;
    }

    /** A page of one filter type's options, by name. */
    private BackendServer.Reply filterOptions(BackendServer.Call call) {
        int typeId = intParam(call, "typeId", -1);
        boolean known = false;
        for (JsonElement element : seed.getAsJsonArray("filterTypes")) {
            if (element.getAsJsonObject().get("id").getAsInt() == typeId) known = true;
        }
        if (!known) return BackendServer.error(404, "No such filter");
        int page = intParam(call, "page", 1);
        if (page < 1) return BackendServer.error(400, "Page must be 1 or more");
        String search = call.param("search");
        List<JsonObject> all = options(typeId, search == null || search.isBlank() ? null : search.trim());
        JsonArray shown = new JsonArray();
        int from = (page - 1) * OPTIONS_PAGE;
        for (int i = from; i < Math.min(from + OPTIONS_PAGE, all.size()); i++) shown.add(all.get(i));
        JsonObject data = new JsonObject();
        data.add("options", shown);
        data.addProperty("hasMore", from + OPTIONS_PAGE < all.size());
        return BackendServer.data(data);
    }

    // ---- recommending a course ----

    private BackendServer.Reply tutorOnly(BackendServer.Call call, BackendServer.Handler handler) {
        if (!"TUTOR".equals(call.user.get("type").getAsString())) {
            return BackendServer.error(403, "Only a tutor can recommend a course");
        }
        return handler.handle(call);
    }

    private JsonObject course(int id) {
        for (JsonElement element : tabs.courses()) {
            if (element.getAsJsonObject().get("id").getAsInt() == id) return element.getAsJsonObject();
        }
        return null;
    }

    /** Whom a tutor can recommend to: the tutor's batches (id: place in the batch list + 1), then the org's students. */
    private List<JsonObject> recipients(JsonObject tutor) {
        List<JsonObject> list = new ArrayList<>();
        JsonArray batches = lists.batches();
        for (int i = 0; i < batches.size(); i++) {
            JsonObject batch = batches.get(i).getAsJsonObject();
            if (!tutor.get("id").getAsString().equals(batch.get("tutor").getAsString())) continue;
            JsonObject recipient = new JsonObject();
            recipient.addProperty("id", i + 1);
            recipient.add("name", batch.get("name"));
            recipient.addProperty("type", "BATCH");
            recipient.add("students", batch.get("students"));
            list.add(recipient);
        }
        for (JsonObject user : server.users.values()) {
            if (!"STUDENT".equals(user.get("type").getAsString())) continue;
            JsonObject recipient = new JsonObject();
            recipient.addProperty("id", Integer.parseInt(user.get("id").getAsString()));
            recipient.add("name", user.get("name"));
            recipient.addProperty("type", "STUDENT");
            JsonArray self = new JsonArray();
            self.add(user.get("id").getAsString());
            recipient.add("students", self);
            list.add(recipient);
        }
        return list;
    }

    /** A page of recipients by name, of the types in "type" ("[STUDENT,BATCH]") when given. */
    private BackendServer.Reply recommendUsers(BackendServer.Call call) {
        int page = intParam(call, "page", 1);
        if (page < 1) return BackendServer.error(400, "Page must be 1 or more");
        String search = call.param("search");
        String types = call.param("type");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject recipient : recipients(call.user)) {
            String name = recipient.get("name").getAsString();
            if (search != null && !search.isBlank() && !name.toLowerCase().contains(search.trim().toLowerCase())) continue;
            if (types != null && !types.contains(recipient.get("type").getAsString())) continue;
            found.add(recipient);
        }
        JsonArray shown = new JsonArray();
        int from = (page - 1) * OPTIONS_PAGE;
        for (int i = from; i < Math.min(from + OPTIONS_PAGE, found.size()); i++) {
            JsonObject recipient = found.get(i).deepCopy();
            recipient.remove("students");
            shown.add(recipient);
        }
        JsonObject data = new JsonObject();
        data.add("list", shown);
        data.addProperty("count", found.size());
        data.addProperty("hasMore", from + OPTIONS_PAGE < found.size());
        return BackendServer.data(data);
    }

    private BackendServer.Reply recommendFilters(BackendServer.Call call) {
        JsonObject filter = new JsonObject();
        filter.addProperty("key", "type");
        filter.addProperty("title", "Recipients");
        filter.addProperty("type", "checkbox");
        JsonArray options = new JsonArray();
        for (String[] option : new String[][]{{"STUDENT", "Students"}, {"BATCH", "Batches"}}) {
            JsonObject item = new JsonObject();
            item.addProperty("id", option[0]);
            item.addProperty("name", option[1]);
            options.add(item);
        }
        filter.add("options", options);
        JsonArray filters = new JsonArray();
        filters.add(filter);
        JsonObject data = new JsonObject();
        data.add("filters", filters);
        return BackendServer.data(data);
    }

    /** courseId, title, message (1 to 200 characters), sendSms, recipients [{id, type}]: reaches each student once. */
    private synchronized BackendServer.Reply recommend(BackendServer.Call call) {
        JsonObject body = call.body;
        if (!body.has("courseId") || course(body.get("courseId").getAsInt()) == null) return BackendServer.error(404, "No such course");
        String title = body.has("title") ? body.get("title").getAsString().trim() : "";
        String message = body.has("message") ? body.get("message").getAsString().trim() : "";
        if (title.isEmpty()) return BackendServer.error(400, "A recommendation needs a title");
        if (message.isEmpty()) return BackendServer.error(400, "A recommendation needs a message");
        if (message.length() > MAX_MESSAGE) return BackendServer.error(400, "The message can have at most 200 characters");
        JsonArray chosen = BackendServer.array(body.get("recipients"));
        if (chosen.size() == 0) return BackendServer.error(400, "Choose at least one recipient");
        List<JsonObject> known = recipients(call.user);
        Set<String> students = new LinkedHashSet<>();
        for (JsonElement element : chosen) {
            JsonObject pick = element.getAsJsonObject();
            JsonObject match = null;
            for (JsonObject recipient : known) {
                if (recipient.get("id").getAsInt() == pick.get("id").getAsInt()
                        && recipient.get("type").getAsString().equals(pick.get("type").getAsString())) match = recipient;
            }
            if (match == null) return BackendServer.error(400, "Unknown recipient " + pick);
            for (JsonElement student : BackendServer.array(match.get("students"))) students.add(student.getAsString());
        }
        JsonObject sent = new JsonObject();
        sent.add("courseId", body.get("courseId"));
        sent.addProperty("title", title);
        sent.addProperty("message", message);
        sent.addProperty("sendSms", body.has("sendSms") && body.get("sendSms").getAsBoolean());
        JsonArray reached = new JsonArray();
        for (String id : students) reached.add(id);
        sent.add("students", reached);
        recommendations.add(sent);
        JsonObject reply = new JsonObject();
        reply.addProperty("message", "Recommended to " + students.size() + (students.size() == 1 ? " student" : " students"));
        return BackendServer.ok(reply);
    }

    private synchronized BackendServer.Reply sent(BackendServer.Call call) {
        int courseId = intParam(call, "courseId", -1);
        JsonArray list = new JsonArray();
        for (JsonObject sent : recommendations) if (sent.get("courseId").getAsInt() == courseId) list.add(sent);
        JsonObject reply = new JsonObject();
        reply.add("data", list);
        return BackendServer.ok(reply);
    }
}
