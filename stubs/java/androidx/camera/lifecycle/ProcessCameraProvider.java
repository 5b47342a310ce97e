// Stand-in for CameraX (androidx.camera), which is not served at a version that runs here: only the members the app calls.
package androidx.camera.lifecycle;

import android.content.Context;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;
import androidx.lifecycle.LifecycleOwner;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import java.util.ArrayList;
import java.util.List;

/** The process's camera: keeps which lens and use cases are bound, and to which owner. */
public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final List<Preview> bound = new ArrayList<>();
    private CameraSelector selector;
    private LifecycleOwner owner;

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    public void bindToLifecycle(LifecycleOwner owner, CameraSelector selector, Preview... useCases) {
        this.owner = owner;
        this.selector = selector;
        for (Preview p : useCases) bound.add(p);
    }

    public void unbindAll() {
        bound.clear();
        selector = null;
        owner = null;
    }

    /** The bound lens (CameraSelector.LENS_FACING_*), or -1 while nothing is bound. */
    public int getBoundLensFacing() {
        return bound.isEmpty() || selector == null ? -1 : selector.getLensFacing();
    }
}
