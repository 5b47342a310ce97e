/*
 * Observes PaymentsViewModel's payments LiveData and redraws the screen on each change: a progress
 * bar while loading, a totals line and one two-line row per record on success, or a toast on
 * error. The first fetch runs only when the LiveData holds no value yet, so a ViewModel kept
 * across a configuration change is not asked again. onRestart fetches again each time the activity
 * returns to view. Only a user whose type is TUTOR gets the add option and tappable rows.
 */
package co.valmera.app.ui.tutor.feemanagement

import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.SimpleAdapter
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.tutor.feemanagement.feerecord.installments.PaymentsInstallmentsActivity

/**
 * Fee records: for each, the student, what it is for, the amount and whether it is paid or due; totals on top.
 * A tutor's row opens the record (PaymentsInstallmentsActivity); the list is fetched again on return.
 */
class PaymentsActivity : BaseActivity() {

    private lateinit var viewModel: PaymentsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shell_list)
        setTitle(R.string.shell_payments_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        viewModel = ViewModelProvider(this, viewModelFactory)[PaymentsViewModel::class.java]
        val progress = findViewById<ProgressBar>(R.id.pb_shell_list)
        val summary = findViewById<TextView>(R.id.tv_shell_list_summary)
        val emptyView = findViewById<TextView>(R.id.tv_shell_list_empty)
        emptyView.setText(R.string.shell_payments_empty)
        val list = findViewById<ListView>(R.id.lv_shell_list)

        viewModel.paymentsLiveData.observe(this) { resource ->
            progress.visibility = if (resource.status == ResourceStatus.LOADING) View.VISIBLE else View.GONE
            when (resource.status) {
                ResourceStatus.SUCCESS -> {
                    // A success without data returns early and leaves the previous list and totals
                    // on screen.
                    val payments = resource.data ?: return@observe
                    val records = payments.records.orEmpty()
                    summary.text = getString(R.string.shell_payments_totals, payments.totalPaid, payments.totalDue)
                    summary.visibility = View.VISIBLE
                    list.adapter = SimpleAdapter(
                        this,
                        records.map { record ->
                            mapOf(
                                TITLE to getString(R.string.shell_payment_title, record.studentName.orEmpty(), record.title.orEmpty()),
                                DETAILS to getString(
                                    R.string.shell_payment_details, record.amount,
                                    getString(if (record.status == "PAID") R.string.shell_payment_paid else R.string.shell_payment_due),
                                    record.dueDate.orEmpty()
                                )
                            )
                        },
                        android.R.layout.simple_list_item_2, arrayOf(TITLE, DETAILS),
                        intArrayOf(android.R.id.text1, android.R.id.text2)
                    )
                    // The empty message follows the records list, so a response with null records
                    // also shows it.
                    emptyView.visibility = if (records.isEmpty()) View.VISIBLE else View.GONE
                    if (dataManager().userType == "TUTOR") list.setOnItemClickListener { _, _, position, _ ->
                        val record = co.valmera.app.data.model.payments.feerecord.FeeRecord().apply { id = records[position].id!!.toInt() }
                        startActivity(android.content.Intent(this, PaymentsInstallmentsActivity::class.java).putExtra("param_fee_record", record))
                    }
                }
                // Shows the server's message when the error is a RetrofitException that carries
                // one, otherwise a generic message.
                ResourceStatus.ERROR -> showToast(
                    (resource.error as? RetrofitException)?.errorMessage ?: getString(R.string.shell_something_went_wrong)
                )
                else -> {}
            }
        }
        if (viewModel.paymentsLiveData.value == null) viewModel.fetchPayments()
    }

    /** A tutor adds a fee record from here (FeeRecordActivity). */
    override fun onCreateOptionsMenu(menu: android.view.Menu): Boolean {
        if (dataManager().userType == "TUTOR") menu.add(0, R.id.option_1, 0, R.string.fee_add_record)
        // Returning true shows the menu even when no item was added for other user types.
        return true
    }

    override fun onOptionsItemSelected(item: android.view.MenuItem): Boolean {
        // Other items, such as the up button, fall through to the superclass.
        if (item.itemId != R.id.option_1) return super.onOptionsItemSelected(item)
        startActivity(android.content.Intent(this, co.valmera.app.ui.tutor.feemanagement.feerecord.FeeRecordActivity::class.java))
        return true
    }

    override fun onRestart() {
        super.onRestart()
        // Coming back from the record or new-record screen passes through here, so the list
        // reflects changes made there.
        viewModel.fetchPayments()
    }

    private fun dataManager() = baseApplication.appComponent.dataManager()

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        /**
         * Keys that tie each row map's values to text1 and text2 of the two-line layout.
         */
        private const val TITLE = "title"
        private const val DETAILS = "details"
    }
}
