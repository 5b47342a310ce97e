// Stand-in for the online payment gateway (Razorpay in the app), which cannot be reached here: it
// answers every payment "not paid" (declined). Only a test may set `paid` to see the paid path.
package co.valmera.payments;

import java.util.UUID;

/** Takes a payment for an order; declines it unless a test has set {@link #paid}. */
public final class PaymentGateway {

    /** Whether payments go through; false (declined) unless a test sets it. */
    public static boolean paid = false;

    private PaymentGateway() {
    }

    /** The gateway's payment id when the order is paid, or null when the payment is declined. */
    public static String pay(String orderId, long amount) {
        if (!paid) {
            return null;
        }
        return "pay_" + UUID.randomUUID().toString().replace("-", "").substring(0, 14);
    }
}
