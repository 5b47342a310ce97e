// Written by hand in the form Android's view binding generates for the retry layout of res/layout/store_common_web_view.xml.
package co.valmera.app.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import co.valmera.app.R;

/**
 * Holds the retry layout's root and its two children, so callers reach them without id lookups of
 * their own; instances come only from bind, as the constructor is private.
 */
public final class StoreWebRetryBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button retryButton;

  @NonNull
  public final TextView offlineDownloadsText;

  private StoreWebRetryBinding(@NonNull LinearLayout rootView, @NonNull Button retryButton,
      @NonNull TextView offlineDownloadsText) {
    this.rootView = rootView;
    this.retryButton = retryButton;
    this.offlineDownloadsText = offlineDownloadsText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StoreWebRetryBinding bind(@NonNull View rootView) {
    // The root must be the retry layout's LinearLayout, or the cast throws ClassCastException;
    // both children are found by id beneath it.
    return new StoreWebRetryBinding((LinearLayout) rootView, rootView.findViewById(R.id.retryButton),
        rootView.findViewById(R.id.offlineDownloadsText));
  }
}
