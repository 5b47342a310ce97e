// Written by hand in the form Android's view binding generates for res/layout/activity_login_landing.xml.
package co.valmera.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager2.widget.ViewPager2;
import co.valmera.app.R;
import com.google.android.material.tabs.TabLayout;
import java.lang.NullPointerException;
import java.lang.String;

/**
 * Holds the root FrameLayout of activity_login_landing and each view that bind requires under it.
 * The constructor is private and is called only from bind after every check has passed, so each
 * public field refers to a found view and stays fixed.
 */
public final class ActivityLoginLandingBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ViewPager2 vpOnboarding;

  @NonNull
  public final ImageView ivLogin;

  @NonNull
  public final TextView tvLogo;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final TextView tvHello;

  @NonNull
  public final TextView tvWelcome;

  @NonNull
  public final ImageView ivLoginId;

  /**
   * Typed as TextView, so any TextView subclass carrying the id ccp is accepted, including an
   * EditText or a Button.
   */
  @NonNull
  public final TextView ccp;

  @NonNull
  public final EditText etLoginId;

  @NonNull
  public final Button btnContinue;

  @NonNull
  public final Button btnLoginToAnotherAccount;

  @NonNull
  public final TextView tvAlreadyPart;

  @NonNull
  public final TextView tvBackToLogin;

  @NonNull
  public final Button btnExploreApp;

  @NonNull
  public final TextView tvTestPartner;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * bind passes the views by position. The three Buttons and the many TextViews here are
   * distinguished only by their place in the list, so bind's call must keep this order.
   */
  private ActivityLoginLandingBinding(@NonNull FrameLayout rootView, @NonNull ViewPager2 vpOnboarding, @NonNull ImageView ivLogin, @NonNull TextView tvLogo, @NonNull TabLayout tabLayout, @NonNull TextView tvHello, @NonNull TextView tvWelcome, @NonNull ImageView ivLoginId, @NonNull TextView ccp, @NonNull EditText etLoginId, @NonNull Button btnContinue, @NonNull Button btnLoginToAnotherAccount, @NonNull TextView tvAlreadyPart, @NonNull TextView tvBackToLogin, @NonNull Button btnExploreApp, @NonNull TextView tvTestPartner, @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.vpOnboarding = vpOnboarding;
    this.ivLogin = ivLogin;
    this.tvLogo = tvLogo;
    this.tabLayout = tabLayout;
    this.tvHello = tvHello;
    this.tvWelcome = tvWelcome;
    this.ivLoginId = ivLoginId;
    this.ccp = ccp;
    this.etLoginId = etLoginId;
    this.btnContinue = btnContinue;
    this.btnLoginToAnotherAccount = btnLoginToAnotherAccount;
    this.tvAlreadyPart = tvAlreadyPart;
    this.tvBackToLogin = tvBackToLogin;
    this.btnExploreApp = btnExploreApp;
    this.tvTestPartner = tvTestPartner;
    this.progressBar = progressBar;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginLandingBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no parent layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginLandingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach: with true it would return the parent, and bind
    // would search and cast the parent instead of this layout's root.
    View root = inflater.inflate(R.layout.activity_login_landing, parent, false);
    // parent must be non-null when attachToParent is true, or addView throws NullPointerException
    // before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Builds the binding only when all required ids are found. The root is cast to FrameLayout only
   * at the end.
   */
  @NonNull
  public static ActivityLoginLandingBinding bind(@NonNull View rootView) {
    // Each view is looked up by its id; the first one missing ends the block and
    // names its id in the exception below.
    int id;
    missingId: {
      id = R.id.vp_onboarding;
      // Must be a ViewPager2 from androidx.viewpager2. A view from the older ViewPager class under
      // this id fails the typed assignment with ClassCastException, because it is not a
      // ViewPager2.
      ViewPager2 vpOnboarding = rootView.findViewById(id);
      if (vpOnboarding == null) {
        break missingId;
      }

      id = R.id.iv_login;
      ImageView ivLogin = rootView.findViewById(id);
      if (ivLogin == null) {
        break missingId;
      }

      id = R.id.tv_logo;
      TextView tvLogo = rootView.findViewById(id);
      if (tvLogo == null) {
        break missingId;
      }

      id = R.id.tab_layout;
      TabLayout tabLayout = rootView.findViewById(id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.tv_hello;
      TextView tvHello = rootView.findViewById(id);
      if (tvHello == null) {
        break missingId;
      }

      id = R.id.tv_welcome;
      TextView tvWelcome = rootView.findViewById(id);
      if (tvWelcome == null) {
        break missingId;
      }

      id = R.id.iv_login_id;
      ImageView ivLoginId = rootView.findViewById(id);
      if (ivLoginId == null) {
        break missingId;
      }

      id = R.id.ccp;
      TextView ccp = rootView.findViewById(id);
      if (ccp == null) {
        break missingId;
      }

      id = R.id.et_login_id;
      EditText etLoginId = rootView.findViewById(id);
      if (etLoginId == null) {
        break missingId;
      }

      id = R.id.btn_continue;
      Button btnContinue = rootView.findViewById(id);
      if (btnContinue == null) {
        break missingId;
      }

      id = R.id.btn_login_to_another_account;
      Button btnLoginToAnotherAccount = rootView.findViewById(id);
      if (btnLoginToAnotherAccount == null) {
        break missingId;
      }

      id = R.id.tv_already_part;
      TextView tvAlreadyPart = rootView.findViewById(id);
      if (tvAlreadyPart == null) {
        break missingId;
      }

      id = R.id.tv_back_to_login;
      TextView tvBackToLogin = rootView.findViewById(id);
      if (tvBackToLogin == null) {
        break missingId;
      }

      id = R.id.btn_explore_app;
      Button btnExploreApp = rootView.findViewById(id);
      if (btnExploreApp == null) {
        break missingId;
      }

      id = R.id.tv_test_partner;
      TextView tvTestPartner = rootView.findViewById(id);
      if (tvTestPartner == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      // The FrameLayout cast happens only after every lookup has succeeded, so a wrong root type
      // is reported as ClassCastException rather than as a missing view.
      return new ActivityLoginLandingBinding((FrameLayout) rootView, vpOnboarding, ivLogin, tvLogo, tabLayout, tvHello, tvWelcome, ivLoginId, ccp, etLoginId, btnContinue, btnLoginToAnotherAccount, tvAlreadyPart, tvBackToLogin, btnExploreApp, tvTestPartner, progressBar);
    }
    // For example, a missing progress_bar leaves id at R.id.progress_bar, and the message ends in
    // :id/progress_bar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
