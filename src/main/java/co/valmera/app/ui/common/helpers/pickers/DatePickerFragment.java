/*
 * Wraps the platform DatePickerDialog in a DialogFragment, so a caller can set the opening date,
 * an optional earliest selectable day and a title before showing it under TAG. The setters only
 * fill fields. onCreateDialog reads them when it builds the dialog, so they must be called before
 * the dialog is created. The picked date goes to the single listener field, which either listener
 * setter fills.
 */
package co.valmera.app.ui.common.helpers.pickers;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

import javax.inject.Inject;

/** The platform date picker in a dialog fragment: opens on a given date, not before a minimum. */
public class DatePickerFragment extends DialogFragment {

    public static final String TAG = "DatePickerFragment";

    /** Gets the picked year, month (0-11) and day of month. */
    public interface OnDateSetListener {
        void onDateSet(int year, int month, int day);
    }

    /**
     * Starts at the moment the fragment is made, so without setDate the dialog opens on today.
     */
    private final Calendar date = Calendar.getInstance();
    private Long minDate;
    private String title;
    private OnDateSetListener listener;

    @Inject
    public DatePickerFragment() {
    }

    /**
     * The month is zero-based as in Calendar, so setDate(y, 0, 15) means 15 January.
     */
    public void setDate(int year, int month, int day) {
        date.set(year, month, day);
    }

    public void setMinDate(long millis) {
        minDate = millis;
    }

    public void setMinDate(Calendar calendar) {
        // A null calendar is ignored, and any earlier minimum stays in place.
        if (calendar != null) minDate = calendar.getTimeInMillis();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setOnDateSetListener(OnDateSetListener listener) {
        this.listener = listener;
    }

    public void setListener(OnDateSetListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DatePickerDialog dialog = new DatePickerDialog(requireContext(), (view, year, month, day) -> {
            // If no listener is set, the pick is dropped.
            if (listener != null) listener.onDateSet(year, month, day);
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        // With no minimum set, the picker's own lower bound applies.
        if (minDate != null) dialog.getDatePicker().setMinDate(minDate);
        if (title != null) dialog.setTitle(title);
        return dialog;
    }
}
