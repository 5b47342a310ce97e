// Part of the backend stand-in (see BackendServer): what the three home screens ask for besides
// their tabs — the org's toolbar items and sharing card (merged into the org details), the prompts
// due on a visit, whether a user is in a batch and a student's request to join one, and a student's
// suggested course (the sticky card) with its checkout: coupon, payment methods and the order.
// Seeded from backend-seed-home.json; the courses are the store's (HomeTabsApi). Amounts are in hundredths, as the
// store's checkout counts them (the seed's coupon amounts and method limits too). The payment itself is not taken here:
// the checkout's return page counts a paid order's user as a buyer of its courses.
package co.valmera.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class HomeApi {

    /** Batch membership as the home screens read it. */
    static final String IN_BATCH = "0";
    static final String REQUESTED = "1";
    static final String NOT_IN_BATCH = "2";

    private final BackendServer server;
    private final JsonObject prompts;
    /** The batches are HomeListsApi's, so a join request here shows in the batch's requested list. */
    private final HomeListsApi homeLists;
    /** The store's courses, which the card suggests: a suggestion names the course by its id. */
    private final HomeTabsApi homeTabs;
    private final List<JsonObject> suggestions = new ArrayList<>();
    /** The course's store page, which the checkout returns to. */
    private final StoreWebApi storeWeb;
    private final List<JsonObject> coupons = new ArrayList<>();
    private final JsonObject payment;

    private final Map<String, Integer> visits = new HashMap<>();
    private final Set<String> feedbackAsked = new HashSet<>();
    private final Set<String> categoryAsked = new HashSet<>();
    private final Map<String, Set<Integer>> dismissedCourses = new HashMap<>();
    private final List<JsonObject> redemptions = new ArrayList<>();
    private final List<JsonObject> orders = new ArrayList<>();
    private final List<JsonObject> funnelEvents = new ArrayList<>();

    HomeApi(BackendServer server, HomeListsApi homeLists, HomeTabsApi homeTabs, StoreWebApi storeWeb) throws IOException {
        this.homeLists = homeLists;
        this.homeTabs = homeTabs;
        this.storeWeb = storeWeb;
        this.server = server;
        JsonObject seed;
        try (InputStream in = HomeApi.class.getResourceAsStream("/backend-seed-home.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        JsonObject details = server.org.getAsJsonObject("details");
        details.add("toolbarConfig", seed.getAsJsonArray("toolbarItems"));
        details.add("shareabilityData", seed.getAsJsonArray("appSharing"));
        prompts = seed.getAsJsonObject("prompts");
        for (JsonElement suggestion : seed.getAsJsonArray("suggestions")) suggestions.add(suggestion.getAsJsonObject());
        for (JsonElement coupon : seed.getAsJsonArray("coupons")) coupons.add(coupon.getAsJsonObject());
        payment = seed.getAsJsonObject("payment");
    }

    void register() {
        server.route("POST", "/v1/home/visits", true, this::visit);
        server.route("GET", "/v1/home/batch-status", true, this::batchStatus);
        server.route("POST", "/v1/home/batch-requests", true, this::requestToJoin);
        server.route("GET", "/v1/home/sticky-card", true, this::stickyCard);
        server.route("POST", "/v1/home/sticky-card/dismiss", true, this::dismissStickyCard);
        server.route("POST", "/v1/home/checkout/coupon", true, this::applyCoupon);
        server.route("POST", "/v1/home/checkout/coupon/remove", true, this::removeCoupon);
        server.route("GET", "/v1/home/checkout/gateways", true, this::gateways);
        server.route("POST", "/v1/home/checkout/cart", true, this::createCart);
        server.route("GET", "/v1/home/checkout/complete", false, this::completeCheckout);
        server.route("POST", "/v1/home/funnel-events", true, this::funnelEvent);
    }

    /** The batch with this code, any case, or null. */
    private JsonObject batch(String code) {
        if (code == null) return null;
        for (JsonElement element : homeLists.batches()) {
            JsonObject batch = element.getAsJsonObject();
            if (batch.get("code").getAsString().equalsIgnoreCase(code.trim())) return batch;
        }
        return null;
    }

    private static String id(JsonObject user) {
        return user.get("id").getAsString();
    }

    private static String type(JsonObject user) {
        return user.get("type").getAsString();
    }

    private static boolean contains(JsonElement list, String value) {
        return BackendServer.array(list).contains(new JsonPrimitive(value));
    }

    // ---- visits and prompts ----

    /**
     * Counts the user's home visits. Feedback is asked once, from the visit the seed names on; the
     * category once, on the first visit of a user whose role the seed lists.
     */
    private BackendServer.Reply visit(BackendServer.Call call) {
        String user = id(call.user);
        int count = visits.merge(user, 1, Integer::sum);
        boolean feedback = count >= prompts.get("feedbackAfterVisits").getAsInt() && feedbackAsked.add(user);
        boolean category = contains(prompts.get("categoryRoles"), type(call.user)) && categoryAsked.add(user);
        JsonObject data = new JsonObject();
        data.addProperty("visits", count);
        data.addProperty("feedback", feedback);
        data.addProperty("category", category);
        return BackendServer.data(data);
    }

    // ---- batches ----

    /** A tutor is in the batches they teach, a student in those they joined, a parent in their children's. */
    private String membership(JsonObject batch, JsonObject user) {
        switch (type(user)) {
            case "TUTOR":
                return batch.get("tutor").getAsString().equals(id(user)) ? IN_BATCH : NOT_IN_BATCH;
            case "STUDENT":
                if (contains(batch.get("students"), id(user))) return IN_BATCH;
                return contains(batch.get("requested"), id(user)) ? REQUESTED : NOT_IN_BATCH;
            case "PARENT":
                String status = NOT_IN_BATCH;
                for (JsonElement child : BackendServer.array(user.get("children"))) {
                    if (contains(batch.get("students"), child.getAsString())) return IN_BATCH;
                    if (contains(batch.get("requested"), child.getAsString())) status = REQUESTED;
                }
                return status;
            default:
                return NOT_IN_BATCH;
        }
    }

    private static JsonObject status(String status, JsonObject batch) {
        JsonObject data = new JsonObject();
        data.addProperty("status", status);
        data.addProperty("batchCode", batch.get("code").getAsString());
        data.addProperty("batchName", batch.get("name").getAsString());
        return data;
    }

    private BackendServer.Reply batchStatus(BackendServer.Call call) {
        String code = call.param("batchCode");
        JsonObject batch = batch(code);
        if (batch == null) return BackendServer.error(404, "No batch has the code " + code);
        return BackendServer.data(status(membership(batch, call.user), batch));
    }

    /** A student asks to join; the request waits for the batch's tutor. */
    private BackendServer.Reply requestToJoin(BackendServer.Call call) {
        if (!"STUDENT".equals(type(call.user))) return BackendServer.error(403, "Only a student can join a batch");
        String code = call.param("batchCode");
        if (code == null || code.trim().isEmpty()) return BackendServer.error(400, "Please enter a batch code");
        JsonObject batch = batch(code);
        if (batch == null) return BackendServer.error(404, "No batch has the code " + code.trim());
        String name = batch.get("name").getAsString();
        switch (membership(batch, call.user)) {
            case IN_BATCH:
                return BackendServer.error(400, "You are already in " + name);
            case REQUESTED:
                return BackendServer.error(400, "You have already asked to join " + name);
            default:
                JsonArray requests = BackendServer.array(batch.get("requested"));
                requests.add(id(call.user));
                batch.add("requested", requests);
        }
        JsonObject tutor = server.users.get(batch.get("tutor").getAsString());
        JsonObject body = BackendServer.message("Your request to join " + name + " was sent to "
                + (tutor == null ? "the tutor" : tutor.get("name").getAsString()));
        body.add("data", status(REQUESTED, batch));
        return BackendServer.ok(body);
    }

    // ---- the sticky card ----

    private JsonObject course(int id) {
        for (JsonElement course : homeTabs.courses()) {
            if (course.getAsJsonObject().get("id").getAsInt() == id) return course.getAsJsonObject();
        }
        return null;
    }

    private JsonObject coupon(String code) {
        if (code == null) return null;
        for (JsonObject coupon : coupons) {
            if (coupon.get("code").getAsString().equalsIgnoreCase(code.trim())) return coupon;
        }
        return null;
    }

    /** The first suggestion to this student of a course they have neither bought nor dismissed. */
    private JsonObject suggestedCourse(JsonObject user) {
        if (!"STUDENT".equals(type(user))) return null;
        Set<Integer> dismissed = dismissedCourses.getOrDefault(id(user), new HashSet<>());
        for (JsonObject suggestion : suggestions) {
            JsonObject course = course(suggestion.get("id").getAsInt());
            if (contains(suggestion.get("suggestedTo"), id(user)) && course != null && !homeTabs.bought(course, user)
                    && !dismissed.contains(course.get("id").getAsInt())) {
                return suggestion;
            }
        }
        return null;
    }

    /** What a buyer pays for the course, in hundredths. */
    private static long price(JsonObject course) {
        return HomeTabsApi.amount(course) * 100L;
    }

    /** An amount in hundredths as a buyer reads it: 199900 gives "1999", 179910 "1799.10". */
    private static String shown(long amount) {
        return amount % 100 == 0 ? String.valueOf(amount / 100) : String.format("%d.%02d", amount / 100, amount % 100);
    }

    private static long discount(JsonObject coupon, long price) {
        long off = coupon.has("amountOff") ? coupon.get("amountOff").getAsLong()
                : price * coupon.get("percentOff").getAsLong() / 100;
        return Math.min(off, price);
    }

    private static JsonObject deeplink(String screen, String one) {
        JsonObject link = new JsonObject();
        link.addProperty("screen", screen);
        link.addProperty("paramOne", one);
        return link;
    }

    private static JsonObject cta(String text, String color, String bgColor, JsonObject deeplink) {
        JsonObject cta = new JsonObject();
        cta.addProperty("text", text);
        cta.addProperty("color", color);
        cta.addProperty("bgColor", bgColor);
        cta.add("deeplink", deeplink);
        return cta;
    }

    /**
     * The suggested course as a card: its overview, and a checkout deeplink whose paramFour is the
     * course info (with the course's offer coupon, if it has one that can still be used).
     */
    private BackendServer.Reply stickyCard(BackendServer.Call call) {
        JsonObject suggestion = suggestedCourse(call.user);
        if (suggestion == null) return BackendServer.data(JsonNull.INSTANCE);
        int courseId = suggestion.get("id").getAsInt();
        JsonObject course = course(courseId);
        long price = price(course);
        JsonObject offer = suggestion.has("offerCoupon") ? coupon(suggestion.get("offerCoupon").getAsString()) : null;
        if (offer != null && (offer.get("uses").getAsInt() >= offer.get("maxUses").getAsInt()
                || !offer.getAsJsonArray("courses").contains(new JsonPrimitive(courseId)))) {
            offer = null;
        }
        long amount = offer == null ? price : price - discount(offer, price);

        JsonObject info = new JsonObject();
        info.addProperty("courseName", course.get("name").getAsString());
        JsonArray ids = new JsonArray();
        ids.add(courseId);
        info.add("courseList", ids);
        info.addProperty("courseStringArray", String.valueOf(courseId));
        info.addProperty("currentAmount", amount);
        if (offer != null) info.addProperty("couponCode", offer.get("code").getAsString());
        info.addProperty("isCouponApplied", offer == null ? 0 : 1);
        info.addProperty("returnUrl", server.baseUrl() + "v1/home/checkout/complete");

        JsonObject checkout = new JsonObject();
        checkout.addProperty("screen", "PAYMENT_CHECKOUT");
        checkout.addProperty("paramOne", String.valueOf(courseId));
        checkout.addProperty("paramThree", "COURSE");
        checkout.addProperty("paramFour", info.toString());
        if (offer != null) checkout.addProperty("paramFive", offer.get("code").getAsString());

        JsonObject emblem = new JsonObject();
        emblem.addProperty("text", suggestion.get("teacher").getAsString());
        emblem.addProperty("color", "#3C4852");
        JsonObject card = new JsonObject();
        card.addProperty("title", course.get("name").getAsString());
        card.addProperty("titleColor", "#FFFFFF");
        card.addProperty("imageUrl", suggestion.get("imageUrl").getAsString());
        card.add("emblem1", emblem);
        card.add("cta", cta("View course", "#FFFFFF", "#1E2A38",
                deeplink("COURSE_OVERVIEW_WEBVIEW", server.baseUrl() + "v1/store/web?courseId=" + courseId)));
        card.add("cta2", cta("Buy now for " + shown(amount), "#FFFFFF", "#0E9F6E", checkout));
        JsonObject data = new JsonObject();
        data.add("card", card);
        data.addProperty("bgColor", "#1E2A38");
        return BackendServer.data(data);
    }

    /** The course the card shows now is not suggested to this user again. */
    private BackendServer.Reply dismissStickyCard(BackendServer.Call call) {
        JsonObject suggestion = suggestedCourse(call.user);
        if (suggestion == null) return BackendServer.error(404, "There is no suggested course to hide");
        JsonObject course = course(suggestion.get("id").getAsInt());
        dismissedCourses.computeIfAbsent(id(call.user), user -> new HashSet<>()).add(course.get("id").getAsInt());
        return BackendServer.ok(BackendServer.message("We won't suggest " + course.get("name").getAsString() + " here again"));
    }

    // ---- checkout ----

    private static List<Integer> courseIds(JsonElement value) {
        List<Integer> ids = new ArrayList<>();
        if (value == null || value.isJsonNull()) return ids;
        if (value.isJsonArray()) {
            for (JsonElement id : value.getAsJsonArray()) ids.add(id.getAsInt());
        } else {
            for (String id : value.getAsString().replaceAll("[\\[\\]\\s]", "").split(",")) {
                if (!id.isEmpty()) ids.add(Integer.parseInt(id));
            }
        }
        return ids;
    }

    private static JsonObject couponErrors(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject body = BackendServer.message(message);
        body.add("errors", errors);
        return body;
    }

    /**
     * Holds a coupon for the user's courses: it must exist, cover every course and have uses left.
     * A refused coupon is answered with errors, as the checkout reads it.
     */
    private BackendServer.Reply applyCoupon(BackendServer.Call call) {
        String code = call.param("couponCode");
        JsonObject coupon = coupon(code);
        if (coupon == null) return BackendServer.ok(couponErrors("The coupon " + code + " does not exist"));
        List<Integer> ids = courseIds(call.body.get("courseIds"));
        if (ids.isEmpty()) return BackendServer.error(400, "Please choose a course");
        for (int id : ids) {
            JsonObject course = course(id);
            if (course == null) return BackendServer.error(404, "No course has the id " + id);
            if (!coupon.getAsJsonArray("courses").contains(new JsonPrimitive(id))) {
                return BackendServer.ok(couponErrors("The coupon " + coupon.get("code").getAsString()
                        + " cannot be used for " + course.get("name").getAsString()));
            }
        }
        for (JsonObject held : redemptions) {
            if (held.get("userId").getAsString().equals(id(call.user)) && held.get("code").getAsString().equals(coupon.get("code").getAsString())
                    && "HELD".equals(held.get("status").getAsString()) && courseIds(held.get("courseIds")).equals(ids)) {
                return BackendServer.data(redemptionData(held));
            }
        }
        if (coupon.get("uses").getAsInt() >= coupon.get("maxUses").getAsInt()) {
            return BackendServer.ok(couponErrors("The coupon " + coupon.get("code").getAsString() + " has been used up"));
        }
        coupon.addProperty("uses", coupon.get("uses").getAsInt() + 1);
        long price = 0;
        for (int id : ids) price += price(course(id));
        JsonObject redemption = new JsonObject();
        redemption.addProperty("redemptionId", "RDM-" + (redemptions.size() + 1));
        redemption.addProperty("code", coupon.get("code").getAsString());
        redemption.addProperty("userId", id(call.user));
        JsonArray held = new JsonArray();
        for (int id : ids) held.add(id);
        redemption.add("courseIds", held);
        redemption.addProperty("discount", discount(coupon, price));
        redemption.addProperty("status", "HELD");
        redemptions.add(redemption);
        return BackendServer.data(redemptionData(redemption));
    }

    private static JsonObject redemptionData(JsonObject redemption) {
        JsonObject data = new JsonObject();
        data.addProperty("redemptionId", redemption.get("redemptionId").getAsString());
        data.addProperty("discount", redemption.get("discount").getAsLong());
        return data;
    }

    /**
     * Releases the user's holds on a coupon, named by its code or a redemption id; a hold an order
     * has taken stays with the order.
     */
    private BackendServer.Reply removeCoupon(BackendServer.Call call) {
        String reference = call.param("reference");
        if (reference == null || reference.trim().isEmpty()) return BackendServer.error(400, "Please name the coupon to remove");
        int released = 0;
        boolean known = coupon(reference) != null;
        for (JsonObject redemption : redemptions) {
            boolean named = redemption.get("code").getAsString().equalsIgnoreCase(reference.trim())
                    || redemption.get("redemptionId").getAsString().equals(reference.trim());
            if (!named || !redemption.get("userId").getAsString().equals(id(call.user))) continue;
            known = true;
            if ("HELD".equals(redemption.get("status").getAsString())) {
                redemption.addProperty("status", "RELEASED");
                JsonObject coupon = coupon(redemption.get("code").getAsString());
                coupon.addProperty("uses", coupon.get("uses").getAsInt() - 1);
                released++;
            }
        }
        if (!known) return BackendServer.error(404, "No coupon " + reference + " is applied");
        JsonObject body = BackendServer.message(released == 0 ? "No coupon was held" : "Coupon removed");
        JsonObject data = new JsonObject();
        data.addProperty("released", released);
        body.add("data", data);
        return BackendServer.ok(body);
    }

    private boolean fits(JsonObject method, Long amount) {
        return amount == null || amount >= method.get("minAmount").getAsLong() && amount <= method.get("maxAmount").getAsLong();
    }

    /** The methods that take this amount; the user picks one when there is more than one. */
    private BackendServer.Reply gateways(BackendServer.Call call) {
        Long amount = call.param("amount") == null ? null : Long.parseLong(call.param("amount"));
        if (amount != null && amount <= 0) return BackendServer.error(400, "Nothing to pay for");
        JsonArray methods = new JsonArray();
        for (JsonElement method : payment.getAsJsonArray("methods")) {
            if (fits(method.getAsJsonObject(), amount)) {
                JsonObject shown = new JsonObject();
                shown.addProperty("gatewayCode", method.getAsJsonObject().get("gatewayCode").getAsString());
                shown.addProperty("methodCode", method.getAsJsonObject().get("methodCode").getAsString());
                methods.add(shown);
            }
        }
        if (methods.size() == 0) return BackendServer.error(400, "No payment method takes " + shown(amount));
        String fallback = payment.get("defaultGatewayCode").getAsString();
        String defaultGateway = methods.get(0).getAsJsonObject().get("gatewayCode").getAsString();
        for (JsonElement method : methods) {
            if (method.getAsJsonObject().get("gatewayCode").getAsString().equals(fallback)) defaultGateway = fallback;
        }
        JsonObject response = new JsonObject();
        response.addProperty("showModal", methods.size() > 1 ? 1 : 0);
        response.add("methods", methods);
        response.addProperty("defaultGatewayCode", defaultGateway);
        JsonObject data = new JsonObject();
        data.add("response", response);
        return BackendServer.data(data);
    }

    /**
     * Makes the order: the courses' price less the held coupon must be the amount the app shows,
     * and the gateway and method must take it. The order takes the coupon hold.
     */
    private BackendServer.Reply createCart(BackendServer.Call call) {
        List<Integer> ids = courseIds(call.body.get("courseIds"));
        if (ids.isEmpty()) return BackendServer.error(400, "Please choose a course");
        long price = 0;
        for (int id : ids) {
            JsonObject course = course(id);
            if (course == null) return BackendServer.error(400, "No course has the id " + id);
            if (homeTabs.bought(course, call.user)) {
                return BackendServer.error(400, "You already have " + course.get("name").getAsString());
            }
            price += price(course);
        }
        JsonObject redemption = null;
        String redemptionId = call.param("redemptionId");
        if (redemptionId != null && !redemptionId.isEmpty()) {
            for (JsonObject held : redemptions) {
                if (held.get("redemptionId").getAsString().equals(redemptionId)) redemption = held;
            }
            if (redemption == null || !redemption.get("userId").getAsString().equals(id(call.user))
                    || !"HELD".equals(redemption.get("status").getAsString())
                    || !courseIds(redemption.get("courseIds")).equals(ids)) {
                return BackendServer.error(400, "The coupon is no longer applied, please apply it again");
            }
        }
        long amount = price - (redemption == null ? 0 : redemption.get("discount").getAsLong());
        String shown = call.param("amount");
        if (shown != null && Long.parseLong(shown) != amount) {
            return BackendServer.error(400, "The price has changed to " + shown(amount) + ", please check out again");
        }
        String gateway = call.param("gatewayCode") == null ? payment.get("defaultGatewayCode").getAsString() : call.param("gatewayCode");
        String methodCode = call.param("methodCode");
        JsonObject method = null;
        for (JsonElement candidate : payment.getAsJsonArray("methods")) {
            JsonObject m = candidate.getAsJsonObject();
            if (m.get("gatewayCode").getAsString().equals(gateway)
                    && (methodCode == null || m.get("methodCode").getAsString().equals(methodCode)) && fits(m, amount)) {
                method = m;
                break;
            }
        }
        if (method == null) return BackendServer.error(422, "This payment method cannot take " + shown(amount));

        String orderId = "ORD-" + (orders.size() + 1);
        String returnUrl = call.param("returnUrl") == null ? "https://valmera.test/store/checkout-complete" : call.param("returnUrl");
        JsonObject notes = new JsonObject();
        notes.addProperty("orderId", orderId);
        notes.addProperty("userId", id(call.user));
        JsonObject prefill = new JsonObject();
        prefill.addProperty("name", call.user.get("name").getAsString());
        prefill.addProperty("contact", call.user.get("mobile").getAsString());
        if (call.user.has("email")) prefill.addProperty("email", call.user.get("email").getAsString());
        JsonObject config = new JsonObject();
        config.addProperty("methodCode", method.get("methodCode").getAsString());

        JsonObject cart = new JsonObject();
        cart.addProperty("orderId", orderId);
        cart.addProperty("gatewayCode", gateway);
        cart.addProperty("gatewayOrderId", gateway.toLowerCase() + "_" + UUID.randomUUID().toString().replace("-", "").substring(0, 14));
        cart.addProperty("gatewayKey", payment.getAsJsonObject("keys").get(gateway).getAsString());
        cart.addProperty("gatewayNotes", notes.toString());
        cart.addProperty("prefillData", prefill.toString());
        cart.addProperty("gatewayConfig", config.toString());
        cart.addProperty("gatewayTimeout", payment.get("timeoutSeconds").getAsInt());
        if (!"RAZORPAY".equals(gateway)) {
            cart.add("deepLink", deeplink("COURSE_OVERVIEW_WEBVIEW",
                    payment.get("checkoutBaseUrl").getAsString() + "/" + gateway.toLowerCase() + "/" + orderId));
        }
        cart.addProperty("completeUrl", returnUrl + "?orderId=" + orderId + "&status=paid");
        cart.addProperty("errorUrl", returnUrl + "?orderId=" + orderId + "&status=failed");

        JsonObject order = cart.deepCopy();
        order.addProperty("userId", id(call.user));
        JsonArray orderCourses = new JsonArray();
        for (int id : ids) orderCourses.add(id);
        order.add("courseIds", orderCourses);
        order.addProperty("amount", amount);
        order.addProperty("status", "CREATED");
        for (String field : new String[]{"checkoutType", "deliveryAddressId", "installmentId", "referralCode", "utmSource"}) {
            if (call.param(field) != null) order.addProperty(field, call.param(field));
        }
        if (redemption != null) {
            redemption.addProperty("status", "IN_ORDER");
            order.addProperty("redemptionId", redemptionId);
        }
        orders.add(order);
        return BackendServer.data(cart);
    }

    /**
     * The checkout's return page, which the app opens with the gateway's answer (orderId, status and
     * gatewayPaymentId): a paid order makes its user a buyer of its courses, whose store page follows.
     */
    private BackendServer.Reply completeCheckout(BackendServer.Call call) {
        JsonObject order = null;
        for (JsonObject made : orders) {
            if (made.get("orderId").getAsString().equals(call.param("orderId"))) order = made;
        }
        if (order == null || call.user == null || !order.get("userId").getAsString().equals(id(call.user))) {
            return BackendServer.html(404, "<html><body><p>No such order</p></body></html>");
        }
        String paymentId = call.param("gatewayPaymentId");
        if ("CREATED".equals(order.get("status").getAsString()) && "paid".equals(call.param("status"))
                && paymentId != null && paymentId.startsWith("pay_")) {
            order.addProperty("status", "PAID");
            order.addProperty("paymentId", paymentId);
            for (JsonElement id : order.getAsJsonArray("courseIds")) {
                JsonObject course = course(id.getAsInt());
                JsonArray buyers = BackendServer.array(course.get("buyers"));
                buyers.add(id(call.user));
                course.add("buyers", buyers);
            }
        }
        return storeWeb.page(order.getAsJsonArray("courseIds").get(0).getAsString(), call.user);
    }

    /** Keeps a purchase-funnel step with who took it. */
    private BackendServer.Reply funnelEvent(BackendServer.Call call) {
        if (call.param("eventId") == null) return BackendServer.error(400, "Which funnel step?");
        JsonObject event = call.body.deepCopy();
        event.addProperty("userId", id(call.user));
        event.addProperty("at", System.currentTimeMillis());
        funnelEvents.add(event);
        return BackendServer.ok(BackendServer.message("OK"));
    }
}
