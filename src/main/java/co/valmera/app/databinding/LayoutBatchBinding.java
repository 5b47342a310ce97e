// Written by hand in the form Android's view binding generates for res/layout/layout_batch.xml.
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
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import co.valmera.app.R;
import java.lang.NullPointerException;
import java.lang.String;

/**
 * Keeps eleven view references from layout_batch plus the root. All are non-null because an
 * instance can only come from bind, which throws on the first missing view.
 */
public final class LayoutBatchBinding {
  /**
   * Kept private and exposed through getRoot as a LinearLayout, the type that bind casts the root
   * to.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout batchesLayout;

  @NonNull
  public final LinearLayout llListHeader;

  @NonNull
  public final LinearLayout llSort;

  @NonNull
  public final Button noBatchesAction;

  @NonNull
  public final RecyclerView rvBatches;

  @NonNull
  public final ImageView searchButton;

  /**
   * This is the AndroidX appcompat SearchView, not android.widget.SearchView, so the layout must
   * use that class or the assignment in bind fails with a ClassCastException.
   */
  @NonNull
  public final SearchView searchView;

  @NonNull
  public final LinearLayout titleLayout;

  @NonNull
  public final TextView tvArchivedCount;

  @NonNull
  public final TextView tvNoBatches;

  @NonNull
  public final TextView tvSortBy;

  private LayoutBatchBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout batchesLayout,
      @NonNull LinearLayout llListHeader, @NonNull LinearLayout llSort,
      @NonNull Button noBatchesAction, @NonNull RecyclerView rvBatches,
      @NonNull ImageView searchButton, @NonNull SearchView searchView,
      @NonNull LinearLayout titleLayout, @NonNull TextView tvArchivedCount,
      @NonNull TextView tvNoBatches, @NonNull TextView tvSortBy) {
    this.rootView = rootView;
    this.batchesLayout = batchesLayout;
    this.llListHeader = llListHeader;
    this.llSort = llSort;
    this.noBatchesAction = noBatchesAction;
    this.rvBatches = rvBatches;
    this.searchButton = searchButton;
    this.searchView = searchView;
    this.titleLayout = titleLayout;
    this.tvArchivedCount = tvArchivedCount;
    this.tvNoBatches = tvNoBatches;
    this.tvSortBy = tvSortBy;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root's layout_ attributes produce no layout params and nothing is
   * attached; the caller adds getRoot() wherever it goes.
   */
  @NonNull
  public static LayoutBatchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutBatchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the inflated root rather than parent, which bind
    // needs. Parent is still passed so the root's layout_ attributes become params suited to it.
    // If attachToParent is true, parent must not be null.
    View root = inflater.inflate(R.layout.layout_batch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutBatchBinding bind(@NonNull View rootView) {
    // Each view is looked up by its id; the first one missing ends the block and
    // names its id in the exception below.
    int id;
    missingId: {
      // Lookups run in a fixed order, so if both batches_layout and tv_sort_by are absent, the
      // exception names batches_layout, the first one checked.
      id = R.id.batches_layout;
      FrameLayout batchesLayout = rootView.findViewById(id);
      if (batchesLayout == null) {
        break missingId;
      }

      id = R.id.ll_list_header;
      LinearLayout llListHeader = rootView.findViewById(id);
      if (llListHeader == null) {
        break missingId;
      }

      id = R.id.ll_sort;
      LinearLayout llSort = rootView.findViewById(id);
      if (llSort == null) {
        break missingId;
      }

      id = R.id.no_batches_action;
      Button noBatchesAction = rootView.findViewById(id);
      if (noBatchesAction == null) {
        break missingId;
      }

      id = R.id.rv_batches;
      RecyclerView rvBatches = rootView.findViewById(id);
      if (rvBatches == null) {
        break missingId;
      }

      id = R.id.search_button;
      ImageView searchButton = rootView.findViewById(id);
      if (searchButton == null) {
        break missingId;
      }

      id = R.id.search_view;
      SearchView searchView = rootView.findViewById(id);
      if (searchView == null) {
        break missingId;
      }

      id = R.id.title_layout;
      LinearLayout titleLayout = rootView.findViewById(id);
      if (titleLayout == null) {
        break missingId;
      }

      id = R.id.tv_archived_count;
      TextView tvArchivedCount = rootView.findViewById(id);
      if (tvArchivedCount == null) {
        break missingId;
      }

      id = R.id.tv_no_batches;
      TextView tvNoBatches = rootView.findViewById(id);
      if (tvNoBatches == null) {
        break missingId;
      }

      id = R.id.tv_sort_by;
      TextView tvSortBy = rootView.findViewById(id);
      if (tvSortBy == null) {
        break missingId;
      }

      // Reached only when all eleven lookups succeed; the cast needs the layout root to be a
      // LinearLayout, else ClassCastException.
      return new LayoutBatchBinding((LinearLayout) rootView, batchesLayout, llListHeader, llSort,
          noBatchesAction, rvBatches, searchButton, searchView, titleLayout, tvArchivedCount,
          tvNoBatches, tvSortBy);
    }
    // id still holds the value from the failing lookup, since each step assigns it before
    // searching; getResourceName turns it into the package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
