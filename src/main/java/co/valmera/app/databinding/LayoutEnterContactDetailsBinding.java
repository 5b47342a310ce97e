// Written by hand in the form Android's view binding generates for res/layout/layout_enter_contact_details.xml.
package co.valmera.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import co.valmera.app.R;
import java.lang.NullPointerException;
import java.lang.String;

/**
 * Gives typed, non-null access to three EditText fields and two LinearLayouts of
 * layout_enter_contact_details. Instances come only from bind, which fails before construction if
 * any of the five views is absent.
 */
public final class LayoutEnterContactDetailsBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText etName;

  @NonNull
  public final LinearLayout llMobile;

  @NonNull
  public final EditText etMobile;

  @NonNull
  public final LinearLayout llEmail;

  @NonNull
  public final EditText etEmail;

  private LayoutEnterContactDetailsBinding(@NonNull LinearLayout rootView, @NonNull EditText etName, @NonNull LinearLayout llMobile, @NonNull EditText etMobile, @NonNull LinearLayout llEmail, @NonNull EditText etEmail) {
    this.rootView = rootView;
    this.etName = etName;
    this.llMobile = llMobile;
    this.etMobile = etMobile;
    this.llEmail = llEmail;
    this.etEmail = etEmail;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutEnterContactDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutEnterContactDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false gives the root layout params for parent while still
    // returning the inflated root itself, which bind requires. With attachToParent true, a null
    // parent makes addView throw.
    View root = inflater.inflate(R.layout.layout_enter_contact_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutEnterContactDetailsBinding bind(@NonNull View rootView) {
    // Each view is looked up by its id; the first one missing ends the block and
    // names its id in the exception below.
    int id;
    missingId: {
      // The order of checks decides which id is reported: with both et_name and et_email absent,
      // et_name is named.
      id = R.id.et_name;
      EditText etName = rootView.findViewById(id);
      if (etName == null) {
        break missingId;
      }

      id = R.id.ll_mobile;
      LinearLayout llMobile = rootView.findViewById(id);
      if (llMobile == null) {
        break missingId;
      }

      id = R.id.et_mobile;
      EditText etMobile = rootView.findViewById(id);
      if (etMobile == null) {
        break missingId;
      }

      id = R.id.ll_email;
      LinearLayout llEmail = rootView.findViewById(id);
      if (llEmail == null) {
        break missingId;
      }

      id = R.id.et_email;
      EditText etEmail = rootView.findViewById(id);
      if (etEmail == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout; any other root type throws
      // ClassCastException here even though all five views were found.
      return new LayoutEnterContactDetailsBinding((LinearLayout) rootView, etName, llMobile, etMobile, llEmail, etEmail);
    }
    // id holds the last id assigned before the break, which is the view that was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
