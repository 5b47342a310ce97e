// Stand-in for androidx.databinding:databinding-runtime (not served; only its -common jar is): the members the app calls.
package androidx.databinding;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Sets a layout as an activity's content and binds it. The binding class of each layout comes
 * from the app's {@link DataBinderMapperImpl}, as in the library, where the build generates it.
 */
public class DataBindingUtil {
    private static final DataBinderMapper sMapper = new DataBinderMapperImpl();

    private DataBindingUtil() {
    }

    /** Inflates {@code layoutId} as the activity's content and returns its binding. */
    @Nullable
    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T setContentView(@NonNull Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        ViewGroup content = activity.findViewById(android.R.id.content);
        View root = content.getChildAt(content.getChildCount() - 1);
        return (T) sMapper.getDataBinder(root, layoutId);
    }

    /** The binding of a view inflated from {@code layoutId}. */
    @Nullable
    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T bind(@NonNull View root, int layoutId) {
        return (T) sMapper.getDataBinder(root, layoutId);
    }
}
