/*
 * Connects an EnquiriesActivity to its inflated layout. The constructor finds each view by id
 * under a source view and stores it in the activity's field. For five of them it also attaches a
 * click listener that calls an activity method. unbind undoes this by nulling the fields and
 * detaching those listeners, and may run only once. The bound fields are null before construction
 * and after unbind, so the activity may use them only between the two.
 */
package co.valmera.app.ui.tutor.enquiry.list;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import co.valmera.app.R;

import com.github.siyamed.shapeimageview.CircularImageView;

/** Binds EnquiriesActivity's layout views to its fields and click handlers, as ButterKnife would. */
public class EnquiriesActivity_ViewBinding implements Unbinder {
  /**
   * Null after unbind; this is how a second unbind is detected.
   */
  private EnquiriesActivity target;

  /**
   * The views given click listeners, kept so unbind can detach them.
   */
  private View viewTutors;
  private View viewSelect;
  private View viewSelected;
  private View viewFilter;
  private View viewSortType;

  /**
   * Binds against the window's decor view, so the activity's content view must already be set or
   * the lookups throw.
   */
  public EnquiriesActivity_ViewBinding(EnquiriesActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * source is the view under which every id is looked up.
   */
  public EnquiriesActivity_ViewBinding(final EnquiriesActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is not in the layout, quoting this description in the
    // message. castView throws in the same way when the view is not a CardView.
    view = Utils.findRequiredView(source, R.id.cv_tutors, "field 'cv_tutors' and method 'onCaretakerCardClicked'");
    target.cv_tutors = Utils.castView(view, R.id.cv_tutors, "field 'cv_tutors'", CardView.class);
    viewTutors = view;
    // The debouncing listener drops a click that arrives before the main thread has re-enabled
    // clicks after an earlier one, so a fast double tap runs the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCaretakerCardClicked();
      }
    });
    // Views without a handler are found and cast in one step.
    target.iv_dp = Utils.findRequiredViewAsType(source, R.id.iv_dp, "field 'iv_dp'", CircularImageView.class);
    target.tv_name = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tv_name'", TextView.class);
    target.rv_enquiries = Utils.findRequiredViewAsType(source, R.id.rv_enquiries, "field 'rv_enquiries'", RecyclerView.class);
    target.swipe_refresh_layout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh_layout, "field 'swipe_refresh_layout'", SwipeRefreshLayout.class);
    view = Utils.findRequiredView(source, R.id.ll_select, "field 'll_select' and method 'sendSMSToEnquiries'");
    target.ll_select = Utils.castView(view, R.id.ll_select, "field 'll_select'", LinearLayout.class);
    viewSelect = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sendSMSToEnquiries();
      }
    });
    target.tv_select = Utils.findRequiredViewAsType(source, R.id.tv_select, "field 'tv_select'", TextView.class);
    view = Utils.findRequiredView(source, R.id.rl_selected, "field 'rl_selected' and method 'checkSelection'");
    target.rl_selected = Utils.castView(view, R.id.rl_selected, "field 'rl_selected'", RelativeLayout.class);
    viewSelected = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.checkSelection();
      }
    });
    target.tv_no_enquiries = Utils.findRequiredViewAsType(source, R.id.tv_no_enquiries, "field 'tv_no_enquiries'", TextView.class);
    target.search_view = Utils.findRequiredViewAsType(source, R.id.search_view, "field 'search_view'", SearchView.class);
    // Same steps as the tutors card: find the view, cast it into the field, keep it for unbind and
    // attach a debounced call to the handler.
    view = Utils.findRequiredView(source, R.id.ll_filter, "field 'll_filter' and method 'onFilterClicked'");
    target.ll_filter = Utils.castView(view, R.id.ll_filter, "field 'll_filter'", LinearLayout.class);
    viewFilter = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFilterClicked();
      }
    });
    target.tv_filter = Utils.findRequiredViewAsType(source, R.id.tv_filter, "field 'tv_filter'", TextView.class);
    target.iv_filter = Utils.findRequiredViewAsType(source, R.id.iv_filter, "field 'iv_filter'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.ll_sort_type, "field 'll_sort_type' and method 'onSortByClicked'");
    target.ll_sort_type = Utils.castView(view, R.id.ll_sort_type, "field 'll_sort_type'", LinearLayout.class);
    viewSortType = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSortByClicked();
      }
    });
    target.tv_sort_type = Utils.findRequiredViewAsType(source, R.id.tv_sort_type, "field 'tv_sort_type'", TextView.class);
    target.iv_sortType = Utils.findRequiredViewAsType(source, R.id.iv_sortType, "field 'iv_sortType'", ImageView.class);
    target.ll_help_videos = Utils.findRequiredViewAsType(source, R.id.ll_help_videos, "field 'll_help_videos'", LinearLayout.class);
    target.tv_search = Utils.findRequiredViewAsType(source, R.id.tv_search, "field 'tv_search'", TextView.class);
  }

  @Override
  public void unbind() {
    // The target is copied to a local and the field cleared first, so a second call finds null and
    // throws.
    EnquiriesActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields stops the activity holding views of a layout it no longer uses.
    target.cv_tutors = null;
    target.iv_dp = null;
    target.tv_name = null;
    target.rv_enquiries = null;
    target.swipe_refresh_layout = null;
    target.ll_select = null;
    target.tv_select = null;
    target.rl_selected = null;
    target.tv_no_enquiries = null;
    target.search_view = null;
    target.ll_filter = null;
    target.tv_filter = null;
    target.iv_filter = null;
    target.ll_sort_type = null;
    target.tv_sort_type = null;
    target.iv_sortType = null;
    target.ll_help_videos = null;
    target.tv_search = null;

    // Each anonymous listener captures the activity, so detaching it removes the views' reference
    // back to the activity.
    viewTutors.setOnClickListener(null);
    viewTutors = null;
    viewSelect.setOnClickListener(null);
    viewSelect = null;
    viewSelected.setOnClickListener(null);
    viewSelected = null;
    viewFilter.setOnClickListener(null);
    viewFilter = null;
    viewSortType.setOnClickListener(null);
    viewSortType = null;
  }
}
