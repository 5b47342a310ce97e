// Part of the backend stand-in (see BackendServer): a tutor's fee structures and the fee records he
// keeps for his students, each with its instalments, and the Fees list of those records by role. A
// record's sums (fee after discount, tax, the total and what is paid) are worked out here from its
// instalments on every answer. Seeded from backend-seed-fees.json.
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
import java.util.List;

final class FeeRecordsApi {

    private static final int MAX_INSTALMENTS = 20;

    private final BackendServer server;
    private final JsonArray structures;
    private final List<JsonObject> records = new ArrayList<>();
    private int nextId = 1;

    FeeRecordsApi(BackendServer server) throws IOException {
        this.server = server;
        JsonObject seed;
        try (InputStream in = FeeRecordsApi.class.getResourceAsStream("/backend-seed-fees.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        structures = seed.getAsJsonArray("structures");
        for (JsonElement record : seed.getAsJsonArray("records")) records.add(record.getAsJsonObject());
        nextId += records.size();
    }

    void register() {
        server.route("GET", "/v1/fees/structures", true, call -> tutorOnly(call, c -> BackendServer.data(structures)));
        server.route("POST", "/v1/fees/structures", true, call -> tutorOnly(call, this::createStructure));
        server.route("GET", "/v1/fees/students", true, call -> tutorOnly(call, this::students));
        server.route("GET", "/v1/fees/record", true, call -> tutorOnly(call, this::record));
        server.route("POST", "/v1/fees/record", true, call -> tutorOnly(call, this::create));
        server.route("POST", "/v1/fees/record/update", true, call -> tutorOnly(call, this::update));
        server.route("POST", "/v1/fees/record/delete", true, call -> tutorOnly(call, this::delete));
        server.route("GET", "/v1/fees/payments", true, this::payments);
        server.route("GET", "/v1/fees/receipt", false, this::receipt);
    }

    private BackendServer.Reply tutorOnly(BackendServer.Call call, BackendServer.Handler handler) {
        if (!"TUTOR".equals(call.user.get("type").getAsString())) {
            return BackendServer.error(403, "Only a tutor keeps fee records");
        }
        synchronized (this) {
            return handler.handle(call);
        }
    }

    private BackendServer.Reply students(BackendServer.Call call) {
        JsonArray list = new JsonArray();
        for (JsonObject user : server.users.values()) {
            if (!"STUDENT".equals(user.get("type").getAsString())) continue;
            JsonObject student = new JsonObject();
            student.addProperty("id", user.get("id").getAsString());
            student.addProperty("name", user.get("name").getAsString());
            list.add(student);
        }
        return BackendServer.data(list);
    }

    private JsonObject find(BackendServer.Call call, String id) {
        for (JsonObject record : records) {
            if (record.get("id").getAsString().equals(id)
                    && record.get("tutorId").getAsString().equals(call.user.get("id").getAsString())) return record;
        }
        return null;
    }

    private BackendServer.Reply record(BackendServer.Call call) {
        JsonObject record = find(call, String.valueOf(call.param("recordId")));
        return record == null ? BackendServer.error(404, "No such fee record") : BackendServer.data(withSums(record));
    }

    private BackendServer.Reply create(BackendServer.Call call) {
        String problem = problemWith(call.body);
        if (problem != null) return BackendServer.error(400, problem);
        JsonObject record = stored(call.body);
        record.addProperty("id", nextId++);
        record.addProperty("tutorId", call.user.get("id").getAsString());
        records.add(record);
        return BackendServer.data(withSums(record));
    }

    private BackendServer.Reply update(BackendServer.Call call) {
        JsonObject old = find(call, String.valueOf(call.param("id")));
        if (old == null) return BackendServer.error(404, "No such fee record");
        String problem = problemWith(call.body);
        if (problem != null) return BackendServer.error(400, problem);
        JsonObject record = stored(call.body);
        record.add("id", old.get("id"));
        record.add("tutorId", old.get("tutorId"));
        records.set(records.indexOf(old), record);
        return BackendServer.data(withSums(record));
    }

    private BackendServer.Reply delete(BackendServer.Call call) {
        JsonObject record = find(call, String.valueOf(call.param("id")));
        if (record == null) return BackendServer.error(404, "No such fee record");
        records.remove(record);
        return BackendServer.ok(BackendServer.message("Fee record deleted"));
    }

    private static JsonObject stored(JsonObject body) {
        JsonObject record = body.deepCopy();
        for (String sum : new String[]{"feeAmount", "taxValue", "totalFee", "amountPaid"}) record.remove(sum);
        return record;
    }

    /** What makes a record unfit to store, or null: no student or name, no instalments, a bad amount, sums that differ. */
    private static String problemWith(JsonObject body) {
        if (!body.has("studentId") || body.get("studentId").isJsonNull()) return "Select a student";
        if (!body.has("name") || body.get("name").getAsString().trim().isEmpty()) return "Enter what the fee is for";
        JsonArray instalments = BackendServer.array(body.get("instalments"));
        if (instalments.size() == 0) return "Add at least one instalment";
        if (instalments.size() > MAX_INSTALMENTS) return "A record holds at most " + MAX_INSTALMENTS + " instalments";
        BigDecimal total = BigDecimal.ZERO;
        for (JsonElement element : instalments) {
            JsonObject instalment = element.getAsJsonObject();
            if (!instalment.has("amount") || instalment.get("amount").getAsBigDecimal().signum() <= 0) {
                return "Every instalment needs an amount";
            }
            total = total.add(instalment.get("amount").getAsBigDecimal());
        }
        if (total.compareTo(totalFee(body)) != 0) return "Instalments must add up to the total fee";
        return null;
    }

    private static BigDecimal number(JsonObject record, String name) {
        return record.has(name) && !record.get(name).isJsonNull() ? record.get(name).getAsBigDecimal() : BigDecimal.ZERO;
    }

    /** Tax in money: a percent of the fee after discount, added only when fees exclude tax (type 2). */
    private static BigDecimal taxValue(JsonObject record) {
        if (number(record, "taxType").intValue() != 2) return BigDecimal.ZERO;
        return number(record, "discountedAmount").multiply(number(record, "tax")).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
    }

    private static BigDecimal totalFee(JsonObject record) {
        return number(record, "discountedAmount").add(taxValue(record));
    }

    /** The record with its sums, and a receipt's URL on each paid instalment. */
    private JsonObject withSums(JsonObject record) {
        JsonObject view = record.deepCopy();
        BigDecimal paid = BigDecimal.ZERO;
        JsonArray instalments = BackendServer.array(view.get("instalments"));
        for (int i = 0; i < instalments.size(); i++) {
            JsonObject instalment = instalments.get(i).getAsJsonObject();
            if (number(instalment, "paid").intValue() != 1) continue;
            paid = paid.add(number(instalment, "amount"));
            instalment.addProperty("receiptUrl", server.baseUrl() + "v1/fees/receipt?recordId=" + record.get("id").getAsString() + "&instalment=" + i);
        }
        view.addProperty("feeAmount", number(record, "discountedAmount").add(number(record, "discount")));
        view.addProperty("taxValue", taxValue(record));
        view.addProperty("totalFee", totalFee(record));
        view.addProperty("amountPaid", paid);
        return view;
    }

    /**
     * The Fees list: a tutor's records, a student's own, a parent's children's (one child's when
     * studentId is given). Each shows its total fee, "PAID" or "DUE" and the due date of its first
     * unpaid instalment (else its last); latest due date first, with the totals paid and due.
     */
    private synchronized BackendServer.Reply payments(BackendServer.Call call) {
        String role = call.user.get("type").getAsString();
        String userId = call.user.get("id").getAsString();
        String studentId = call.param("studentId");
        if ("GUEST".equals(role)) return BackendServer.error(403, "Please sign up to see payments");
        List<JsonObject> rows = new ArrayList<>();
        BigDecimal paid = BigDecimal.ZERO;
        BigDecimal due = BigDecimal.ZERO;
        for (JsonObject record : records) {
            String student = record.get("studentId").getAsString();
            boolean mine;
            switch (role) {
                case "TUTOR":
                    mine = record.get("tutorId").getAsString().equals(userId);
                    break;
                case "STUDENT":
                    mine = student.equals(userId);
                    break;
                default:
                    mine = HomeShellApi.isChildOf(call.user, student) && (studentId == null || studentId.equals(student));
            }
            if (!mine) continue;
            JsonObject sums = withSums(record);
            BigDecimal total = sums.get("totalFee").getAsBigDecimal();
            BigDecimal recordPaid = sums.get("amountPaid").getAsBigDecimal();
            String dueDate = "";
            for (JsonElement element : BackendServer.array(record.get("instalments"))) {
                JsonObject instalment = element.getAsJsonObject();
                dueDate = instalment.has("dueDate") ? instalment.get("dueDate").getAsString() : "";
                if (number(instalment, "paid").intValue() != 1) break;
            }
            JsonObject user = server.users.get(student);
            JsonObject row = new JsonObject();
            row.addProperty("id", record.get("id").getAsString());
            row.addProperty("studentName", user == null ? "" : user.get("name").getAsString());
            row.addProperty("title", record.get("name").getAsString());
            row.addProperty("amount", total.setScale(0, RoundingMode.HALF_UP).longValue());
            row.addProperty("status", recordPaid.compareTo(total) >= 0 ? "PAID" : "DUE");
            row.addProperty("dueDate", dueDate);
            rows.add(row);
            paid = paid.add(recordPaid);
            due = due.add(total.subtract(recordPaid).max(BigDecimal.ZERO));
        }
        rows.sort(Comparator.comparing((JsonObject r) -> r.get("dueDate").getAsString()).reversed());
        JsonArray list = new JsonArray();
        rows.forEach(list::add);
        JsonObject data = new JsonObject();
        data.add("records", list);
        data.addProperty("totalPaid", paid.setScale(0, RoundingMode.HALF_UP).longValue());
        data.addProperty("totalDue", due.setScale(0, RoundingMode.HALF_UP).longValue());
        return BackendServer.data(data);
    }

    /** The receipt of a paid instalment ("recordId", "instalment" its index), as a page. */
    private synchronized BackendServer.Reply receipt(BackendServer.Call call) {
        for (JsonObject record : records) {
            if (!record.get("id").getAsString().equals(call.param("recordId"))) continue;
            JsonArray instalments = BackendServer.array(record.get("instalments"));
            int index;
            try {
                index = Integer.parseInt(String.valueOf(call.param("instalment")));
            } catch (NumberFormatException e) {
                index = -1;
            }
            if (index < 0 || index >= instalments.size()) break;
            JsonObject instalment = instalments.get(index).getAsJsonObject();
            if (number(instalment, "paid").intValue() != 1) return BackendServer.error(404, "This instalment is not paid");
            JsonObject student = server.users.get(record.get("studentId").getAsString());
            return BackendServer.html(200, "<html><body><h1>Receipt</h1><p>" + record.get("name").getAsString()
                    + (student == null ? "" : " · " + student.get("name").getAsString()) + "</p><p>Paid: "
                    + number(instalment, "amount").toPlainString() + " (due " + instalment.get("dueDate") + ")</p></body></html>");
        }
        return BackendServer.error(404, "No such receipt");
    }

    /** A new fee structure: "name", unique, and "amount" above zero. */
    private BackendServer.Reply createStructure(BackendServer.Call call) {
        String name = call.param("name");
        double amount;
        try {
            amount = Double.parseDouble(String.valueOf(call.param("amount")));
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (name == null || name.trim().isEmpty() || amount <= 0) {
            return BackendServer.error(400, "Enter the name and an amount above zero");
        }
        int id = 1;
        for (JsonElement structure : structures) {
            JsonObject old = structure.getAsJsonObject();
            if (old.get("name").getAsString().equalsIgnoreCase(name.trim())) {
                return BackendServer.error(409, "A structure with this name exists");
            }
            id = Math.max(id, old.get("id").getAsInt() + 1);
        }
        JsonObject structure = new JsonObject();
        structure.addProperty("id", id);
        structure.addProperty("name", name.trim());
        structure.addProperty("amount", amount);
        structures.add(structure);
        return BackendServer.data(structure);
    }
}
