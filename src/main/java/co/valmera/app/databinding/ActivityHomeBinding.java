// Written by hand in the form Android's view binding generates for res/layout/activity_home.xml.
package co.valmera.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;
import co.valmera.app.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import java.lang.NullPointerException;
import java.lang.String;

/**
 * Holds the root of activity_home and each view that bind requires under it. The constructor is
 * private and only bind calls it, after every null check has passed, so each public field of an
 * instance refers to a found view and is never reassigned.
 */
public final class ActivityHomeBinding {
  /**
   * This is the same DrawerLayout object as drawerLayout: bind casts the one root view and passes
   * it for both, and getRoot returns it.
   */
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final LinearLayout searchContainer;

  @NonNull
  public final LinearLayout toolbarContainer;

  @NonNull
  public final Button btnAllBatches;

  @NonNull
  public final SearchView searchView;

  @NonNull
  public final ImageView ivNotification;

  @NonNull
  public final TabLayout tabLayout;

  /**
   * A second TabLayout with its own id, separate from tabLayout; bind requires both ids, so
   * removing either from the layout makes bind throw.
   */
  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final ViewPager viewPagerHome;

  @NonNull
  public final ViewPager viewPager;

  /**
   * A nested binding built from the view with id sticky_card, not that view itself; the included
   * layout's own views are reached through its fields. retryLayout and llCommonDrawer work the
   * same way.
   */
  @NonNull
  public final LayoutStickyCardBinding stickyCard;

  @NonNull
  public final FrameLayout llRetryLayoutNew;

  @NonNull
  public final LayoutRetryNewBinding retryLayout;

  @NonNull
  public final BottomNavigationView bottomView;

  @NonNull
  public final BottomNavigationView bottomNavigation;

  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final FloatingActionButton studentAddBatchBtn;

  @NonNull
  public final CommonDrawerBinding llCommonDrawer;

  /**
   * Only assigns. bind passes its arguments by position, so it must keep this order; otherwise
   * views of equal type, such as the two TabLayouts, ViewPagers, BottomNavigationViews or
   * FloatingActionButtons, would swap without any error.
   */
  private ActivityHomeBinding(@NonNull DrawerLayout rootView, @NonNull DrawerLayout drawerLayout, @NonNull Toolbar toolbar, @NonNull LinearLayout searchContainer, @NonNull LinearLayout toolbarContainer, @NonNull Button btnAllBatches, @NonNull SearchView searchView, @NonNull ImageView ivNotification, @NonNull TabLayout tabLayout, @NonNull TabLayout tabs, @NonNull ViewPager viewPagerHome, @NonNull ViewPager viewPager, @NonNull LayoutStickyCardBinding stickyCard, @NonNull FrameLayout llRetryLayoutNew, @NonNull LayoutRetryNewBinding retryLayout, @NonNull BottomNavigationView bottomView, @NonNull BottomNavigationView bottomNavigation, @NonNull FloatingActionButton fab, @NonNull FloatingActionButton studentAddBatchBtn, @NonNull CommonDrawerBinding llCommonDrawer) {
    this.rootView = rootView;
    this.drawerLayout = drawerLayout;
    this.toolbar = toolbar;
    this.searchContainer = searchContainer;
    this.toolbarContainer = toolbarContainer;
    this.btnAllBatches = btnAllBatches;
    this.searchView = searchView;
    this.ivNotification = ivNotification;
    this.tabLayout = tabLayout;
    this.tabs = tabs;
    this.viewPagerHome = viewPagerHome;
    this.viewPager = viewPager;
    this.stickyCard = stickyCard;
    this.llRetryLayoutNew = llRetryLayoutNew;
    this.retryLayout = retryLayout;
    this.bottomView = bottomView;
    this.bottomNavigation = bottomNavigation;
    this.fab = fab;
    this.studentAddBatchBtn = studentAddBatchBtn;
    this.llCommonDrawer = llCommonDrawer;
  }

  /**
   * Returns the view that bind was given, which is also drawerLayout.
   */
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument form with no parent, so the inflated root takes no layout params
   * from a parent and is attached nowhere.
   */
  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false for attaching: with true, LayoutInflater returns the parent instead of
    // the inflated root, and bind would then search and cast the wrong view. A given parent still
    // supplies the root's layout params.
    View root = inflater.inflate(R.layout.activity_home, parent, false);
    // parent must be non-null when attachToParent is true; with null, addView throws
    // NullPointerException before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Returns a binding only when every required id is found under rootView; otherwise it throws the
   * NullPointerException built after the block.
   */
  @NonNull
  public static ActivityHomeBinding bind(@NonNull View rootView) {
    // Each view is looked up by its id; the first one missing ends the block and
    // names its id in the exception below.
    int id;
    missingId: {
      // The root cast comes before any lookup, so a root that is not a DrawerLayout fails with
      // ClassCastException even when every id is present.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.toolbar;
      // findViewById searches rootView and all of its descendants. If the id belongs to a view of
      // another type, the typed assignment throws ClassCastException instead of reaching the
      // missing-view message.
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.search_container;
      LinearLayout searchContainer = rootView.findViewById(id);
      if (searchContainer == null) {
        break missingId;
      }

      id = R.id.toolbar_container;
      LinearLayout toolbarContainer = rootView.findViewById(id);
      if (toolbarContainer == null) {
        break missingId;
      }

      id = R.id.btn_all_batches;
      Button btnAllBatches = rootView.findViewById(id);
      if (btnAllBatches == null) {
        break missingId;
      }

      id = R.id.search_view;
      SearchView searchView = rootView.findViewById(id);
      if (searchView == null) {
        break missingId;
      }

      id = R.id.iv_notification;
      ImageView ivNotification = rootView.findViewById(id);
      if (ivNotification == null) {
        break missingId;
      }

      id = R.id.tab_layout;
      TabLayout tabLayout = rootView.findViewById(id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.tabs;
      TabLayout tabs = rootView.findViewById(id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.view_pager_home;
      ViewPager viewPagerHome = rootView.findViewById(id);
      if (viewPagerHome == null) {
        break missingId;
      }

      id = R.id.view_pager;
      ViewPager viewPager = rootView.findViewById(id);
      if (viewPager == null) {
        break missingId;
      }

      id = R.id.sticky_card;
      View stickyCard = rootView.findViewById(id);
      if (stickyCard == null) {
        break missingId;
      }
      // The found view becomes the root for the nested binding's bind. An exception thrown there
      // leaves this method directly, not through the break. This step runs before the later
      // lookups, so its result is dropped if one of them fails.
      LayoutStickyCardBinding binding_stickyCard = LayoutStickyCardBinding.bind(stickyCard);

      id = R.id.ll_retry_layout_new;
      FrameLayout llRetryLayoutNew = rootView.findViewById(id);
      if (llRetryLayoutNew == null) {
        break missingId;
      }

      id = R.id.retry_layout;
      View retryLayout = rootView.findViewById(id);
      if (retryLayout == null) {
        break missingId;
      }
      LayoutRetryNewBinding binding_retryLayout = LayoutRetryNewBinding.bind(retryLayout);

      id = R.id.bottom_view;
      BottomNavigationView bottomView = rootView.findViewById(id);
      if (bottomView == null) {
        break missingId;
      }

      id = R.id.bottom_navigation;
      BottomNavigationView bottomNavigation = rootView.findViewById(id);
      if (bottomNavigation == null) {
        break missingId;
      }

      id = R.id.fab;
      FloatingActionButton fab = rootView.findViewById(id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.student_add_batch_btn;
      FloatingActionButton studentAddBatchBtn = rootView.findViewById(id);
      if (studentAddBatchBtn == null) {
        break missingId;
      }

      id = R.id.ll_common_drawer;
      View llCommonDrawer = rootView.findViewById(id);
      if (llCommonDrawer == null) {
        break missingId;
      }
      CommonDrawerBinding binding_llCommonDrawer = CommonDrawerBinding.bind(llCommonDrawer);

      // The arguments follow the constructor's parameter order exactly, since values of the same
      // type are told apart only by position.
      return new ActivityHomeBinding((DrawerLayout) rootView, drawerLayout, toolbar, searchContainer, toolbarContainer, btnAllBatches, searchView, ivNotification, tabLayout, tabs, viewPagerHome, viewPager, binding_stickyCard, llRetryLayoutNew, binding_retryLayout, bottomView, bottomNavigation, fab, studentAddBatchBtn, binding_llCommonDrawer);
    }
    // id still holds the constant set just before the failed check. For example, a missing fab
    // gives a message ending in :id/fab, because getResourceName returns names of the form
    // package:type/entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
