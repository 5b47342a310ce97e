// Part of the backend stand-in (see BackendServer): a tutor's coupons, kept per org. Codes are
// unique in an org; a coupon is checked when it is saved (discount, validity, limits) and again
// when a student redeems it (active, in its dates, within its limits, for him and the course),
// and each use is recorded. Which courses and students a coupon is for is worked out from the
// log of what the tutor ticked, searched and filtered (events CHECK, UNCHECK, SELECT_ALL,
// DESELECT_ALL, SEARCH, FILTER, SUBMIT), replayed over the org's courses and students. Seeded from
// backend-seed-coupons.json; the courses are the store's (backend-seed-hometabs.json), the
// students and batches HomeListsApi's.
package co.valmera.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

final class CouponApi {

    private static final int PAGE_SIZE = 10;
    private static final String CODE = "[A-Z0-9]{5,20}";

    private final BackendServer server;
    private final HomeListsApi homeLists;
    /** Org id to its coupons by code. */
    private final Map<String, Map<String, JsonObject>> coupons = new HashMap<>();
    private final List<JsonObject> courses = new ArrayList<>();
    private final Map<String, String> categoryIds = new LinkedHashMap<>();

    CouponApi(BackendServer server, HomeListsApi homeLists) throws IOException {
        this.server = server;
        this.homeLists = homeLists;
        JsonObject seed = read("/backend-seed-coupons.json");
        for (Map.Entry<String, JsonElement> org : seed.getAsJsonObject("orgs").entrySet()) {
            Map<String, JsonObject> byCode = new LinkedHashMap<>();
            for (JsonElement coupon : org.getValue().getAsJsonArray()) {
                byCode.put(coupon.getAsJsonObject().get("code").getAsString(), coupon.getAsJsonObject());
            }
            coupons.put(org.getKey(), byCode);
        }
        for (Map.Entry<String, JsonElement> category : seed.getAsJsonObject("categories").entrySet()) {
            categoryIds.put(category.getKey(), category.getValue().getAsString());
        }
        for (JsonElement course : read("/backend-seed-hometabs.json").getAsJsonArray("courses")) {
            courses.add(course.getAsJsonObject());
        }
    }

    private static JsonObject read(String resource) throws IOException {
        try (InputStream in = CouponApi.class.getResourceAsStream(resource)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    void register() {
        tutor("GET", "/v1/coupons", this::list);
        tutor("POST", "/v1/coupons", this::create);
        tutor("PUT", "/v1/coupons", this::update);
        tutor("DELETE", "/v1/coupons", this::delete);
        tutor("GET", "/v1/coupons/coupon", call -> BackendServer.data(couponData(find(call))));
        tutor("GET", "/v1/coupons/availability", this::availability);
        tutor("PUT", "/v1/coupons/status", this::status);
        tutor("PUT", "/v1/coupons/courses", this::updateCourses);
        tutor("PUT", "/v1/coupons/students", this::updateStudents);
        tutor("GET", "/v1/coupons/students", this::couponStudents);
        tutor("GET", "/v1/coupons/redemptions", this::redemptions);
        tutor("GET", "/v1/coupons/history", this::history);
        tutor("GET", "/v1/coupons/eligible-courses", this::eligibleCourses);
        tutor("GET", "/v1/coupons/course-filters", call -> BackendServer.data(filters(courseFilters())));
        tutor("GET", "/v1/coupons/eligible-students", this::eligibleStudents);
        tutor("GET", "/v1/coupons/student-filters", call -> BackendServer.data(filters(studentFilters())));
        server.route("POST", "/v1/coupons/redeem", true, this::redeem);
    }

    /** A tutor's endpoint; its work runs under this object's lock, and a missing coupon answers 404. */
    private void tutor(String method, String path, BackendServer.Handler handler) {
        server.route(method, path, true, call -> {
            if (!"TUTOR".equals(call.user.get("type").getAsString())) {
                return BackendServer.error(403, "Only a tutor can manage coupons");
            }
            synchronized (this) {
                try {
                    return handler.handle(call);
                } catch (Refused refused) {
                    return BackendServer.error(refused.status, refused.getMessage());
                }
            }
        });
    }

    private Map<String, JsonObject> orgCoupons() {
        return coupons.computeIfAbsent(server.org.get("id").getAsString(), id -> new LinkedHashMap<>());
    }

    private JsonObject find(BackendServer.Call call) {
        String code = call.param("code");
        JsonObject coupon = code == null ? null : orgCoupons().get(code.trim().toUpperCase(Locale.ROOT));
        if (coupon == null) throw new Refused(404, "No such coupon code");
        return coupon;
    }

    private static JsonObject couponData(JsonObject coupon) {
        JsonObject data = new JsonObject();
        data.add("coupon", view(coupon));
        return data;
    }

    /** The coupon as the app reads it: its settings, less what only the backend keeps. */
    private static JsonObject view(JsonObject coupon) {
        JsonObject view = coupon.deepCopy();
        view.remove("redemptions");
        view.remove("history");
        view.remove("courses");
        view.remove("students");
        return view;
    }

    private static void history(JsonObject coupon, String action) {
        JsonObject entry = new JsonObject();
        entry.addProperty("action", action);
        entry.addProperty("at", System.currentTimeMillis());
        coupon.getAsJsonArray("history").add(entry);
    }

    // ---- status ----

    private static long number(JsonObject object, String field, long otherwise) {
        JsonElement value = object.get(field);
        if (value == null || value.isJsonNull() || value.getAsString().isEmpty()) return otherwise;
        return new BigDecimal(value.getAsString()).longValue();
    }

    private static int uses(JsonObject coupon) {
        return coupon.getAsJsonArray("redemptions").size();
    }

    /** INACTIVE, COMING SOON, EXPIRED, EXHAUSTED or ACTIVE, in that order of precedence. */
    private static String status(JsonObject coupon) {
        long now = System.currentTimeMillis();
        long end = number(coupon, "endDateTime", -1);
        long total = number(coupon, "totalLimit", -1);
        if (!coupon.get("isActive").getAsBoolean()) return "INACTIVE";
        if (now < number(coupon, "startDateTime", 0)) return "COMING SOON";
        if (end != -1 && now > end) return "EXPIRED";
        if (total != -1 && uses(coupon) >= total) return "EXHAUSTED";
        return "ACTIVE";
    }

    // ---- listing ----

    private BackendServer.Reply list(BackendServer.Call call) {
        String search = lower(call.param("search"));
        List<JsonObject> matching = new ArrayList<>();
        for (JsonObject coupon : orgCoupons().values()) {
            if (search.isEmpty() || lower(coupon.get("code").getAsString()).contains(search)
                    || lower(coupon.get("name").getAsString()).contains(search)) {
                matching.add(coupon);
            }
        }
        matching.sort(Comparator.comparingLong((JsonObject c) -> c.get("createdAt").getAsLong()).reversed());
        JsonArray rows = new JsonArray();
        for (JsonObject coupon : page(matching, call)) rows.add(row(coupon));
        JsonObject data = new JsonObject();
        data.addProperty("totalCount", matching.size());
        data.add("coupons", rows);
        return BackendServer.data(data);
    }

    private JsonObject row(JsonObject coupon) {
        String code = coupon.get("code").getAsString();
        JsonObject row = new JsonObject();
        row.add("couponCode", single("code", code));
        row.add("couponStatus", single("status", status(coupon)));
        row.add("couponType", single("type", "PUBLIC".equals(coupon.get("couponType").getAsString()) ? "Public" : "Private"));
        row.addProperty("name", coupon.get("name").getAsString());
        row.addProperty("discountText", discountText(coupon));
        row.addProperty("usedCount", uses(coupon));
        row.addProperty("deeplink", "http://valmera.app/app/store?orgCode=" + server.org.get("code").getAsString() + "&coupon=" + code);
        // A coupon somebody used stays as it was: no edits, status changes or deleting.
        row.addProperty("isEditable", uses(coupon) == 0 ? 1 : 0);
        return row;
    }

    private static JsonObject single(String name, String value) {
        JsonObject object = new JsonObject();
        object.addProperty(name, value);
        return object;
    }

    private static String discountText(JsonObject coupon) {
        String amount = plain(coupon.get("amount").getAsBigDecimal());
        return "PERCENTAGE".equals(coupon.get("discountType").getAsString()) ? amount + "% off" : "₹" + amount + " off";
    }

    private static String plain(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }

    private static <T> List<T> page(List<T> all, BackendServer.Call call) {
        int page = Math.max(1, Integer.parseInt(call.param("page") == null ? "1" : call.param("page")));
        int from = Math.min(all.size(), (page - 1) * PAGE_SIZE);
        return all.subList(from, Math.min(all.size(), from + PAGE_SIZE));
    }

    private static String lower(String text) {
        return text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
    }

    // ---- creating and editing ----

    private BackendServer.Reply availability(BackendServer.Call call) {
        String code = call.param("code") == null ? "" : call.param("code").trim().toUpperCase(Locale.ROOT);
        if (!code.matches(CODE)) throw new Refused(422, "A coupon code is 5 to 20 letters and digits");
        JsonObject data = new JsonObject();
        data.addProperty("available", !orgCoupons().containsKey(code));
        return BackendServer.data(data);
    }

    private BackendServer.Reply create(BackendServer.Call call) {
        JsonObject body = call.body;
        String code = text(body, "code").toUpperCase(Locale.ROOT);
        if (!code.matches(CODE)) throw new Refused(422, "A coupon code is 5 to 20 letters and digits");
        if (orgCoupons().containsKey(code)) throw new Refused(409, "This coupon code is taken");
        JsonObject coupon = new JsonObject();
        coupon.addProperty("code", code);
        coupon.addProperty("discountType", text(body, "discountType"));
        coupon.addProperty("creditMode", "DISCOUNT");
        coupon.add("amount", body.get("amount"));
        coupon.addProperty("couponType", text(body, "couponType"));
        coupon.addProperty("createdAt", System.currentTimeMillis());
        coupon.add("redemptions", new JsonArray());
        coupon.add("history", new JsonArray());
        settle(coupon, body);
        orgCoupons().put(code, coupon);
        history(coupon, "Created");
        return BackendServer.data(couponData(coupon));
    }

    /** Saves an edit; the code, discount type, amount and public or private stay as they were. */
    private BackendServer.Reply update(BackendServer.Call call) {
        JsonObject coupon = find(call);
        if (uses(coupon) > 0) throw new Refused(409, "A coupon that was used cannot be changed");
        JsonObject edited = coupon.deepCopy();
        settle(edited, call.body);
        for (Map.Entry<String, JsonElement> field : edited.entrySet()) coupon.add(field.getKey(), field.getValue());
        history(coupon, "Edited");
        return BackendServer.data(couponData(coupon));
    }

    /** Checks and sets what step 1 to 4 decide, and whom and what the coupon is for. */
    private void settle(JsonObject coupon, JsonObject body) {
        String name = text(body, "name").trim();
        if (name.length() < 3) throw new Refused(422, "An offer name needs at least 3 characters");
        String type = coupon.get("discountType").getAsString();
        if (!type.equals("FLAT") && !type.equals("PERCENTAGE")) throw new Refused(422, "A discount is FLAT or PERCENTAGE");
        BigDecimal amount = decimal(coupon, "amount", null);
        if (amount == null || amount.signum() <= 0) throw new Refused(422, "A discount is more than 0");
        if (type.equals("PERCENTAGE") && amount.compareTo(BigDecimal.valueOf(100)) > 0) {
            throw new Refused(422, "A percent discount is at most 100");
        }
        BigDecimal max = decimal(body, "maxAmount", BigDecimal.valueOf(-1));
        if (max.signum() == 0 || (max.signum() < 0 && max.compareTo(BigDecimal.valueOf(-1)) != 0)) {
            throw new Refused(422, "A maximum discount is more than 0");
        }
        long start = number(body, "startDateTime", -1);
        long end = number(body, "endDateTime", -1);
        if (start < 0) throw new Refused(422, "A coupon needs a start");
        if (end != -1 && end <= start) throw new Refused(422, "A coupon ends after it starts");
        BigDecimal minimum = decimal(body, "minimumCartValueAllowed", BigDecimal.ONE);
        if (minimum.signum() <= 0) throw new Refused(422, "A minimum order value is more than 0");
        long total = number(body, "totalLimit", -1);
        long perStudent = number(body, "userLimit", -1);
        if (total == 0 || total < -1 || perStudent == 0 || perStudent < -1) throw new Refused(422, "A usage limit is more than 0");
        if (total != -1 && perStudent != -1 && perStudent > total) {
            throw new Refused(422, "Uses per student cannot be more than uses in all");
        }
        String couponType = coupon.get("couponType").getAsString();
        if (!couponType.equals("PUBLIC") && !couponType.equals("PRIVATE")) throw new Refused(422, "A coupon is PUBLIC or PRIVATE");
        coupon.addProperty("name", name);
        coupon.add("maxAmount", json(type.equals("PERCENTAGE") ? max : BigDecimal.valueOf(-1)));
        coupon.addProperty("startDateTime", String.valueOf(start));
        coupon.addProperty("endDateTime", String.valueOf(end));
        coupon.add("minimumCartValueAllowed", json(minimum));
        coupon.addProperty("totalLimit", total);
        coupon.addProperty("userLimit", perStudent);
        coupon.addProperty("isActive", !body.has("active") || body.get("active").isJsonNull() || body.get("active").getAsBoolean());
        coupon.addProperty("visible", body.has("visible") && !body.get("visible").isJsonNull() && body.get("visible").getAsBoolean());
        boolean allCourses = body.has("applicableToAllCourses") && body.get("applicableToAllCourses").getAsBoolean();
        coupon.addProperty("applicableToAllCourses", allCourses);
        if (allCourses) {
            coupon.add("courses", null);
        } else if (body.get("appliedFiltersCourses") != null && body.get("appliedFiltersCourses").isJsonArray()) {
            coupon.add("courses", ids(replayCourses(body.getAsJsonArray("appliedFiltersCourses"))));
        } else if (!coupon.has("courses") || coupon.get("courses").isJsonNull()) {
            coupon.add("courses", new JsonArray());
        }
        boolean allStudents = couponType.equals("PUBLIC");
        coupon.addProperty("applicableToAllStudents", allStudents);
        if (allStudents) {
            coupon.add("students", null);
        } else if (body.get("appliedFiltersUsers") != null && body.get("appliedFiltersUsers").isJsonArray()) {
            coupon.add("students", ids(replayStudents(body.getAsJsonArray("appliedFiltersUsers"))));
        } else if (!coupon.has("students") || coupon.get("students").isJsonNull()) {
            coupon.add("students", new JsonArray());
        }
    }

    private static String text(JsonObject body, String field) {
        JsonElement value = body.get(field);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static BigDecimal decimal(JsonObject body, String field, BigDecimal otherwise) {
        JsonElement value = body.get(field);
        return value == null || value.isJsonNull() ? otherwise : value.getAsBigDecimal();
    }

    private static JsonElement json(BigDecimal value) {
        return new com.google.gson.JsonPrimitive(new BigDecimal(value.stripTrailingZeros().toPlainString()));
    }

    private static JsonArray ids(Set<String> ids) {
        JsonArray array = new JsonArray();
        ids.forEach(array::add);
        return array;
    }

    private BackendServer.Reply status(BackendServer.Call call) {
        JsonObject coupon = find(call);
        if (uses(coupon) > 0) throw new Refused(409, "A coupon that was used cannot be changed");
        boolean active = call.body.get("active").getAsBoolean();
        coupon.addProperty("isActive", active);
        history(coupon, active ? "Made active" : "Made inactive");
        JsonObject data = new JsonObject();
        data.addProperty("updated", true);
        return BackendServer.data(data);
    }

    private BackendServer.Reply delete(BackendServer.Call call) {
        JsonObject coupon = find(call);
        if ("ACTIVE".equals(status(coupon))) throw new Refused(409, "An active coupon cannot be deleted");
        if (uses(coupon) > 0) throw new Refused(409, "A coupon that was used cannot be deleted");
        orgCoupons().remove(coupon.get("code").getAsString());
        JsonObject data = new JsonObject();
        data.addProperty("deleted", true);
        return BackendServer.data(data);
    }

    private BackendServer.Reply updateCourses(BackendServer.Call call) {
        JsonObject coupon = find(call);
        coupon.addProperty("applicableToAllCourses", false);
        coupon.add("courses", ids(replayCourses(BackendServer.array(call.body.get("appliedFiltersCourses")))));
        history(coupon, "Courses changed");
        return BackendServer.data(couponData(coupon));
    }

    private BackendServer.Reply updateStudents(BackendServer.Call call) {
        JsonObject coupon = find(call);
        if ("PUBLIC".equals(coupon.get("couponType").getAsString())) {
            throw new Refused(409, "A public coupon is for all students");
        }
        coupon.add("students", ids(replayStudents(BackendServer.array(call.body.get("appliedFiltersUsers")))));
        history(coupon, "Students changed");
        return BackendServer.data(couponData(coupon));
    }

    private BackendServer.Reply history(BackendServer.Call call) {
        JsonArray entries = new JsonArray();
        JsonArray history = find(call).getAsJsonArray("history");
        for (int i = history.size() - 1; i >= 0; i--) entries.add(history.get(i));
        return BackendServer.data(entries);
    }

    // ---- the log of choices, replayed ----

    /** Search text and filter values (key to ids, or "priceRange" to min and max) as the log sets them. */
    private static final class Scope {
        String search = "";
        final Map<String, List<String>> filters = new HashMap<>();
    }

    private static List<String> values(String raw) {
        List<String> values = new ArrayList<>();
        String inner = raw.trim();
        if (inner.startsWith("[")) inner = inner.substring(1);
        if (inner.endsWith("]")) inner = inner.substring(0, inner.length() - 1);
        for (String value : inner.split(",")) {
            String v = value.trim().replace("\"", "");
            if (!v.isEmpty()) values.add(v);
        }
        return values;
    }

    /** Replays a log over the items: what SELECT_ALL, DESELECT_ALL, CHECK and UNCHECK leave chosen. */
    private Set<String> replay(JsonArray events, List<JsonObject> items, java.util.function.BiFunction<JsonObject, Scope, Boolean> inScope,
                               java.util.function.BiConsumer<Scope, JsonObject> filter) {
        Scope scope = new Scope();
        Set<String> chosen = new LinkedHashSet<>();
        for (JsonElement element : events) {
            JsonObject event = element.getAsJsonObject();
            String data = text(event, "data");
            switch (text(event, "event")) {
                case "SEARCH":
                    scope.search = lower(data);
                    break;
                case "FILTER":
                    filter.accept(scope, JsonParser.parseString(data).getAsJsonObject());
                    break;
                case "SELECT_ALL":
                    for (JsonObject item : items) if (inScope.apply(item, scope)) chosen.add(item.get("id").getAsString());
                    break;
                case "DESELECT_ALL":
                    for (JsonObject item : items) if (inScope.apply(item, scope)) chosen.remove(item.get("id").getAsString());
                    break;
                case "CHECK":
                    chosen.add(data);
                    break;
                case "UNCHECK":
                    chosen.remove(data);
                    break;
                default:
                    break;
            }
        }
        Set<String> known = new LinkedHashSet<>();
        for (JsonObject item : items) known.add(item.get("id").getAsString());
        chosen.retainAll(known);
        return chosen;
    }

    // ---- courses ----

    private static BigDecimal price(JsonObject course) {
        JsonElement sale = course.get("salePrice");
        return sale != null && !sale.isJsonNull() ? sale.getAsBigDecimal() : course.get("price").getAsBigDecimal();
    }

    private List<JsonObject> courseItems() {
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject course : courses) {
            JsonObject item = new JsonObject();
            item.addProperty("id", course.get("id").getAsString());
            item.addProperty("name", course.get("name").getAsString());
            item.add("price", json(price(course)));
            item.add("totalPayableAmount", json(price(course)));
            item.addProperty("categoryId", categoryIds.getOrDefault(course.get("category").getAsString(), "0"));
            item.addProperty("isOwn", 1);
            items.add(item);
        }
        return items;
    }

    private static boolean courseInScope(JsonObject course, Scope scope) {
        if (!scope.search.isEmpty() && !lower(course.get("name").getAsString()).contains(scope.search)) return false;
        List<String> range = scope.filters.get("priceRange");
        if (range != null && range.size() == 2) {
            BigDecimal price = course.get("price").getAsBigDecimal();
            if (price.compareTo(new BigDecimal(range.get(0))) < 0 || price.compareTo(new BigDecimal(range.get(1))) > 0) return false;
        }
        List<String> categories = scope.filters.get("categoryId");
        return categories == null || categories.isEmpty() || categories.contains(course.get("categoryId").getAsString());
    }

    private Set<String> replayCourses(JsonArray events) {
        return replay(events, courseItems(), CouponApi::courseInScope, (scope, data) -> {
            for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
                if (!entry.getKey().equals("tabCategoryId")) scope.filters.put(entry.getKey(), values(entry.getValue().getAsString()));
            }
        });
    }

    private BackendServer.Reply eligibleCourses(BackendServer.Call call) {
        Scope scope = new Scope();
        scope.search = lower(call.param("search"));
        for (String key : new String[]{"priceRange", "categoryId"}) {
            if (call.param(key) != null) scope.filters.put(key, values(call.param(key)));
        }
        List<JsonObject> matching = new ArrayList<>();
        for (JsonObject course : courseItems()) if (courseInScope(course, scope)) matching.add(course);
        JsonArray rows = new JsonArray();
        page(matching, call).forEach(rows::add);
        JsonObject data = new JsonObject();
        data.addProperty("totalCount", matching.size());
        data.add("courses", rows);
        return BackendServer.data(data);
    }

    private JsonArray courseFilters() {
        JsonArray filters = new JsonArray();
        JsonArray categories = new JsonArray();
        for (Map.Entry<String, String> category : categoryIds.entrySet()) categories.add(option(category.getValue(), category.getKey()));
        filters.add(filter("categoryId", "CATEGORY", "checkbox", categories));
        BigDecimal highest = BigDecimal.ZERO;
        for (JsonObject course : courses) highest = highest.max(price(course));
        JsonArray range = new JsonArray();
        range.add(option("range", "0," + plain(highest)));
        JsonObject price = filter("priceRange", "PRICE RANGE", "range", range);
        price.addProperty("minValue", 0);
        price.addProperty("maxValue", highest.setScale(0, RoundingMode.UP).intValue());
        filters.add(price);
        return filters;
    }

    private static JsonObject filter(String key, String title, String type, JsonArray options) {
        JsonObject filter = new JsonObject();
        filter.addProperty("key", key);
        filter.addProperty("title", title);
        filter.addProperty("type", type);
        filter.add("options", options);
        return filter;
    }

    private static JsonObject option(String id, String name) {
        JsonObject option = new JsonObject();
        option.addProperty("id", id);
        option.addProperty("name", name);
        return option;
    }

    private static JsonObject filters(JsonArray filters) {
        JsonObject data = new JsonObject();
        data.add("filters", filters);
        return data;
    }

    // ---- students ----

    /** The org's students, with the names and ids of the courses they bought and batches they are in. */
    private List<JsonObject> studentItems() {
        List<JsonObject> items = new ArrayList<>();
        JsonArray batches = homeLists.batches();
        for (JsonObject user : server.users.values()) {
            if (!"STUDENT".equals(user.get("type").getAsString())) continue;
            String id = user.get("id").getAsString();
            JsonObject item = new JsonObject();
            item.addProperty("id", id);
            item.addProperty("name", user.get("name").getAsString());
            item.addProperty("mobile", user.has("mobile") ? user.get("mobile").getAsString() : "");
            JsonArray courseNames = new JsonArray();
            JsonArray courseIds = new JsonArray();
            for (JsonObject course : courses) {
                for (JsonElement buyer : BackendServer.array(course.get("buyers"))) {
                    if (buyer.getAsString().equals(id)) {
                        courseNames.add(course.get("name").getAsString());
                        courseIds.add(course.get("id").getAsString());
                    }
                }
            }
            JsonArray batchNames = new JsonArray();
            JsonArray batchCodes = new JsonArray();
            synchronized (batches) {
                for (JsonElement element : batches) {
                    JsonObject batch = element.getAsJsonObject();
                    for (JsonElement student : BackendServer.array(batch.get("students"))) {
                        if (student.getAsString().equals(id)) {
                            batchNames.add(batch.get("name").getAsString());
                            batchCodes.add(batch.get("code").getAsString());
                        }
                    }
                }
            }
            item.add("courses", courseNames);
            item.add("courseIds", courseIds);
            item.add("batches", batchNames);
            item.add("batchIds", batchCodes);
            items.add(item);
        }
        return items;
    }

    private static boolean contains(JsonArray array, List<String> any) {
        for (JsonElement element : array) if (any.contains(element.getAsString())) return true;
        return false;
    }

    private static boolean studentInScope(JsonObject student, Scope scope) {
        if (!scope.search.isEmpty() && !lower(student.get("name").getAsString()).contains(scope.search)
                && !student.get("mobile").getAsString().contains(scope.search)) return false;
        List<String> courseIds = scope.filters.get("courseId");
        if (courseIds != null && !courseIds.isEmpty() && !contains(student.getAsJsonArray("courseIds"), courseIds)) return false;
        List<String> batchIds = scope.filters.get("batchId");
        return batchIds == null || batchIds.isEmpty() || contains(student.getAsJsonArray("batchIds"), batchIds);
    }

    private Set<String> replayStudents(JsonArray events) {
        return replay(events, studentItems(), CouponApi::studentInScope, (scope, data) -> {
            scope.filters.put("courseId", strings(data.get("courses")));
            scope.filters.put("batchId", strings(data.get("batches")));
        });
    }

    private static List<String> strings(JsonElement array) {
        List<String> values = new ArrayList<>();
        for (JsonElement element : BackendServer.array(array)) values.add(element.getAsString());
        return values;
    }

    private static JsonObject studentView(JsonObject student) {
        JsonObject view = student.deepCopy();
        view.remove("courseIds");
        view.remove("batchIds");
        return view;
    }

    private BackendServer.Reply eligibleStudents(BackendServer.Call call) {
        Scope scope = new Scope();
        scope.search = lower(call.param("search"));
        for (String key : new String[]{"courseId", "batchId"}) {
            if (call.param(key) != null) scope.filters.put(key, values(call.param(key)));
        }
        List<JsonObject> matching = new ArrayList<>();
        for (JsonObject student : studentItems()) if (studentInScope(student, scope)) matching.add(studentView(student));
        JsonArray rows = new JsonArray();
        page(matching, call).forEach(rows::add);
        JsonObject data = new JsonObject();
        data.addProperty("totalCount", matching.size());
        data.add("students", rows);
        return BackendServer.data(data);
    }

    private JsonArray studentFilters() {
        JsonArray courseOptions = new JsonArray();
        for (JsonObject course : courses) courseOptions.add(option(course.get("id").getAsString(), course.get("name").getAsString()));
        JsonArray batchOptions = new JsonArray();
        JsonArray batches = homeLists.batches();
        synchronized (batches) {
            for (JsonElement batch : batches) {
                batchOptions.add(option(batch.getAsJsonObject().get("code").getAsString(), batch.getAsJsonObject().get("name").getAsString()));
            }
        }
        JsonArray filters = new JsonArray();
        filters.add(filter("courseId", "COURSES", "checkbox", courseOptions));
        filters.add(filter("batchId", "BATCHES", "checkbox", batchOptions));
        return filters;
    }

    /** Whether the coupon is for this student: a public one is for all. */
    private static boolean forStudent(JsonObject coupon, String studentId) {
        JsonElement students = coupon.get("students");
        return students == null || students.isJsonNull() || strings(students).contains(studentId);
    }

    private BackendServer.Reply couponStudents(BackendServer.Call call) {
        JsonObject coupon = find(call);
        List<JsonObject> eligible = new ArrayList<>();
        for (JsonObject student : studentItems()) {
            if (forStudent(coupon, student.get("id").getAsString())) {
                JsonObject user = new JsonObject();
                user.add("id", student.get("id"));
                user.add("name", student.get("name"));
                user.add("mobile", student.get("mobile"));
                eligible.add(user);
            }
        }
        JsonArray users = new JsonArray();
        page(eligible, call).forEach(users::add);
        JsonObject page = new JsonObject();
        page.addProperty("totalCount", eligible.size());
        page.add("users", users);
        JsonObject data = new JsonObject();
        data.add("data", page);
        return BackendServer.data(data);
    }

    // ---- uses ----

    private BackendServer.Reply redemptions(BackendServer.Call call) {
        JsonArray all = find(call).getAsJsonArray("redemptions");
        List<JsonObject> latestFirst = new ArrayList<>();
        for (int i = all.size() - 1; i >= 0; i--) latestFirst.add(all.get(i).getAsJsonObject());
        JsonArray rows = new JsonArray();
        page(latestFirst, call).forEach(rows::add);
        JsonObject data = new JsonObject();
        data.addProperty("totalCount", all.size());
        data.add("redemptions", rows);
        return BackendServer.data(data);
    }

    /** A student uses a coupon on a course of the org: every rule is checked, then the use is recorded. */
    private synchronized BackendServer.Reply redeem(BackendServer.Call call) {
        if (!"STUDENT".equals(call.user.get("type").getAsString())) return BackendServer.error(403, "Only a student can use a coupon");
        String studentId = call.user.get("id").getAsString();
        String code = call.param("code") == null ? "" : call.param("code").trim().toUpperCase(Locale.ROOT);
        JsonObject coupon = orgCoupons().get(code);
        if (coupon == null) return BackendServer.error(404, "No such coupon code");
        JsonObject course = null;
        for (JsonObject candidate : courses) {
            if (candidate.get("id").getAsString().equals(call.param("courseId"))) course = candidate;
        }
        if (course == null) return BackendServer.error(404, "No such course");
        switch (status(coupon)) {
            case "INACTIVE": return BackendServer.error(422, "This coupon is not active");
            case "COMING SOON": return BackendServer.error(422, "This coupon is not valid yet");
            case "EXPIRED": return BackendServer.error(422, "This coupon has expired");
            case "EXHAUSTED": return BackendServer.error(422, "This coupon has been used up");
            default: break;
        }
        if (!forStudent(coupon, studentId)) return BackendServer.error(422, "This coupon is not for you");
        JsonElement eligibleCourses = coupon.get("courses");
        if (eligibleCourses != null && !eligibleCourses.isJsonNull()
                && !strings(eligibleCourses).contains(course.get("id").getAsString())) {
            return BackendServer.error(422, "This coupon does not apply to this course");
        }
        BigDecimal coursePrice = price(course);
        if (coursePrice.compareTo(coupon.get("minimumCartValueAllowed").getAsBigDecimal()) < 0) {
            return BackendServer.error(422, "The order is below this coupon's minimum value");
        }
        long perStudent = number(coupon, "userLimit", -1);
        int usedByStudent = 0;
        for (JsonElement use : coupon.getAsJsonArray("redemptions")) {
            if (use.getAsJsonObject().get("studentId").getAsString().equals(studentId)) usedByStudent++;
        }
        if (perStudent != -1 && usedByStudent >= perStudent) return BackendServer.error(422, "You have already used this coupon");
        BigDecimal amount = coupon.get("amount").getAsBigDecimal();
        BigDecimal discount;
        if ("PERCENTAGE".equals(coupon.get("discountType").getAsString())) {
            discount = coursePrice.multiply(amount).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
            BigDecimal max = coupon.get("maxAmount").getAsBigDecimal();
            if (max.signum() > 0 && discount.compareTo(max) > 0) discount = max;
        } else {
            discount = amount.min(coursePrice);
        }
        JsonObject use = new JsonObject();
        use.addProperty("studentId", studentId);
        use.addProperty("studentName", call.user.get("name").getAsString());
        use.addProperty("courseId", course.get("id").getAsString());
        use.addProperty("courseName", course.get("name").getAsString());
        use.add("coursePrice", json(coursePrice));
        use.add("discount", json(discount));
        use.add("amountPaid", json(coursePrice.subtract(discount)));
        use.addProperty("redeemedAt", System.currentTimeMillis());
        coupon.getAsJsonArray("redemptions").add(use);
        return BackendServer.data(use);
    }
}
