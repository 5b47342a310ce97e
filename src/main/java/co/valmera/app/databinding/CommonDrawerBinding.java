// Written by hand in the form Android's view binding generates for res/layout/common_drawer.xml.
package co.valmera.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import co.valmera.app.R;
import java.lang.NullPointerException;
import java.lang.String;

/**
 * Holds references to the thirteen views of common_drawer. Every one is required, including the
 * guest, premium and share sections; a view that is hidden at runtime still counts, because
 * findViewById finds views regardless of visibility.
 */
public final class CommonDrawerBinding {
  /**
   * Private and returned typed as LinearLayout through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView profileImage;

  @NonNull
  public final ImageView childImage;

  @NonNull
  public final TextView nameText;

  @NonNull
  public final TextView bioText;

  @NonNull
  public final LinearLayout premiumLayout;

  @NonNull
  public final TextView premiumExpiryText;

  @NonNull
  public final LinearLayout premiumUpgradeLayout;

  @NonNull
  public final LinearLayout switchChildLayout;

  @NonNull
  public final LinearLayout guestSignupLayout;

  @NonNull
  public final Button guestSignupButton;

  @NonNull
  public final RecyclerView drawerRecyclerView;

  @NonNull
  public final LinearLayout shareLayout;

  @NonNull
  public final LinearLayout guestShareLayout;

  private CommonDrawerBinding(@NonNull LinearLayout rootView, @NonNull ImageView profileImage, @NonNull ImageView childImage, @NonNull TextView nameText, @NonNull TextView bioText, @NonNull LinearLayout premiumLayout, @NonNull TextView premiumExpiryText, @NonNull LinearLayout premiumUpgradeLayout, @NonNull LinearLayout switchChildLayout, @NonNull LinearLayout guestSignupLayout, @NonNull Button guestSignupButton, @NonNull RecyclerView drawerRecyclerView, @NonNull LinearLayout shareLayout, @NonNull LinearLayout guestShareLayout) {
    this.rootView = rootView;
    this.profileImage = profileImage;
    this.childImage = childImage;
    this.nameText = nameText;
    this.bioText = bioText;
    this.premiumLayout = premiumLayout;
    this.premiumExpiryText = premiumExpiryText;
    this.premiumUpgradeLayout = premiumUpgradeLayout;
    this.switchChildLayout = switchChildLayout;
    this.guestSignupLayout = guestSignupLayout;
    this.guestSignupButton = guestSignupButton;
    this.drawerRecyclerView = drawerRecyclerView;
    this.shareLayout = shareLayout;
    this.guestShareLayout = guestShareLayout;
  }

  @NonNull
  public LinearLayout getRoot() {
    // Returns the LinearLayout that bind received, the top of the drawer layout.
    return rootView;
  }

  @NonNull
  public static CommonDrawerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CommonDrawerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the root's layout params. Attaching is left to the explicit addView,
    // so a null parent with attachToParent true fails there.
    View root = inflater.inflate(R.layout.common_drawer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CommonDrawerBinding bind(@NonNull View rootView) {
    // Each view is looked up by its id; the first one missing ends the block and
    // names its id in the exception below.
    int id;
    missingId: {
      // The lookups search rootView and all its descendants in field order. If an id is repeated
      // in the tree, the first match in traversal order is bound.
      id = R.id.profile_image;
      ImageView profileImage = rootView.findViewById(id);
      if (profileImage == null) {
        break missingId;
      }

      id = R.id.child_image;
      ImageView childImage = rootView.findViewById(id);
      if (childImage == null) {
        break missingId;
      }

      id = R.id.name_text;
      TextView nameText = rootView.findViewById(id);
      if (nameText == null) {
        break missingId;
      }

      id = R.id.bio_text;
      TextView bioText = rootView.findViewById(id);
      if (bioText == null) {
        break missingId;
      }

      id = R.id.premium_layout;
      LinearLayout premiumLayout = rootView.findViewById(id);
      if (premiumLayout == null) {
        break missingId;
      }

      id = R.id.premium_expiry_text;
      TextView premiumExpiryText = rootView.findViewById(id);
      if (premiumExpiryText == null) {
        break missingId;
      }

      id = R.id.premium_upgrade_layout;
      LinearLayout premiumUpgradeLayout = rootView.findViewById(id);
      if (premiumUpgradeLayout == null) {
        break missingId;
      }

      id = R.id.switch_child_layout;
      LinearLayout switchChildLayout = rootView.findViewById(id);
      if (switchChildLayout == null) {
        break missingId;
      }

      // The guest signup container and its button are looked up separately. Both must be present
      // even though the button may sit inside the container.
      id = R.id.guest_signup_layout;
      LinearLayout guestSignupLayout = rootView.findViewById(id);
      if (guestSignupLayout == null) {
        break missingId;
      }

      id = R.id.guest_signup_button;
      Button guestSignupButton = rootView.findViewById(id);
      if (guestSignupButton == null) {
        break missingId;
      }

      // The RecyclerView is only found here; no adapter or layout manager is attached by this
      // class.
      id = R.id.drawer_recycler_view;
      RecyclerView drawerRecyclerView = rootView.findViewById(id);
      if (drawerRecyclerView == null) {
        break missingId;
      }

      id = R.id.share_layout;
      LinearLayout shareLayout = rootView.findViewById(id);
      if (shareLayout == null) {
        break missingId;
      }

      id = R.id.guest_share_layout;
      LinearLayout guestShareLayout = rootView.findViewById(id);
      if (guestShareLayout == null) {
        break missingId;
      }

      // The root must be a LinearLayout. Any other type fails with ClassCastException only after
      // all thirteen lookups have succeeded.
      return new CommonDrawerBinding((LinearLayout) rootView, profileImage, childImage, nameText, bioText, premiumLayout, premiumExpiryText, premiumUpgradeLayout, switchChildLayout, guestSignupLayout, guestSignupButton, drawerRecyclerView, shareLayout, guestShareLayout);
    }
    // id is the first id whose lookup failed. For example, if profile_image is absent, id is still
    // R.id.profile_image, the message names it, and child_image is never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
