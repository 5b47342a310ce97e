// Written by hand in the form Android's view binding generates for res/layout/activity_parent_home.xml.
package co.valmera.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;
import co.valmera.app.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import java.lang.NullPointerException;
import java.lang.String;

/**
 * Holds direct references to the views of activity_parent_home, found once in bind so callers read
 * them as fields instead of repeating lookups. The constructor is private, so every instance comes
 * from bind, directly or through either inflate overload.
 */
public final class ActivityParentHomeBinding {
  /**
   * Kept private and exposed through getRoot, which returns it typed as DrawerLayout rather than
   * as a plain View.
   */
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final ViewPager viewPagerHome;

  @NonNull
  public final BottomNavigationView bottomView;

  @NonNull
  public final FloatingActionButton fab;

  private ActivityParentHomeBinding(@NonNull DrawerLayout rootView, @NonNull TabLayout tabLayout, @NonNull ViewPager viewPagerHome, @NonNull BottomNavigationView bottomView, @NonNull FloatingActionButton fab) {
    this.rootView = rootView;
    this.tabLayout = tabLayout;
    this.viewPagerHome = viewPagerHome;
    this.bottomView = bottomView;
    this.fab = fab;
  }

  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityParentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityParentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can create layout params that match it. Attaching
    // is always left to the explicit addView below, so a true attachToParent needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.activity_parent_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityParentHomeBinding bind(@NonNull View rootView) {
    // Each view is looked up by its id; the first one missing ends the block and
    // names its id in the exception below.
    int id;
    missingId: {
      id = R.id.tab_layout;
      TabLayout tabLayout = rootView.findViewById(id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.view_pager_home;
      ViewPager viewPagerHome = rootView.findViewById(id);
      if (viewPagerHome == null) {
        break missingId;
      }

      id = R.id.bottom_view;
      BottomNavigationView bottomView = rootView.findViewById(id);
      if (bottomView == null) {
        break missingId;
      }

      id = R.id.fab;
      FloatingActionButton fab = rootView.findViewById(id);
      if (fab == null) {
        break missingId;
      }

      // The layout's root must be a DrawerLayout. Any other root type fails here with
      // ClassCastException, and only after all four lookups have succeeded.
      return new ActivityParentHomeBinding((DrawerLayout) rootView, tabLayout, viewPagerHome, bottomView, fab);
    }
    // Reached only through a break, with id holding the first id that was not found. For example,
    // if tab_layout is found but view_pager_home is not, the message names view_pager_home as a
    // full resource name of the form package:id/name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
