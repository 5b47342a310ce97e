// Stand-in for the FancyShowCaseView SDK, which is not served: only the members the app calls.
package me.toptas.fancyshowcase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import me.toptas.fancyshowcase.listener.DismissListener;
import me.toptas.fancyshowcase.listener.OnViewInflateListener;

/**
 * A plain dimmed overlay over the activity that holds the app's custom layout. It draws no focus
 * cut-out or animation; the focus options are only kept. A "show once" id is remembered in shared
 * preferences, so that showcase is skipped next time.
 */
public class FancyShowCaseView extends FrameLayout {
    private static final String PREFS = "FancyShowCaseView";
    private static final int DIM_COLOR = Color.argb(0xBB, 0, 0, 0);

    private final Activity activity;
    private final int customLayout;
    private final OnViewInflateListener inflateListener;
    private final String showOnceId;
    private final DismissListener dismissListener;
    private final boolean closeOnTouch;
    final View focusView;
    final FocusShape focusShape;
    final boolean fitSystemWindows;
    final boolean focusAnimationDisabled;
    /**
     * No border is drawn, so the border color and size set on the builder do nothing in this stub;
     * the library draws a border of that color and width around the focused area.
     */
    final int focusBorderColor;
    final int focusBorderSize;
    final boolean touchOnFocusedViewEnabled;

    /** Set by {@link FancyShowCaseQueue}: run once this showcase is hidden or skipped. */
    Runnable onFinished;

    private FancyShowCaseView(Builder b) {
        super(b.activity);
        activity = b.activity;
        customLayout = b.customLayout;
        inflateListener = b.inflateListener;
        showOnceId = b.showOnceId;
        dismissListener = b.dismissListener;
        closeOnTouch = b.closeOnTouch;
        focusView = b.focusView;
        focusShape = b.focusShape;
        fitSystemWindows = b.fitSystemWindows;
        focusAnimationDisabled = b.focusAnimationDisabled;
        focusBorderColor = b.focusBorderColor;
        focusBorderSize = b.focusBorderSize;
        touchOnFocusedViewEnabled = b.touchOnFocusedViewEnabled;
        setBackgroundColor(DIM_COLOR);
        // The overlay takes every touch, even over the focus view, so enableTouchOnFocusedView has
        // no effect in this stub; the library passes touches through to the focused view when it
        // is enabled.
        setClickable(true);
        setFitsSystemWindows(fitSystemWindows);
    }

    /** True when this showcase's "show once" id has been shown before. */
    public boolean isShownBefore() {
        return showOnceId != null && prefs(activity).getBoolean(showOnceId, false);
    }

    /**
     * Adds the overlay to the activity, or skips it (telling the dismiss listener) when its "show
     * once" id was shown before.
     */
    public void show() {
        if (isShownBefore()) {
            if (dismissListener != null) {
                dismissListener.onSkipped(showOnceId);
            }
            finished();
            return;
        }
        if (showOnceId != null) {
            prefs(activity).edit().putBoolean(showOnceId, true).apply();
        }
        removeAllViews();
        if (customLayout != 0) {
            View content = LayoutInflater.from(activity).inflate(customLayout, this, false);
            addView(content);
            if (inflateListener != null) {
                inflateListener.onViewInflated(content);
            }
        }
        if (closeOnTouch) {
            setOnClickListener(v -> hide());
        }
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        root.addView(this, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Removes the overlay and tells the dismiss listener. */
    public void hide() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        if (dismissListener != null) {
            dismissListener.onDismiss(showOnceId);
        }
        finished();
    }

    private void finished() {
        Runnable next = onFinished;
        onFinished = null;
        if (next != null) {
            next.run();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static class Builder {
        private final Activity activity;
        private int customLayout;
        private OnViewInflateListener inflateListener;
        private String showOnceId;
        private DismissListener dismissListener;
        private boolean closeOnTouch = true;
        private View focusView;
        private FocusShape focusShape;
        private boolean fitSystemWindows;
        private boolean focusAnimationDisabled;
        private int focusBorderColor;
        private int focusBorderSize;
        private boolean touchOnFocusedViewEnabled;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder customView(int layoutResource, OnViewInflateListener listener) {
            customLayout = layoutResource;
            inflateListener = listener;
            return this;
        }

        public Builder focusOn(View view) {
            focusView = view;
            return this;
        }

        public Builder showOnce(String id) {
            showOnceId = id;
            return this;
        }

        public Builder focusShape(FocusShape shape) {
            focusShape = shape;
            return this;
        }

        public Builder fitSystemWindows(boolean fit) {
            fitSystemWindows = fit;
            return this;
        }

        public Builder closeOnTouch(boolean close) {
            closeOnTouch = close;
            return this;
        }

        public Builder dismissListener(DismissListener listener) {
            dismissListener = listener;
            return this;
        }

        public Builder disableFocusAnimation() {
            focusAnimationDisabled = true;
            return this;
        }

        public Builder focusBorderColor(int color) {
            focusBorderColor = color;
            return this;
        }

        public Builder focusBorderSize(int size) {
            focusBorderSize = size;
            return this;
        }

        public Builder enableTouchOnFocusedView(boolean enable) {
            touchOnFocusedViewEnabled = enable;
            return this;
        }

        public FancyShowCaseView build() {
            return new FancyShowCaseView(this);
        }
    }
}
