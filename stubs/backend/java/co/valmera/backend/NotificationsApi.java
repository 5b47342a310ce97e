// Part of the backend stand-in (see BackendServer): the notifications a tutor sends — whom they can
// go to (the tutor's batches, the org's courses, all app downloads), the screens they may open, what
// their text costs in SMS (from the credits SmsRechargeApi holds), their banner image, and the
// notifications themselves, stored, edited while still scheduled, and listed; each recipient's panel
// (HomeShellApi) gets it, a scheduled one from its time on. Seeded from backend-seed-notifications.json.
package co.valmera.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class NotificationsApi {

    /** The form the app writes scheduledAt in (its local time). */
    private static final String SCHEDULE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private final BackendServer server;
    private final HomeListsApi homeLists;
    private final HomeTabsApi homeTabs;
    private final SmsRechargeApi smsRecharge;
    private final HomeShellApi homeShell;
    /** The entries each notification put in its recipients' panels, by its id. */
    private final Map<String, List<JsonObject>> delivered = new HashMap<>();
    private final JsonObject seed;
    private final List<JsonObject> sent = new ArrayList<>();
    private int nextId;

    NotificationsApi(BackendServer server, HomeListsApi homeLists, HomeTabsApi homeTabs, SmsRechargeApi smsRecharge, HomeShellApi homeShell) throws IOException {
        this.server = server;
        this.homeLists = homeLists;
        this.homeTabs = homeTabs;
        this.smsRecharge = smsRecharge;
        this.homeShell = homeShell;
        try (InputStream in = NotificationsApi.class.getResourceAsStream("/backend-seed-notifications.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (JsonElement notification : seed.getAsJsonArray("sent")) sent.add(notification.getAsJsonObject());
        nextId = sent.size() + 1;
    }

    void register() {
        server.route("GET", "/v1/notifications/recipients", true, call -> tutorOnly(call, this::recipients));
        server.route("GET", "/v1/notifications/landing-screens", true, call -> tutorOnly(call, c -> BackendServer.data(seed.get("landingScreens"))));
        server.route("POST", "/v1/notifications/sms-count", true, call -> tutorOnly(call, this::smsCount));
        server.route("POST", "/v1/notifications/image", true, call -> tutorOnly(call, this::uploadImage));
        server.route("GET", "/v1/notifications/custom", true, call -> tutorOnly(call, this::list));
        server.route("POST", "/v1/notifications/custom", true, call -> tutorOnly(call, this::create));
        server.route("POST", "/v1/notifications/custom/edit", true, call -> tutorOnly(call, this::edit));
    }

    private BackendServer.Reply tutorOnly(BackendServer.Call call, BackendServer.Handler handler) {
        if (!"TUTOR".equals(call.user.get("type").getAsString())) {
            return BackendServer.error(403, "Only a tutor sends notifications");
        }
        return handler.handle(call);
    }

    private static String id(JsonObject user) {
        return user.get("id").getAsString();
    }

    // ---- whom a notification reaches ----

    private List<JsonObject> batchesOf(JsonObject tutor) {
        List<JsonObject> mine = new ArrayList<>();
        synchronized (homeLists) {
            for (JsonElement batch : homeLists.batches()) {
                if (batch.getAsJsonObject().get("tutor").getAsString().equals(id(tutor))) mine.add(batch.getAsJsonObject().deepCopy());
            }
        }
        return mine;
    }

    private static JsonObject recipient(String name, String value, int count) {
        JsonObject recipient = new JsonObject();
        recipient.addProperty("name", name);
        recipient.addProperty("value", value);
        recipient.addProperty("count", count);
        return recipient;
    }

    /** Every student of the tutor's batches and every buyer of a course: all who have the app. */
    private Set<String> allStudents(JsonObject tutor) {
        Set<String> students = new LinkedHashSet<>();
        for (JsonObject batch : batchesOf(tutor)) {
            for (JsonElement student : BackendServer.array(batch.get("students"))) students.add(student.getAsString());
        }
        for (JsonElement course : homeTabs.courses()) {
            for (JsonElement buyer : BackendServer.array(course.getAsJsonObject().get("buyers"))) students.add(buyer.getAsString());
        }
        return students;
    }

    private BackendServer.Reply recipients(BackendServer.Call call) {
        JsonArray batches = new JsonArray();
        for (JsonObject batch : batchesOf(call.user)) {
            batches.add(recipient(batch.get("name").getAsString(), batch.get("code").getAsString(),
                    BackendServer.array(batch.get("students")).size()));
        }
        JsonArray courses = new JsonArray();
        for (JsonElement element : homeTabs.courses()) {
            JsonObject course = element.getAsJsonObject();
            courses.add(recipient(course.get("name").getAsString(), course.get("id").getAsString(),
                    BackendServer.array(course.get("buyers")).size()));
        }
        JsonObject data = new JsonObject();
        data.add("batches", batches);
        data.add("courses", courses);
        data.add("appDownloads", recipient(seed.get("appDownloadsLabel").getAsString(), "1", allStudents(call.user).size()));
        return BackendServer.data(data);
    }

    /** The students a notification's batchIdArr, courseIdArr and appDownloads reach; an unknown batch or course is refused. */
    private Set<String> reach(BackendServer.Call call) {
        Set<String> students = new LinkedHashSet<>();
        if ("1".equals(call.param("appDownloads"))) students.addAll(allStudents(call.user));
        List<JsonObject> batches = batchesOf(call.user);
        for (JsonElement code : BackendServer.array(call.body.get("batchIdArr"))) {
            JsonObject batch = batches.stream().filter(b -> b.get("code").getAsString().equals(code.getAsString())).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("No batch " + code.getAsString()));
            for (JsonElement student : BackendServer.array(batch.get("students"))) students.add(student.getAsString());
        }
        for (JsonElement courseId : BackendServer.array(call.body.get("courseIdArr"))) {
            JsonObject course = null;
            for (JsonElement element : homeTabs.courses()) {
                if (element.getAsJsonObject().get("id").getAsString().equals(courseId.getAsString())) course = element.getAsJsonObject();
            }
            if (course == null) throw new IllegalArgumentException("No course " + courseId.getAsString());
            for (JsonElement buyer : BackendServer.array(course.get("buyers"))) students.add(buyer.getAsString());
        }
        return students;
    }

    // ---- SMS ----

    /** The SMS one recipient gets for the text: one per smsLength characters, at least one. */
    private int smsUnits(String text) {
        int length = seed.get("smsLength").getAsInt();
        return Math.max(1, (text.length() + length - 1) / length);
    }

    private BackendServer.Reply smsCount(BackendServer.Call call) {
        String text = call.param("text") == null ? "" : call.param("text");
        int length = seed.get("smsLength").getAsInt();
        int units = smsUnits(text);
        int inLast = text.length() - (units - 1) * length;
        JsonObject data = new JsonObject();
        data.addProperty("smsLength", units);
        data.addProperty("smsPercentage", inLast * 100 / length);
        JsonArray info = new JsonArray();
        info.add("One SMS holds " + length + " characters.");
        info.add("This text takes " + units + " SMS for each recipient.");
        info.add("You have " + smsRecharge.smsLeft(call.user) + " SMS left.");
        data.add("infoMessageList", info);
        return BackendServer.data(data);
    }

    // ---- the banner image ----

    private BackendServer.Reply uploadImage(BackendServer.Call call) {
        String name = call.param("fileName");
        String data = call.param("data");
        if (name == null || data == null) return BackendServer.error(422, "Which image?");
        if (Base64.getDecoder().decode(data).length == 0) return BackendServer.error(422, "The image is empty");
        JsonObject answer = new JsonObject();
        synchronized (this) {
            answer.addProperty("url", "http://127.0.0.1/uploads/" + nextId++ + "/" + name);
        }
        return BackendServer.data(answer);
    }

    // ---- notifications ----

    /** The tutor's notifications, newest first, each with whether it has gone out (sent). */
    private synchronized BackendServer.Reply list(BackendServer.Call call) {
        JsonArray mine = new JsonArray();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (!sent.get(i).get("tutorId").getAsString().equals(id(call.user))) continue;
            JsonObject notification = sent.get(i).deepCopy();
            notification.addProperty("sent", !waiting(notification.get("scheduledAt").getAsString()));
            mine.add(notification);
        }
        return BackendServer.data(mine);
    }

    /** Why the title or schedule can't be taken, or null. */
    private static String refusal(BackendServer.Call call) {
        String title = call.param("notificationType");
        if (title == null || title.trim().length() < 3) return "Enter a title of at least 3 characters";
        String scheduledAt = call.param("scheduledAt");
        if (scheduledAt != null && !scheduledAt.isEmpty()) {
            try {
                if (new SimpleDateFormat(SCHEDULE_FORMAT, Locale.US).parse(scheduledAt).getTime() < System.currentTimeMillis()) {
                    return "Pick a time after now";
                }
            } catch (ParseException e) {
                return "Unreadable time " + scheduledAt;
            }
        }
        return null;
    }

    /** When a notification scheduled at this time goes out: then, or now when it has no time. */
    private static long dueAt(String scheduledAt) {
        try {
            return scheduledAt.isEmpty() ? System.currentTimeMillis() : new SimpleDateFormat(SCHEDULE_FORMAT, Locale.US).parse(scheduledAt).getTime();
        } catch (ParseException e) {
            return System.currentTimeMillis();
        }
    }

    /** The link of the landing screen the tutor picked (deeplinkForEdit), or null: its screen and item. */
    private static JsonObject link(JsonObject notification) {
        JsonElement landing = notification.get("deeplinkForEdit");
        if (landing == null || landing.isJsonNull()) return null;
        JsonElement model = JsonParser.parseString(landing.getAsString());
        if (!model.isJsonObject() || !model.getAsJsonObject().has("screen")) return null;
        JsonObject link = new JsonObject();
        link.add("screen", model.getAsJsonObject().get("screen"));
        JsonElement item = model.getAsJsonObject().get("selectedItem");
        if (item != null && item.isJsonObject() && item.getAsJsonObject().has("id")) link.add("paramOne", item.getAsJsonObject().get("id"));
        return link;
    }

    /** Writes an edit's title, text, link and time into the entries of the recipients' panels. */
    private static void show(JsonObject notification, List<JsonObject> entries) {
        for (JsonObject entry : entries) {
            entry.add("title", notification.get("type"));
            entry.add("body", notification.get("message"));
            entry.add("deeplink", link(notification));
            entry.addProperty("createdAt", dueAt(notification.get("scheduledAt").getAsString()));
        }
    }

    /** Whether a notification scheduled at this time is still to be sent. */
    private static boolean waiting(String scheduledAt) {
        try {
            return !scheduledAt.isEmpty()
                    && new SimpleDateFormat(SCHEDULE_FORMAT, Locale.US).parse(scheduledAt).getTime() > System.currentTimeMillis();
        } catch (ParseException e) {
            return false;
        }
    }

    /** Copies what an edit may change from the request. */
    private static void fill(JsonObject notification, BackendServer.Call call) {
        notification.addProperty("type", call.param("notificationType").trim());
        notification.addProperty("message", call.param("notificationText"));
        notification.addProperty("scheduledAt", call.param("scheduledAt") == null ? "" : call.param("scheduledAt"));
        notification.addProperty("sendSMS", "1".equals(call.param("sendSMS")) ? 1 : 0);
        notification.addProperty("imageUrl", call.param("imageUrl"));
        notification.addProperty("imageName", call.param("imageName"));
        notification.addProperty("deeplinkForEdit", call.param("deeplinkForEdit"));
    }

    private synchronized BackendServer.Reply create(BackendServer.Call call) {
        String refused = refusal(call);
        if (refused != null) return BackendServer.error(422, refused);
        Set<String> reached = reach(call);
        if (reached.isEmpty()) return BackendServer.error(422, "Select at least one recipient");
        String text = call.param("notificationText") == null ? "" : call.param("notificationText");
        if ("1".equals(call.param("sendSMS")) && !smsRecharge.spendSms(call.user, (long) smsUnits(text) * reached.size())) {
            return BackendServer.error(422, "Not enough SMS credits: recharge to send this as SMS");
        }
        JsonObject notification = new JsonObject();
        notification.addProperty("_id", "n" + nextId++);
        notification.addProperty("tutorId", id(call.user));
        notification.addProperty("recipients", call.param("recipients"));
        notification.add("batchIdArr", BackendServer.array(call.body.get("batchIdArr")));
        notification.add("courseIdArr", BackendServer.array(call.body.get("courseIdArr")));
        notification.addProperty("recipientCount", reached.size());
        notification.addProperty("createdAt", System.currentTimeMillis());
        fill(notification, call);
        sent.add(notification);
        List<JsonObject> entries = new ArrayList<>();
        for (String student : reached) {
            entries.add(homeShell.notify(student, notification.get("type").getAsString(), text, link(notification),
                    dueAt(notification.get("scheduledAt").getAsString())));
        }
        delivered.put(notification.get("_id").getAsString(), entries);
        return BackendServer.data(notification.deepCopy());
    }

    /** Only a notification still waiting for its time changes; its recipients stay. */
    private synchronized BackendServer.Reply edit(BackendServer.Call call) {
        JsonObject notification = null;
        for (JsonObject candidate : sent) {
            if (candidate.get("_id").getAsString().equals(call.query.get("id")) && candidate.get("tutorId").getAsString().equals(id(call.user))) {
                notification = candidate;
            }
        }
        if (notification == null) return BackendServer.error(404, "No such notification");
        if (!waiting(notification.get("scheduledAt").getAsString())) return BackendServer.error(409, "This notification has been sent");
        String refused = refusal(call);
        if (refused != null) return BackendServer.error(422, refused);
        fill(notification, call);
        show(notification, delivered.getOrDefault(notification.get("_id").getAsString(), new ArrayList<>()));
        return BackendServer.data(notification.deepCopy());
    }
}
