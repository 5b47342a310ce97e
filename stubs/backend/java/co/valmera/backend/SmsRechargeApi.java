// Part of the backend stand-in (see BackendServer): a tutor's SMS credits and live-stream hours,
// the terms a recharge is sold on, and paid recharges. A recharge is an order that counts as paid
// only when the payment stand-in (co.valmera.payments.PaymentGateway) took the payment whose id
// the app sends; credits are added only then. Seeded from backend-seed-smsrecharge.json.
package co.valmera.backend;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import co.valmera.payments.PaymentGateway;

final class SmsRechargeApi {

    private static final String PAYMENT_ID = "pay_[0-9a-f]{14}";

    private final BackendServer server;
    private final JsonObject smsTerms;
    private final JsonObject liveTerms;
    private final Map<String, JsonObject> balances = new HashMap<>();
    private final List<JsonObject> orders = new ArrayList<>();

    SmsRechargeApi(BackendServer server) throws IOException {
        this.server = server;
        JsonObject seed;
        try (InputStream in = SmsRechargeApi.class.getResourceAsStream("/backend-seed-smsrecharge.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        smsTerms = seed.getAsJsonObject("sms");
        liveTerms = seed.getAsJsonObject("live");
        for (JsonElement balance : seed.getAsJsonArray("balances")) {
            balances.put(balance.getAsJsonObject().get("userId").getAsString(), balance.getAsJsonObject());
        }
    }

    void register() {
        server.route("GET", "/v1/tutor/sms-credits", true, call -> tutorOnly(call, this::smsDetails));
        server.route("POST", "/v1/tutor/sms-credits/recharge", true, call -> tutorOnly(call, this::rechargeSms));
        server.route("GET", "/v1/tutor/live-hours", true, call -> tutorOnly(call, this::liveDetails));
        server.route("POST", "/v1/tutor/live-hours/recharge", true, call -> tutorOnly(call, this::rechargeLive));
    }

    private BackendServer.Reply tutorOnly(BackendServer.Call call, BackendServer.Handler handler) {
        if (!"TUTOR".equals(call.user.get("type").getAsString())) {
            return BackendServer.error(403, "Only a tutor can recharge");
        }
        return handler.handle(call);
    }

    /** A tutor's balance; one with none yet starts at nothing. */
    private synchronized JsonObject balanceOf(JsonObject user) {
        return balances.computeIfAbsent(user.get("id").getAsString(), id -> {
            JsonObject balance = new JsonObject();
            balance.addProperty("userId", id);
            balance.addProperty("smsLeft", 0);
            balance.addProperty("liveMinutesLeft", 0);
            balance.addProperty("liveHoursOwed", 0);
            return balance;
        });
    }

    // ---- SMS credits ----

    /** The SMS a tutor has left, for the notifications' SMS count (NotificationsApi). */
    synchronized long smsLeft(JsonObject user) {
        return balanceOf(user).get("smsLeft").getAsLong();
    }

    /** Takes the SMS a notification sends from the tutor's credits; false, taking none, when fewer are left. */
    synchronized boolean spendSms(JsonObject user, long units) {
        JsonObject balance = balanceOf(user);
        if (balance.get("smsLeft").getAsLong() < units) return false;
        balance.addProperty("smsLeft", balance.get("smsLeft").getAsLong() - units);
        return true;
    }

    private BackendServer.Reply smsDetails(BackendServer.Call call) {
        return BackendServer.data(smsData(balanceOf(call.user)));
    }

    private JsonObject smsData(JsonObject balance) {
        JsonObject data = smsTerms.deepCopy();
        data.addProperty("smsLeft", balance.get("smsLeft").getAsLong());
        return data;
    }

    /** The price of SMS credits in hundredths: credits × price per SMS, plus the tax rounded to a hundredth. */
    private long smsAmount(long units) {
        BigDecimal subtotal = BigDecimal.valueOf(units * smsTerms.get("perSmsCost").getAsLong());
        BigDecimal tax = smsTerms.get("tax").getAsBigDecimal().multiply(subtotal)
                .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
        return subtotal.add(tax).setScale(0, RoundingMode.DOWN).longValueExact();
    }

    private BackendServer.Reply rechargeSms(BackendServer.Call call) {
        long units = units(call);
        long minimum = smsTerms.get("minimumSMS").getAsLong();
        if (units < minimum) return BackendServer.error(422, "The smallest recharge is " + minimum + " SMS");
        JsonObject balance = balanceOf(call.user);
        BackendServer.Reply refused = placeOrder(call, "SMS", units, smsAmount(units));
        if (refused != null) return refused;
        synchronized (this) {
            balance.addProperty("smsLeft", balance.get("smsLeft").getAsLong() + units);
        }
        return BackendServer.data(smsData(balance));
    }

    // ---- live-stream hours ----

    private BackendServer.Reply liveDetails(BackendServer.Call call) {
        return BackendServer.data(liveData(balanceOf(call.user)));
    }

    private JsonObject liveData(JsonObject balance) {
        JsonObject data = liveTerms.deepCopy();
        long minutes = balance.get("liveMinutesLeft").getAsLong();
        data.addProperty("durationLeft", minutes / 60 + " hrs " + minutes % 60 + " mins");
        data.addProperty("negativeCredits", balance.get("liveHoursOwed").getAsLong());
        return data;
    }

    /** The price of live hours in hundredths: hours × price per hour and the tax, each rounded to a hundredth. */
    private long liveAmount(long hours) {
        BigDecimal subtotal = liveTerms.get("perLiveCost").getAsBigDecimal().multiply(BigDecimal.valueOf(hours))
                .setScale(2, RoundingMode.HALF_UP);
        BigDecimal tax = liveTerms.get("tax").getAsBigDecimal().multiply(subtotal)
                .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
        return subtotal.add(tax).movePointRight(2).setScale(0, RoundingMode.DOWN).longValueExact();
    }

    /** Hours bought pay off the hours owed first; the rest is added to the time left. */
    private BackendServer.Reply rechargeLive(BackendServer.Call call) {
        long hours = units(call);
        JsonObject balance = balanceOf(call.user);
        long owed = balance.get("liveHoursOwed").getAsLong();
        long minimum = liveTerms.get("minimumLive").getAsLong() + owed;
        if (hours < minimum) return BackendServer.error(422, "The smallest recharge is " + minimum + " hrs");
        BackendServer.Reply refused = placeOrder(call, "LIVE", hours, liveAmount(hours));
        if (refused != null) return refused;
        synchronized (this) {
            balance.addProperty("liveHoursOwed", 0);
            balance.addProperty("liveMinutesLeft", balance.get("liveMinutesLeft").getAsLong() + (hours - owed) * 60);
        }
        return BackendServer.data(liveData(balance));
    }

    // ---- orders ----

    private static long units(BackendServer.Call call) {
        String units = call.param("units");
        if (units == null) throw new IllegalArgumentException("How many units?");
        return Long.parseLong(units);
    }

    /**
     * Keeps the recharge as an order and checks its payment: the amount must be the price of the
     * units (to a hundredth), and the payment id one the payment stand-in gave for a payment it
     * took, not used for another order. Returns the refusal, or null when the order is paid.
     */
    private synchronized BackendServer.Reply placeOrder(BackendServer.Call call, String kind, long units, long price) {
        String paymentId = call.param("paymentId");
        String amount = call.param("amount");
        JsonObject order = new JsonObject();
        order.addProperty("id", kind + "-" + (orders.size() + 1));
        order.addProperty("userId", call.user.get("id").getAsString());
        order.addProperty("kind", kind);
        order.addProperty("units", units);
        order.addProperty("amount", price);
        order.addProperty("paymentId", paymentId);
        order.addProperty("status", "CREATED");
        orders.add(order);

        if (amount == null || Math.abs(Long.parseLong(amount) - price) > 1) {
            order.addProperty("status", "FAILED");
            return BackendServer.error(422, "The amount paid does not match the price of " + units);
        }
        if (paymentId == null || !paymentId.matches(PAYMENT_ID) || !PaymentGateway.paid || isUsed(paymentId, order)) {
            order.addProperty("status", "FAILED");
            return BackendServer.error(402, "We could not confirm this payment, so nothing was added");
        }
        order.addProperty("status", "PAID");
        return null;
    }

    private boolean isUsed(String paymentId, JsonObject current) {
        for (JsonObject order : orders) {
            if (order != current && "PAID".equals(order.get("status").getAsString())
                    && paymentId.equals(order.get("paymentId").getAsString())) {
                return true;
            }
        }
        return false;
    }
}
