// Written by hand in the form Android's view binding generates for res/layout/grow_video_play.xml.
package co.valmera.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import co.valmera.app.R;
import com.google.android.exoplayer2.ui.PlayerView;

/**
 * Holds direct references to the views of the grow_video_play layout, which bind finds once so
 * callers avoid repeated lookups. Every reference is non-null in any instance, because the only
 * constructor is private and bind throws before building one if any view is absent.
 */
public final class GrowVideoPlayBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final Button editButton;

  @NonNull
  public final LinearLayout optionsLayout;

  /**
   * Each of the four option fields wraps its own included item_grow_video_option subtree, so its
   * icon and itemText belong to that entry alone.
   */
  @NonNull
  public final ItemGrowVideoOptionBinding whatsappShare;

  @NonNull
  public final ItemGrowVideoOptionBinding share;

  @NonNull
  public final ItemGrowVideoOptionBinding download;

  @NonNull
  public final ItemGrowVideoOptionBinding delete;

  private GrowVideoPlayBinding(@NonNull LinearLayout rootView, @NonNull Toolbar toolbar,
      @NonNull PlayerView playerView, @NonNull Button editButton, @NonNull LinearLayout optionsLayout,
      @NonNull ItemGrowVideoOptionBinding whatsappShare, @NonNull ItemGrowVideoOptionBinding share,
      @NonNull ItemGrowVideoOptionBinding download, @NonNull ItemGrowVideoOptionBinding delete) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.playerView = playerView;
    this.editButton = editButton;
    this.optionsLayout = optionsLayout;
    this.whatsappShare = whatsappShare;
    this.share = share;
    this.download = download;
    this.delete = delete;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GrowVideoPlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GrowVideoPlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching returns the layout root itself rather than parent, which bind
    // needs. Passing parent still gives the root layout params suited to that container. When
    // attachToParent is true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.grow_video_play, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GrowVideoPlayBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) break missingId;
      id = R.id.player_view;
      PlayerView playerView = rootView.findViewById(id);
      if (playerView == null) break missingId;
      id = R.id.edit_button;
      Button editButton = rootView.findViewById(id);
      if (editButton == null) break missingId;
      id = R.id.options_layout;
      LinearLayout optionsLayout = rootView.findViewById(id);
      if (optionsLayout == null) break missingId;
      id = R.id.whatsapp_share;
      // The included options are fetched as plain Views and bound later by
      // ItemGrowVideoOptionBinding.bind, which searches for icon and item_text inside each one
      // only.
      View whatsappShare = rootView.findViewById(id);
      if (whatsappShare == null) break missingId;
      id = R.id.share;
      View share = rootView.findViewById(id);
      if (share == null) break missingId;
      id = R.id.download;
      View download = rootView.findViewById(id);
      if (download == null) break missingId;
      id = R.id.delete;
      View delete = rootView.findViewById(id);
      if (delete == null) break missingId;
      // All eight views are found before any option is bound. If an option lacks icon or
      // item_text, the nested bind throws its own exception naming that inner id, not the option's
      // id. The cast needs the layout root to be a LinearLayout.
      return new GrowVideoPlayBinding((LinearLayout) rootView, toolbar, playerView, editButton, optionsLayout,
          ItemGrowVideoOptionBinding.bind(whatsappShare), ItemGrowVideoOptionBinding.bind(share),
          ItemGrowVideoOptionBinding.bind(download), ItemGrowVideoOptionBinding.bind(delete));
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
