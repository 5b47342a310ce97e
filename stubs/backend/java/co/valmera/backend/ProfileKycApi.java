// Part of the backend stand-in (see BackendServer): a student's parents, the onboarding (KYC)
// survey, study-material folders with their tags, and the org's small web pages.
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
import java.util.regex.Pattern;

final class ProfileKycApi {

    private static final Pattern MOBILE = Pattern.compile("[1-9][0-9]{9}");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private final BackendServer server;
    private final JsonObject seed;
    private final List<JsonObject> tags = new ArrayList<>();
    private final List<JsonObject> folders = new ArrayList<>();
    /** Each student's answers: user id, then survey id to its answers. */
    private final Map<String, Map<String, JsonObject>> answers = new ConcurrentHashMap<>();

    ProfileKycApi(BackendServer server) {
        this.server = server;
        try (InputStream in = ProfileKycApi.class.getResourceAsStream("/backend-seed-profilekyc.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (JsonElement tag : seed.getAsJsonArray("tags")) tags.add(tag.getAsJsonObject().deepCopy());
        for (JsonElement folder : seed.getAsJsonArray("folders")) folders.add(folder.getAsJsonObject().deepCopy());
    }

    void register() {
        server.route("POST", "/v1/profile/parents", true, this::addParent);
        server.route("PUT", "/v1/profile/parents", true, this::updateParent);
        server.route("GET", "/v1/kyc/survey", true, this::survey);
        server.route("POST", "/v1/kyc/survey/submit", true, this::submitSurvey);
        server.route("GET", "/v1/surveys/active", true, this::activeSurvey);
        server.route("GET", "/v1/study-material/tags", true, call -> BackendServer.data(tagList()));
        server.route("GET", "/v1/study-material/folders", true, this::folderList);
        server.route("POST", "/v1/study-material/folders", true, this::createFolder);
        server.route("PUT", "/v1/study-material/folders", true, this::editFolder);
        server.route("GET", "/web/page", false, this::page);
    }

    // ---- parents ----

    /** A student's parents as the profile shows them: those users whose children hold the student. */
    static JsonArray parentsOf(BackendServer server, JsonObject student) {
        JsonArray parents = new JsonArray();
        synchronized (server.users) {
            for (JsonObject other : server.users.values()) {
                if (BackendServer.array(other.get("children")).contains(student.get("id"))) {
                    parents.add(StartApi.publicUser(other));
                }
            }
        }
        return parents;
    }

    private static String type(JsonObject user) {
        return user.get("type").getAsString();
    }

    /** The student a call may change the parents of: the signed-in student, or any student for a tutor. */
    private JsonObject studentFor(BackendServer.Call call, String studentId) {
        if ("STUDENT".equals(type(call.user))) return call.user;
        if (!"TUTOR".equals(type(call.user)) || studentId == null) return null;
        JsonObject student = server.users.get(studentId);
        return student != null && "STUDENT".equals(type(student)) ? student : null;
    }

    /** The name, mobile and email checked as the org asks; the error's text, or null when they are fine. */
    private String checkDetails(String name, String mobile, String email, JsonObject except) {
        if (name == null || name.trim().length() < 3) return "Name should be at least 3 characters";
        int saveType = server.org.getAsJsonObject("details").has("saveUserInfoType")
                ? server.org.getAsJsonObject("details").get("saveUserInfoType").getAsInt() : 1;
        boolean mobileNeeded = saveType == 1 || saveType == 3;
        boolean emailNeeded = saveType == 2 || saveType == 3;
        if (mobileNeeded && (mobile == null || mobile.isEmpty())) return "Mobile number can't be empty";
        if (emailNeeded && (email == null || email.isEmpty())) return "Email can't be empty";
        if (mobile != null && !mobile.isEmpty() && !MOBILE.matcher(mobile).matches()) return "Please enter a valid mobile number";
        if (email != null && !email.isEmpty() && !EMAIL.matcher(email).matches()) return "Please enter a valid email";
        JsonObject sameMobile = mobile == null || mobile.isEmpty() ? null : server.findUser("mobile", mobile);
        if (sameMobile != null && sameMobile != except && !"PARENT".equals(type(sameMobile))) {
            return "This number belongs to another user";
        }
        return null;
    }

    /** Links a parent to a student: an existing parent with that number, else a new parent user. */
    private BackendServer.Reply addParent(BackendServer.Call call) {
        JsonObject student = studentFor(call, call.param("studentId"));
        if (student == null) return BackendServer.error(403, "You can't add a parent to this student");
        String name = call.param("name");
        String mobile = call.param("mobile");
        String email = call.param("email");
        String problem = checkDetails(name, mobile, email, null);
        if (problem != null) return BackendServer.error(400, problem);
        synchronized (server.users) {
            boolean hasMobile = mobile != null && !mobile.isEmpty();
            JsonObject parent = hasMobile ? server.findUser("mobile", mobile) : server.findUser("email", email);
            if (parent == null) {
                // a parent saved by email alone keeps an empty number
                parent = server.addUser("PARENT", name.trim(), hasMobile ? mobile : "", email);
            }
            JsonArray children = BackendServer.array(parent.get("children"));
            if (children.contains(student.get("id"))) return BackendServer.error(409, "This parent is already added");
            children.add(student.get("id"));
            parent.add("children", children);
            JsonObject body = BackendServer.message("Parent added");
            body.add("data", StartApi.publicUser(parent));
            return BackendServer.ok(body);
        }
    }

    /** Changes a parent's details; only the parent's child or a tutor may. */
    private BackendServer.Reply updateParent(BackendServer.Call call) {
        String parentId = call.param("parentId");
        JsonObject parent = parentId == null ? null : server.users.get(parentId);
        if (parent == null || !"PARENT".equals(type(parent))) return BackendServer.error(404, "No such parent");
        boolean own = BackendServer.array(parent.get("children")).contains(call.user.get("id"));
        if (!own && !"TUTOR".equals(type(call.user))) return BackendServer.error(403, "You can't change this parent");
        String name = call.param("name");
        String mobile = call.param("mobile");
        String email = call.param("email");
        String problem = checkDetails(name, mobile, email, parent);
        if (problem != null) return BackendServer.error(400, problem);
        JsonObject sameMobile = mobile == null || mobile.isEmpty() ? null : server.findUser("mobile", mobile);
        if (sameMobile != null && sameMobile != parent) return BackendServer.error(409, "This number belongs to another user");
        synchronized (server.users) {
            parent.addProperty("name", name.trim());
            if (mobile != null) parent.addProperty("mobile", mobile);
            if (email != null) parent.addProperty("email", email);
        }
        JsonObject body = BackendServer.message("Parent details saved");
        body.add("data", StartApi.publicUser(parent));
        return BackendServer.ok(body);
    }

    // ---- KYC survey ----

    private JsonObject surveyById(String id) {
        for (JsonElement survey : seed.getAsJsonArray("surveys")) {
            if (survey.getAsJsonObject().get("id").getAsString().equals(id)) return survey.getAsJsonObject();
        }
        return null;
    }

    /** The survey with the student's earlier answers marked selected. */
    private BackendServer.Reply survey(BackendServer.Call call) {
        JsonObject survey = surveyById(call.param("surveyId"));
        if (survey == null) return BackendServer.error(404, "This survey is no longer available");
        JsonObject given = answers.getOrDefault(call.user.get("id").getAsString(), Map.of()).get(survey.get("id").getAsString());
        JsonObject shown = survey.deepCopy();
        for (JsonElement q : shown.getAsJsonArray("questions")) {
            JsonObject question = q.getAsJsonObject();
            JsonArray picked = given == null ? new JsonArray() : BackendServer.array(given.get(question.get("id").getAsString()));
            for (JsonElement o : question.getAsJsonArray("options")) {
                o.getAsJsonObject().addProperty("isSelected", picked.contains(o.getAsJsonObject().get("id")));
            }
        }
        return BackendServer.data(shown);
    }

    /** Checks the answers against the questions (mandatory ones answered, known options, one for single choice) and keeps them. */
    private BackendServer.Reply submitSurvey(BackendServer.Call call) {
        if (!"STUDENT".equals(type(call.user))) return BackendServer.error(403, "Only a student answers this survey");
        JsonObject survey = surveyById(call.param("surveyId"));
        if (survey == null) return BackendServer.error(404, "This survey is no longer available");
        JsonObject given = call.body.has("answers") && call.body.get("answers").isJsonObject()
                ? call.body.getAsJsonObject("answers") : new JsonObject();
        JsonObject kept = new JsonObject();
        for (JsonElement q : survey.getAsJsonArray("questions")) {
            JsonObject question = q.getAsJsonObject();
            String id = question.get("id").getAsString();
            JsonArray picked = BackendServer.array(given.get(id));
            if (picked.size() == 0 && question.get("isMandatory").getAsBoolean()) {
                return BackendServer.error(400, "Please answer: " + question.get("title").getAsString());
            }
            if (question.get("type").getAsInt() == 1 && picked.size() > 1) {
                return BackendServer.error(400, "Please pick one answer for: " + question.get("title").getAsString());
            }
            List<String> known = new ArrayList<>();
            for (JsonElement o : question.getAsJsonArray("options")) known.add(o.getAsJsonObject().get("id").getAsString());
            for (JsonElement p : picked) {
                if (!known.contains(p.getAsString())) return BackendServer.error(400, "Unknown answer " + p.getAsString());
            }
            kept.add(id, picked);
        }
        answers.computeIfAbsent(call.user.get("id").getAsString(), k -> new ConcurrentHashMap<>())
                .put(survey.get("id").getAsString(), kept);
        return BackendServer.ok(BackendServer.message("Thanks for telling us about you"));
    }

    /** The first survey a student has not answered yet, as the link that opens it; none for others. */
    private BackendServer.Reply activeSurvey(BackendServer.Call call) {
        JsonObject body = BackendServer.message("OK");
        if (!"STUDENT".equals(type(call.user))) return BackendServer.ok(body);
        for (JsonElement survey : seed.getAsJsonArray("surveys")) {
            String surveyId = survey.getAsJsonObject().get("id").getAsString();
            if (answersOf(call.user.get("id").getAsString(), surveyId) != null) continue;
            JsonObject link = new JsonObject();
            link.addProperty("screen", "SCREEN_KYC_SURVEY");
            link.addProperty("paramOne", surveyId);
            body.add("deeplink", link);
            break;
        }
        return BackendServer.ok(body);
    }

    /** What a student has answered, by question id; null before the survey is sent. */
    JsonObject answersOf(String userId, String surveyId) {
        return answers.getOrDefault(userId, Map.of()).get(surveyId);
    }

    // ---- folders and tags ----

    private synchronized JsonArray tagList() {
        JsonArray list = new JsonArray();
        for (JsonObject tag : tags) list.add(tag.deepCopy());
        return list;
    }

    private JsonObject tagById(int id) {
        for (JsonObject tag : tags) if (tag.get("id").getAsInt() == id) return tag;
        return null;
    }

    /** The folder's tags as ids: known ones by id, new names made into tags. Null when an id is unknown. */
    private JsonArray tagIds(JsonArray given) {
        JsonArray ids = new JsonArray();
        for (JsonElement element : given) {
            JsonObject tag = element.getAsJsonObject();
            if (tag.has("id")) {
                if (tagById(tag.get("id").getAsInt()) == null) return null;
                ids.add(tag.get("id").getAsInt());
                continue;
            }
            String name = tag.has("name") ? tag.get("name").getAsString().trim() : "";
            if (name.isEmpty()) return null;
            JsonObject same = null;
            for (JsonObject known : tags) if (known.get("name").getAsString().equalsIgnoreCase(name)) same = known;
            if (same == null) {
                same = new JsonObject();
                same.addProperty("id", tags.size() + 1);
                same.addProperty("name", name);
                tags.add(same);
            }
            ids.add(same.get("id").getAsInt());
        }
        return ids;
    }

    private JsonObject shown(JsonObject folder) {
        JsonObject shown = folder.deepCopy();
        JsonArray named = new JsonArray();
        for (JsonElement id : BackendServer.array(folder.get("tags"))) named.add(tagById(id.getAsInt()).deepCopy());
        shown.add("tags", named);
        return shown;
    }

    private static Integer parent(JsonObject folder) {
        return folder.has("parentFolderId") ? folder.get("parentFolderId").getAsInt() : null;
    }

    private synchronized BackendServer.Reply folderList(BackendServer.Call call) {
        String kind = call.param("kind");
        String parentParam = call.param("parentFolderId");
        Integer parentId = parentParam == null || parentParam.isEmpty() ? null : Integer.valueOf(parentParam);
        JsonArray list = new JsonArray();
        for (JsonObject folder : folders) {
            if (kind != null && !kind.equals(folder.get("kind").getAsString())) continue;
            if (!java.util.Objects.equals(parentId, parent(folder))) continue;
            list.add(shown(folder));
        }
        return BackendServer.data(list);
    }

    private JsonObject folderById(int id) {
        for (JsonObject folder : folders) if (folder.get("id").getAsInt() == id) return folder;
        return null;
    }

    /** A name not blank, not taken by another folder of the same kind and parent. */
    private String checkName(String name, String kind, Integer parentId, JsonObject except) {
        if (name == null || name.trim().isEmpty()) return "Please enter the folder name";
        for (JsonObject folder : folders) {
            if (folder == except || !kind.equals(folder.get("kind").getAsString())) continue;
            if (!java.util.Objects.equals(parentId, parent(folder))) continue;
            if (folder.get("name").getAsString().equalsIgnoreCase(name.trim())) return "A folder with this name already exists";
        }
        return null;
    }

    private synchronized BackendServer.Reply createFolder(BackendServer.Call call) {
        if (!"TUTOR".equals(type(call.user))) return BackendServer.error(403, "Only a tutor makes folders");
        String kind = call.param("kind");
        if (!List.of("MATERIAL", "VIDEO", "BATCH_VIDEO").contains(kind)) return BackendServer.error(400, "Unknown folder kind");
        String parentParam = call.param("parentFolderId");
        Integer parentId = parentParam == null ? null : Integer.valueOf(parentParam);
        if (parentId != null && folderById(parentId) == null) return BackendServer.error(404, "No such parent folder");
        if ("BATCH_VIDEO".equals(kind) && call.param("batchResourceId") == null) {
            return BackendServer.error(400, "Please name the batch resource");
        }
        String problem = checkName(call.param("name"), kind, parentId, null);
        if (problem != null) return BackendServer.error(400, problem);
        JsonArray tagIds = tagIds(BackendServer.array(call.body.get("tags")));
        if (tagIds == null) return BackendServer.error(400, "Unknown tag");
        JsonObject folder = new JsonObject();
        folder.addProperty("id", folders.stream().mapToInt(f -> f.get("id").getAsInt()).max().orElse(0) + 1);
        folder.addProperty("kind", kind);
        folder.addProperty("name", call.param("name").trim());
        if (parentId != null) folder.addProperty("parentFolderId", parentId);
        if (call.param("batchResourceId") != null) folder.addProperty("batchResourceId", Integer.parseInt(call.param("batchResourceId")));
        folder.add("tags", tagIds);
        folders.add(folder);
        JsonObject body = BackendServer.message("Folder created");
        body.add("data", shown(folder));
        return BackendServer.ok(body);
    }

    private synchronized BackendServer.Reply editFolder(BackendServer.Call call) {
        if (!"TUTOR".equals(type(call.user))) return BackendServer.error(403, "Only a tutor edits folders");
        String id = call.param("folderId");
        JsonObject folder = id == null ? null : folderById(Integer.parseInt(id));
        if (folder == null) return BackendServer.error(404, "No such folder");
        String problem = checkName(call.param("name"), folder.get("kind").getAsString(), parent(folder), folder);
        if (problem != null) return BackendServer.error(400, problem);
        JsonArray tagIds = tagIds(BackendServer.array(call.body.get("tags")));
        if (tagIds == null) return BackendServer.error(400, "Unknown tag");
        folder.addProperty("name", call.param("name").trim());
        folder.add("tags", tagIds);
        JsonObject body = BackendServer.message("Folder saved");
        body.add("data", shown(folder));
        return BackendServer.ok(body);
    }

    // ---- web pages ----

    /** The user whose session token hashes (SHA-256, hex) to the page's hash, or null. */
    private JsonObject userByHash(String hash) {
        if (hash == null || hash.isEmpty()) return null;
        for (Map.Entry<String, String> entry : server.tokens.entrySet()) {
            if (sha256(entry.getKey()).equals(hash)) return server.users.get(entry.getValue());
        }
        return null;
    }

    static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * One of the org's pages as HTML, greeting the user its hash names; its buttons talk to the
     * app through the page's "mobile" bridge (a deep link, leaving the page).
     */
    private BackendServer.Reply page(BackendServer.Call call) {
        JsonObject pages = seed.getAsJsonObject("pages");
        String name = call.param("name");
        if (name == null || !pages.has(name)) {
            return BackendServer.html(404, "<!DOCTYPE html><html><body><h1>Page not found</h1></body></html>");
        }
        JsonObject page = pages.getAsJsonObject(name);
        JsonObject user = userByHash(call.param("hash"));
        String greeting = user == null ? "Welcome, guest" : "Welcome, " + user.get("name").getAsString();
        String title = escape(page.get("title").getAsString());
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>"
                + "<h1>" + title + "</h1>"
                + "<p id=\"greeting\">" + escape(greeting) + "</p>"
                + "<p>" + escape(page.get("body").getAsString()) + "</p>"
                + "<button onclick=\"mobile.onDeeplinkExecuted('SCREEN_NOTIFICATIONS')\">Notifications</button>"
                + "<button onclick=\"mobile.setTestState('QUIT')\">Close</button>"
                + "</body></html>";
        return BackendServer.html(200, html);
    }
}
