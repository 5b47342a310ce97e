// Written by hand in the form Android's view binding generates for res/layout/layout_grow_empty_view.xml.
package co.valmera.app.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import co.valmera.app.R;

/**
 * Offers bind only, with no inflate method, so the caller supplies an already inflated view whose
 * root is a LinearLayout containing tv_empty_text.
 */
public final class LayoutGrowEmptyViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvEmptyText;

  private LayoutGrowEmptyViewBinding(@NonNull LinearLayout rootView, @NonNull TextView tvEmptyText) {
    this.rootView = rootView;
    this.tvEmptyText = tvEmptyText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutGrowEmptyViewBinding bind(@NonNull View rootView) {
    TextView tvEmptyText = rootView.findViewById(R.id.tv_empty_text);
    if (tvEmptyText == null) {
      // The resource name is looked up only on failure, so a successful bind costs a single
      // findViewById.
      throw new NullPointerException("Missing required view with ID: "
          .concat(rootView.getResources().getResourceName(R.id.tv_empty_text)));
    }
    // The cast throws ClassCastException if the given root is not a LinearLayout.
    return new LayoutGrowEmptyViewBinding((LinearLayout) rootView, tvEmptyText);
  }
}
