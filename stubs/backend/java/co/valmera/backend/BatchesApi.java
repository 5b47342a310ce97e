// Part of the backend stand-in (see BackendServer): a tutor's batch listing (all or archived, a
// page at a time, searched and sorted), one batch's details, and archiving a batch. The batches
// are HomeListsApi's: this class reads and writes its store, locked on that object.
package co.valmera.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class BatchesApi {

    private static final int DEFAULT_LIMIT = 20;

    private final BackendServer server;
    private final HomeListsApi lists;

    BatchesApi(BackendServer server, HomeListsApi lists) {
        this.server = server;
        this.lists = lists;
    }

    void register() {
        server.route("GET", "/v1/tutor/batches", true, this::listBatches);
        server.route("GET", "/v1/tutor/batch", true, this::batchDetails);
        server.route("POST", "/v1/batch/archive", true, this::archive);
    }

    private static boolean isTutor(JsonObject user) {
        return "TUTOR".equals(user.get("type").getAsString());
    }

    private static boolean isArchived(JsonObject batch) {
        return batch.has("archived") && batch.get("archived").getAsBoolean();
    }

    private static int intParam(BackendServer.Call call, String name, int fallback) {
        try {
            return call.param(name) == null ? fallback : Integer.parseInt(call.param(name));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The tutor's own batches, in the order they were added. */
    private List<JsonObject> batchesOf(JsonObject tutor) {
        List<JsonObject> mine = new ArrayList<>();
        for (JsonElement element : lists.batches()) {
            JsonObject batch = element.getAsJsonObject();
            if (batch.get("tutor").getAsString().equals(tutor.get("id").getAsString())) mine.add(batch);
        }
        return mine;
    }

    private JsonObject batchByCode(String code) {
        if (code == null) return null;
        for (JsonElement element : lists.batches()) {
            if (element.getAsJsonObject().get("code").getAsString().equalsIgnoreCase(code)) return element.getAsJsonObject();
        }
        return null;
    }

    private JsonObject batchView(JsonObject batch) {
        JsonObject view = new JsonObject();
        view.addProperty("batchCode", batch.get("code").getAsString());
        view.addProperty("batchName", batch.get("name").getAsString());
        view.addProperty("subject", batch.has("subject") ? batch.get("subject").getAsString() : null);
        JsonObject tutor = server.users.get(batch.get("tutor").getAsString());
        view.addProperty("tutorName", tutor == null ? "" : tutor.get("name").getAsString());
        view.addProperty("studentCount", BackendServer.array(batch.get("students")).size());
        view.addProperty("isArchived", isArchived(batch));
        // The batch's number (its place in the store, from 1) and its tutor's, as TutorBatchesApi gives them.
        for (int i = 0; i < lists.batches().size(); i++) {
            if (lists.batches().get(i) == batch) view.addProperty("batchId", i + 1);
        }
        view.addProperty("ownerId", Integer.parseInt(batch.get("tutor").getAsString()));
        return view;
    }

    /**
     * One page (page from 1, limit rows) of the tutor's archived ("archived"=true) or other
     * batches whose name or subject holds the search; sortBy "batchName" is by name,
     * "createdAt" the latest first, else the order they were added. The counts are of the
     * batches of each kind the search matches.
     */
    private BackendServer.Reply listBatches(BackendServer.Call call) {
        if (!isTutor(call.user)) return BackendServer.error(403, "Only a tutor can list his batches");
        boolean archived = Boolean.parseBoolean(call.param("archived"));
        String search = call.param("search") == null ? "" : call.param("search").trim().toLowerCase(Locale.ROOT);
        String sortBy = call.param("sortBy") == null ? "" : call.param("sortBy");
        int page = Math.max(1, intParam(call, "page", 1));
        int limit = intParam(call, "limit", DEFAULT_LIMIT);
        if (limit < 1) limit = DEFAULT_LIMIT;
        List<JsonObject> matching = new ArrayList<>();
        int archivedCount = 0;
        int activeCount = 0;
        synchronized (lists) {
            for (JsonObject batch : batchesOf(call.user)) {
                String name = batch.get("name").getAsString().toLowerCase(Locale.ROOT);
                String subject = batch.has("subject") ? batch.get("subject").getAsString().toLowerCase(Locale.ROOT) : "";
                if (!search.isEmpty() && !name.contains(search) && !subject.contains(search)) continue;
                if (isArchived(batch)) archivedCount++; else activeCount++;
                if (isArchived(batch) == archived) matching.add(batchView(batch));
            }
        }
        if ("batchName".equals(sortBy)) {
            matching.sort(Comparator.comparing(batch -> batch.get("batchName").getAsString().toLowerCase(Locale.ROOT)));
        } else if ("createdAt".equals(sortBy)) {
            Collections.reverse(matching);
        }
        JsonArray batchList = new JsonArray();
        for (int i = (page - 1) * limit; i < Math.min(matching.size(), page * limit); i++) batchList.add(matching.get(i));
        JsonObject data = new JsonObject();
        data.add("batchList", batchList);
        data.addProperty("totalBatchesCount", activeCount);
        data.addProperty("archivedBatchesCount", archivedCount);
        return BackendServer.data(data);
    }

    /** One of the tutor's batches, by batchCode. */
    private BackendServer.Reply batchDetails(BackendServer.Call call) {
        synchronized (lists) {
            JsonObject batch = batchByCode(call.param("batchCode"));
            if (batch == null) return BackendServer.error(404, "No such batch");
            if (!batch.get("tutor").getAsString().equals(call.user.get("id").getAsString())) {
                return BackendServer.error(403, "Only the batch's tutor can see it here");
            }
            return BackendServer.data(batchView(batch));
        }
    }

    /** The batch's tutor archives it ("archived" true) or brings it back (false). */
    private BackendServer.Reply archive(BackendServer.Call call) {
        synchronized (lists) {
            JsonObject batch = batchByCode(call.param("batchCode"));
            if (batch == null) return BackendServer.error(404, "No such batch");
            if (!batch.get("tutor").getAsString().equals(call.user.get("id").getAsString())) {
                return BackendServer.error(403, "Only the batch's tutor can archive it");
            }
            batch.addProperty("archived", call.param("archived") == null || Boolean.parseBoolean(call.param("archived")));
            return BackendServer.data(batchView(batch));
        }
    }
}
