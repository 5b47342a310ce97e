// Written by hand in the form Android's view binding generates for res/layout/activity_my_videos.xml.
package co.valmera.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import co.valmera.app.R;

/**
 * Holds the root LinearLayout of activity_my_videos, its toolbar, list, refresh layout and a
 * nested binding for the included empty view. The constructor is private and reached only from
 * bind.
 */
public final class ActivityMyVideosBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  /**
   * This is a nested binding built from the view with id layout_empty_view, not the view itself;
   * that layout's views are reached through its fields.
   */
  @NonNull
  public final LayoutGrowEmptyViewBinding layoutEmptyView;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  @NonNull
  public final RecyclerView rvVideos;

  private ActivityMyVideosBinding(@NonNull LinearLayout rootView, @NonNull Toolbar toolbar,
      @NonNull LayoutGrowEmptyViewBinding layoutEmptyView, @NonNull SwipeRefreshLayout swipeRefreshLayout,
      @NonNull RecyclerView rvVideos) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.layoutEmptyView = layoutEmptyView;
    this.swipeRefreshLayout = swipeRefreshLayout;
    this.rvVideos = rvVideos;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMyVideosBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMyVideosBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_my_videos, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMyVideosBinding bind(@NonNull View rootView) {
    int id;
    // Same logic as the longer form: each failed check breaks with id still set to that check's
    // constant.
    missingId: {
      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) break missingId;
      id = R.id.layout_empty_view;
      View layoutEmptyView = rootView.findViewById(id);
      if (layoutEmptyView == null) break missingId;
      id = R.id.swipe_refresh_layout;
      SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(id);
      if (swipeRefreshLayout == null) break missingId;
      id = R.id.rv_videos;
      RecyclerView rvVideos = rootView.findViewById(id);
      if (rvVideos == null) break missingId;
      // Arguments are evaluated left to right: the root cast comes first, then the nested bind.
      // Both run only after all four lookups have succeeded, and an exception from either leaves
      // the method directly.
      return new ActivityMyVideosBinding((LinearLayout) rootView, toolbar,
          LayoutGrowEmptyViewBinding.bind(layoutEmptyView), swipeRefreshLayout, rvVideos);
    }
    // A missing rv_videos, for example, gives a message ending in :id/rv_videos.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
