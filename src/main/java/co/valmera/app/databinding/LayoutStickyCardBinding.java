// Written by hand in the form Android's view binding generates for res/layout/layout_sticky_card.xml.
package co.valmera.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import co.valmera.app.R;
import java.lang.NullPointerException;
import java.lang.String;

/**
 * Binding for layout_sticky_card, whose root is a FrameLayout. cardContainer is a LinearLayout
 * found beneath it, together with the card image, course title, teacher name, buy button and close
 * image.
 */
public final class LayoutStickyCardBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * A handle separate from rootView: changing cardContainer leaves the FrameLayout root's own
   * properties untouched, and getRoot never returns this view.
   */
  @NonNull
  public final LinearLayout cardContainer;

  @NonNull
  public final ImageView ivCard;

  @NonNull
  public final TextView tvCourseTitle;

  @NonNull
  public final TextView tvTeacherName;

  @NonNull
  public final Button btnBuy;

  /**
   * ivClose and ivCard are both ImageView and differ only by id, R.id.iv_close versus
   * R.id.iv_card.
   */
  @NonNull
  public final ImageView ivClose;

  private LayoutStickyCardBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout cardContainer, @NonNull ImageView ivCard, @NonNull TextView tvCourseTitle, @NonNull TextView tvTeacherName, @NonNull Button btnBuy, @NonNull ImageView ivClose) {
    this.rootView = rootView;
    this.cardContainer = cardContainer;
    this.ivCard = ivCard;
    this.tvCourseTitle = tvCourseTitle;
    this.tvTeacherName = tvTeacherName;
    this.btnBuy = btnBuy;
    this.ivClose = ivClose;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutStickyCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutStickyCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // bind later casts the inflated root to FrameLayout, so the root of R.id.layout_sticky_card
    // must stay a FrameLayout or a subclass.
    View root = inflater.inflate(R.layout.layout_sticky_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutStickyCardBinding bind(@NonNull View rootView) {
    // Each view is looked up by its id; the first one missing ends the block and
    // names its id in the exception below.
    int id;
    missingId: {
      // Six lookups run in sequence, each setting id first. If btn_buy is the first view missing,
      // the four before it were found and id is R.id.btn_buy when the block ends.
      id = R.id.card_container;
      LinearLayout cardContainer = rootView.findViewById(id);
      if (cardContainer == null) {
        break missingId;
      }

      id = R.id.iv_card;
      ImageView ivCard = rootView.findViewById(id);
      if (ivCard == null) {
        break missingId;
      }

      id = R.id.tv_course_title;
      TextView tvCourseTitle = rootView.findViewById(id);
      if (tvCourseTitle == null) {
        break missingId;
      }

      id = R.id.tv_teacher_name;
      TextView tvTeacherName = rootView.findViewById(id);
      if (tvTeacherName == null) {
        break missingId;
      }

      id = R.id.btn_buy;
      Button btnBuy = rootView.findViewById(id);
      if (btnBuy == null) {
        break missingId;
      }

      id = R.id.iv_close;
      ImageView ivClose = rootView.findViewById(id);
      if (ivClose == null) {
        break missingId;
      }

      // The arguments must follow the private constructor's parameter order. Each one is non-null
      // because of the checks above.
      return new LayoutStickyCardBinding((FrameLayout) rootView, cardContainer, ivCard, tvCourseTitle, tvTeacherName, btnBuy, ivClose);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
