// Part of the backend stand-in (see BackendServer): a tutor marks a class of one of his batches
// (by batch and date) present or absent for each student, changes marks, and leaves remarks. The
// records are HomeListsApi's attendance, so students and parents see them; a record's id is its
// place in that list, counted from 1, and a remark names only that id.
package co.valmera.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class AttendanceMarkApi {

    private final BackendServer server;
    private final HomeListsApi lists;

    AttendanceMarkApi(BackendServer server, HomeListsApi lists) {
        this.server = server;
        this.lists = lists;
    }

    void register() {
        server.route("GET", "/v1/batch/attendance", true, call -> inOwnBatch(call, this::classAttendance));
        server.route("POST", "/v1/batch/attendance", true, call -> inOwnBatch(call, this::mark));
        server.route("POST", "/v1/batch/attendance/update", true, call -> inOwnBatch(call, this::update));
        server.route("POST", "/v1/batch/attendance/remark", true, this::remark);
    }

    private interface BatchHandler {
        BackendServer.Reply handle(BackendServer.Call call, JsonObject batch, String date);
    }

    /** Runs a handler on the tutor's own batch ("batchCode") and a class date ("date"), under the lists' lock. */
    private BackendServer.Reply inOwnBatch(BackendServer.Call call, BatchHandler handler) {
        if (!"TUTOR".equals(call.user.get("type").getAsString())) return BackendServer.error(403, "Only a tutor marks attendance");
        String code = call.param("batchCode");
        String date = call.param("date");
        if (date == null || !date.matches("\\d{4}-\\d{2}-\\d{2}")) return BackendServer.error(400, "Pick the class's date");
        synchronized (lists) {
            for (JsonElement element : lists.batches()) {
                JsonObject batch = element.getAsJsonObject();
                if (!batch.get("code").getAsString().equalsIgnoreCase(String.valueOf(code))) continue;
                if (!batch.get("tutor").getAsString().equals(call.user.get("id").getAsString())) {
                    return BackendServer.error(403, "Only the batch's tutor marks its attendance");
                }
                return handler.handle(call, batch, date);
            }
        }
        return BackendServer.error(404, "No such batch");
    }

    /** The place (from 1) of a student's record for the batch's class on the date, or -1. */
    private int recordId(JsonObject batch, String date, String studentId) {
        JsonArray records = lists.attendanceRecords();
        for (int i = 0; i < records.size(); i++) {
            JsonObject record = records.get(i).getAsJsonObject();
            if (record.get("batchCode").getAsString().equals(batch.get("code").getAsString())
                    && record.get("date").getAsString().equals(date) && record.get("studentId").getAsString().equals(studentId)) {
                return i + 1;
            }
        }
        return -1;
    }

    private BackendServer.Reply classAttendance(BackendServer.Call call, JsonObject batch, String date) {
        JsonArray items = new JsonArray();
        for (JsonElement student : BackendServer.array(batch.get("students"))) {
            String id = student.getAsString();
            JsonObject user = server.users.get(id);
            JsonObject item = new JsonObject();
            item.addProperty("studentId", id);
            item.addProperty("name", user == null ? "" : user.get("name").getAsString());
            int recordId = recordId(batch, date, id);
            item.addProperty("attendanceId", recordId);
            if (recordId != -1) {
                JsonObject record = lists.attendanceRecords().get(recordId - 1).getAsJsonObject();
                item.addProperty("present", "PRESENT".equals(record.get("status").getAsString()) ? 1 : 0);
                for (String field : new String[]{"remark", "rating", "feedback"}) {
                    if (record.has(field)) item.add(field, record.get(field));
                }
            } else {
                item.addProperty("present", 1);
            }
            items.add(item);
        }
        JsonObject data = new JsonObject();
        data.addProperty("marked", items.size() > 0 && items.get(0).getAsJsonObject().get("attendanceId").getAsInt() != -1);
        data.add("students", items);
        return BackendServer.data(data);
    }

    /** Checks each mark of "attendance": a student of the batch, a status PRESENT or ABSENT. */
    private String problemWith(JsonArray marks, JsonObject batch) {
        if (marks.size() == 0) return "Mark at least one student";
        for (JsonElement element : marks) {
            JsonObject mark = element.getAsJsonObject();
            String student = mark.has("studentId") ? mark.get("studentId").getAsString() : "";
            boolean inBatch = false;
            for (JsonElement id : BackendServer.array(batch.get("students"))) inBatch |= id.getAsString().equals(student);
            if (!inBatch) return "Not a student of this batch: " + student;
            String status = mark.has("status") ? mark.get("status").getAsString() : "";
            if (!status.equals("PRESENT") && !status.equals("ABSENT")) return "A mark is PRESENT or ABSENT";
        }
        return null;
    }

    private BackendServer.Reply mark(BackendServer.Call call, JsonObject batch, String date) {
        JsonArray marks = BackendServer.array(call.body.get("attendance"));
        String problem = problemWith(marks, batch);
        if (problem != null) return BackendServer.error(400, problem);
        for (JsonElement element : marks) {
            if (recordId(batch, date, element.getAsJsonObject().get("studentId").getAsString()) != -1) {
                return BackendServer.error(409, "This class's attendance is marked already");
            }
        }
        for (JsonElement element : marks) {
            JsonObject record = new JsonObject();
            record.addProperty("batchCode", batch.get("code").getAsString());
            record.add("studentId", element.getAsJsonObject().get("studentId"));
            record.addProperty("date", date);
            record.add("status", element.getAsJsonObject().get("status"));
            lists.attendanceRecords().add(record);
        }
        return classAttendance(call, batch, date);
    }

    private BackendServer.Reply update(BackendServer.Call call, JsonObject batch, String date) {
        JsonArray marks = BackendServer.array(call.body.get("attendance"));
        String problem = problemWith(marks, batch);
        if (problem != null) return BackendServer.error(400, problem);
        for (JsonElement element : marks) {
            JsonObject mark = element.getAsJsonObject();
            int id = recordId(batch, date, mark.get("studentId").getAsString());
            if (id == -1) return BackendServer.error(404, "This class's attendance is not marked yet");
            lists.attendanceRecords().get(id - 1).getAsJsonObject().add("status", mark.get("status"));
        }
        return classAttendance(call, batch, date);
    }

    /** A remark on a record ("attendanceId") of one of the tutor's batches, for its student ("studentId"). */
    private BackendServer.Reply remark(BackendServer.Call call) {
        if (!"TUTOR".equals(call.user.get("type").getAsString())) return BackendServer.error(403, "Only a tutor leaves remarks");
        String remark = call.param("remark");
        if (remark == null || remark.trim().isEmpty()) return BackendServer.error(400, "Please write a remark");
        synchronized (lists) {
            JsonArray records = lists.attendanceRecords();
            int id = call.param("attendanceId") == null ? -1 : Integer.parseInt(call.param("attendanceId"));
            JsonObject record = id >= 1 && id <= records.size() ? records.get(id - 1).getAsJsonObject() : null;
            if (record == null || !record.get("studentId").getAsString().equals(call.param("studentId"))) {
                return BackendServer.error(404, "No such attendance record");
            }
            for (JsonElement element : lists.batches()) {
                JsonObject batch = element.getAsJsonObject();
                if (batch.get("code").getAsString().equals(record.get("batchCode").getAsString())
                        && batch.get("tutor").getAsString().equals(call.user.get("id").getAsString())) {
                    record.addProperty("remark", remark);
                    return BackendServer.ok(BackendServer.message("Remark saved"));
                }
            }
            return BackendServer.error(403, "Only the batch's tutor leaves remarks");
        }
    }
}
