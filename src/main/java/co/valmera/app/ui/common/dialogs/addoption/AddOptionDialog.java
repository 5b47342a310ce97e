/*
 * A text-field dialog whose title, hint, button labels, starting text and empty rule all travel in
 * the arguments bundle built by newInstance, so they survive the fragment being recreated.
 * setListener and setInputText set plain fields that must be set again after a recreate. Negative
 * is a builder button, so AlertDialog closes the dialog after reporting. Positive is replaced once
 * the dialog shows, so the dialog only closes on its own when no listener is set. With a listener
 * set, it stays open, and closing it is left to the listener's code.
 */
package co.valmera.app.ui.common.dialogs.addoption;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import co.valmera.app.R;
import co.valmera.app.ui.common.dialogs.listeners.AddOptionListener;

/** Asks for the name of a new item; an empty name is refused unless allowEmpty. */
public class AddOptionDialog extends DialogFragment {

    public static final String TAG = "AddOptionDialog";

    private AddOptionListener listener;
    private EditText input;
    private String pendingText;

    public static AddOptionDialog newInstance(String positive, String negative, String title, String hint,
                                              boolean allowEmpty, @Nullable String text) {
        AddOptionDialog dialog = new AddOptionDialog();
        Bundle args = new Bundle();
        args.putString("positive", positive);
        args.putString("negative", negative);
        args.putString("title", title);
        args.putString("hint", hint);
        args.putBoolean("allowEmpty", allowEmpty);
        args.putString("text", text);
        dialog.setArguments(args);
        return dialog;
    }

    public void setListener(AddOptionListener listener) {
        this.listener = listener;
    }

    /**
     * Kept in pendingText so that text set before onCreateDialog still reaches the field; once the
     * field exists it is also updated at once.
     */
    public void setInputText(String text) {
        pendingText = text;
        if (input != null) input.setText(text);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        input = new EditText(requireContext());
        input.setId(R.id.et_add_option);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setHint(args.getString("hint"));
        // pendingText wins over the argument: setInputText("Maths") before showing, with argument
        // text "Physics", shows "Maths".
        input.setText(pendingText != null ? pendingText : args.getString("text"));
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(args.getString("title"))
                .setView(input)
                .setPositiveButton(args.getString("positive"), null)
                .setNegativeButton(args.getString("negative"), (d, which) -> {
                    // Reports the text untrimmed, unlike positive, which trims it first.
                    if (listener != null) listener.onNegativeClick(input.getText().toString());
                })
                .create();
        // The positive button is wired after showing so that an empty name keeps the dialog open.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String value = input.getText().toString().trim();
            // "   " trims to empty, so with allowEmpty false it is refused and the dialog stays
            // open; with allowEmpty true the listener receives "".
            if (value.isEmpty() && !args.getBoolean("allowEmpty")) {
                input.setError(getString(R.string.add_option_empty_name));
            } else if (listener != null) {
                listener.onPositiveClick(value);
            } else {
                dismiss();
            }
        }));
        return dialog;
    }
}
