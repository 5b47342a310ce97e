// Written by hand in the form Android's view binding generates for res/layout/layout_live_content.xml.
package co.valmera.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import co.valmera.app.R;
import java.lang.NullPointerException;
import java.lang.String;

/**
 * Keeps typed references to the LinearLayout root of layout_live_content and five views inside it,
 * so callers read fields instead of searching the tree again; the private constructor means bind
 * is the only way to get one.
 */
public final class LayoutLiveContentBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView micIcon;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final TextView entityName;

  @NonNull
  public final TextView textView;

  @NonNull
  public final TextView timerText;

  private LayoutLiveContentBinding(@NonNull LinearLayout rootView, @NonNull ImageView micIcon, @NonNull ImageView imageView, @NonNull TextView entityName, @NonNull TextView textView, @NonNull TextView timerText) {
    this.rootView = rootView;
    this.micIcon = micIcon;
    this.imageView = imageView;
    this.entityName = entityName;
    this.textView = textView;
    this.timerText = timerText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutLiveContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutLiveContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is passed as false even when a parent is given: the parent still supplies
    // LayoutParams for the root, and the returned view stays the inflated root rather than the
    // parent, which bind needs for its cast and lookups.
    View root = inflater.inflate(R.layout.layout_live_content, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, so that case needs a non-null parent or this
      // call throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutLiveContentBinding bind(@NonNull View rootView) {
    // Each view is looked up by its id; the first one missing ends the block and
    // names its id in the exception below.
    int id;
    // Lookups run in field order, so with both micIcon and timerText absent only micIcon is named;
    // findViewById also checks rootView itself before its children.
    missingId: {
      id = R.id.micIcon;
      ImageView micIcon = rootView.findViewById(id);
      if (micIcon == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = rootView.findViewById(id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.entityName;
      TextView entityName = rootView.findViewById(id);
      if (entityName == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = rootView.findViewById(id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.timerText;
      TextView timerText = rootView.findViewById(id);
      if (timerText == null) {
        break missingId;
      }

      // All five views were found here; the cast still throws ClassCastException if the root
      // element is not a LinearLayout.
      return new LayoutLiveContentBinding((LinearLayout) rootView, micIcon, imageView, entityName, textView, timerText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
