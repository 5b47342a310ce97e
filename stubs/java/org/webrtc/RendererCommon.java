// Stand-in for WebRTC's renderer (org.webrtc), which no registry serves for Android: only the members the app calls.
package org.webrtc;

public class RendererCommon {
    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }
}
