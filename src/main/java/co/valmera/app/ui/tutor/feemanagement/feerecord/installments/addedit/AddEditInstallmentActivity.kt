/*
 * With no instalment in the intent the form starts blank. With one, the form is filled from it,
 * and that same object is changed on save. Save refuses a missing, non-numeric, zero or negative
 * amount by marking the field and showing a message. It then writes the trimmed due date and
 * remark and the paid box as a YesNo value, returns the instalment with the position passed in (0
 * if none), and closes.
 */
package co.valmera.app.ui.tutor.feemanagement.feerecord.installments.addedit

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import co.valmera.app.R
import co.valmera.app.data.model.payments.feerecord.FeeRecordInstalment
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.utils.AppConstants

/**
 * Adds an instalment (result 3630) or edits the one given as "param_instalment" (result 3631, with
 * its "param_list_pos"): amount, due date, paid, remark. An instalment needs an amount above zero.
 */
class AddEditInstallmentActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_edit_installment)
        // Edit mode is decided once here and drives the title, the form filling and the result
        // code.
        val editing: FeeRecordInstalment? = intent.getParcelableExtra("param_instalment")
        setTitle(if (editing == null) R.string.fee_add_instalment else R.string.fee_edit_instalment)
        val amount = findViewById<EditText>(R.id.et_instalment_amount)
        val dueDate = findViewById<EditText>(R.id.et_instalment_due_date)
        val remark = findViewById<EditText>(R.id.et_instalment_remark)
        val paid = findViewById<CheckBox>(R.id.cb_instalment_paid)
        editing?.let {
            amount.setText(it.amount.toString())
            dueDate.setText(it.dueDate)
            remark.setText(it.remark)
            paid.isChecked = it.paid == AppConstants.YesNo.YES.value
        }
        findViewById<Button>(R.id.b_save_instalment).setOnClickListener {
            // The text is trimmed before parsing, so " 1500 " becomes 1500.0, while "0" or "abc"
            // is refused below.
            val value = amount.text.toString().trim().toDoubleOrNull()
            if (value == null || value <= 0) {
                amount.error = getString(R.string.fee_enter_instalment_amount)
                showErrorMessage(getString(R.string.fee_enter_instalment_amount))
                return@setOnClickListener
            }
            // Modifying the received object rather than making a new one keeps any fields this
            // form does not show as they came in.
            val instalment = (editing ?: FeeRecordInstalment()).apply {
                this.amount = value
                this.dueDate = dueDate.text.toString().trim()
                this.remark = remark.text.toString().trim()
                this.paid = if (paid.isChecked) AppConstants.YesNo.YES.value else AppConstants.YesNo.NO.value
            }
            val data = Intent().putExtra("param_instalment", instalment)
                .putExtra("param_list_pos", intent.getIntExtra("param_list_pos", 0))
            setResult(if (editing == null) 3630 else 3631, data)
            finish()
        }
    }
}
