// Written by hand in the form Android's view binding generates for res/layout/store_common_web_view.xml.
package co.valmera.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import co.valmera.app.R;

/**
 * Holds typed references to the views of the store web view layout, including a nested binding for
 * the retry layout it contains.
 */
public final class StoreCommonWebViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout nonVideoLayout;

  @NonNull
  public final WebView webView;

  @NonNull
  public final FrameLayout videoLayout;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * A nested binding rather than a view, built from the view with id retryLayout, so its own
   * children are reached through it.
   */
  @NonNull
  public final StoreWebRetryBinding retryLayout;

  private StoreCommonWebViewBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout nonVideoLayout,
      @NonNull WebView webView, @NonNull FrameLayout videoLayout, @NonNull ProgressBar progressBar,
      @NonNull StoreWebRetryBinding retryLayout) {
    this.rootView = rootView;
    this.nonVideoLayout = nonVideoLayout;
    this.webView = webView;
    this.videoLayout = videoLayout;
    this.progressBar = progressBar;
    this.retryLayout = retryLayout;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with attach set to false and adds the root to the parent by hand when asked, so bind
   * always receives this layout's own root.
   */
  @NonNull
  public static StoreCommonWebViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.store_common_web_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StoreCommonWebViewBinding bind(@NonNull View rootView) {
    // Unlike PermissionDialogBinding, no lookup is checked here: whatever findViewById returns
    // goes straight into the fields, and the retryLayout view is handed to
    // StoreWebRetryBinding.bind. The root must be a FrameLayout or the cast throws.
    return new StoreCommonWebViewBinding((FrameLayout) rootView, rootView.findViewById(R.id.nonVideoLayout),
        rootView.findViewById(R.id.webView), rootView.findViewById(R.id.videoLayout),
        rootView.findViewById(R.id.progressBar), StoreWebRetryBinding.bind(rootView.findViewById(R.id.retryLayout)));
  }
}
