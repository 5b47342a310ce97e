// Written by hand in the form Android's view binding generates for res/layout/item_grow_video_option.xml.
package co.valmera.app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import co.valmera.app.R;

/**
 * Wraps one option row whose root must be a LinearLayout holding an icon and a text view;
 * GrowVideoPlayBinding builds four of these, one per included option.
 */
public final class ItemGrowVideoOptionBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView itemText;

  private ItemGrowVideoOptionBinding(@NonNull LinearLayout rootView, @NonNull ImageView icon, @NonNull TextView itemText) {
    this.rootView = rootView;
    this.icon = icon;
    this.itemText = itemText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGrowVideoOptionBinding bind(@NonNull View rootView) {
    ImageView icon = rootView.findViewById(R.id.icon);
    TextView itemText = rootView.findViewById(R.id.item_text);
    if (icon == null || itemText == null) {
      // Both lookups run before the check, so when both views are missing the icon id is reported;
      // item_text is named only when it alone is missing.
      int id = icon == null ? R.id.icon : R.id.item_text;
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
    return new ItemGrowVideoOptionBinding((LinearLayout) rootView, icon, itemText);
  }
}
