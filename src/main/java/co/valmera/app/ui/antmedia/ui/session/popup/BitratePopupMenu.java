package co.valmera.app.ui.antmedia.ui.session.popup;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import java.util.ArrayList;
import java.util.List;

import co.valmera.app.R;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * The live player's quality menu: "Auto" and each quality the stream offers (labels such as
 * "720p"). Choosing one limits the player's video height to it ("Auto" lifts the limit) and hands
 * onQualityChanged (true: save it) the label chosen. The same popup also shows a message (an
 * error) in the middle of the screen.
 */
public class BitratePopupMenu {

    private final Function2<Boolean, String, Unit> onQualityChanged;
    private final PopupWindow popupWindow = new PopupWindow();
    @Nullable
    private String selectedQuality;
    @Nullable
    private Activity activity;
    @Nullable
    private DefaultTrackSelector trackSelector;
    private final List<String> qualities = new ArrayList<>();
    @Nullable
    private LinearLayout rows;
    @Nullable
    private TextView messageView;

    /** selectedQuality: the quality chosen last time (null or "Auto" for none). */
    public BitratePopupMenu(@Nullable String selectedQuality, @NonNull Function2<Boolean, String, Unit> onQualityChanged) {
        this.selectedQuality = selectedQuality;
        this.onQualityChanged = onQualityChanged;
    }

    /** Builds the menu for the player's track selector and its qualities, and applies the quality chosen last time. */
    public void setup(@NonNull Activity activity, @NonNull DefaultTrackSelector trackSelector, @Nullable List<String> qualities) {
        this.activity = activity;
        this.trackSelector = trackSelector;
        this.qualities.clear();
        if (qualities != null) this.qualities.addAll(qualities);

        int pad = Math.round(12 * activity.getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad / 2, pad, pad / 2);
        content.setBackgroundColor(Color.WHITE);
        messageView = new TextView(activity);
        messageView.setPadding(0, pad / 2, 0, pad / 2);
        messageView.setVisibility(View.GONE);
        content.addView(messageView);
        rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        content.addView(rows);

        popupWindow.setContentView(content);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(this::showQualities);

        if (selectedQuality != null && !this.qualities.contains(selectedQuality)) selectedQuality = null;
        applyQuality(selectedQuality);
        showQualities();
    }

    @NonNull
    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    /** The quality chosen, or null for "Auto". */
    @Nullable
    public String getSelectedQuality() {
        return selectedQuality;
    }

    /** Puts the message in the popup in place of the qualities, until it is dismissed. */
    public void setMessage(@Nullable String message) {
        if (messageView == null || rows == null) return;
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
        rows.setVisibility(View.GONE);
    }

    /** Shows the popup in the middle of the screen (after setup). */
    public void show() {
        if (activity == null || activity.isFinishing() || popupWindow.isShowing()) return;
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    private void showQualities() {
        if (activity == null || rows == null || messageView == null) return;
        messageView.setVisibility(View.GONE);
        rows.setVisibility(View.VISIBLE);
        rows.removeAllViews();
        rows.addView(row(activity.getString(R.string.live_quality_auto), null));
        for (String quality : qualities) rows.addView(row(quality, quality));
    }

    private TextView row(String label, @Nullable String quality) {
        TextView row = new TextView(activity);
        int pad = Math.round(8 * activity.getResources().getDisplayMetrics().density);
        row.setPadding(0, pad, 0, pad);
        row.setText(label);
        boolean selected = quality == null ? selectedQuality == null : quality.equals(selectedQuality);
        row.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        row.setOnClickListener(v -> {
            selectedQuality = quality;
            applyQuality(quality);
            popupWindow.dismiss();
            onQualityChanged.invoke(true, label);
        });
        return row;
    }

    /** Limits the video height to the quality's ("720p": 720); null or a label without a number lifts the limit. */
    private void applyQuality(@Nullable String quality) {
        if (trackSelector == null) return;
        int height = heightOf(quality);
        if (height > 0) {
            trackSelector.setParameters(trackSelector.buildUponParameters().setMaxVideoSize(Integer.MAX_VALUE, height));
        } else {
            trackSelector.setParameters(trackSelector.buildUponParameters().clearVideoSizeConstraints());
        }
    }

    private static int heightOf(@Nullable String quality) {
        if (quality == null) return 0;
        String digits = quality.replaceAll("[^0-9]", "");
        if (digits.isEmpty() || digits.length() > 5) return 0;
        return Integer.parseInt(digits);
    }
}
