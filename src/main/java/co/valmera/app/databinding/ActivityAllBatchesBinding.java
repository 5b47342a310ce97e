// Written by hand in the form Android's view binding generates for res/layout/activity_all_batches.xml.
package co.valmera.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import co.valmera.app.R;
import java.lang.NullPointerException;
import java.lang.String;

/**
 * Holds the views of activity_all_batches: the LinearLayout root, the included layout_batch
 * wrapped in LayoutBatchBinding, the SwipeRefreshLayout and the toolbar.
 */
public final class ActivityAllBatchesBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The views of the included batch layout are reached through this nested binding rather than as
   * fields here.
   */
  @NonNull
  public final LayoutBatchBinding layoutBatch;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  @NonNull
  public final Toolbar toolbar;

  private ActivityAllBatchesBinding(@NonNull LinearLayout rootView,
      @NonNull LayoutBatchBinding layoutBatch, @NonNull SwipeRefreshLayout swipeRefreshLayout,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.layoutBatch = layoutBatch;
    this.swipeRefreshLayout = swipeRefreshLayout;
    this.toolbar = toolbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAllBatchesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAllBatchesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated without attaching and then added to parent by hand, so bind works on
    // the layout's own root. With attachToParent true, parent must not be null.
    View root = inflater.inflate(R.layout.activity_all_batches, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The ids are checked in the order layout_batch, swipe_refresh_layout, toolbar, and the first
   * missing one is the only one reported. rootView must be this layout's LinearLayout root,
   * because it is cast at the end.
   */
  @NonNull
  public static ActivityAllBatchesBinding bind(@NonNull View rootView) {
    // Each view is looked up by its id; the first one missing ends the block and
    // names its id in the exception below.
    int id;
    missingId: {
      id = R.id.layout_batch;
      View layoutBatch = rootView.findViewById(id);
      if (layoutBatch == null) {
        break missingId;
      }
      // The included view is bound as soon as it is found, before the later ids are checked, so a
      // failure inside it comes before a missing toolbar is noticed.
      LayoutBatchBinding binding_layoutBatch = LayoutBatchBinding.bind(layoutBatch);

      id = R.id.swipe_refresh_layout;
      SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(id);
      if (swipeRefreshLayout == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityAllBatchesBinding((LinearLayout) rootView, binding_layoutBatch,
          swipeRefreshLayout, toolbar);
    }
    // id holds the last lookup tried. If layout_batch and swipe_refresh_layout are present but
    // toolbar is absent, the message names toolbar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
