// Part of the backend stand-in (see BackendServer): what a tutor does on his batches: the tabs a
// batch page shows and their order, and the weekly timetable by day. The batches and classes are
// HomeListsApi's: this class reads and writes its store, locked on that object.
package co.valmera.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Serves a tutor's batch routes: register() binds each path to a handler, and every handler that
 * reads or writes batches, classes or users holds the lists monitor for its whole run, so its
 * checks and its writes see one state. Batches are found by code without regard to case, and
 * ownBatch checks the caller owns them, handing back an error through a one-slot reply array.
 * Contacts and parents become users in server.users, each given the next number above the largest
 * numeric id. A batch's tabs are made from the defaults on first read and replaced whole on
 * update. Timings are rows in lists.classes() keyed by batch code, weekday and start time.
 */
final class TutorBatchesApi {

    /**
     * 24-hour HH:mm from 00:00 to 23:59 with two digits each. Because every accepted time has this
     * fixed shape, comparing two of them as strings orders them as times, which addTimings,
     * overlaps and dayClasses rely on.
     */
    private static final String TIME = "([01][0-9]|2[0-3]):[0-5][0-9]";
    /**
     * Each row is a tabType then its shown name; row i becomes tabId and order i + 1, so this
     * array's order is a new batch's page order.
     */
    private static final String[][] DEFAULT_TABS = {
            {"CONTENT", "Content"}, {"ANNOUNCEMENTS", "Announcements"}, {"STUDENTS", "Students"},
            {"LIVE", "Live classes"}, {"UPDATES", "Updates"}
    };

    private final BackendServer server;
    /**
     * Both the store of batches and classes and the lock that every handler here synchronizes on.
     */
    private final HomeListsApi lists;

    TutorBatchesApi(BackendServer server, HomeListsApi lists) {
        this.server = server;
        this.lists = lists;
    }

    void register() {
        server.route("GET", "/v1/batch/tabs", true, this::tabs);
        server.route("POST", "/v1/batch/tabs", true, this::updateTabs);
        server.route("GET", "/v1/batch/timings", true, this::timings);
        server.route("POST", "/v1/batch/timings", true, this::addTimings);
        server.route("POST", "/v1/batch/timings/delete", true, this::deleteTiming);
        server.route("POST", "/v1/tutor/batch/create", true, this::createBatch);
        server.route("POST", "/v1/batch/contacts/add", true, this::addContacts);
        server.route("POST", "/v1/student/parent", true, this::addParent);
    }

    // ---- whose batch ----

    static String id(JsonObject user) {
        // User ids are kept as strings; replies that need a number (person, batchModel) parse
        // them.
        return user.get("id").getAsString();
    }

    static boolean isTutor(JsonObject user) {
        return "TUTOR".equals(user.get("type").getAsString());
    }

    /**
     * A linear scan comparing codes without case, so "b3" finds B3; a null code gives null, which
     * ownBatch reports as 404.
     */
    JsonObject batchByCode(String code) {
        if (code == null) return null;
        for (JsonElement element : lists.batches()) {
            if (element.getAsJsonObject().get("code").getAsString().equalsIgnoreCase(code)) return element.getAsJsonObject();
        }
        return null;
    }

    /** The batch the call names by "batchCode" if the caller is its tutor, else null with reply[0] the error. */
    JsonObject ownBatch(BackendServer.Call call, BackendServer.Reply[] reply) {
        return ownBatch(call, reply, call.param("batchCode"));
    }

    /**
     * The missing-batch check comes first, so an unknown code answers 404 rather than 403.
     * Ownership compares the batch's tutor string with the caller's id string.
     */
    JsonObject ownBatch(BackendServer.Call call, BackendServer.Reply[] reply, String code) {
        JsonObject batch = batchByCode(code);
        if (batch == null) {
            reply[0] = BackendServer.error(404, "No such batch");
            return null;
        }
        if (!batch.get("tutor").getAsString().equals(id(call.user))) {
            reply[0] = BackendServer.error(403, "Only the batch's tutor can do this");
            return null;
        }
        return batch;
    }

    /** The batch's number: its place in the store, from 1. */
    int batchId(JsonObject batch) {
        JsonArray batches = lists.batches();
        for (int i = 0; i < batches.size(); i++) {
            if (batches.get(i).getAsJsonObject() == batch) return i + 1;
        }
        return -1;
    }

    /**
     * The reply shape for a batch: ownerId is the tutor id parsed to an int, subject appears only
     * when the batch has one, and studentCount is the number of entries in its students list.
     */
    JsonObject batchModel(JsonObject batch) {
        JsonObject model = new JsonObject();
        model.addProperty("batchId", batchId(batch));
        model.addProperty("batchCode", batch.get("code").getAsString());
        model.addProperty("batchName", batch.get("name").getAsString());
        if (batch.has("subject")) model.addProperty("subject", batch.get("subject").getAsString());
        model.addProperty("ownerId", Integer.parseInt(batch.get("tutor").getAsString()));
        model.addProperty("studentCount", BackendServer.array(batch.get("students")).size());
        return model;
    }

    /**
     * Ids are compared as strings, so "07" and "7" do not match.
     */
    private static boolean has(JsonElement list, String id) {
        for (JsonElement item : BackendServer.array(list)) {
            if (item.getAsString().equals(id)) return true;
        }
        return false;
    }

    // ---- a new batch ----

    /**
     * A tutor's new batch, "name" unique among his batches. A copy names the batch it copies
     * ("sourceBatchCode", his own) and takes "studentIds" from its students.
     */
    private BackendServer.Reply createBatch(BackendServer.Call call) {
        if (!isTutor(call.user)) return BackendServer.error(403, "Only a tutor can create a batch");
        // A missing name counts as empty, and the length check runs after trimming, so "  ab " is
        // refused.
        String name = call.param("name") == null ? "" : call.param("name").trim();
        if (name.length() < 3) return BackendServer.error(400, "The batch name should have at least 3 characters");
        synchronized (lists) {
            // The name must be unique only among the caller's own batches, ignoring case; another
            // tutor may use the same name.
            for (JsonElement element : lists.batches()) {
                JsonObject other = element.getAsJsonObject();
                if (other.get("tutor").getAsString().equals(id(call.user)) && other.get("name").getAsString().equalsIgnoreCase(name)) {
                    return BackendServer.error(400, "You already have a batch named " + name);
                }
            }
            JsonArray students = new JsonArray();
            String source = call.param("sourceBatchCode");
            JsonArray studentIds = BackendServer.array(call.body.get("studentIds"));
            if (source != null) {
                BackendServer.Reply[] reply = new BackendServer.Reply[1];
                // Going through ownBatch means the copied batch must exist and be the caller's,
                // with the same 404 and 403 answers as elsewhere.
                JsonObject copied = ownBatch(call, reply, source);
                if (copied == null) return reply[0];
                // Every listed student must be in the copied batch; one outsider fails the whole
                // request before anything is stored. A student listed twice is added once.
                for (JsonElement student : studentIds) {
                    if (!has(copied.get("students"), student.getAsString())) {
                        return BackendServer.error(400, "Student " + student.getAsString() + " is not in " + copied.get("name").getAsString());
                    }
                    if (!has(students, student.getAsString())) students.add(student.getAsString());
                }
            } else if (studentIds.size() > 0) {
                return BackendServer.error(400, "Students are taken only from a batch being copied");
            }
            String code;
            // Codes start at the batch count plus one and step up until unused: with 4 batches
            // where B5 already exists, B5 is skipped and B6 is taken.
            int number = lists.batches().size() + 1;
            do {
                code = "B" + number++;
            } while (batchByCode(code) != null);
            JsonObject batch = new JsonObject();
            batch.addProperty("code", code);
            batch.addProperty("name", name);
            String subject = call.param("subject");
            if (subject != null && !subject.trim().isEmpty()) batch.addProperty("subject", subject.trim());
            batch.addProperty("tutor", id(call.user));
            batch.add("students", students);
            batch.add("requested", new JsonArray());
            // Added only after every check passes, all under the lock, so the chosen code stays
            // unused until it is stored.
            lists.batches().add(batch);
            return BackendServer.data(batchModel(batch));
        }
    }

    // ---- people added by name and number ----

    /** A 10-digit mobile from what was typed (spaces, dashes, a +91 or 0 in front), or null. */
    static String mobile(String typed) {
        if (typed == null) return null;
        String digits = typed.replaceAll("[\\s-]", "");
        if (digits.startsWith("+91")) digits = digits.substring(3);
        else if (digits.startsWith("0") && digits.length() == 11) digits = digits.substring(1);
        return digits.matches("[6-9][0-9]{9}") ? digits : null;
    }

    /**
     * Expects a mobile already normalized by mobile(); users with no mobile are skipped, and the
     * first match in the map's iteration order is returned.
     */
    private JsonObject userByMobile(String mobile) {
        for (JsonObject user : server.users.values()) {
            if (user.has("mobile") && mobile.equals(user.get("mobile").getAsString())) return user;
        }
        return null;
    }

    /**
     * One more than the largest numeric id: with ids "1", "5" and "admin" this gives "6", and with
     * no numeric ids "1".
     */
    private String newUserId() {
        int max = 0;
        for (String id : server.users.keySet()) {
            try {
                max = Math.max(max, Integer.parseInt(id));
            } catch (NumberFormatException ignored) {
                // ids that are not numbers take no part
            }
        }
        return String.valueOf(max + 1);
    }

    /**
     * The reply view of a user; the id is parsed to an int and the user must have a mobile.
     */
    private static JsonObject person(JsonObject user) {
        JsonObject view = new JsonObject();
        view.addProperty("id", Integer.parseInt(user.get("id").getAsString()));
        view.addProperty("name", user.get("name").getAsString());
        view.addProperty("mobile", user.get("mobile").getAsString());
        return view;
    }

    /**
     * Echoes the contact as sent (the mobile not normalized), with blanks for fields it lacks,
     * plus the reason.
     */
    private static JsonObject refused(JsonObject contact, String why) {
        JsonObject error = new JsonObject();
        error.addProperty("name", contact.has("name") ? contact.get("name").getAsString() : "");
        error.addProperty("mobile", contact.has("mobile") ? contact.get("mobile").getAsString() : "");
        error.addProperty("email", contact.has("email") ? contact.get("email").getAsString() : "");
        error.addProperty("error", why);
        return error;
    }

    /** The user with this mobile, made (of the type, with the name) if there is none yet. */
    private JsonObject userFor(String mobile, String name, String type) {
        JsonObject user = userByMobile(mobile);
        if (user != null) return user;
        user = new JsonObject();
        user.addProperty("id", newUserId());
        user.addProperty("type", type);
        user.addProperty("name", name);
        user.addProperty("mobile", mobile);
        server.users.put(user.get("id").getAsString(), user);
        return user;
    }

    /**
     * "role" STUDENT (into the batch's students) or FACULTY (of the batch or of "courseId"'s
     * batch), ENQUIRY_CARETAKER or PAYMENT_CARETAKER (the tutor's own). Each of "contacts" needs a
     * name of 3 or more letters and a mobile; a number already taken the same way, or another
     * role's, is refused. Those refused come back in "errors", the others are added.
     */
    private BackendServer.Reply addContacts(BackendServer.Call call) {
        if (!isTutor(call.user)) return BackendServer.error(403, "Only a tutor can add people");
        // No role means STUDENT. An empty contacts list is refused before the lock is taken.
        String role = call.param("role") == null ? "STUDENT" : call.param("role");
        JsonArray contacts = BackendServer.array(call.body.get("contacts"));
        if (contacts.size() == 0) return BackendServer.error(400, "Please pick someone to add");
        synchronized (lists) {
            JsonObject batch = null;
            String listName;
            String userType;
            // Each role picks the list it fills and the account type any existing or new user must
            // have; faculty and both caretaker roles take TUTOR accounts.
            switch (role) {
                case "STUDENT": listName = "students"; userType = "STUDENT"; break;
                case "FACULTY": listName = "faculty"; userType = "TUTOR"; break;
                case "ENQUIRY_CARETAKER": listName = "enquiryCaretakers"; userType = "TUTOR"; break;
                case "PAYMENT_CARETAKER": listName = "paymentCaretakers"; userType = "TUTOR"; break;
                default: return BackendServer.error(400, "Unknown role: " + role);
            }
            // Caretaker lists live on the tutor's own user object; student and faculty lists live
            // on the batch.
            JsonObject owner = call.user;
            if (role.equals("STUDENT") || role.equals("FACULTY")) {
                String courseId = call.param("courseId");
                BackendServer.Reply[] reply = new BackendServer.Reply[1];
                // With a courseId, the last batch in the store carrying that courseId is used, and
                // the caller must be its tutor; otherwise the batch comes from batchCode.
                if (courseId != null) {
                    for (JsonElement element : lists.batches()) {
                        JsonObject candidate = element.getAsJsonObject();
                        if (candidate.has("courseId") && candidate.get("courseId").getAsString().equals(courseId)) batch = candidate;
                    }
                    if (batch == null) return BackendServer.error(404, "No such course");
                    if (!batch.get("tutor").getAsString().equals(id(call.user))) return BackendServer.error(403, "Only the course's tutor can do this");
                } else {
                    batch = ownBatch(call, reply);
                    if (batch == null) return reply[0];
                }
                owner = batch;
            }
            JsonArray list = BackendServer.array(owner.get(listName));
            JsonArray added = new JsonArray();
            JsonArray addedNameIds = new JsonArray();
            JsonArray errors = new JsonArray();
            // Each contact is judged alone, in the order name, mobile, account type, already
            // listed; a refusal skips only that contact. A mobile sent twice is added the first
            // time, then found in the list and refused the second.
            for (JsonElement element : contacts) {
                JsonObject contact = element.getAsJsonObject();
                String name = contact.has("name") ? contact.get("name").getAsString().trim() : "";
                String mobile = mobile(contact.has("mobile") ? contact.get("mobile").getAsString() : null);
                if (name.length() < 3) {
                    errors.add(refused(contact, "The name should have at least 3 letters"));
                    continue;
                }
                if (mobile == null) {
                    errors.add(refused(contact, "Not a valid mobile number"));
                    continue;
                }
                JsonObject existing = userByMobile(mobile);
                if (existing != null && !existing.get("type").getAsString().equals(userType)) {
                    errors.add(refused(contact, "This number belongs to a " + existing.get("type").getAsString().toLowerCase() + " account"));
                    continue;
                }
                if (existing != null && has(list, existing.get("id").getAsString())) {
                    errors.add(refused(contact, role.equals("STUDENT") ? "Already in the batch" : "Already added"));
                    continue;
                }
                // A known user of the right type not yet in the list is reused; otherwise a new
                // user is made with this name and type.
                JsonObject user = userFor(mobile, name, userType);
                list.add(user.get("id").getAsString());
                if (role.equals("STUDENT")) {
                    // A student added directly is taken off the batch's requested list. The loop
                    // runs backward so each removal does not shift entries still to be checked.
                    JsonArray requested = BackendServer.array(owner.get("requested"));
                    for (int i = requested.size() - 1; i >= 0; i--) {
                        if (requested.get(i).getAsString().equals(user.get("id").getAsString())) requested.remove(i);
                    }
                }
                added.add(person(user));
                JsonObject nameId = new JsonObject();
                nameId.addProperty("id", Integer.parseInt(user.get("id").getAsString()));
                nameId.addProperty("name", user.get("name").getAsString());
                addedNameIds.add(nameId);
            }
            // Storing the list back under listName keeps the additions even where array() handed
            // back an array not already held by owner.
            owner.add(listName, list);
            JsonObject data = new JsonObject();
            data.add("added", added);
            data.add("addedNameIds", addedNameIds);
            // added and addedNameIds are always in the reply, possibly empty; the errors model
            // appears only when at least one contact was refused, its header counting them, as "2
            // contacts could not be added…".
            if (errors.size() > 0) {
                JsonObject model = new JsonObject();
                model.add("errorList", errors);
                JsonObject header = new JsonObject();
                header.addProperty("text1", errors.size() + " contacts could not be added. Contact support if you need help.");
                header.addProperty("text2", "Contact support");
                model.add("header", header);
                JsonObject footer = new JsonObject();
                footer.addProperty("description", "Fix the names and numbers above, then update.");
                JsonObject cta = new JsonObject();
                cta.addProperty("text", "UPDATE");
                cta.addProperty("color", "#1E5AA8");
                cta.addProperty("type", "UPDATE");
                footer.add("cta1", cta);
                model.add("footer", footer);
                data.add("errors", model);
            }
            return BackendServer.data(data);
        }
    }

    /** A parent for a student of one of the tutor's batches: "studentId", "name", "mobile". */
    private BackendServer.Reply addParent(BackendServer.Call call) {
        if (!isTutor(call.user)) return BackendServer.error(403, "Only a tutor can add a parent");
        String studentId = call.param("studentId");
        String name = call.param("name") == null ? "" : call.param("name").trim();
        String mobile = mobile(call.param("mobile"));
        synchronized (lists) {
            // The student must be in some batch the caller tutors; a null studentId matches none.
            // This is checked before name and mobile, so a stranger's student gets 404 whatever
            // else is sent.
            boolean his = false;
            for (JsonElement element : lists.batches()) {
                JsonObject batch = element.getAsJsonObject();
                if (batch.get("tutor").getAsString().equals(id(call.user)) && studentId != null && has(batch.get("students"), studentId)) his = true;
            }
            if (!his) return BackendServer.error(404, "No such student in your batches");
            if (name.length() < 3) return BackendServer.error(400, "The name should have at least 3 letters");
            if (mobile == null) return BackendServer.error(400, "Not a valid mobile number");
            JsonObject existing = userByMobile(mobile);
            // The number must be free or already a PARENT account; an existing parent keeps its
            // stored name.
            if (existing != null && !"PARENT".equals(existing.get("type").getAsString())) {
                return BackendServer.error(400, "This number belongs to a " + existing.get("type").getAsString().toLowerCase() + " account");
            }
            JsonObject parent = userFor(mobile, name, "PARENT");
            // The children list has no duplicates and may already hold students of other tutors'
            // batches, since one parent account is shared.
            JsonArray children = BackendServer.array(parent.get("children"));
            if (!has(children, studentId)) children.add(studentId);
            parent.add("children", children);
            return BackendServer.data(person(parent));
        }
    }

    // ---- tabs ----

    /** The batch's tabs, made from the defaults the first time they are asked for. */
    private JsonArray tabsOf(JsonObject batch) {
        // The tabs are stored on first read so later reads and updates see the same ids.
        if (!batch.has("tabs")) {
            JsonArray tabs = new JsonArray();
            // The id base comes from the batch count at the moment of that first read: with 3
            // batches, base is 40 and the ids run 401 to 405, with tabIds and orders 1 to 5, all
            // on.
            int base = 10 * (lists.batches().size() + 1);
            for (int i = 0; i < DEFAULT_TABS.length; i++) {
                JsonObject tab = new JsonObject();
                tab.addProperty("id", base * 10 + i + 1);
                tab.addProperty("tabId", i + 1);
                tab.addProperty("tabType", DEFAULT_TABS[i][0]);
                tab.addProperty("name", DEFAULT_TABS[i][1]);
                tab.addProperty("order", i + 1);
                tab.addProperty("isActive", 1);
                tabs.add(tab);
            }
            batch.add("tabs", tabs);
        }
        return batch.getAsJsonArray("tabs");
    }

    /**
     * Sorts a copy by order and leaves the stored array's order as it was; List.sort is stable, so
     * tabs with equal orders keep their stored sequence.
     */
    private static BackendServer.Reply tabsReply(JsonArray tabs) {
        List<JsonObject> sorted = new ArrayList<>();
        for (JsonElement tab : tabs) sorted.add(tab.getAsJsonObject());
        sorted.sort(Comparator.comparingInt(tab -> tab.get("order").getAsInt()));
        JsonArray list = new JsonArray();
        sorted.forEach(list::add);
        JsonObject data = new JsonObject();
        data.add("tabs", list);
        return BackendServer.data(data);
    }

    /**
     * Only the batch's tutor may read its tabs, and the first read creates them.
     */
    private BackendServer.Reply tabs(BackendServer.Call call) {
        synchronized (lists) {
            BackendServer.Reply[] reply = new BackendServer.Reply[1];
            JsonObject batch = ownBatch(call, reply);
            if (batch == null) return reply[0];
            return tabsReply(tabsOf(batch));
        }
    }

    /**
     * "tabsColl": the tabs whose place or switch changed, each "id", "order" (from 1) and
     * "isActive". Orders must stay distinct and within the tab count, and a page keeps one tab on.
     */
    private BackendServer.Reply updateTabs(BackendServer.Call call) {
        synchronized (lists) {
            BackendServer.Reply[] reply = new BackendServer.Reply[1];
            JsonObject batch = ownBatch(call, reply);
            if (batch == null) return reply[0];
            JsonArray changes = BackendServer.array(call.body.get("tabsColl"));
            if (changes.size() == 0) return BackendServer.error(400, "Nothing to save");
            JsonArray tabs = tabsOf(batch);
            // Changes go onto a deep copy, so a change refused part way leaves the stored tabs as
            // they were; the copy replaces them only after every check passes.
            JsonArray updated = tabs.deepCopy();
            for (JsonElement element : changes) {
                JsonObject change = element.getAsJsonObject();
                JsonObject tab = null;
                for (JsonElement candidate : updated) {
                    // Tabs are matched by numeric id; a change naming an id not among this batch's
                    // tabs fails the whole request.
                    if (candidate.getAsJsonObject().get("id").getAsInt() == change.get("id").getAsInt()) tab = candidate.getAsJsonObject();
                }
                if (tab == null) return BackendServer.error(404, "No such tab: " + change.get("id"));
                int order = change.get("order").getAsInt();
                // Orders run from 1 to the tab count: with 5 tabs, 1 to 5. Any nonzero isActive is
                // stored as 1.
                if (order < 1 || order > tabs.size()) return BackendServer.error(400, "Tab order out of range: " + order);
                tab.addProperty("order", order);
                tab.addProperty("isActive", change.get("isActive").getAsInt() != 0 ? 1 : 0);
            }
            // Tabs not named in the changes keep their old order, and seen is indexed 1 to n, so
            // the n orders must end up as n distinct places. Moving CONTENT from 1 to 3 alone
            // fails against STUDENTS at 3; both tabs must be sent to swap them.
            boolean[] seen = new boolean[tabs.size() + 1];
            int active = 0;
            for (JsonElement tab : updated) {
                int order = tab.getAsJsonObject().get("order").getAsInt();
                if (seen[order]) return BackendServer.error(400, "Two tabs cannot take place " + order);
                seen[order] = true;
                active += tab.getAsJsonObject().get("isActive").getAsInt();
            }
            if (active == 0) return BackendServer.error(400, "Keep at least one tab on");
            batch.add("tabs", updated);
            return tabsReply(updated);
        }
    }

    // ---- timings ----

    private static int intParam(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Classes of the batch (code compared without case) on one weekday, sorted by start time as
     * strings, which HH:mm makes time order. Deep copies keep replies from reaching into the
     * store.
     */
    private JsonArray dayClasses(String batchCode, int weekday) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : lists.classes()) {
            JsonObject lesson = element.getAsJsonObject();
            if (lesson.get("batchCode").getAsString().equalsIgnoreCase(batchCode) && lesson.get("weekday").getAsInt() == weekday) {
                list.add(lesson);
            }
        }
        list.sort(Comparator.comparing(lesson -> lesson.get("startTime").getAsString()));
        JsonArray data = new JsonArray();
        list.forEach(lesson -> data.add(lesson.deepCopy()));
        return data;
    }

    /** The batch's classes on one weekday; its tutor and its students see them. */
    private BackendServer.Reply timings(BackendServer.Call call) {
        synchronized (lists) {
            JsonObject batch = batchByCode(call.param("batchCode"));
            if (batch == null) return BackendServer.error(404, "No such batch");
            // The caller must be the tutor or a listed student; this is checked before the
            // weekday, so an outsider gets 403 whatever day is asked.
            boolean member = batch.get("tutor").getAsString().equals(id(call.user));
            for (JsonElement student : BackendServer.array(batch.get("students"))) {
                if (student.getAsString().equals(id(call.user))) member = true;
            }
            if (!member) return BackendServer.error(403, "Only the batch's tutor and students see its timings");
            int weekday = intParam(call.param("weekday"));
            if (weekday < 1 || weekday > 7) return BackendServer.error(400, "Please pick a day");
            return BackendServer.data(dayClasses(batch.get("code").getAsString(), weekday));
        }
    }

    /**
     * Intervals are half-open: 10:00–11:00 and 11:00–12:00 do not clash, while 10:30–11:30 clashes
     * with 10:00–11:00.
     */
    private static boolean overlaps(JsonObject lesson, String start, String end) {
        return lesson.get("startTime").getAsString().compareTo(end) < 0 && start.compareTo(lesson.get("endTime").getAsString()) < 0;
    }

    /** The same class on each of "weekdays"; none is saved if it clashes with a class of the batch on any of them. */
    private BackendServer.Reply addTimings(BackendServer.Call call) {
        synchronized (lists) {
            BackendServer.Reply[] reply = new BackendServer.Reply[1];
            JsonObject batch = ownBatch(call, reply);
            if (batch == null) return reply[0];
            JsonArray weekdays = BackendServer.array(call.body.get("weekdays"));
            if (weekdays.size() == 0) return BackendServer.error(400, "Please pick a day");
            String start = call.param("startTime");
            String end = call.param("endTime");
            // Both times must match TIME before they are compared as strings; a start equal to the
            // end is refused too.
            if (start == null || end == null || !start.matches(TIME) || !end.matches(TIME)) {
                return BackendServer.error(400, "Please enter times as HH:mm");
            }
            if (start.compareTo(end) >= 0) return BackendServer.error(400, "The class must end after it starts");
            String code = batch.get("code").getAsString();
            List<Integer> days = new ArrayList<>();
            // Every weekday is range-checked and tested for clashes before any class is stored, so
            // the request saves all days or none. A day listed twice is kept once, in the order it
            // first appears.
            for (JsonElement day : weekdays) {
                int weekday = day.getAsInt();
                if (weekday < 1 || weekday > 7) return BackendServer.error(400, "Please pick a day");
                for (JsonElement lesson : dayClasses(code, weekday)) {
                    if (overlaps(lesson.getAsJsonObject(), start, end)) {
                        return BackendServer.error(409, "The batch already has a class at that time");
                    }
                }
                if (!days.contains(weekday)) days.add(weekday);
            }
            // A missing topic is stored as an empty string.
            String topic = call.param("topic") == null ? "" : call.param("topic").trim();
            JsonArray added = new JsonArray();
            for (int weekday : days) {
                JsonObject lesson = new JsonObject();
                lesson.addProperty("batchCode", code);
                lesson.addProperty("weekday", weekday);
                lesson.addProperty("startTime", start);
                lesson.addProperty("endTime", end);
                lesson.addProperty("topic", topic);
                lists.classes().add(lesson);
                added.add(lesson.deepCopy());
            }
            return BackendServer.data(added);
        }
    }

    /** Takes one class off; answers the day's classes left. */
    private BackendServer.Reply deleteTiming(BackendServer.Call call) {
        synchronized (lists) {
            BackendServer.Reply[] reply = new BackendServer.Reply[1];
            JsonObject batch = ownBatch(call, reply);
            if (batch == null) return reply[0];
            String code = batch.get("code").getAsString();
            int weekday = intParam(call.param("weekday"));
            String start = call.param("startTime");
            JsonArray classes = lists.classes();
            for (int i = 0; i < classes.size(); i++) {
                JsonObject lesson = classes.get(i).getAsJsonObject();
                if (lesson.get("batchCode").getAsString().equalsIgnoreCase(code) && lesson.get("weekday").getAsInt() == weekday
                        && lesson.get("startTime").getAsString().equals(start)) {
                    classes.remove(i);
                    return BackendServer.data(dayClasses(code, weekday));
                }
            }
            return BackendServer.error(404, "No such class");
        }
    }
}
