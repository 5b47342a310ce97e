/*
 * Wraps TimePickerDialog in a DialogFragment. setTime and setListener write plain fields that
 * onCreateDialog reads once, so they must be called first. is24Hour changes only how the picker
 * displays the hour.
 */
package co.valmera.app.ui.common.utils.dialogs

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/** Picks a time of day; the listener gets the hour (0-23) and minute. */
class TimePickerDialogFragment : DialogFragment() {

    /**
     * Without setTime, the picker starts at 00:00 with a 12-hour display.
     */
    private var hour = 0
    private var minute = 0
    private var is24Hour = false
    private var listener: ((Int, Int) -> Unit)? = null

    fun setTime(hour: Int, minute: Int, is24Hour: Boolean) {
        this.hour = hour
        this.minute = minute
        this.is24Hour = is24Hour
    }

    fun setListener(listener: (hourOfDay: Int, minute: Int) -> Unit) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        TimePickerDialog(requireContext(), { _, h, m -> listener?.invoke(h, m) }, hour, minute, is24Hour)

    companion object {
        const val TAG = "TimePickerDialogFragment"
    }
}
