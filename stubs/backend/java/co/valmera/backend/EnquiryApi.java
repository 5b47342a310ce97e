// Part of the backend stand-in (see BackendServer): the enquiry CRM — enquiries (leads) of each
// tutor, the tutors a user may act for as caretaker, co-owners, assigning leads, SMS to leads and
// follow-ups. Seeded from backend-seed-enquiry.json.
package co.valmera.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class EnquiryApi {

    private final BackendServer server;
    /** Each tutor who keeps enquiries, by tutor id: name, plan, caretakers (user ids), co-owners. */
    private final Map<Integer, JsonObject> owners = new LinkedHashMap<>();
    private final List<JsonObject> enquiries = new ArrayList<>();
    /** The SMS sent to enquiries: enquiry id, mobile, text. */
    final List<JsonObject> smsSent = new ArrayList<>();
    private int nextEnquiryId;
    private int nextCoownerId = 100;

    EnquiryApi(BackendServer server) throws IOException {
        this.server = server;
        JsonObject seed;
        try (InputStream in = EnquiryApi.class.getResourceAsStream("/backend-seed-enquiry.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (JsonElement owner : seed.getAsJsonArray("owners")) {
            owners.put(owner.getAsJsonObject().get("tutorId").getAsInt(), owner.getAsJsonObject());
        }
        for (JsonElement enquiry : seed.getAsJsonArray("enquiries")) {
            enquiries.add(enquiry.getAsJsonObject());
            nextEnquiryId = Math.max(nextEnquiryId, enquiry.getAsJsonObject().get("id").getAsInt());
        }
        nextEnquiryId++;
    }

    void register() {
        server.route("GET", "/v1/enquiries/tutors", true, this::tutors);
        server.route("GET", "/v1/enquiries", true, this::list);
        server.route("POST", "/v1/enquiries", true, this::add);
        server.route("GET", "/v1/enquiries/activities", true, this::activities);
        server.route("GET", "/v1/enquiries/assignees", true, this::assignees);
        server.route("POST", "/v1/enquiries/assign", true, this::assign);
        server.route("POST", "/v1/enquiries/sms", true, this::sms);
        server.route("GET", "/v1/enquiries/caretakers", true, this::caretakers);
        server.route("POST", "/v1/enquiries/coowners", true, this::addCoowner);
    }

    // ---- who may see which list ----

    /** The tutor whose own list this user keeps, or null (students, parents). */
    private JsonObject ownList(JsonObject user) {
        for (JsonObject owner : owners.values()) {
            if (owner.has("userId") && owner.get("userId").getAsString().equals(user.get("id").getAsString())) return owner;
        }
        return null;
    }

    private boolean mayView(JsonObject user, JsonObject owner) {
        String userId = user.get("id").getAsString();
        if (owner.has("userId") && owner.get("userId").getAsString().equals(userId)) return true;
        for (JsonElement caretaker : BackendServer.array(owner.get("caretakers"))) {
            if (caretaker.getAsString().equals(userId)) return true;
        }
        return false;
    }

    /** The list a call is about: "tutorId" when given (the user must be its owner or caretaker), else the user's own. */
    private JsonObject listOf(BackendServer.Call call, String key) {
        String tutorId = call.param(key);
        if (tutorId == null) return ownList(call.user);
        JsonObject owner = owners.get(Integer.parseInt(tutorId));
        return owner != null && mayView(call.user, owner) ? owner : null;
    }

    private BackendServer.Reply tutors(BackendServer.Call call) {
        JsonArray list = new JsonArray();
        for (JsonObject owner : owners.values()) {
            if (!mayView(call.user, owner)) continue;
            JsonObject tutor = new JsonObject();
            tutor.addProperty("tutorId", owner.get("tutorId").getAsInt());
            tutor.addProperty("name", owner.get("name").getAsString());
            tutor.addProperty("premiumStatus", owner.get("premiumStatus").getAsInt());
            list.add(tutor);
        }
        JsonObject data = new JsonObject();
        data.add("tutorsList", list);
        return BackendServer.data(data);
    }

    // ---- the list ----

    private BackendServer.Reply list(BackendServer.Call call) {
        JsonObject owner = listOf(call, "tutorId");
        if (owner == null) return BackendServer.error(403, "You cannot see these enquiries");
        List<JsonObject> matching = matching(owner, call, "assignedTo");
        String sort = call.param("sort");
        Comparator<JsonObject> order;
        if ("latest_modified".equals(sort)) {
            order = Comparator.comparing((JsonObject e) -> text(e, "updatedAt")).reversed();
        } else if ("followup_date_time".equals(sort)) {
            order = Comparator.comparing((JsonObject e) -> text(e, "followUpDate").isEmpty() ? "~" : text(e, "followUpDate"));
        } else {
            order = Comparator.comparing((JsonObject e) -> text(e, "createdAt")).reversed();
        }
        matching.sort(order.thenComparing(e -> -e.get("id").getAsInt()));
        int page = Math.max(1, intParam(call, "page", 1));
        int limit = Math.max(1, intParam(call, "limit", 20));
        JsonArray shown = new JsonArray();
        for (int i = (page - 1) * limit; i < Math.min(matching.size(), page * limit); i++) {
            JsonObject enquiry = matching.get(i).deepCopy();
            enquiry.remove("activities");
            shown.add(enquiry);
        }
        JsonObject data = new JsonObject();
        data.add("enquiries", shown);
        data.addProperty("totalCount", matching.size());
        return BackendServer.data(data);
    }

    /**
     * The owner's enquiries that pass the filters the call names: "search" (name, mobile or
     * subject), "status", "source", "followUpType", "activityStatus"/"activitystatus", the
     * assignee ids under assigneeKey, "subject" (any word of), "startDate".."endDate" (date added).
     */
    private List<JsonObject> matching(JsonObject owner, BackendServer.Call call, String assigneeKey) {
        String search = lower(call.param("search"));
        Set<String> statuses = set(call.param("status"));
        Set<String> sources = set(call.param("source"));
        Set<String> followUps = set(call.param("followUpType"));
        Set<String> activityStatuses = set(call.param("activityStatus") != null ? call.param("activityStatus") : call.param("activitystatus"));
        Set<String> assignees = assigneeKey == null ? null : set(call.param(assigneeKey));
        Set<String> subjects = set(call.param("subject"));
        String start = call.param("startDate");
        String end = call.param("endDate");
        int tutorId = owner.get("tutorId").getAsInt();
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject e : enquiries) {
            if (e.get("tutorId").getAsInt() != tutorId) continue;
            if (search != null && !(lc(text(e, "name")).contains(search) || text(e, "mobile").contains(search)
                    || lc(text(e, "subject")).contains(search))) continue;
            if (statuses != null && !statuses.contains(lc(text(e, "status")))) continue;
            if (sources != null && !sources.contains(lc(text(e, "source")))) continue;
            if (followUps != null && !followUps.contains(lc(text(e, "followUpType")))) continue;
            if (activityStatuses != null && !hasActivityStatus(e, activityStatuses)) continue;
            if (assignees != null && !assignees.contains(text(e, "assignedTo"))) continue;
            if (subjects != null && subjects.stream().noneMatch(s -> lc(text(e, "subject")).contains(s))) continue;
            String added = text(e, "createdAt").length() >= 10 ? text(e, "createdAt").substring(0, 10) : "";
            if (start != null && added.compareTo(start) < 0) continue;
            if (end != null && added.compareTo(end) > 0) continue;
            result.add(e);
        }
        return result;
    }

    private static boolean hasActivityStatus(JsonObject enquiry, Set<String> statuses) {
        for (JsonElement activity : BackendServer.array(enquiry.get("activities"))) {
            if (statuses.contains(lc(text(activity.getAsJsonObject(), "status")))) return true;
        }
        return false;
    }

    // ---- adding ----

    private BackendServer.Reply add(BackendServer.Call call) {
        JsonObject owner = listOf(call, "ownerId");
        if (owner == null) return BackendServer.error(403, "You cannot add enquiries to this list");
        if (owner.get("premiumStatus").getAsInt() != 1) return BackendServer.error(403, "Enquiries need a Pro plan");
        String name = call.param("name");
        if (name == null || name.trim().isEmpty()) return BackendServer.error(400, "Please enter the enquirer's name");
        String mobile = call.param("mobile");
        if (mobile != null && !mobile.isEmpty() && !mobile.matches(mobileRegex())) {
            return BackendServer.error(400, "Please enter a valid mobile number");
        }
        JsonObject enquiry = new JsonObject();
        enquiry.addProperty("id", nextEnquiryId++);
        enquiry.addProperty("tutorId", owner.get("tutorId").getAsInt());
        enquiry.addProperty("name", name.trim());
        for (String key : new String[]{"mobile", "email", "subject", "source", "notes"}) {
            String value = call.param(key);
            if (value != null && !value.trim().isEmpty()) enquiry.addProperty(key, value.trim());
        }
        enquiry.addProperty("status", "open");
        String now = now();
        enquiry.addProperty("createdAt", now);
        enquiry.addProperty("updatedAt", now);
        enquiry.add("activities", new JsonArray());
        enquiries.add(enquiry);
        JsonObject shown = enquiry.deepCopy();
        shown.remove("activities");
        return BackendServer.data(shown);
    }

    private String mobileRegex() {
        JsonObject settings = server.org.getAsJsonObject("settings");
        return settings != null && settings.has("mobileRegex") ? settings.get("mobileRegex").getAsString() : "^[0-9]{10}$";
    }

    // ---- follow-ups ----

    private BackendServer.Reply activities(BackendServer.Call call) {
        JsonObject enquiry = find(intParam(call, "enquiryId", -1));
        if (enquiry == null) return BackendServer.error(404, "No such enquiry");
        JsonObject owner = owners.get(enquiry.get("tutorId").getAsInt());
        if (owner == null || !mayView(call.user, owner)) return BackendServer.error(403, "You cannot see this enquiry");
        JsonArray activities = BackendServer.array(enquiry.get("activities")).deepCopy();
        List<JsonElement> sorted = new ArrayList<>();
        activities.forEach(sorted::add);
        sorted.sort(Comparator.comparing((JsonElement a) -> text(a.getAsJsonObject(), "endTime")).reversed());
        JsonArray answer = new JsonArray();
        sorted.forEach(answer::add);
        return BackendServer.data(answer);
    }

    // ---- assignees and co-owners ----

    /** The owner and the owner's co-owners: who a lead can be assigned to. */
    private JsonArray assigneesOf(JsonObject owner) {
        JsonArray list = new JsonArray();
        JsonObject self = new JsonObject();
        self.addProperty("id", owner.get("tutorId").getAsInt());
        self.addProperty("name", owner.get("name").getAsString());
        list.add(self);
        for (JsonElement coowner : BackendServer.array(owner.get("coowners"))) list.add(coowner.deepCopy());
        return list;
    }

    private BackendServer.Reply assignees(BackendServer.Call call) {
        JsonObject owner = ownList(call.user);
        if (owner == null) return BackendServer.error(403, "Only a tutor assigns enquiries");
        return BackendServer.data(assigneesOf(owner));
    }

    private BackendServer.Reply caretakers(BackendServer.Call call) {
        JsonObject owner = ownList(call.user);
        if (owner == null) return BackendServer.error(403, "Only a tutor has caretakers");
        JsonArray list = new JsonArray();
        for (JsonElement coowner : BackendServer.array(owner.get("coowners"))) list.add(coowner.deepCopy());
        return BackendServer.data(list);
    }

    private BackendServer.Reply addCoowner(BackendServer.Call call) {
        JsonObject owner = ownList(call.user);
        if (owner == null) return BackendServer.error(403, "Only a tutor adds co-owners");
        String name = call.param("name");
        String mobile = call.param("mobile");
        if (name == null || name.trim().isEmpty()) return BackendServer.error(400, "Please enter the co-owner's name");
        if (mobile == null || !mobile.matches(mobileRegex())) return BackendServer.error(400, "Please enter a valid mobile number");
        for (JsonElement coowner : BackendServer.array(owner.get("coowners"))) {
            if (mobile.equals(text(coowner.getAsJsonObject(), "mobile"))) {
                return BackendServer.error(409, "This number is already a co-owner");
            }
        }
        JsonObject coowner = new JsonObject();
        coowner.addProperty("id", nextCoownerId++);
        coowner.addProperty("name", name.trim());
        coowner.addProperty("mobile", mobile);
        if (!owner.has("coowners")) owner.add("coowners", new JsonArray());
        owner.getAsJsonArray("coowners").add(coowner);
        return BackendServer.data(coowner);
    }

    /** Assigns the picked enquiries of the user's own list to "assignedTo" (the owner or a co-owner). */
    private BackendServer.Reply assign(BackendServer.Call call) {
        JsonObject owner = ownList(call.user);
        if (owner == null) return BackendServer.error(403, "Only a tutor assigns enquiries");
        String assigneeId = call.param("assignedTo");
        JsonObject assignee = null;
        for (JsonElement candidate : assigneesOf(owner)) {
            if (candidate.getAsJsonObject().get("id").getAsString().equals(assigneeId)) assignee = candidate.getAsJsonObject();
        }
        if (assignee == null) return BackendServer.error(400, "Please choose whom to assign the enquiries to");
        List<JsonObject> picked = picked(owner, call, "isAllSelected", "selectedArray", "deSelectedArray", null);
        if (picked.isEmpty()) return BackendServer.error(400, "Please select some enquiries first");
        for (JsonObject enquiry : picked) {
            enquiry.addProperty("assignedTo", assignee.get("id").getAsInt());
            enquiry.addProperty("assignedToName", assignee.get("name").getAsString());
            enquiry.addProperty("updatedAt", now());
        }
        JsonObject data = new JsonObject();
        data.addProperty("assigned", picked.size());
        return BackendServer.data(data);
    }

    /** Sends "message" to the picked enquiries that have a mobile number. */
    private BackendServer.Reply sms(BackendServer.Call call) {
        JsonObject owner = ownList(call.user);
        if (owner == null) return BackendServer.error(403, "Only a tutor messages enquiries");
        String message = call.param("message");
        if (message == null || message.trim().isEmpty()) return BackendServer.error(400, "Please type a message");
        List<JsonObject> picked = picked(owner, call, "allSelected", "enquiryIdArray", "deselectedArray", "assignedLead");
        if (picked.isEmpty()) return BackendServer.error(400, "Please select some enquiries first");
        int sent = 0;
        for (JsonObject enquiry : picked) {
            if (text(enquiry, "mobile").isEmpty()) continue;
            JsonObject sms = new JsonObject();
            sms.addProperty("enquiryId", enquiry.get("id").getAsInt());
            sms.addProperty("mobile", text(enquiry, "mobile"));
            sms.addProperty("text", message.trim());
            smsSent.add(sms);
            sent++;
        }
        JsonObject data = new JsonObject();
        data.addProperty("sent", sent);
        return BackendServer.data(data);
    }

    /** With allKey true: every enquiry matching the filters less those under exceptKey; else those under pickedKey. */
    private List<JsonObject> picked(JsonObject owner, BackendServer.Call call, String allKey, String pickedKey, String exceptKey,
                                    String assigneeKey) {
        List<JsonObject> result = new ArrayList<>();
        if (Boolean.parseBoolean(call.param(allKey))) {
            Set<Integer> except = ids(call.body.get(exceptKey));
            for (JsonObject enquiry : matching(owner, call, assigneeKey)) {
                if (!except.contains(enquiry.get("id").getAsInt())) result.add(enquiry);
            }
        } else {
            int tutorId = owner.get("tutorId").getAsInt();
            for (int id : ids(call.body.get(pickedKey))) {
                JsonObject enquiry = find(id);
                if (enquiry != null && enquiry.get("tutorId").getAsInt() == tutorId) result.add(enquiry);
            }
        }
        return result;
    }

    // ---- helpers ----

    private JsonObject find(int id) {
        for (JsonObject enquiry : enquiries) {
            if (enquiry.get("id").getAsInt() == id) return enquiry;
        }
        return null;
    }

    private static Set<Integer> ids(JsonElement array) {
        Set<Integer> ids = new HashSet<>();
        for (JsonElement id : BackendServer.array(array)) ids.add(id.getAsInt());
        return ids;
    }

    private static Set<String> set(String commaJoined) {
        if (commaJoined == null || commaJoined.trim().isEmpty()) return null;
        Set<String> values = new HashSet<>();
        for (String value : Arrays.asList(commaJoined.split(","))) {
            if (!value.trim().isEmpty()) values.add(lower(value.trim()));
        }
        return values.isEmpty() ? null : values;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static String lower(String value) {
        return value == null || value.trim().isEmpty() ? null : value.trim().toLowerCase(Locale.ROOT);
    }

    private static String lc(String value) {
        return value.toLowerCase(Locale.ROOT);
    }

    private static int intParam(BackendServer.Call call, String key, int fallback) {
        String value = call.param(key);
        return value == null ? fallback : Integer.parseInt(value);
    }

    private static String now() {
        return Instant.now().toString().replaceFirst("(\\.\\d{3})\\d*Z$", "$1Z").replaceFirst(":(\\d{2})Z$", ":$1.000Z");
    }
}
