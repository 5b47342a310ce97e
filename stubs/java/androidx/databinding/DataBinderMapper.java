// Stand-in for androidx.databinding:databinding-runtime (not served; only its -common jar is): the members the app calls.
package androidx.databinding;

import android.view.View;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Binds an inflated layout through the binding class the app has for that layout. */
public abstract class DataBinderMapper {
    /** The binding of {@code view}, inflated from {@code layoutId}; null if the app has none for it. */
    @Nullable
    public abstract ViewDataBinding getDataBinder(@NonNull View view, int layoutId);
}
