// Part of the backend stand-in (see BackendServer): a store course's page and its purchase. The
// courses are the store tab's (HomeTabsApi); descriptions, tab lists, coupons, bundle
// recommendations and states are seeded from backend-seed-storecourse.json. A coupon applied is a
// redemption kept for the student; an order must ask for what the courses cost less that coupon; a
// paid order (a payment id from the payment stand-in) enrols the student. A tutor deletes an
// online batch (HomeListsApi's batches) here too, and keeps a course's faculty: the faculty of the
// batch that teaches it, from the org's tutors (more are seeded here). Amounts go out in hundredths.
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
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class StoreCourseApi {

    private final BackendServer server;
    private final HomeTabsApi tabs;
    private final HomeListsApi lists;
    private final JsonObject seed;
    private final Map<String, JsonObject> redemptions = new HashMap<>();
    private final Map<String, JsonObject> orders = new HashMap<>();
    /** A student's default state, set when they pay. */
    private final Map<String, JsonObject> defaultStates = new HashMap<>();
    private int next = 1;

    StoreCourseApi(BackendServer server, HomeTabsApi tabs, HomeListsApi lists) {
        this.server = server;
        this.tabs = tabs;
        this.lists = lists;
        try (InputStream in = StoreCourseApi.class.getResourceAsStream("/backend-seed-storecourse.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The org's other tutors, and the faculty of the batches that teach courses.
        for (JsonElement tutor : seed.getAsJsonArray("tutors")) {
            server.users.putIfAbsent(tutor.getAsJsonObject().get("id").getAsString(), tutor.getAsJsonObject());
        }
        for (JsonElement element : lists.batches()) {
            JsonObject batch = element.getAsJsonObject();
            JsonElement faculty = batch.has("courseId") ? seed.getAsJsonObject("faculty").get(batch.get("courseId").getAsString()) : null;
            if (faculty != null && !batch.has("faculty")) batch.add("faculty", faculty.deepCopy());
        }
    }

    void register() {
        route("GET", "/v1/store/course/overview", this::overview);
        route("GET", "/v1/store/course/tabs", this::tabs);
        route("GET", "/v1/store/course/tab-items", this::tabItems);
        route("POST", "/v1/store/course/coupon", this::applyCoupon);
        route("POST", "/v1/store/course/order", this::order);
        route("POST", "/v1/store/course/cart", this::cart);
        route("GET", "/v1/store/course/gateways", call -> BackendServer.data(gateways()));
        route("POST", "/v1/store/course/verify", this::verify);
        route("GET", "/v1/store/course/bundle", this::bundle);
        route("GET", "/v1/store/course/cart-price", this::cartPrice);
        route("GET", "/v1/store/user-state", call -> BackendServer.data(defaultStates.getOrDefault(id(call.user), state("", ""))));
        route("DELETE", "/v1/store/course", this::delete);
        route("PUT", "/v1/store/course", this::update);
        route("DELETE", "/v1/store/batch", this::deleteBatch);
        route("GET", "/v1/store/course/faculty", this::faculty);
        route("POST", "/v1/store/course/faculty", this::addFaculty);
        route("PUT", "/v1/store/course/faculty", this::updateFaculty);
    }

    /** A signed-in endpoint; its work runs under this object's lock, and a refusal answers its status. */
    private void route(String method, String path, BackendServer.Handler handler) {
        server.route(method, path, true, call -> {
            synchronized (this) {
                try {
                    return handler.handle(call);
                } catch (Refused refused) {
                    return BackendServer.error(refused.status, refused.getMessage());
                }
            }
        });
    }

    private static String id(JsonObject user) {
        return user.get("id").getAsString();
    }

    private static boolean is(JsonObject user, String type) {
        return type.equals(user.get("type").getAsString());
    }

    private static void student(BackendServer.Call call) {
        if (!is(call.user, "STUDENT")) throw new Refused(403, "Only a student can buy a course");
    }

    private static void tutor(BackendServer.Call call) {
        if (!is(call.user, "TUTOR")) throw new Refused(403, "Only the course's tutor can do this");
    }

    private JsonObject course(int courseId) {
        for (JsonElement course : tabs.courses()) {
            if (course.getAsJsonObject().get("id").getAsInt() == courseId) return course.getAsJsonObject();
        }
        throw new Refused(404, "No such course");
    }

    private static int courseId(BackendServer.Call call) {
        String value = call.param("courseId");
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException | NullPointerException e) {
            throw new Refused(400, "Which course?");
        }
    }

    /** What a buyer pays, in hundredths: the sale price when one is set, else the price. */
    private static long amount(JsonObject course) {
        return (course.has("salePrice") ? course.get("salePrice").getAsLong() : course.get("price").getAsLong()) * 100;
    }

    private static JsonObject state(String key, String name) {
        JsonObject state = new JsonObject();
        state.addProperty("key", key);
        state.addProperty("name", name);
        return state;
    }

    /** A subjective test's id and page count, and the user's attempt of it (the test whose contentId is the item's). */
    private void addAttempt(JsonObject shown, JsonObject user) {
        for (JsonElement element : server.subjectiveTests) {
            JsonObject test = element.getAsJsonObject();
            if (test.get("contentId").getAsInt() != shown.get("id").getAsInt()) continue;
            shown.add("testId", test.get("testId"));
            shown.add("maxPages", test.get("maxPages"));
            for (JsonElement attempt : test.getAsJsonArray("attempts")) {
                JsonObject mine = attempt.getAsJsonObject();
                if (mine.get("studentId").getAsString().equals(user.get("id").getAsString())) shown.add("studentTestId", mine.get("studentTestId"));
            }
        }
    }

    private static JsonObject item(JsonObject source) {
        JsonObject item = new JsonObject();
        item.add("id", source.get("id"));
        item.add("name", source.get("name"));
        if (source.has("type")) item.add("type", source.get("type"));
        if (source.has("message")) item.add("message", source.get("message"));
        return item;
    }

    private JsonArray recommended(int courseId) {
        return BackendServer.array(seed.getAsJsonObject("recommendations").get(String.valueOf(courseId)));
    }

    private BackendServer.Reply overview(BackendServer.Call call) {
        JsonObject course = course(courseId(call));
        boolean tutor = is(call.user, "TUTOR");
        int flag = tutor ? 1 : 0;
        JsonObject details = new JsonObject();
        details.add("id", course.get("id"));
        details.add("name", course.get("name"));
        JsonObject extra = seed.getAsJsonObject("details").getAsJsonObject(course.get("id").getAsString());
        if (extra != null) details.add("description", extra.get("description"));
        long price = course.get("price").getAsLong() * 100;
        details.addProperty("discount", course.has("salePrice") ? Math.round(100.0 * (price - amount(course)) / price) : 0);
        JsonObject meta = new JsonObject();
        meta.addProperty("isPurchased", tabs.bought(course, call.user) ? 1 : 0);
        meta.addProperty("isPublished", course.get("onSale").getAsBoolean() ? 1 : 0);
        meta.addProperty("isFeatured", course.has("isFeatured") ? course.get("isFeatured").getAsInt() : 0);
        meta.addProperty("isOwn", flag);
        for (String key : new String[] {"canPublishCourse", "canEditCourse", "canDeleteCourse", "canMarkAsFeatured", "isMoreOptionEnabled"}) {
            meta.addProperty(key, flag);
        }
        meta.addProperty("price", price);
        meta.addProperty("showRecommendBundle", recommended(course.get("id").getAsInt()).size() > 0 ? 1 : 0);
        JsonObject priceDetails = new JsonObject();
        priceDetails.addProperty("coursePrice", amount(course));
        priceDetails.addProperty("totalAmount", course.has("salePrice") ? price : -1);
        priceDetails.addProperty("totalPayableAmount", amount(course));
        JsonObject links = new JsonObject();
        links.addProperty("copyUrl", "https://store.example.com/courses/" + course.get("id").getAsString());
        JsonObject overview = new JsonObject();
        overview.add("details", details);
        overview.add("metadata", meta);
        overview.add("priceDetails", priceDetails);
        overview.add("states", seed.get("states"));
        overview.add("socialLinks", links);
        JsonObject data = new JsonObject();
        data.add("course", overview);
        return BackendServer.data(data);
    }

    private BackendServer.Reply tabs(BackendServer.Call call) {
        int courseId = courseId(call);
        course(courseId);
        JsonArray list = new JsonArray();
        int order = 1;
        for (JsonElement type : seed.getAsJsonArray("tabs")) {
            if ("STUDENTS".equals(type.getAsString()) && !is(call.user, "TUTOR")) continue;
            JsonObject tab = new JsonObject();
            tab.addProperty("id", courseId * 10 + order);
            tab.addProperty("tabId", order);
            tab.add("tabType", type);
            tab.add("name", type);
            tab.addProperty("order", order++);
            tab.addProperty("isActive", 1);
            list.add(tab);
        }
        JsonObject data = new JsonObject();
        data.add("tabs", list);
        return BackendServer.data(data);
    }

    /** A tab's items: content of a folder (none: the top), announcements, updates, live classes, or (for the tutor) the students. */
    private BackendServer.Reply tabItems(BackendServer.Call call) {
        JsonObject course = course(courseId(call));
        String key = course.get("id").getAsString();
        String tab = call.param("tab") == null ? "" : call.param("tab");
        JsonArray items = new JsonArray();
        switch (tab) {
            case "content":
                String folder = call.param("folderId");
                for (JsonElement element : BackendServer.array(seed.getAsJsonObject("content").get(key))) {
                    JsonObject entry = element.getAsJsonObject();
                    String parent = entry.has("parentId") ? entry.get("parentId").getAsString() : null;
                    if (!(folder == null ? parent == null : folder.equals(parent))) continue;
                    boolean file = !"FOLDER".equals(entry.get("type").getAsString());
                    boolean locked = file && is(call.user, "STUDENT") && !tabs.bought(course, call.user);
                    // An open file comes with what opens it: a video's key and host flag, a PDF's address.
                    JsonObject shown = file && !locked ? entry.deepCopy() : item(entry);
                    if ("PDF".equals(entry.get("type").getAsString()) && !locked) shown.addProperty("url", server.baseUrl() + "v1/store/web/file?id=" + entry.get("id").getAsInt());
                    shown.addProperty("isLocked", locked ? 1 : 0);
                    if ("SUBJECTIVE_TEST".equals(entry.get("type").getAsString())) addAttempt(shown, call.user);
                    items.add(shown);
                }
                break;
            case "announcements":
            case "updates":
            case "live":
                for (JsonElement element : BackendServer.array(seed.getAsJsonObject(tab).get(key))) items.add(item(element.getAsJsonObject()));
                break;
            case "students":
                tutor(call);
                for (JsonElement buyer : BackendServer.array(course.get("buyers"))) {
                    JsonObject user = server.users.get(buyer.getAsString());
                    JsonObject student = new JsonObject();
                    student.addProperty("id", buyer.getAsString());
                    student.add("name", user == null ? buyer : user.get("name"));
                    items.add(student);
                }
                break;
            default:
                throw new Refused(400, "No such tab: " + tab);
        }
        return BackendServer.data(items);
    }

    private JsonObject coupon(String code) {
        for (JsonElement coupon : seed.getAsJsonArray("coupons")) {
            if (coupon.getAsJsonObject().get("code").getAsString().equals(code)) return coupon.getAsJsonObject();
        }
        throw new Refused(404, "No such coupon code");
    }

    private BackendServer.Reply applyCoupon(BackendServer.Call call) {
        student(call);
        JsonObject course = course(courseId(call));
        if (tabs.bought(course, call.user)) throw new Refused(422, "You have already bought this course");
        String code = call.param("code") == null ? "" : call.param("code").trim().toUpperCase(Locale.ROOT);
        if (code.isEmpty()) throw new Refused(400, "Enter a coupon code");
        JsonObject coupon = coupon(code);
        if (coupon.has("courses") && !coupon.getAsJsonArray("courses").contains(course.get("id"))) {
            throw new Refused(422, "This coupon does not apply to this course");
        }
        long amount = amount(course);
        if (amount < coupon.get("minimum").getAsLong() * 100) throw new Refused(422, "The course costs less than this coupon's minimum");
        long discount = coupon.has("amountOff") ? coupon.get("amountOff").getAsLong() * 100
                : amount * coupon.get("percentOff").getAsLong() / 100;
        discount = Math.min(discount, amount);
        JsonObject redemption = new JsonObject();
        redemption.addProperty("redemptionId", "red_" + next++);
        redemption.addProperty("userId", id(call.user));
        redemption.add("courseId", course.get("id"));
        redemption.addProperty("code", code);
        redemption.addProperty("discount", discount);
        redemption.addProperty("payable", amount - discount);
        redemptions.put(redemption.get("redemptionId").getAsString(), redemption);
        redemptions.put(id(call.user) + "/" + course.get("id").getAsString(), redemption);
        return BackendServer.data(redemption);
    }

    /** The courses asked for, none bought already and each on sale. */
    private List<JsonObject> cartCourses(BackendServer.Call call, JsonArray ids) {
        if (ids.size() == 0) throw new Refused(400, "The cart is empty");
        Set<Integer> unique = new LinkedHashSet<>();
        for (JsonElement id : ids) unique.add(id.getAsInt());
        List<JsonObject> courses = new ArrayList<>();
        for (int id : unique) {
            JsonObject course = course(id);
            if (tabs.bought(course, call.user)) throw new Refused(422, "You have already bought " + course.get("name").getAsString());
            if (!course.get("onSale").getAsBoolean()) throw new Refused(422, course.get("name").getAsString() + " is not on sale");
            courses.add(course);
        }
        return courses;
    }

    /** The student's redemption by its id, for one of the courses; none when no id is given. */
    private JsonObject redemption(BackendServer.Call call, String redemptionId, List<JsonObject> courses) {
        if (redemptionId == null || redemptionId.isEmpty()) return null;
        JsonObject redemption = redemptions.get(redemptionId);
        if (redemption == null || !redemption.get("userId").getAsString().equals(id(call.user))) {
            throw new Refused(422, "This coupon is not yours");
        }
        for (JsonObject course : courses) {
            if (course.get("id").equals(redemption.get("courseId"))) return redemption;
        }
        throw new Refused(422, "This coupon is for a course not in the cart");
    }

    private BackendServer.Reply order(BackendServer.Call call) {
        student(call);
        List<JsonObject> courses = cartCourses(call, BackendServer.array(call.body.get("courseIds")));
        JsonObject redemption = redemption(call, call.param("redemptionId"), courses);
        long total = 0;
        for (JsonObject course : courses) total += amount(course);
        long payable = total - (redemption == null ? 0 : redemption.get("discount").getAsLong());
        String asked = call.param("amount");
        if (asked == null || Long.parseLong(asked) != payable) {
            throw new Refused(422, "The amount to pay has changed to " + payable / 100 + "." + String.format("%02d", payable % 100));
        }
        JsonObject order = new JsonObject();
        order.addProperty("orderId", "ord_" + next++);
        order.addProperty("gatewayOrderId", "gw_" + order.get("orderId").getAsString());
        order.addProperty("gatewayTimeout", 900);
        order.addProperty("userId", id(call.user));
        JsonArray ids = new JsonArray();
        courses.forEach(course -> ids.add(course.get("id")));
        order.add("courseIds", ids);
        order.addProperty("amount", payable);
        order.addProperty("status", "CREATED");
        if (redemption != null) order.add("redemptionId", redemption.get("redemptionId"));
        order.addProperty("showRecommendBundle", courses.size() == 1 && recommended(ids.get(0).getAsInt()).size() > 0 ? 1 : 0);
        orders.put(order.get("orderId").getAsString(), order);
        return BackendServer.data(order);
    }

    private JsonObject ownOrder(BackendServer.Call call) {
        JsonObject order = call.param("orderId") == null ? null : orders.get(call.param("orderId"));
        if (order == null || !order.get("userId").getAsString().equals(id(call.user))) throw new Refused(404, "No such order");
        if (!"CREATED".equals(order.get("status").getAsString())) throw new Refused(422, "This order is already paid");
        return order;
    }

    private BackendServer.Reply cart(BackendServer.Call call) {
        student(call);
        JsonObject order = ownOrder(call);
        String gateway = call.param("gatewayCode") == null ? "RAZORPAY" : call.param("gatewayCode");
        if (!gateways().getAsJsonObject("response").get("methods").toString().contains("\"" + gateway + "\"")) {
            throw new Refused(422, "No such payment gateway");
        }
        JsonObject cart = new JsonObject();
        cart.add("orderId", order.get("orderId"));
        cart.addProperty("gatewayCode", gateway);
        cart.add("gatewayOrderId", order.get("gatewayOrderId"));
        cart.addProperty("gatewayKey", "key_standin");
        cart.add("gatewayTimeout", order.get("gatewayTimeout"));
        return BackendServer.data(cart);
    }

    private JsonObject gateways() {
        JsonObject method = new JsonObject();
        method.addProperty("gatewayCode", "RAZORPAY");
        method.addProperty("methodCode", "CARD");
        JsonArray methods = new JsonArray();
        methods.add(method);
        JsonObject response = new JsonObject();
        response.addProperty("showModal", 0);
        response.add("methods", methods);
        response.addProperty("defaultGatewayCode", "RAZORPAY");
        JsonObject data = new JsonObject();
        data.add("response", response);
        return data;
    }

    /** The payment made for the order, of its amount: the student is enrolled in its courses and the coupon is used up. */
    private BackendServer.Reply verify(BackendServer.Call call) {
        student(call);
        JsonObject order = ownOrder(call);
        String paymentId = call.param("paymentId");
        if (paymentId == null || !paymentId.startsWith("pay_")) throw new Refused(422, "No payment was made for this order");
        if (call.param("amount") == null || Long.parseLong(call.param("amount")) != order.get("amount").getAsLong()) {
            throw new Refused(422, "The payment does not match the order's amount");
        }
        order.addProperty("status", "PAID");
        order.addProperty("paymentId", paymentId);
        List<String> names = new ArrayList<>();
        for (JsonElement id : order.getAsJsonArray("courseIds")) {
            JsonObject course = course(id.getAsInt());
            JsonArray buyers = BackendServer.array(course.get("buyers"));
            buyers.add(id(call.user));
            course.add("buyers", buyers);
            names.add(course.get("name").getAsString());
        }
        if (order.has("redemptionId")) {
            JsonObject used = redemptions.remove(order.get("redemptionId").getAsString());
            redemptions.remove(id(call.user) + "/" + used.get("courseId").getAsString());
        }
        String state = call.param("state");
        if ("true".equals(call.param("setDefault")) && state != null && !state.isEmpty()) {
            defaultStates.put(id(call.user), state(call.param("stateKey"), state));
        }
        return BackendServer.ok(BackendServer.message("You have bought " + String.join(", ", names)));
    }

    private JsonObject bundleCourse(JsonObject course, JsonObject user) {
        JsonObject item = new JsonObject();
        item.add("id", course.get("id"));
        item.add("name", course.get("name"));
        item.addProperty("price", amount(course));
        item.addProperty("isPurchased", tabs.bought(course, user) ? 1 : 0);
        return item;
    }

    private BackendServer.Reply bundle(BackendServer.Call call) {
        JsonObject course = course(courseId(call));
        JsonArray recommended = new JsonArray();
        for (JsonElement id : recommended(course.get("id").getAsInt())) recommended.add(bundleCourse(course(id.getAsInt()), call.user));
        JsonObject data = new JsonObject();
        data.add("bundledCourses", new JsonArray());
        data.add("recommendedCourses", recommended);
        return BackendServer.data(data);
    }

    private static JsonObject row(String title, long value) {
        JsonObject row = new JsonObject();
        row.addProperty("title", title);
        row.addProperty("value", value);
        return row;
    }

    /** The bill of the course and the courses picked ("503,504"), less the coupon the student applied to the course. */
    private BackendServer.Reply cartPrice(BackendServer.Call call) {
        student(call);
        int courseId = courseId(call);
        JsonArray ids = new JsonArray();
        ids.add(courseId);
        String picked = call.param("courseIds");
        if (picked != null && !picked.isEmpty()) {
            for (String id : picked.split(",")) ids.add(Integer.parseInt(id.trim()));
        }
        List<JsonObject> courses = cartCourses(call, ids);
        JsonArray rows = new JsonArray();
        long total = 0;
        for (JsonObject course : courses) {
            rows.add(row(course.get("name").getAsString(), amount(course)));
            total += amount(course);
        }
        JsonObject redemption = redemptions.get(id(call.user) + "/" + courseId);
        JsonObject label = new JsonObject();
        if (redemption != null) {
            rows.add(row("Coupon " + redemption.get("code").getAsString(), -redemption.get("discount").getAsLong()));
            total -= redemption.get("discount").getAsLong();
            label.add("text", redemption.get("code"));
            label.add("redeemId", redemption.get("redemptionId"));
        }
        rows.add(row("Total", total));
        JsonObject button = new JsonObject();
        button.addProperty("text", "Pay " + total / 100 + "." + String.format("%02d", total % 100));
        button.addProperty("value", total);
        label.add("submitButton", button);
        JsonObject entry = new JsonObject();
        entry.add("priceDetails", rows);
        JsonArray list = new JsonArray();
        list.add(entry);
        JsonObject data = new JsonObject();
        data.add("couponsList", list);
        data.add("label", label);
        return BackendServer.data(data);
    }

    private BackendServer.Reply delete(BackendServer.Call call) {
        tutor(call);
        JsonObject course = course(courseId(call));
        tabs.courses().remove(course);
        return BackendServer.ok(BackendServer.message(course.get("name").getAsString() + " is deleted"));
    }

    /** A tutor's change: isPublished, isFeatured (1 or 0), name or description. */
    private BackendServer.Reply update(BackendServer.Call call) {
        tutor(call);
        JsonObject course = course(courseId(call));
        if (call.body.has("isPublished")) course.addProperty("onSale", call.body.get("isPublished").getAsInt() == 1);
        if (call.body.has("isFeatured")) course.addProperty("isFeatured", call.body.get("isFeatured").getAsInt());
        if (call.body.has("name")) {
            String name = call.body.get("name").getAsString().trim();
            if (name.isEmpty()) throw new Refused(400, "A course needs a name");
            course.addProperty("name", name);
        }
        if (call.body.has("description")) {
            JsonObject details = seed.getAsJsonObject("details");
            JsonObject extra = new JsonObject();
            extra.add("description", call.body.get("description"));
            details.add(course.get("id").getAsString(), extra);
        }
        return BackendServer.ok(BackendServer.message(course.get("name").getAsString() + " is updated"));
    }

    /** A tutor deletes their batch (an online batch sold in the store) with its students. */
    private BackendServer.Reply deleteBatch(BackendServer.Call call) {
        tutor(call);
        String code = call.param("batchCode");
        synchronized (lists) {
            for (JsonElement element : lists.batches()) {
                JsonObject batch = element.getAsJsonObject();
                if (!batch.get("code").getAsString().equalsIgnoreCase(code == null ? "" : code)) continue;
                if (!batch.get("tutor").getAsString().equals(id(call.user))) throw new Refused(403, "Only the batch's tutor can delete it");
                lists.batches().remove(batch);
                return BackendServer.ok(BackendServer.message(batch.get("name").getAsString() + " is deleted"));
            }
        }
        throw new Refused(404, "No such batch");
    }

    private static final int FACULTY_PAGE = 10;

    /** The batch a course is taught in (the one holding its courseId), whose "faculty" are the course's. */
    private JsonObject courseBatch(BackendServer.Call call) {
        tutor(call);
        int courseId = courseId(call);
        course(courseId);
        for (JsonElement element : lists.batches()) {
            JsonObject batch = element.getAsJsonObject();
            if (batch.has("courseId") && batch.get("courseId").getAsInt() == courseId) {
                if (!batch.get("tutor").getAsString().equals(id(call.user))) throw new Refused(403, "Only the course's tutor can do this");
                return batch;
            }
        }
        throw new Refused(404, "This course has no batch to teach it in");
    }

    /** A page of the course's faculty whose names hold the search text; the org's other tutors are offered to add. */
    private BackendServer.Reply faculty(BackendServer.Call call) {
        synchronized (lists) {
            JsonObject batch = courseBatch(call);
            String search = call.param("search") == null ? "" : call.param("search").trim().toLowerCase(Locale.ROOT);
            int page = call.param("page") == null ? 1 : Integer.parseInt(call.param("page"));
            if (page < 1) throw new Refused(400, "Pages start at 1");
            JsonArray faculty = BackendServer.array(batch.get("faculty"));
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement id : faculty) {
                JsonObject user = server.users.get(id.getAsString());
                if (user != null && user.get("name").getAsString().toLowerCase(Locale.ROOT).contains(search)) found.add(user);
            }
            JsonArray list = new JsonArray();
            for (int i = (page - 1) * FACULTY_PAGE; i < Math.min(found.size(), page * FACULTY_PAGE); i++) {
                JsonObject member = new JsonObject();
                member.add("id", new com.google.gson.JsonPrimitive(Integer.parseInt(found.get(i).get("id").getAsString())));
                member.add("name", found.get(i).get("name"));
                member.add("mobile", found.get(i).get("mobile"));
                member.addProperty("canRemove", 1);
                list.add(member);
            }
            JsonArray recommended = new JsonArray();
            for (JsonObject user : server.users.values()) {
                if (!is(user, "TUTOR") || user.get("id").getAsString().equals(id(call.user)) || faculty.contains(user.get("id"))) continue;
                JsonObject tutor = new JsonObject();
                tutor.add("id", new com.google.gson.JsonPrimitive(Integer.parseInt(user.get("id").getAsString())));
                tutor.add("name", user.get("name"));
                tutor.add("mobile", user.get("mobile"));
                recommended.add(tutor);
            }
            JsonObject faculties = new JsonObject();
            faculties.addProperty("text", found.size() + " faculty teach " + batch.get("name").getAsString());
            faculties.add("list", list);
            JsonObject permissions = new JsonObject();
            permissions.addProperty("text", "What faculty can do");
            JsonArray can = new JsonArray();
            can.add("Add and edit the course's content");
            can.add("Post announcements");
            can.add("Take live classes");
            permissions.add("list", can);
            JsonObject data = new JsonObject();
            data.add("faculties", faculties);
            data.add("permissions", permissions);
            data.add("recommended", recommended);
            data.addProperty("hasMore", found.size() > page * FACULTY_PAGE);
            return BackendServer.ok(data);
        }
    }

    /** Adds the org's tutors with these mobiles to the course's faculty. */
    private BackendServer.Reply addFaculty(BackendServer.Call call) {
        synchronized (lists) {
            JsonObject batch = courseBatch(call);
            JsonArray mobiles = BackendServer.array(call.body.get("mobiles"));
            if (mobiles.size() == 0) throw new Refused(400, "Please pick someone to add");
            JsonArray faculty = BackendServer.array(batch.get("faculty"));
            List<String> names = new ArrayList<>();
            for (JsonElement mobile : mobiles) {
                JsonObject found = null;
                for (JsonObject user : server.users.values()) {
                    if (is(user, "TUTOR") && user.get("mobile").getAsString().equals(mobile.getAsString())) found = user;
                }
                if (found == null) throw new Refused(404, "No tutor has the number " + mobile.getAsString());
                if (faculty.contains(found.get("id"))) throw new Refused(422, found.get("name").getAsString() + " is already on the faculty");
                faculty.add(found.get("id"));
                names.add(found.get("name").getAsString());
            }
            batch.add("faculty", faculty);
            return BackendServer.ok(BackendServer.message(String.join(", ", names) + " added to the faculty"));
        }
    }

    /** Takes the members given with status 0 off the course's faculty. */
    private BackendServer.Reply updateFaculty(BackendServer.Call call) {
        synchronized (lists) {
            JsonObject batch = courseBatch(call);
            JsonArray faculty = BackendServer.array(batch.get("faculty"));
            int removed = 0;
            for (JsonElement element : BackendServer.array(call.body.get("faculty"))) {
                JsonObject change = element.getAsJsonObject();
                if (change.get("status").getAsInt() != 0) continue;
                String id = change.get("id").getAsString();
                for (int i = faculty.size() - 1; i >= 0; i--) {
                    if (faculty.get(i).getAsString().equals(id)) {
                        faculty.remove(i);
                        removed++;
                    }
                }
            }
            if (removed == 0) throw new Refused(404, "Not on the faculty");
            batch.add("faculty", faculty);
            return BackendServer.ok(BackendServer.message("Removed from the faculty"));
        }
    }
}
