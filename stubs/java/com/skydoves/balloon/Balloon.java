// Stand-in for the Balloon (skydoves) SDK, which is not served: only the members the app calls.
package com.skydoves.balloon;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * A plain tooltip: a rounded, coloured text in a popup window under its anchor. No arrow is drawn.
 * It goes away on its own after {@link #dismissWithDelay}, or when its lifecycle owner is
 * destroyed.
 */
public class Balloon {
    private final Context context;
    private final PopupWindow popup;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Balloon(Builder b) {
        context = b.context;
        TextView text = new TextView(context);
        text.setText(b.text);
        // With no size or colour set, the text keeps the TextView defaults and the background
        // stays transparent. The library instead defaults to white 12sp text on black.
        if (b.textSizeSp > 0f) {
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, b.textSizeSp);
        }
        if (b.textColorRes != 0) {
            text.setTextColor(ContextCompat.getColor(context, b.textColorRes));
        }
        text.setGravity(b.textGravity);
        int padH = dp(b.paddingHorizontalDp);
        int padV = dp(b.paddingVerticalDp);
        text.setPadding(padH, padV, padH, padV);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(b.cornerRadiusDp));
        if (b.backgroundColorRes != 0) {
            background.setColor(ContextCompat.getColor(context, b.backgroundColorRes));
        }
        text.setBackground(background);

        int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (b.widthRatio > 0f) {
            int screen = context.getResources().getDisplayMetrics().widthPixels;
            width = Math.max(0, (int) (screen * b.widthRatio) - 2 * dp(b.marginHorizontalDp));
        }
        // The popup is neither focusable nor outside-touchable, so a tap outside it does not
        // dismiss it. The library by default dismisses the balloon on an outside touch.
        popup = new PopupWindow(text, width, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (b.animation == BalloonAnimation.FADE) {
            popup.setAnimationStyle(android.R.style.Animation_Toast);
        }
        if (b.lifecycleOwner != null) {
            b.lifecycleOwner.getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    dismiss();
                }
            });
        }
    }

    /**
     * Shows the balloon below the anchor, centred on it (the popup window keeps it on screen).
     * Nothing happens while the anchor is not attached to a window.
     */
    public void showAlignBottom(View anchor) {
        if (anchor == null || anchor.getWindowToken() == null || popup.isShowing()) {
            return;
        }
        int width = popup.getWidth();
        if (width < 0) {
            View content = popup.getContentView();
            content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            width = content.getMeasuredWidth();
        }
        popup.showAsDropDown(anchor, (anchor.getWidth() - width) / 2, 0);
    }

    public void dismiss() {
        handler.removeCallbacksAndMessages(null);
        if (popup.isShowing()) {
            popup.dismiss();
        }
    }

    public void dismissWithDelay(long delayMillis) {
        handler.postDelayed(this::dismiss, delayMillis);
    }

    private int dp(float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static class Builder {
        private final Context context;
        private float widthRatio;
        private float cornerRadiusDp;
        private CharSequence text = "";
        private float textSizeSp;
        private int paddingVerticalDp;
        private int paddingHorizontalDp;
        private int marginHorizontalDp;
        private ArrowPositionRules arrowPositionRules;
        private boolean arrowColorMatchBalloon;
        private int textGravity = android.view.Gravity.CENTER;
        private ArrowOrientation arrowOrientation;
        private int backgroundColorRes;
        private int textColorRes;
        private BalloonAnimation animation;
        private LifecycleOwner lifecycleOwner;

        public Builder(Context context) {
            this.context = context;
        }

        /** The balloon's width as a share of the screen width, 0 to 1. */
        public Builder setWidthRatio(float ratio) {
            widthRatio = ratio;
            return this;
        }

        public Builder setCornerRadius(float radiusDp) {
            cornerRadiusDp = radiusDp;
            return this;
        }

        public Builder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder setTextSize(float sizeSp) {
            textSizeSp = sizeSp;
            return this;
        }

        public Builder setPaddingVertical(int paddingDp) {
            paddingVerticalDp = paddingDp;
            return this;
        }

        public Builder setPaddingHorizontal(int paddingDp) {
            paddingHorizontalDp = paddingDp;
            return this;
        }

        public Builder setMarginHorizontal(int marginDp) {
            marginHorizontalDp = marginDp;
            return this;
        }

        public Builder setArrowPositionRules(ArrowPositionRules rules) {
            arrowPositionRules = rules;
            return this;
        }

        public Builder setArrowColorMatchBalloon(boolean match) {
            arrowColorMatchBalloon = match;
            return this;
        }

        public Builder setTextGravity(int gravity) {
            textGravity = gravity;
            return this;
        }

        public Builder setArrowOrientation(ArrowOrientation orientation) {
            arrowOrientation = orientation;
            return this;
        }

        public Builder setBackgroundColorResource(int colorRes) {
            backgroundColorRes = colorRes;
            return this;
        }

        public Builder setTextColorResource(int colorRes) {
            textColorRes = colorRes;
            return this;
        }

        public Builder setBalloonAnimation(BalloonAnimation balloonAnimation) {
            animation = balloonAnimation;
            return this;
        }

        /** The owner whose destruction dismisses the balloon; null unless set. */
        public LifecycleOwner getLifecycleOwner() {
            return lifecycleOwner;
        }

        public Builder setLifecycleOwner(LifecycleOwner owner) {
            lifecycleOwner = owner;
            return this;
        }

        public Balloon build() {
            return new Balloon(this);
        }
    }
}
