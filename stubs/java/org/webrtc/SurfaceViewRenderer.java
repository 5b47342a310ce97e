// Stand-in for WebRTC's renderer (org.webrtc), which no registry serves for Android: only the members the app calls.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** A view that shows a video track; here it keeps how it would draw. */
public class SurfaceViewRenderer extends View {
    private boolean mirror;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
    private boolean released;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public boolean isMirrored() {
        return mirror;
    }

    public void setScalingType(RendererCommon.ScalingType type) {
        scalingType = type;
    }

    public RendererCommon.ScalingType getScalingType() {
        return scalingType;
    }

    public void release() {
        released = true;
    }

    public boolean isReleased() {
        return released;
    }
}
