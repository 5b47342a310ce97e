/*
 * Looks up an activity row's views and stores them into the view holder's fields. It sends clicks
 * on the follow-up status text to the holder's onFollowupStatusUpdateClicked. unbind nulls each
 * field and removes that click listener; it may run only once, and a second call throws.
 */
package co.valmera.app.ui.tutor.enquiry.details;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import co.valmera.app.R;

import com.github.siyamed.shapeimageview.CircularImageView;

/** Binds an activity row's views to EnquiryActivitiesViewHolder, as ButterKnife would. */
public class EnquiryActivitiesAdapter$EnquiryActivitiesViewHolder_ViewBinding implements Unbinder {
  private EnquiryActivitiesAdapter.EnquiryActivitiesViewHolder target;

  /**
   * Kept so unbind can remove the click listener after the holder's field is cleared.
   */
  private View viewStatusUpdate;

  public EnquiryActivitiesAdapter$EnquiryActivitiesViewHolder_ViewBinding(final EnquiryActivitiesAdapter.EnquiryActivitiesViewHolder target, View source) {
    this.target = target;

    View view;
    target.view_activity_color = Utils.findRequiredView(source, R.id.view_activity_color, "field 'view_activity_color'");
    target.tv_activity = Utils.findRequiredViewAsType(source, R.id.tv_activity, "field 'tv_activity'", TextView.class);
    target.civ_activity = Utils.findRequiredViewAsType(source, R.id.civ_activity, "field 'civ_activity'", CircularImageView.class);
    target.tv_activity_date = Utils.findRequiredViewAsType(source, R.id.tv_activity_date, "field 'tv_activity_date'", TextView.class);
    target.tv_activity_time = Utils.findRequiredViewAsType(source, R.id.tv_activity_time, "field 'tv_activity_time'", TextView.class);
    // Found once as a plain View and used for both the field and the click, so the cast and the
    // listener act on the same view.
    view = Utils.findRequiredView(source, R.id.tv_followup_status_update, "field 'tv_followup_status_update' and method 'onFollowupStatusUpdateClicked'");
    target.tv_followup_status_update = Utils.castView(view, R.id.tv_followup_status_update, "field 'tv_followup_status_update'", TextView.class);
    viewStatusUpdate = view;
    // Debounced, so a double tap starts one status update.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFollowupStatusUpdateClicked();
      }
    });
  }

  @Override
  public void unbind() {
    EnquiryActivitiesAdapter.EnquiryActivitiesViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.view_activity_color = null;
    target.tv_activity = null;
    target.civ_activity = null;
    target.tv_activity_date = null;
    target.tv_activity_time = null;
    target.tv_followup_status_update = null;

    viewStatusUpdate.setOnClickListener(null);
    viewStatusUpdate = null;
  }
}
