/*
 * Wraps the platform TimePickerDialog in a DialogFragment. setTime fills the opening hour, minute
 * and clock style, and onCreateDialog reads them when it builds the dialog, so setTime must be
 * called first. The chosen time goes to the single listener field, which either listener setter
 * fills.
 */
package co.valmera.app.ui.common.helpers.pickers;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/** The platform time picker in a dialog fragment, opening on a given time. */
public class TimePickerFragment extends DialogFragment {

    public static final String TAG = "TimePickerFragment";

    /** Gets the picked hour of day (0-23) and minute. */
    public interface OnTimeSetListener {
        void onTimeSet(int hourOfDay, int minute);
    }

    /**
     * Without setTime, the dialog opens on the time the fragment was made.
     */
    private int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    private int minute = Calendar.getInstance().get(Calendar.MINUTE);
    /**
     * Defaults to false, a 12-hour clock with AM/PM.
     */
    private boolean is24Hour;
    private OnTimeSetListener listener;

    public void setTime(int hour, int minute, boolean is24Hour) {
        this.hour = hour;
        this.minute = minute;
        this.is24Hour = is24Hour;
    }

    public void setOnTimeSetListener(OnTimeSetListener listener) {
        this.listener = listener;
    }

    public void setListener(OnTimeSetListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new TimePickerDialog(requireContext(), (view, hourOfDay, minuteOfHour) -> {
            // hourOfDay is 0-23 even on a 12-hour clock, so 2 PM arrives as 14. If no listener is
            // set, the pick is dropped.
            if (listener != null) listener.onTimeSet(hourOfDay, minuteOfHour);
        }, hour, minute, is24Hour);
    }
}
