// Stand-in for androidx.databinding:databinding-runtime (not served; only its -common jar is): the members the app calls.
package androidx.databinding;

import android.view.View;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;

/**
 * Base of the app's data-binding classes: it holds the bound layout's root and the lifecycle
 * owner. The app's layouts carry no binding expressions, so there is nothing to re-evaluate.
 */
public abstract class ViewDataBinding {
    private final View root;
    @Nullable
    private LifecycleOwner lifecycleOwner;

    protected ViewDataBinding(@NonNull View root) {
        this.root = root;
    }

    @NonNull
    public View getRoot() {
        return root;
    }

    /** The owner whose lifecycle LiveData in the layout would follow. */
    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner;
    }

    @Nullable
    public LifecycleOwner getLifecycleOwner() {
        return lifecycleOwner;
    }
}
