/*
 * Builds a plain Dialog whose content is a vertical column made in code in onCreate: an optional
 * icon, the title, the message, a positive button and an optional negative button. All texts and
 * flags come from the constructor and stay fixed for the dialog's life. Each button dismisses the
 * dialog first and then calls the listener, if there is one, with requestCode, so one listener can
 * tell several dialogs apart.
 */
package co.valmera.app.ui.common.utils.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

/**
 * A dialog with an icon, a title, a message and a positive button, and a negative button when asked
 * for; each button tells the listener with the dialog's request code, then closes the dialog.
 */
public class ConfirmDialog extends Dialog {

    public interface ConfirmDialogListener {
        void onPositiveClick(int requestCode);

        void onNegativeClick(int requestCode);
    }

    private final int requestCode;
    private final int icon;
    private final String title;
    private final String message;
    private final String positiveText;
    private final ConfirmDialogListener listener;
    private final boolean showNegative;
    private final String negativeText;
    private final boolean showIcon;

    public ConfirmDialog(Context context, int requestCode, @DrawableRes int icon, String title, String message,
                         String positiveText, ConfirmDialogListener listener, boolean showNegative, String negativeText) {
        // The shorter constructor shows the icon by default.
        this(context, requestCode, icon, title, message, positiveText, listener, showNegative, negativeText, true);
    }

    public ConfirmDialog(Context context, int requestCode, @DrawableRes int icon, String title, String message,
                         String positiveText, ConfirmDialogListener listener, boolean showNegative, String negativeText,
                         boolean showIcon) {
        super(context);
        this.requestCode = requestCode;
        this.icon = icon;
        this.title = title;
        this.message = message;
        this.positiveText = positiveText;
        this.listener = listener;
        this.showNegative = showNegative;
        this.negativeText = negativeText;
        this.showIcon = showIcon;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        // Converts 16 dp to pixels: a density of 2.0 gives 32 px on each side, and a density of
        // 1.5 gives 24; the int cast drops any fraction.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(padding, padding, padding, padding);
        // 0 is not a resource id, so it means no icon even when showIcon is true.
        if (showIcon && icon != 0) {
            ImageView image = new ImageView(context);
            image.setImageResource(icon);
            column.addView(image);
        }
        TextView titleView = new TextView(context);
        titleView.setText(title);
        column.addView(titleView);
        TextView messageView = new TextView(context);
        messageView.setText(message);
        column.addView(messageView);
        Button positive = new Button(context);
        positive.setText(positiveText);
        positive.setOnClickListener(view -> {
            // The dialog is closed before the listener runs, so the listener never has to dismiss
            // it.
            dismiss();
            if (listener != null) listener.onPositiveClick(requestCode);
        });
        column.addView(positive);
        // negativeText is read only here, so it has no effect when showNegative is false.
        if (showNegative) {
            Button negative = new Button(context);
            negative.setText(negativeText);
            negative.setOnClickListener(view -> {
                dismiss();
                if (listener != null) listener.onNegativeClick(requestCode);
            });
            column.addView(negative);
        }
        setContentView(column);
    }

    /** The message shown, for whoever checks what the dialog says. */
    public String getMessage() {
        // For a DetailedConfirmDialog, this returns the joined message-and-detail text passed up
        // to this class.
        return message;
    }

    public String getTitle() {
        return title;
    }
}
