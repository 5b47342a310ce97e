// Stand-in for CameraX (androidx.camera), which is not served at a version that runs here: only the members the app calls.
package androidx.camera.core;

/** The preview use case: frames go to the surface provider it is given (none here: no camera). */
public final class Preview {
    private SurfaceProvider surfaceProvider;

    private Preview() {
    }

    public interface SurfaceProvider {
    }

    public void setSurfaceProvider(SurfaceProvider provider) {
        surfaceProvider = provider;
    }

    public SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
