// Written by hand in the form Android's data binding generates for the app: the layouts bound with DataBindingUtil.
package androidx.databinding;

import android.view.View;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import co.valmera.app.R;
import co.valmera.app.databinding.LiveSessionBinding;

public class DataBinderMapperImpl extends DataBinderMapper {
    @Nullable
    @Override
    public ViewDataBinding getDataBinder(@NonNull View view, int layoutId) {
        if (layoutId == R.layout.activity_live_session) {
            return LiveSessionBinding.bind(view);
        }
        return null;
    }
}
