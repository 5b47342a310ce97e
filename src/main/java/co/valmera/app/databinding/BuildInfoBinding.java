// Written by hand in the form Android's view binding generates for res/layout/build_info.xml.
package co.valmera.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import co.valmera.app.R;
import java.lang.NullPointerException;
import java.lang.String;

/**
 * Holds references to the views of build_info, including two text fields and three containers or
 * buttons. bind resolves them in field order and stops at the first id not found.
 */
public final class BuildInfoBinding {
  /**
   * rootView and the public scrollView field are the same object, because bind casts the root once
   * and passes it for both. scrollView is therefore the public handle on the root.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextView tvAppName;

  @NonNull
  public final TextView tvOrgInfo;

  @NonNull
  public final TextView tvVersionCode;

  @NonNull
  public final TextView tvVersionName;

  @NonNull
  public final TextView tvEndpoint;

  @NonNull
  public final TextView tvBase;

  @NonNull
  public final TextView tvLabel;

  @NonNull
  public final Button btShowEdit;

  @NonNull
  public final LinearLayout editContainer;

  @NonNull
  public final EditText etOrgId;

  @NonNull
  public final EditText etOrgCode;

  @NonNull
  public final LinearLayout envContainer;

  @NonNull
  public final Button btSave;

  @NonNull
  public final Button btDeleteSave;

  @NonNull
  public final Button btHideEdit;

  private BuildInfoBinding(@NonNull ScrollView rootView, @NonNull ScrollView scrollView, @NonNull TextView tvAppName, @NonNull TextView tvOrgInfo, @NonNull TextView tvVersionCode, @NonNull TextView tvVersionName, @NonNull TextView tvEndpoint, @NonNull TextView tvBase, @NonNull TextView tvLabel, @NonNull Button btShowEdit, @NonNull LinearLayout editContainer, @NonNull EditText etOrgId, @NonNull EditText etOrgCode, @NonNull LinearLayout envContainer, @NonNull Button btSave, @NonNull Button btDeleteSave, @NonNull Button btHideEdit) {
    this.rootView = rootView;
    this.scrollView = scrollView;
    this.tvAppName = tvAppName;
    this.tvOrgInfo = tvOrgInfo;
    this.tvVersionCode = tvVersionCode;
    this.tvVersionName = tvVersionName;
    this.tvEndpoint = tvEndpoint;
    this.tvBase = tvBase;
    this.tvLabel = tvLabel;
    this.btShowEdit = btShowEdit;
    this.editContainer = editContainer;
    this.etOrgId = etOrgId;
    this.etOrgCode = etOrgCode;
    this.envContainer = envContainer;
    this.btSave = btSave;
    this.btDeleteSave = btDeleteSave;
    this.btHideEdit = btHideEdit;
  }

  /**
   * Returns the root as a ScrollView, the same reference exposed as scrollView.
   */
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static BuildInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BuildInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params for the root. Adding to it is done by the explicit
    // addView, which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.build_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BuildInfoBinding bind(@NonNull View rootView) {
    // Each view is looked up by its id; the first one missing ends the block and
    // names its id in the exception below.
    int id;
    missingId: {
      // The root is cast before any lookup. A root that is not a ScrollView therefore fails here
      // with ClassCastException before any id is checked, and that failure never reaches the
      // missing-view message.
      ScrollView scrollView = (ScrollView) rootView;

      // The fifteen lookups follow the field order. Each result is cast to its field type, so an
      // element of another class under one of these ids throws ClassCastException rather than the
      // missing-view message.
      id = R.id.tv_app_name;
      TextView tvAppName = rootView.findViewById(id);
      if (tvAppName == null) {
        break missingId;
      }

      id = R.id.tv_org_info;
      TextView tvOrgInfo = rootView.findViewById(id);
      if (tvOrgInfo == null) {
        break missingId;
      }

      id = R.id.tv_version_code;
      TextView tvVersionCode = rootView.findViewById(id);
      if (tvVersionCode == null) {
        break missingId;
      }

      id = R.id.tv_version_name;
      TextView tvVersionName = rootView.findViewById(id);
      if (tvVersionName == null) {
        break missingId;
      }

      id = R.id.tv_endpoint;
      TextView tvEndpoint = rootView.findViewById(id);
      if (tvEndpoint == null) {
        break missingId;
      }

      id = R.id.tv_base;
      TextView tvBase = rootView.findViewById(id);
      if (tvBase == null) {
        break missingId;
      }

      id = R.id.tv_label;
      TextView tvLabel = rootView.findViewById(id);
      if (tvLabel == null) {
        break missingId;
      }

      id = R.id.bt_show_edit;
      Button btShowEdit = rootView.findViewById(id);
      if (btShowEdit == null) {
        break missingId;
      }

      id = R.id.edit_container;
      LinearLayout editContainer = rootView.findViewById(id);
      if (editContainer == null) {
        break missingId;
      }

      id = R.id.et_org_id;
      // The two EditTexts are only located; their contents are not read or checked here.
      EditText etOrgId = rootView.findViewById(id);
      if (etOrgId == null) {
        break missingId;
      }

      id = R.id.et_org_code;
      EditText etOrgCode = rootView.findViewById(id);
      if (etOrgCode == null) {
        break missingId;
      }

      // Both containers are typed LinearLayout, so the layout must use LinearLayout or a subclass
      // for edit_container and env_container.
      id = R.id.env_container;
      LinearLayout envContainer = rootView.findViewById(id);
      if (envContainer == null) {
        break missingId;
      }

      id = R.id.bt_save;
      Button btSave = rootView.findViewById(id);
      if (btSave == null) {
        break missingId;
      }

      id = R.id.bt_delete_save;
      Button btDeleteSave = rootView.findViewById(id);
      if (btDeleteSave == null) {
        break missingId;
      }

      id = R.id.bt_hide_edit;
      Button btHideEdit = rootView.findViewById(id);
      if (btHideEdit == null) {
        break missingId;
      }

      // The root is passed twice: once as the private root and once as the public scrollView,
      // which is the same object cast earlier.
      return new BuildInfoBinding((ScrollView) rootView, scrollView, tvAppName, tvOrgInfo, tvVersionCode, tvVersionName, tvEndpoint, tvBase, tvLabel, btShowEdit, editContainer, etOrgId, etOrgCode, envContainer, btSave, btDeleteSave, btHideEdit);
    }
    // id holds the first id whose lookup returned null. For example, if tv_app_name is found but
    // tv_org_info is not, id is R.id.tv_org_info and no later view is checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
