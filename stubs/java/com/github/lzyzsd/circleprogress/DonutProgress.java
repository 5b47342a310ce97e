// Stand-in for the circleprogress library's DonutProgress (not served by a registry): a ring that
// fills progress of max and shows a text in its middle, drawn plainly.
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class DonutProgress extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress;
    private int max = 100;
    private String text = "";

    public DonutProgress(Context context) { super(context); }

    public DonutProgress(Context context, AttributeSet attrs) { super(context, attrs); }

    public int getProgress() { return progress; }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    public int getMax() { return max; }

    public void setMax(int max) {
        if (max > 0) this.max = max;
        invalidate();
    }

    public String getText() { return text; }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = getWidth() / 10f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        RectF ring = new RectF(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        // Only the filled arc is drawn, in the paint's default colour. The library also draws the
        // unfilled rest of the ring, with colours taken from attributes.
        canvas.drawArc(ring, -90, 360f * progress / max, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(getHeight() / 3f);
        canvas.drawText(text, getWidth() / 2f, getHeight() / 2f + paint.getTextSize() / 3f, paint);
    }
}
