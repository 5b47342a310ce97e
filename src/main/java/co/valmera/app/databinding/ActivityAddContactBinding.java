// Written by hand in the form Android's view binding generates for res/layout/activity_add_contact.xml.
package co.valmera.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import co.valmera.app.R;
import java.lang.NullPointerException;
import java.lang.String;

/**
 * Holds the views of activity_add_contact: the LinearLayout root, its toolbar, and the included
 * contact-details layout wrapped in its own binding. bind looks them all up once.
 */
public final class ActivityAddContactBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  /**
   * The views of the included layout are reached through this nested binding, not as fields of
   * this class.
   */
  @NonNull
  public final LayoutEnterContactDetailsBinding llEnterDetails;

  private ActivityAddContactBinding(@NonNull LinearLayout rootView, @NonNull Toolbar toolbar, @NonNull LayoutEnterContactDetailsBinding llEnterDetails) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.llEnterDetails = llEnterDetails;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAddContactBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout is inflated unattached and then added by hand, so bind receives the layout's own
   * root rather than parent. With attachToParent true, parent must not be null.
   */
  @NonNull
  public static ActivityAddContactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_add_contact, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be this layout's root: it is cast to LinearLayout, so a root of another type
   * throws ClassCastException once both ids are found.
   */
  @NonNull
  public static ActivityAddContactBinding bind(@NonNull View rootView) {
    // Each view is looked up by its id; the first one missing ends the block and
    // names its id in the exception below.
    int id;
    missingId: {
      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.ll_enter_details;
      View llEnterDetailsView = rootView.findViewById(id);
      if (llEnterDetailsView == null) {
        break missingId;
      }
      LayoutEnterContactDetailsBinding llEnterDetails = LayoutEnterContactDetailsBinding.bind(llEnterDetailsView);

      return new ActivityAddContactBinding((LinearLayout) rootView, toolbar, llEnterDetails);
    }
    // id still holds the lookup that failed. If the toolbar is found but ll_enter_details is not,
    // the message ends with the full resource name of ll_enter_details in package:id/name form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
