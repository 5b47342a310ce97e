/*
 * Joins the message and the detail into one text for ConfirmDialog. It also wraps a
 * DetailedDialogListener in the ConfirmDialogListener that ConfirmDialog calls, passing the
 * request code through unchanged.
 */
package co.valmera.app.ui.common.utils.dialogs;

import android.content.Context;

import androidx.annotation.DrawableRes;

/** A ConfirmDialog whose message is followed by a line of further detail. */
public class DetailedConfirmDialog extends ConfirmDialog {

    public interface DetailedDialogListener {
        void onPositiveClick(int action);

        void onNegativeClick(int action);
    }

    public DetailedConfirmDialog(Context context, int requestCode, @DrawableRes int icon, String title, String message,
                                 String positiveText, final DetailedDialogListener listener, boolean showNegative,
                                 String negativeText, boolean showIcon, String detail, boolean detailFirst) {
        // With a null or empty message, only the detail is shown. Otherwise detailFirst picks the
        // order: "Delete?" with "3 files" gives "3 files\nDelete?" when true and "Delete?\n3
        // files" when false.
        super(context, requestCode, icon, title,
                message == null || message.isEmpty() ? detail : detailFirst ? detail + "\n" + message : message + "\n" + detail,
                positiveText, new ConfirmDialogListener() {
                    @Override
                    public void onPositiveClick(int code) {
                        listener.onPositiveClick(code);
                    }

                    @Override
                    public void onNegativeClick(int code) {
                        listener.onNegativeClick(code);
                    }
                }, showNegative, negativeText, showIcon);
    }
}
