/*
 * Binds each instalment in the given list to a row, formats its amount through ShareHelper and
 * shows its due date in a paid or due sentence. Taps on edit, delete and receipt report the
 * holder's current position and the instalment. A tap on remark reports only the remark text. All
 * go to the one listener set with setListener. The adapter only reads its list, so the owner must
 * notify it after any change.
 */
package co.valmera.app.ui.tutor.feemanagement.feerecord.installments

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.payments.feerecord.FeeRecordInstalment
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.ShareHelper

/** A fee record's instalments: amount, due date, paid or due; edit, delete, remark and receipt. */
class PaymentsInstallmentsAdapter(
    private val context: Context,
    private val items: List<FeeRecordInstalment>,
    private val taxType: Int,
    private val taxAmount: Float,
    private val isNewRecord: Boolean
) : RecyclerView.Adapter<PaymentsInstallmentsAdapter.Holder>() {

    interface Listener {
        fun onDeleteClicked(position: Int, instalment: FeeRecordInstalment)
        fun onRemarksClicked(remark: String)
        fun onDownloadClicked(position: Int, instalment: FeeRecordInstalment)
        fun onEditClicked(position: Int, instalment: FeeRecordInstalment)
    }

    /**
     * Nullable, so taps before setListener, or after it is called with null, do nothing.
     */
    private var listener: Listener? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val amount: TextView = view.findViewById(R.id.tv_instalment_amount)
        val details: TextView = view.findViewById(R.id.tv_instalment_details)
        val edit: View = view.findViewById(R.id.tv_instalment_edit)
        val delete: View = view.findViewById(R.id.tv_instalment_delete)
        val remark: View = view.findViewById(R.id.tv_instalment_remark)
        val receipt: View = view.findViewById(R.id.tv_instalment_receipt)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_payment_installment, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.amount.text = ShareHelper.getInstance().formatValue(item.amount.toString())
        // An instalment counts as paid only when its flag equals YesNo.YES's value; any other
        // value shows as due.
        val paid = item.paid == AppConstants.YesNo.YES.value
        holder.details.text = context.getString(
            if (paid) R.string.fee_instalment_paid else R.string.fee_instalment_due, item.dueDate.orEmpty()
        )
        // adapterPosition is read at tap time, so a row shifted by later inserts or removals
        // reports its current place. It can be RecyclerView.NO_POSITION, -1, while the row is
        // being removed.
        holder.edit.setOnClickListener { listener?.onEditClicked(holder.adapterPosition, item) }
        holder.delete.setOnClickListener { listener?.onDeleteClicked(holder.adapterPosition, item) }
        // Rows are reused, so every bind sets this visibility both ways; rows with a null or empty
        // remark hide the button.
        holder.remark.visibility = if (item.remark.isNullOrEmpty()) View.GONE else View.VISIBLE
        holder.remark.setOnClickListener { listener?.onRemarksClicked(item.remark.orEmpty()) }
        // Receipts exist for paid instalments of stored records only.
        holder.receipt.visibility = if (paid && !isNewRecord) View.VISIBLE else View.GONE
        holder.receipt.setOnClickListener { listener?.onDownloadClicked(holder.adapterPosition, item) }
    }
}
