// Written by hand in the form Android's view binding generates for res/layout/activity_end_session.xml.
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
 * Holds the views of activity_end_session: a back image and a logo, and five texts (title,
 * heading, message, rejoin, exit) under a LinearLayout root. bind fills all of them once.
 */
public final class ActivityEndSessionBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivLogo;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvHeading;

  @NonNull
  public final TextView tvMessage;

  @NonNull
  public final TextView tvRejoin;

  @NonNull
  public final TextView tvExit;

  /**
   * The arguments come in the same order as the lookups in bind. Five of them are TextViews and
   * two are ImageViews, so two arguments swapped by mistake still compile and silently put views
   * into the wrong fields.
   */
  private ActivityEndSessionBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivBack, @NonNull ImageView ivLogo, @NonNull TextView tvTitle, @NonNull TextView tvHeading, @NonNull TextView tvMessage, @NonNull TextView tvRejoin, @NonNull TextView tvExit) {
    this.rootView = rootView;
    this.ivBack = ivBack;
    this.ivLogo = ivLogo;
    this.tvTitle = tvTitle;
    this.tvHeading = tvHeading;
    this.tvMessage = tvMessage;
    this.tvRejoin = tvRejoin;
    this.tvExit = tvExit;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEndSessionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEndSessionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached and added to parent by hand, so bind receives the layout's
    // own root rather than parent. With attachToParent true, parent must not be null.
    View root = inflater.inflate(R.layout.activity_end_session, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Seven ids are checked in field order, from ivBack to tvExit. The root must be this layout's
   * LinearLayout, because it is cast only after all of them are found.
   */
  @NonNull
  public static ActivityEndSessionBinding bind(@NonNull View rootView) {
    // Each view is looked up by its id; the first one missing ends the block and
    // names its id in the exception below.
    int id;
    // Each step sets id before its lookup, so a break leaves id naming the view that failed.
    missingId: {
      id = R.id.ivBack;
      ImageView ivBack = rootView.findViewById(id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ivLogo;
      ImageView ivLogo = rootView.findViewById(id);
      if (ivLogo == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = rootView.findViewById(id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvHeading;
      TextView tvHeading = rootView.findViewById(id);
      if (tvHeading == null) {
        break missingId;
      }

      id = R.id.tvMessage;
      TextView tvMessage = rootView.findViewById(id);
      if (tvMessage == null) {
        break missingId;
      }

      id = R.id.tvRejoin;
      TextView tvRejoin = rootView.findViewById(id);
      if (tvRejoin == null) {
        break missingId;
      }

      id = R.id.tvExit;
      TextView tvExit = rootView.findViewById(id);
      if (tvExit == null) {
        break missingId;
      }

      return new ActivityEndSessionBinding((LinearLayout) rootView, ivBack, ivLogo, tvTitle, tvHeading, tvMessage, tvRejoin, tvExit);
    }
    // The lookup stops at the first failure: if both tvTitle and tvExit are missing, only tvTitle
    // is named, and tvExit surfaces only once tvTitle exists.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
