/*
 * Shows a checkout's course, amount, order id and optional coupon from the intent, then takes the
 * payment through PaymentGateway.pay when the button is pressed. The result starts as
 * RESULT_CANCELED and becomes RESULT_OK only after pay returns a payment id. Leaving by back or
 * the up arrow before that therefore reports a cancel. A missing order id or a non-positive amount
 * disables the button and shows the invalid-order message instead.
 */
package co.valmera.app.ui.common.utils

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.utils.ShareHelper
import co.valmera.payments.PaymentGateway

/** A checkout's payment: paid gives RESULT_OK with PARAM_ID, PARAM_RAZORPAY_ID and PARAM_AMOUNT; declined or left, RESULT_CANCELED. */
class CommonOnlinePayActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_common_online_pay)
        setTitle(R.string.shell_online_pay_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val orderId = intent.getStringExtra("PARAM_ID")
        val amount = amount()
        val status = findViewById<TextView>(R.id.tv_online_pay_status)
        val pay = findViewById<Button>(R.id.btn_online_pay_now)

        findViewById<TextView>(R.id.tv_online_pay_course).text = intent.getStringExtra("PARAM_COURSE_NAME")
        // The amount is kept in hundredths, so it is divided by 100 for display: 49950 becomes
        // 499.5, which is passed to ShareHelper.format with 2.
        findViewById<TextView>(R.id.tv_online_pay_amount).text = getString(R.string.shell_online_pay_amount, ShareHelper.getInstance().format((amount / 100.0).toString(), 2))
        findViewById<TextView>(R.id.tv_online_pay_order).text =
            getString(R.string.shell_online_pay_order, orderId ?: getString(R.string.shell_online_pay_no_order))
        intent.getStringExtra("PARAM_COUPON_CODE")?.takeIf { it.isNotEmpty() }?.let { coupon ->
            findViewById<TextView>(R.id.tv_online_pay_coupon).apply {
                text = getString(R.string.shell_online_pay_coupon, coupon)
                visibility = View.VISIBLE
            }
        }
        // Set before the checks, so every way out except a paid order reports RESULT_CANCELED,
        // including the early return below.
        setResult(RESULT_CANCELED)
        if (orderId.isNullOrEmpty() || amount <= 0) {
            pay.isEnabled = false
            status.setText(R.string.shell_online_pay_invalid)
            status.visibility = View.VISIBLE
            return
        }
        pay.setOnClickListener {
            // A null payment id counts as declined. The screen stays open with the button still
            // enabled, so the user can try again.
            val paymentId = PaymentGateway.pay(orderId, amount)
            if (paymentId == null) {
                status.setText(R.string.shell_online_pay_declined)
                status.visibility = View.VISIBLE
            } else {
                // The amount handed back is the Long in hundredths that amount() produced,
                // whatever type the caller put in.
                setResult(
                    RESULT_OK,
                    Intent().putExtra("PARAM_ID", orderId)
                        .putExtra("PARAM_RAZORPAY_ID", paymentId)
                        .putExtra("PARAM_AMOUNT", amount)
                )
                finish()
            }
        }
    }

    /** PARAM_AMOUNT (in hundredths) as the callers put it: a number of any kind, or its text; 0 when missing. */
    private fun amount(): Long {
        @Suppress("DEPRECATION")
        val value = intent.extras?.get("PARAM_AMOUNT")
        return (value as? Number)?.toLong() ?: value?.toString()?.toDoubleOrNull()?.toLong() ?: 0L
    }

    /**
     * Up closes the screen with the result as it stands, which is RESULT_CANCELED unless a payment
     * has succeeded.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
