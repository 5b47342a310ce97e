/*
 * Connects SelectSingleItemFragment's view fields and click handlers to the inflated layout. The
 * constructor looks up each required view by id, assigns it to the fragment, and routes the done
 * button and search layout taps to onDoneClicked and onSearchClicked. unbind reverses all of this
 * once.
 */
package co.valmera.app.ui.common.utils.singleitemselector;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import co.valmera.app.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class SelectSingleItemFragment_ViewBinding implements Unbinder {
  public SelectSingleItemFragment target;

  public View doneView;

  public View searchLayoutView;

  /**
   * Each required lookup fails at once if its id is missing from the layout or has the wrong type,
   * naming the field or method it was for.
   */
  public SelectSingleItemFragment_ViewBinding(final SelectSingleItemFragment target,
      View source) {
    this.target = target;

    View view;
    target.search_view = Utils.findRequiredViewAsType(source, R.id.search_view, "field 'search_view'", SearchView.class);
    target.tv_search = Utils.findRequiredViewAsType(source, R.id.tv_search, "field 'tv_search'", TextView.class);
    target.rv_list = Utils.findRequiredViewAsType(source, R.id.rv_list, "field 'rv_list'", RecyclerView.class);
    target.tv_no_items = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.tv_no_items, "field 'tv_no_items'", TextView.class);
    target.ll_btn_done = Utils.findRequiredViewAsType(source, R.id.ll_btn_done, "field 'll_btn_done'", LinearLayout.class);
    target.llEzCreditLearnMore = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.llEzCreditLearnMore, "field 'llEzCreditLearnMore'", LinearLayout.class);
    target.tvEzCreditLearnMore = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.tvEzCreditLearnMore, "field 'tvEzCreditLearnMore'", TextView.class);
    view = Utils.findRequiredView(source, R.id.b_done, "method 'onDoneClicked'");
    doneView = view;
    // DebouncingOnClickListener drops a repeated click that arrives in quick succession, so one
    // fast double tap fires onDoneClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDoneClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_search, "method 'onSearchClicked'");
    searchLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSearchClicked();
      }
    });
  }

  /**
   * A second call throws because target is already null. The fragment's view fields are nulled and
   * the click listeners are removed so the fragment and the views stop referring to each other.
   */
  @Override
  public void unbind() {
    SelectSingleItemFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.search_view = null;
    target.tv_search = null;
    target.rv_list = null;
    target.tv_no_items = null;
    target.ll_btn_done = null;
    target.llEzCreditLearnMore = null;
    target.tvEzCreditLearnMore = null;

    doneView.setOnClickListener(null);
    doneView = null;
    searchLayoutView.setOnClickListener(null);
    searchLayoutView = null;
  }
}
