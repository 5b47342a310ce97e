/*
 * Shows an installment alert's heading and text with two buttons, each of which closes the sheet
 * before telling the listener. Pay passes the alert's amount as both the payment amount and the
 * partial amount. Later marks the alert as skipped, clears the partial amount and reports the
 * change, in that order. The alert and the listener are set by newInstance before the sheet is
 * shown.
 */
package co.valmera.app.ui.common.videostore.batchdetail.overview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** The alert of an installment due: pay it now (its amount goes to the listener) or later. */
class InstallmentBottomSheet : BottomSheetDialogFragment() {

    /** Screens hear of the sheet under different names; each is told. */
    interface Listener {
        /**
         * Every method has an empty default, so a screen implements only the names it uses.
         */
        fun onPaymentAmountChanged(amount: Long) {}
        fun onPartialAmountEntered(partialAmount: Long) {}
        fun onInstallmentAlertStateChanged() {}
        fun onRefreshRequested() {}
        fun setSkipInstallmentAlert(x: Boolean) {}
        fun resetPartialAmount() {}
    }

    private var alert: GetOverviewModel.InstallmentAlert? = null
    private var listener: Listener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.layout_bottom_sheet_installment, container, false)
        view.findViewById<TextView>(R.id.tv_installment_heading).text = alert?.heading
        view.findViewById<TextView>(R.id.tv_installment_subtext).text = alert?.subText
        view.findViewById<Button>(R.id.btn_installment_pay).setOnClickListener {
            dismiss()
            // A null amount closes the sheet without telling the listener anything.
            alert?.amount?.let {
                listener?.onPaymentAmountChanged(it)
                listener?.onPartialAmountEntered(it)
            }
        }
        view.findViewById<Button>(R.id.btn_installment_later).setOnClickListener {
            dismiss()
            // Skip is set before the state change is reported, so a listener reading it then
            // already sees true.
            listener?.setSkipInstallmentAlert(true)
            listener?.resetPartialAmount()
            listener?.onInstallmentAlertStateChanged()
        }
        return view
    }

    companion object {
        fun newInstance(alert: GetOverviewModel.InstallmentAlert, listener: Listener) = InstallmentBottomSheet().also {
            it.alert = alert
            it.listener = listener
        }
    }
}
