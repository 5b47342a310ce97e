// Written by hand in the form Android's view binding generates for res/layout/layout_live_tabs.xml.
package co.valmera.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import co.valmera.app.R;
import java.lang.NullPointerException;
import java.lang.String;

/**
 * Binding for layout_live_tabs that exposes its first and second tab TextViews. LiveSessionBinding
 * builds one from the view it finds under R.id.layoutTabs rather than inflating it.
 */
public final class LayoutLiveTabsBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvFirstTab;

  @NonNull
  public final TextView tvSecondTab;

  private LayoutLiveTabsBinding(@NonNull LinearLayout rootView, @NonNull TextView tvFirstTab, @NonNull TextView tvSecondTab) {
    this.rootView = rootView;
    this.tvFirstTab = tvFirstTab;
    this.tvSecondTab = tvSecondTab;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutLiveTabsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no container to generate layout params from, so the
    // root's XML layout attributes are not applied until some container adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutLiveTabsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_live_tabs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutLiveTabsBinding bind(@NonNull View rootView) {
    // Each view is looked up by its id; the first one missing ends the block and
    // names its id in the exception below.
    int id;
    missingId: {
      // Lookups run in declaration order, so when both tabs are absent the error names tvFirstTab
      // and tvSecondTab is never searched.
      id = R.id.tvFirstTab;
      TextView tvFirstTab = rootView.findViewById(id);
      if (tvFirstTab == null) {
        break missingId;
      }

      id = R.id.tvSecondTab;
      TextView tvSecondTab = rootView.findViewById(id);
      if (tvSecondTab == null) {
        break missingId;
      }

      // Reached only when both lookups returned views, so the public tab fields never hold null.
      return new LayoutLiveTabsBinding((LinearLayout) rootView, tvFirstTab, tvSecondTab);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
