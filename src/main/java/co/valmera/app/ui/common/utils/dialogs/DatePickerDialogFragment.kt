/*
 * Wraps DatePickerDialog in a DialogFragment. setDate, setMinDate and setListener write plain
 * fields that onCreateDialog reads once, so they must be called before the dialog is created. The
 * month is 0-based, as in DatePickerDialog, so 0 is January.
 */
package co.valmera.app.ui.common.utils.dialogs

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/** Picks a date (month 0-based), from minDate on; the listener gets the date picked. */
class DatePickerDialogFragment : DialogFragment() {

    private var year = 0
    private var month = 0
    /**
     * Without setDate, the picker starts at year 0, month 0, day 1.
     */
    private var day = 1
    /**
     * Epoch milliseconds; null leaves the picker with no lower bound.
     */
    private var minDate: Long? = null
    private var listener: ((Int, Int, Int) -> Unit)? = null

    fun setDate(year: Int, month: Int, day: Int) {
        this.year = year
        this.month = month
        this.day = day
    }

    fun setMinDate(millis: Long) {
        minDate = millis
    }

    fun setListener(listener: (year: Int, month: Int, day: Int) -> Unit) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = DatePickerDialog(requireContext(), { _, y, m, d -> listener?.invoke(y, m, d) }, year, month, day)
        // Dates earlier than this cannot be picked.
        minDate?.let { dialog.datePicker.minDate = it }
        return dialog
    }

    companion object {
        const val TAG = "DatePickerDialogFragment"
    }
}
