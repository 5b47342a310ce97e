// Written by hand in the form Android's data binding generates for res/layout/activity_live_session.xml.
package co.valmera.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import co.valmera.app.R;
import co.valmera.app.ui.antmedia.ui.session.viewmodels.LiveSessionViewModel;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import java.lang.NullPointerException;
import java.lang.String;
import org.webrtc.SurfaceViewRenderer;

/**
 * Binds activity_live_session to typed references: its own views as Android widgets, and each
 * nested sub-layout as that layout's binding object, built by the matching class's bind. It
 * extends ViewDataBinding and can carry a LiveSessionViewModel, but nothing in this class reads
 * that model. Every referenced view is required, so a layout lacking any of these ids fails at
 * bind time instead of leaving a null field.
 */
public class LiveSessionBinding extends ViewDataBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The same object as rootView and as getRoot's result. The constructor assigns both fields from
   * one parameter, so no lookup for a clRoot id ever runs.
   */
  @NonNull
  public final ConstraintLayout clRoot;

  @NonNull
  public final FrameLayout flVideoContainer;

  /**
   * parentLayout, videoContainer and clSidePanel are ConstraintLayouts found beneath the root by
   * id. None of them is the root itself, which is reached only through rootView, clRoot or
   * getRoot.
   */
  @NonNull
  public final ConstraintLayout parentLayout;

  @NonNull
  public final ConstraintLayout videoContainer;

  @NonNull
  public final FrameLayout videoView;

  @NonNull
  public final FrameLayout layoutVideoContainer;

  @NonNull
  public final PlayerView playerView;

  /**
   * surfaceView, webRtcRenderer, surfaceViewRenderer, wvFallBack and localVideoRenderer are all
   * org.webrtc SurfaceViewRenderer instances that differ only by id. The binding initialises none
   * of them, and a SurfaceViewRenderer has to be initialised with an EGL context before it can
   * draw frames.
   */
  @NonNull
  public final SurfaceViewRenderer surfaceView;

  @NonNull
  public final SurfaceViewRenderer webRtcRenderer;

  @NonNull
  public final SurfaceViewRenderer surfaceViewRenderer;

  @NonNull
  public final SurfaceViewRenderer wvFallBack;

  @NonNull
  public final TextView videoStatusText;

  @NonNull
  public final TextView tvPausedVideo;

  /**
   * Filled by searching the whole tree from the root. The view under R.id.tvStatus therefore has
   * to be a TextView, wherever in the tree it is found first.
   */
  @NonNull
  public final TextView tvStatus;

  /**
   * A nested binding, not a View: the sub-layout's root is reached through
   * videoOffLayout.getRoot(), and its children through ivProfilePic and tvStatus.
   */
  @NonNull
  public final LayoutTutorVideoDisabledBinding videoOffLayout;

  @NonNull
  public final LayoutLiveAudioViewBinding audioView;

  @NonNull
  public final LayoutLiveAvatarBinding layoutAvatar;

  /**
   * A second PlayerView, distinct from playerView: the two come from the ids R.id.playerView and
   * R.id.exoPlayer, so both must exist in the layout for bind to succeed.
   */
  @NonNull
  public final PlayerView exoPlayer;

  @NonNull
  public final SurfaceViewRenderer localVideoRenderer;

  @NonNull
  public final ImageView ivPrimaryIcon;

  @NonNull
  public final ImageView ivSecondaryIcon;

  @NonNull
  public final ImageView orientationButton;

  /**
   * Held as a plain View, so a widget of any type under R.id.dividerView satisfies the lookup.
   */
  @NonNull
  public final View dividerView;

  @NonNull
  public final LayoutLiveTabsBinding layoutTabs;

  @NonNull
  public final FrameLayout panelContainer;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final FrameLayout flLiveSessionFragment;

  @NonNull
  public final FrameLayout chatContainer;

  @NonNull
  public final ConstraintLayout clSidePanel;

  /**
   * Bound with LayoutLiveSideTabsBinding from the view with id R.id.linNormalMode. That view must
   * therefore be a LinearLayout containing tvLiveSessionChat and tvLiveSessionChatPolls.
   */
  @NonNull
  public final LayoutLiveSideTabsBinding linNormalMode;

  @NonNull
  public final FrameLayout sideSheetContainer;

  @NonNull
  public final FrameLayout overlayLayout;

  @NonNull
  public final LayoutLiveToolbarBinding layoutToolbar;

  @NonNull
  public final LayoutLiveHeaderBinding liveHeader;

  /**
   * The field name and the binding type differ: the view at R.id.layoutContent is bound as
   * LayoutLiveSessionInfoBinding, while R.id.content below gives LayoutLiveContentBinding.
   */
  @NonNull
  public final LayoutLiveSessionInfoBinding layoutContent;

  @NonNull
  public final LayoutLiveContentBinding content;

  @NonNull
  public final LayoutLiveAvatarStatusBinding avatar;

  @NonNull
  public final LayoutLiveHostDetailsBinding hostDetailsLayout;

  @NonNull
  public final LayoutLiveToastBinding connectedToast;

  @NonNull
  public final LayoutLiveSessionMenuBinding icLiveSessionMenu;

  @NonNull
  public final ImageView ivStudentControl;

  @NonNull
  public final FrameLayout handRaiseContainer;

  @NonNull
  public final ImageView ivHandRaise;

  @NonNull
  public final ImageView handRaiseIcon;

  @NonNull
  public final ImageView handRaiseImage;

  @NonNull
  public final FrameLayout pollContainer;

  @NonNull
  public final ImageView pollButton;

  /**
   * volumeControl wraps only a root LinearLayout, because its binding looks up no children. The
   * seek bar is reached through volumeLayout.volumeSeekBar instead.
   */
  @NonNull
  public final LayoutLiveVolumeControlBinding volumeControl;

  @NonNull
  public final LayoutLiveVolumeBinding volumeLayout;

  @NonNull
  public final LayoutLiveControlsBinding layoutControls;

  /**
   * R.id.controlsLayout is bound with LayoutLiveQualityControlsBinding, a different class from
   * layoutControls' LayoutLiveControlsBinding just above, so the two fields expose different child
   * views.
   */
  @NonNull
  public final LayoutLiveQualityControlsBinding controlsLayout;

  @NonNull
  public final LayoutLiveBottomControlsBinding bottomControls;

  @NonNull
  public final LayoutLiveBottomBarBinding bottomBar;

  @NonNull
  public final LayoutLiveBottomBarControlsBinding bottomBarLayout;

  /**
   * R.id.layoutBottomBar is bound with LayoutLiveConfirmBarBinding. That is a different class from
   * bottomBar's LayoutLiveBottomBarBinding and from bottomBarLayout's
   * LayoutLiveBottomBarControlsBinding.
   */
  @NonNull
  public final LayoutLiveConfirmBarBinding layoutBottomBar;

  @NonNull
  public final LayoutLiveFooterBinding footer;

  @NonNull
  public final LinearLayout llBottom;

  @NonNull
  public final TextView tvLeave;

  @NonNull
  public final TextView tvChat;

  @NonNull
  public final TextView tvShowChats;

  @NonNull
  public final TextView tvChatBadge;

  @NonNull
  public final ImageView ivNewMessage;

  @NonNull
  public final TextView tvParticipants;

  @NonNull
  public final TextView tvPolls;

  @NonNull
  public final TextView tvRaiseHand;

  @NonNull
  public final BottomNavigationView bnvLiveSession;

  @NonNull
  public final LayoutLiveBottomActionsBinding liveControlsLayout;

  @NonNull
  public final LinearLayout landscapeLayout;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final LinearLayout messageContainer;

  @NonNull
  public final TextView tutorMessageText;

  @NonNull
  public final LinearLayout layoutBroadcastMessage;

  @NonNull
  public final LayoutLiveHandRaiseBannerBinding handRaiseBanner;

  /**
   * tutorBanner is a LayoutLiveParticipantCardBinding, so its views are reached through that
   * class's fields, not through a tutor-specific binding.
   */
  @NonNull
  public final LayoutLiveParticipantCardBinding tutorBanner;

  @NonNull
  public final LinearLayout llTutorRequest;

  @NonNull
  public final ImageView imgMessage;

  @NonNull
  public final TextView tvPaymentMessage;

  @NonNull
  public final LinearLayout llFloatingWatermark;

  @NonNull
  public final LinearLayout llWatermarkInfo;

  @NonNull
  public final TextView tvWatermarkName;

  @NonNull
  public final TextView tvWatermarkContact;

  @NonNull
  public final ImageView ivWatermark;

  @NonNull
  public final LinearLayout connectingLayout;

  @NonNull
  public final TextView connectingText;

  @NonNull
  public final LinearLayout llLoader;

  @NonNull
  public final TextView tvLoaderMessage;

  @NonNull
  public final TextView loadingText;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final LayoutLiveLoadingBinding loadingLayout;

  @NonNull
  public final LayoutLiveWaitingBinding waitingLayout;

  @NonNull
  public final LayoutLiveErrorBinding errorLayout;

  @NonNull
  public final LayoutLiveJoiningBinding joiningLayout;

  @NonNull
  public final LayoutRetryNewBinding throwableLayout;

  @NonNull
  public final LayoutLiveNetworkErrorBinding layoutNetworkError;

  @NonNull
  public final LinearLayout layoutNoInternet;

  @NonNull
  public final LinearLayout llOffline;

  /**
   * Protected and nullable. It stays null after inflate or bind until setViewModel stores a model.
   */
  @Nullable
  protected LiveSessionViewModel mViewModel;

  /** The room's view model; the layout has no binding expressions, so it is only kept. */
  public void setViewModel(@Nullable LiveSessionViewModel viewModel) {
    // Passing null clears the stored model, after which getViewModel returns null.
    mViewModel = viewModel;
  }

  @Nullable
  public LiveSessionViewModel getViewModel() {
    return mViewModel;
  }

  /**
   * bind passes the arguments in exactly this order. Several parameters of the same type sit side
   * by side, such as the SurfaceViewRenderers, FrameLayouts and TextViews, so a swap still
   * compiles but wires the wrong view to a field. A new view must therefore be added at the same
   * position in the parameter list, the assignments and the call in bind.
   */
  private LiveSessionBinding(@NonNull ConstraintLayout rootView, @NonNull FrameLayout flVideoContainer, @NonNull ConstraintLayout parentLayout, @NonNull ConstraintLayout videoContainer, @NonNull FrameLayout videoView, @NonNull FrameLayout layoutVideoContainer, @NonNull PlayerView playerView, @NonNull SurfaceViewRenderer surfaceView, @NonNull SurfaceViewRenderer webRtcRenderer, @NonNull SurfaceViewRenderer surfaceViewRenderer, @NonNull SurfaceViewRenderer wvFallBack, @NonNull TextView videoStatusText, @NonNull TextView tvPausedVideo, @NonNull TextView tvStatus, @NonNull LayoutTutorVideoDisabledBinding videoOffLayout, @NonNull LayoutLiveAudioViewBinding audioView, @NonNull LayoutLiveAvatarBinding layoutAvatar, @NonNull PlayerView exoPlayer, @NonNull SurfaceViewRenderer localVideoRenderer, @NonNull ImageView ivPrimaryIcon, @NonNull ImageView ivSecondaryIcon, @NonNull ImageView orientationButton, @NonNull View dividerView, @NonNull LayoutLiveTabsBinding layoutTabs, @NonNull FrameLayout panelContainer, @NonNull FrameLayout fragmentContainer, @NonNull FrameLayout flLiveSessionFragment, @NonNull FrameLayout chatContainer, @NonNull ConstraintLayout clSidePanel, @NonNull LayoutLiveSideTabsBinding linNormalMode, @NonNull FrameLayout sideSheetContainer, @NonNull FrameLayout overlayLayout, @NonNull LayoutLiveToolbarBinding layoutToolbar, @NonNull LayoutLiveHeaderBinding liveHeader, @NonNull LayoutLiveSessionInfoBinding layoutContent, @NonNull LayoutLiveContentBinding content, @NonNull LayoutLiveAvatarStatusBinding avatar, @NonNull LayoutLiveHostDetailsBinding hostDetailsLayout, @NonNull LayoutLiveToastBinding connectedToast, @NonNull LayoutLiveSessionMenuBinding icLiveSessionMenu, @NonNull ImageView ivStudentControl, @NonNull FrameLayout handRaiseContainer, @NonNull ImageView ivHandRaise, @NonNull ImageView handRaiseIcon, @NonNull ImageView handRaiseImage, @NonNull FrameLayout pollContainer, @NonNull ImageView pollButton, @NonNull LayoutLiveVolumeControlBinding volumeControl, @NonNull LayoutLiveVolumeBinding volumeLayout, @NonNull LayoutLiveControlsBinding layoutControls, @NonNull LayoutLiveQualityControlsBinding controlsLayout, @NonNull LayoutLiveBottomControlsBinding bottomControls, @NonNull LayoutLiveBottomBarBinding bottomBar, @NonNull LayoutLiveBottomBarControlsBinding bottomBarLayout, @NonNull LayoutLiveConfirmBarBinding layoutBottomBar, @NonNull LayoutLiveFooterBinding footer, @NonNull LinearLayout llBottom, @NonNull TextView tvLeave, @NonNull TextView tvChat, @NonNull TextView tvShowChats, @NonNull TextView tvChatBadge, @NonNull ImageView ivNewMessage, @NonNull TextView tvParticipants, @NonNull TextView tvPolls, @NonNull TextView tvRaiseHand, @NonNull BottomNavigationView bnvLiveSession, @NonNull LayoutLiveBottomActionsBinding liveControlsLayout, @NonNull LinearLayout landscapeLayout, @NonNull ImageView ivBack, @NonNull LinearLayout messageContainer, @NonNull TextView tutorMessageText, @NonNull LinearLayout layoutBroadcastMessage, @NonNull LayoutLiveHandRaiseBannerBinding handRaiseBanner, @NonNull LayoutLiveParticipantCardBinding tutorBanner, @NonNull LinearLayout llTutorRequest, @NonNull ImageView imgMessage, @NonNull TextView tvPaymentMessage, @NonNull LinearLayout llFloatingWatermark, @NonNull LinearLayout llWatermarkInfo, @NonNull TextView tvWatermarkName, @NonNull TextView tvWatermarkContact, @NonNull ImageView ivWatermark, @NonNull LinearLayout connectingLayout, @NonNull TextView connectingText, @NonNull LinearLayout llLoader, @NonNull TextView tvLoaderMessage, @NonNull TextView loadingText, @NonNull TextView statusText, @NonNull LayoutLiveLoadingBinding loadingLayout, @NonNull LayoutLiveWaitingBinding waitingLayout, @NonNull LayoutLiveErrorBinding errorLayout, @NonNull LayoutLiveJoiningBinding joiningLayout, @NonNull LayoutRetryNewBinding throwableLayout, @NonNull LayoutLiveNetworkErrorBinding layoutNetworkError, @NonNull LinearLayout layoutNoInternet, @NonNull LinearLayout llOffline) {
    super(rootView);
    this.rootView = rootView;
    this.clRoot = rootView;
    this.flVideoContainer = flVideoContainer;
    this.parentLayout = parentLayout;
    this.videoContainer = videoContainer;
    this.videoView = videoView;
    this.layoutVideoContainer = layoutVideoContainer;
    this.playerView = playerView;
    this.surfaceView = surfaceView;
    this.webRtcRenderer = webRtcRenderer;
    this.surfaceViewRenderer = surfaceViewRenderer;
    this.wvFallBack = wvFallBack;
    this.videoStatusText = videoStatusText;
    this.tvPausedVideo = tvPausedVideo;
    this.tvStatus = tvStatus;
    this.videoOffLayout = videoOffLayout;
    this.audioView = audioView;
    this.layoutAvatar = layoutAvatar;
    this.exoPlayer = exoPlayer;
    this.localVideoRenderer = localVideoRenderer;
    this.ivPrimaryIcon = ivPrimaryIcon;
    this.ivSecondaryIcon = ivSecondaryIcon;
    this.orientationButton = orientationButton;
    this.dividerView = dividerView;
    this.layoutTabs = layoutTabs;
    this.panelContainer = panelContainer;
    this.fragmentContainer = fragmentContainer;
    this.flLiveSessionFragment = flLiveSessionFragment;
    this.chatContainer = chatContainer;
    this.clSidePanel = clSidePanel;
    this.linNormalMode = linNormalMode;
    this.sideSheetContainer = sideSheetContainer;
    this.overlayLayout = overlayLayout;
    this.layoutToolbar = layoutToolbar;
    this.liveHeader = liveHeader;
    this.layoutContent = layoutContent;
    this.content = content;
    this.avatar = avatar;
    this.hostDetailsLayout = hostDetailsLayout;
    this.connectedToast = connectedToast;
    this.icLiveSessionMenu = icLiveSessionMenu;
    this.ivStudentControl = ivStudentControl;
    this.handRaiseContainer = handRaiseContainer;
    this.ivHandRaise = ivHandRaise;
    this.handRaiseIcon = handRaiseIcon;
    this.handRaiseImage = handRaiseImage;
    this.pollContainer = pollContainer;
    this.pollButton = pollButton;
    this.volumeControl = volumeControl;
    this.volumeLayout = volumeLayout;
    this.layoutControls = layoutControls;
    this.controlsLayout = controlsLayout;
    this.bottomControls = bottomControls;
    this.bottomBar = bottomBar;
    this.bottomBarLayout = bottomBarLayout;
    this.layoutBottomBar = layoutBottomBar;
    this.footer = footer;
    this.llBottom = llBottom;
    this.tvLeave = tvLeave;
    this.tvChat = tvChat;
    this.tvShowChats = tvShowChats;
    this.tvChatBadge = tvChatBadge;
    this.ivNewMessage = ivNewMessage;
    this.tvParticipants = tvParticipants;
    this.tvPolls = tvPolls;
    this.tvRaiseHand = tvRaiseHand;
    this.bnvLiveSession = bnvLiveSession;
    this.liveControlsLayout = liveControlsLayout;
    this.landscapeLayout = landscapeLayout;
    this.ivBack = ivBack;
    this.messageContainer = messageContainer;
    this.tutorMessageText = tutorMessageText;
    this.layoutBroadcastMessage = layoutBroadcastMessage;
    this.handRaiseBanner = handRaiseBanner;
    this.tutorBanner = tutorBanner;
    this.llTutorRequest = llTutorRequest;
    this.imgMessage = imgMessage;
    this.tvPaymentMessage = tvPaymentMessage;
    this.llFloatingWatermark = llFloatingWatermark;
    this.llWatermarkInfo = llWatermarkInfo;
    this.tvWatermarkName = tvWatermarkName;
    this.tvWatermarkContact = tvWatermarkContact;
    this.ivWatermark = ivWatermark;
    this.connectingLayout = connectingLayout;
    this.connectingText = connectingText;
    this.llLoader = llLoader;
    this.tvLoaderMessage = tvLoaderMessage;
    this.loadingText = loadingText;
    this.statusText = statusText;
    this.loadingLayout = loadingLayout;
    this.waitingLayout = waitingLayout;
    this.errorLayout = errorLayout;
    this.joiningLayout = joiningLayout;
    this.throwableLayout = throwableLayout;
    this.layoutNetworkError = layoutNetworkError;
    this.layoutNoInternet = layoutNoInternet;
    this.llOffline = llOffline;
  }

  /**
   * Overrides ViewDataBinding's View-typed getRoot with a narrower ConstraintLayout return type,
   * returning the same object as clRoot.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LiveSessionBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflation: the root gets no parent layout params, so a later addView without params
    // gives it the container's default layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LiveSessionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params. addView below is the sole point where the view is
    // attached, and it needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_live_session, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after addView, so if bind throws, the inflated view has already been added to
    // parent.
    return bind(root);
  }

  /**
   * Plain views are found and type-checked by assignment. Each sub-layout's root is found as a
   * View and passed at once to that class's bind, which looks up its own children inside it. A
   * failure inside a sub-binding therefore throws from that class, naming the inner id, before any
   * later outer id is tried.
   */
  @NonNull
  public static LiveSessionBinding bind(@NonNull View rootView) {
    // Each view is looked up by its id; the first one missing ends the block and
    // names its id in the exception below.
    int id;
    missingId: {
      // flVideoContainer is checked first, so a root that holds none of these ids reports
      // R.id.flVideoContainer.
      id = R.id.flVideoContainer;
      FrameLayout flVideoContainer = rootView.findViewById(id);
      if (flVideoContainer == null) {
        break missingId;
      }

      id = R.id.parentLayout;
      ConstraintLayout parentLayout = rootView.findViewById(id);
      if (parentLayout == null) {
        break missingId;
      }

      id = R.id.videoContainer;
      ConstraintLayout videoContainer = rootView.findViewById(id);
      if (videoContainer == null) {
        break missingId;
      }

      id = R.id.videoView;
      FrameLayout videoView = rootView.findViewById(id);
      if (videoView == null) {
        break missingId;
      }

      id = R.id.layoutVideoContainer;
      FrameLayout layoutVideoContainer = rootView.findViewById(id);
      if (layoutVideoContainer == null) {
        break missingId;
      }

      id = R.id.playerView;
      PlayerView playerView = rootView.findViewById(id);
      if (playerView == null) {
        break missingId;
      }

      // The assignment requires an org.webrtc SurfaceViewRenderer, so a plain SurfaceView under
      // this id throws ClassCastException here.
      id = R.id.surfaceView;
      SurfaceViewRenderer surfaceView = rootView.findViewById(id);
      if (surfaceView == null) {
        break missingId;
      }

      id = R.id.webRtcRenderer;
      SurfaceViewRenderer webRtcRenderer = rootView.findViewById(id);
      if (webRtcRenderer == null) {
        break missingId;
      }

      id = R.id.surfaceViewRenderer;
      SurfaceViewRenderer surfaceViewRenderer = rootView.findViewById(id);
      if (surfaceViewRenderer == null) {
        break missingId;
      }

      id = R.id.wvFallBack;
      SurfaceViewRenderer wvFallBack = rootView.findViewById(id);
      if (wvFallBack == null) {
        break missingId;
      }

      id = R.id.videoStatusText;
      TextView videoStatusText = rootView.findViewById(id);
      if (videoStatusText == null) {
        break missingId;
      }

      id = R.id.tvPausedVideo;
      TextView tvPausedVideo = rootView.findViewById(id);
      if (tvPausedVideo == null) {
        break missingId;
      }

      // R.id.tvStatus is also the id that LayoutTutorVideoDisabledBinding looks up inside
      // videoOffLayout. findViewById from the root returns the first match in depth-first child
      // order, so which TextView lands here depends on where each one sits in the tree.
      id = R.id.tvStatus;
      TextView tvStatus = rootView.findViewById(id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.videoOffLayout;
      // Looked up as a plain View because only its binding is kept.
      // LayoutTutorVideoDisabledBinding.bind then casts it to LinearLayout and searches for
      // ivProfilePic and tvStatus inside it alone.
      View videoOffLayout = rootView.findViewById(id);
      if (videoOffLayout == null) {
        break missingId;
      }
      // A missing child here surfaces as that class's NullPointerException naming ivProfilePic or
      // tvStatus, not videoOffLayout, and none of the outer lookups after this point run.
      LayoutTutorVideoDisabledBinding binding_videoOffLayout = LayoutTutorVideoDisabledBinding.bind(videoOffLayout);

      id = R.id.audioView;
      View audioView = rootView.findViewById(id);
      if (audioView == null) {
        break missingId;
      }
      LayoutLiveAudioViewBinding binding_audioView = LayoutLiveAudioViewBinding.bind(audioView);

      id = R.id.layoutAvatar;
      View layoutAvatar = rootView.findViewById(id);
      if (layoutAvatar == null) {
        break missingId;
      }
      LayoutLiveAvatarBinding binding_layoutAvatar = LayoutLiveAvatarBinding.bind(layoutAvatar);

      id = R.id.exoPlayer;
      PlayerView exoPlayer = rootView.findViewById(id);
      if (exoPlayer == null) {
        break missingId;
      }

      id = R.id.localVideoRenderer;
      SurfaceViewRenderer localVideoRenderer = rootView.findViewById(id);
      if (localVideoRenderer == null) {
        break missingId;
      }

      id = R.id.ivPrimaryIcon;
      ImageView ivPrimaryIcon = rootView.findViewById(id);
      if (ivPrimaryIcon == null) {
        break missingId;
      }

      id = R.id.ivSecondaryIcon;
      ImageView ivSecondaryIcon = rootView.findViewById(id);
      if (ivSecondaryIcon == null) {
        break missingId;
      }

      id = R.id.orientationButton;
      ImageView orientationButton = rootView.findViewById(id);
      if (orientationButton == null) {
        break missingId;
      }

      id = R.id.dividerView;
      View dividerView = rootView.findViewById(id);
      if (dividerView == null) {
        break missingId;
      }

      id = R.id.layoutTabs;
      View layoutTabs = rootView.findViewById(id);
      if (layoutTabs == null) {
        break missingId;
      }
      LayoutLiveTabsBinding binding_layoutTabs = LayoutLiveTabsBinding.bind(layoutTabs);

      id = R.id.panelContainer;
      FrameLayout panelContainer = rootView.findViewById(id);
      if (panelContainer == null) {
        break missingId;
      }

      id = R.id.fragmentContainer;
      FrameLayout fragmentContainer = rootView.findViewById(id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.flLiveSessionFragment;
      FrameLayout flLiveSessionFragment = rootView.findViewById(id);
      if (flLiveSessionFragment == null) {
        break missingId;
      }

      id = R.id.chatContainer;
      FrameLayout chatContainer = rootView.findViewById(id);
      if (chatContainer == null) {
        break missingId;
      }

      id = R.id.clSidePanel;
      ConstraintLayout clSidePanel = rootView.findViewById(id);
      if (clSidePanel == null) {
        break missingId;
      }

      id = R.id.linNormalMode;
      View linNormalMode = rootView.findViewById(id);
      if (linNormalMode == null) {
        break missingId;
      }
      LayoutLiveSideTabsBinding binding_linNormalMode = LayoutLiveSideTabsBinding.bind(linNormalMode);

      id = R.id.sideSheetContainer;
      FrameLayout sideSheetContainer = rootView.findViewById(id);
      if (sideSheetContainer == null) {
        break missingId;
      }

      id = R.id.overlayLayout;
      FrameLayout overlayLayout = rootView.findViewById(id);
      if (overlayLayout == null) {
        break missingId;
      }

      id = R.id.layoutToolbar;
      View layoutToolbar = rootView.findViewById(id);
      if (layoutToolbar == null) {
        break missingId;
      }
      LayoutLiveToolbarBinding binding_layoutToolbar = LayoutLiveToolbarBinding.bind(layoutToolbar);

      id = R.id.liveHeader;
      View liveHeader = rootView.findViewById(id);
      if (liveHeader == null) {
        break missingId;
      }
      LayoutLiveHeaderBinding binding_liveHeader = LayoutLiveHeaderBinding.bind(liveHeader);

      id = R.id.layoutContent;
      View layoutContent = rootView.findViewById(id);
      if (layoutContent == null) {
        break missingId;
      }
      LayoutLiveSessionInfoBinding binding_layoutContent = LayoutLiveSessionInfoBinding.bind(layoutContent);

      // This is the app's own R.id.content, separate from android.R.id.content, so the lookup
      // finds the view declared in this layout.
      id = R.id.content;
      View content = rootView.findViewById(id);
      if (content == null) {
        break missingId;
      }
      LayoutLiveContentBinding binding_content = LayoutLiveContentBinding.bind(content);

      id = R.id.avatar;
      View avatar = rootView.findViewById(id);
      if (avatar == null) {
        break missingId;
      }
      LayoutLiveAvatarStatusBinding binding_avatar = LayoutLiveAvatarStatusBinding.bind(avatar);

      id = R.id.hostDetailsLayout;
      View hostDetailsLayout = rootView.findViewById(id);
      if (hostDetailsLayout == null) {
        break missingId;
      }
      LayoutLiveHostDetailsBinding binding_hostDetailsLayout = LayoutLiveHostDetailsBinding.bind(hostDetailsLayout);

      id = R.id.connectedToast;
      View connectedToast = rootView.findViewById(id);
      if (connectedToast == null) {
        break missingId;
      }
      LayoutLiveToastBinding binding_connectedToast = LayoutLiveToastBinding.bind(connectedToast);

      id = R.id.icLiveSessionMenu;
      View icLiveSessionMenu = rootView.findViewById(id);
      if (icLiveSessionMenu == null) {
        break missingId;
      }
      LayoutLiveSessionMenuBinding binding_icLiveSessionMenu = LayoutLiveSessionMenuBinding.bind(icLiveSessionMenu);

      id = R.id.ivStudentControl;
      ImageView ivStudentControl = rootView.findViewById(id);
      if (ivStudentControl == null) {
        break missingId;
      }

      id = R.id.handRaiseContainer;
      FrameLayout handRaiseContainer = rootView.findViewById(id);
      if (handRaiseContainer == null) {
        break missingId;
      }

      id = R.id.ivHandRaise;
      ImageView ivHandRaise = rootView.findViewById(id);
      if (ivHandRaise == null) {
        break missingId;
      }

      id = R.id.handRaiseIcon;
      ImageView handRaiseIcon = rootView.findViewById(id);
      if (handRaiseIcon == null) {
        break missingId;
      }

      id = R.id.handRaiseImage;
      ImageView handRaiseImage = rootView.findViewById(id);
      if (handRaiseImage == null) {
        break missingId;
      }

      id = R.id.pollContainer;
      FrameLayout pollContainer = rootView.findViewById(id);
      if (pollContainer == null) {
        break missingId;
      }

      id = R.id.pollButton;
      ImageView pollButton = rootView.findViewById(id);
      if (pollButton == null) {
        break missingId;
      }

      id = R.id.volumeControl;
      View volumeControl = rootView.findViewById(id);
      if (volumeControl == null) {
        break missingId;
      }
      // The volume-control binding checks only for null and applies the LinearLayout cast, so any
      // LinearLayout under R.id.volumeControl passes whatever its children are.
      LayoutLiveVolumeControlBinding binding_volumeControl = LayoutLiveVolumeControlBinding.bind(volumeControl);

      id = R.id.volumeLayout;
      View volumeLayout = rootView.findViewById(id);
      if (volumeLayout == null) {
        break missingId;
      }
      // Unlike volumeControl, this bind requires a volumeSeekBar inside the view it is given and
      // fails with that id if it is absent.
      LayoutLiveVolumeBinding binding_volumeLayout = LayoutLiveVolumeBinding.bind(volumeLayout);

      id = R.id.layoutControls;
      View layoutControls = rootView.findViewById(id);
      if (layoutControls == null) {
        break missingId;
      }
      LayoutLiveControlsBinding binding_layoutControls = LayoutLiveControlsBinding.bind(layoutControls);

      id = R.id.controlsLayout;
      View controlsLayout = rootView.findViewById(id);
      if (controlsLayout == null) {
        break missingId;
      }
      LayoutLiveQualityControlsBinding binding_controlsLayout = LayoutLiveQualityControlsBinding.bind(controlsLayout);

      id = R.id.bottomControls;
      View bottomControls = rootView.findViewById(id);
      if (bottomControls == null) {
        break missingId;
      }
      LayoutLiveBottomControlsBinding binding_bottomControls = LayoutLiveBottomControlsBinding.bind(bottomControls);

      id = R.id.bottomBar;
      View bottomBar = rootView.findViewById(id);
      if (bottomBar == null) {
        break missingId;
      }
      LayoutLiveBottomBarBinding binding_bottomBar = LayoutLiveBottomBarBinding.bind(bottomBar);

      id = R.id.bottomBarLayout;
      View bottomBarLayout = rootView.findViewById(id);
      if (bottomBarLayout == null) {
        break missingId;
      }
      LayoutLiveBottomBarControlsBinding binding_bottomBarLayout = LayoutLiveBottomBarControlsBinding.bind(bottomBarLayout);

      id = R.id.layoutBottomBar;
      View layoutBottomBar = rootView.findViewById(id);
      if (layoutBottomBar == null) {
        break missingId;
      }
      LayoutLiveConfirmBarBinding binding_layoutBottomBar = LayoutLiveConfirmBarBinding.bind(layoutBottomBar);

      id = R.id.footer;
      View footer = rootView.findViewById(id);
      if (footer == null) {
        break missingId;
      }
      LayoutLiveFooterBinding binding_footer = LayoutLiveFooterBinding.bind(footer);

      id = R.id.llBottom;
      LinearLayout llBottom = rootView.findViewById(id);
      if (llBottom == null) {
        break missingId;
      }

      id = R.id.tvLeave;
      TextView tvLeave = rootView.findViewById(id);
      if (tvLeave == null) {
        break missingId;
      }

      id = R.id.tvChat;
      TextView tvChat = rootView.findViewById(id);
      if (tvChat == null) {
        break missingId;
      }

      id = R.id.tvShowChats;
      TextView tvShowChats = rootView.findViewById(id);
      if (tvShowChats == null) {
        break missingId;
      }

      id = R.id.tvChatBadge;
      TextView tvChatBadge = rootView.findViewById(id);
      if (tvChatBadge == null) {
        break missingId;
      }

      id = R.id.ivNewMessage;
      ImageView ivNewMessage = rootView.findViewById(id);
      if (ivNewMessage == null) {
        break missingId;
      }

      id = R.id.tvParticipants;
      TextView tvParticipants = rootView.findViewById(id);
      if (tvParticipants == null) {
        break missingId;
      }

      id = R.id.tvPolls;
      TextView tvPolls = rootView.findViewById(id);
      if (tvPolls == null) {
        break missingId;
      }

      id = R.id.tvRaiseHand;
      TextView tvRaiseHand = rootView.findViewById(id);
      if (tvRaiseHand == null) {
        break missingId;
      }

      id = R.id.bnvLiveSession;
      BottomNavigationView bnvLiveSession = rootView.findViewById(id);
      if (bnvLiveSession == null) {
        break missingId;
      }

      id = R.id.liveControlsLayout;
      View liveControlsLayout = rootView.findViewById(id);
      if (liveControlsLayout == null) {
        break missingId;
      }
      LayoutLiveBottomActionsBinding binding_liveControlsLayout = LayoutLiveBottomActionsBinding.bind(liveControlsLayout);

      // Required in every configuration. The inflater picks the layout variant that matches the
      // current configuration, so a portrait or landscape variant without R.id.landscapeLayout
      // makes bind throw here.
      id = R.id.landscapeLayout;
      LinearLayout landscapeLayout = rootView.findViewById(id);
      if (landscapeLayout == null) {
        break missingId;
      }

      id = R.id.ivBack;
      ImageView ivBack = rootView.findViewById(id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.messageContainer;
      LinearLayout messageContainer = rootView.findViewById(id);
      if (messageContainer == null) {
        break missingId;
      }

      id = R.id.tutorMessageText;
      TextView tutorMessageText = rootView.findViewById(id);
      if (tutorMessageText == null) {
        break missingId;
      }

      id = R.id.layoutBroadcastMessage;
      LinearLayout layoutBroadcastMessage = rootView.findViewById(id);
      if (layoutBroadcastMessage == null) {
        break missingId;
      }

      id = R.id.handRaiseBanner;
      View handRaiseBanner = rootView.findViewById(id);
      if (handRaiseBanner == null) {
        break missingId;
      }
      LayoutLiveHandRaiseBannerBinding binding_handRaiseBanner = LayoutLiveHandRaiseBannerBinding.bind(handRaiseBanner);

      id = R.id.tutorBanner;
      View tutorBanner = rootView.findViewById(id);
      if (tutorBanner == null) {
        break missingId;
      }
      LayoutLiveParticipantCardBinding binding_tutorBanner = LayoutLiveParticipantCardBinding.bind(tutorBanner);

      id = R.id.llTutorRequest;
      LinearLayout llTutorRequest = rootView.findViewById(id);
      if (llTutorRequest == null) {
        break missingId;
      }

      id = R.id.imgMessage;
      ImageView imgMessage = rootView.findViewById(id);
      if (imgMessage == null) {
        break missingId;
      }

      id = R.id.tvPaymentMessage;
      TextView tvPaymentMessage = rootView.findViewById(id);
      if (tvPaymentMessage == null) {
        break missingId;
      }

      // The watermark views are only found and typed here; nothing in this class positions them or
      // sets their text.
      id = R.id.llFloatingWatermark;
      LinearLayout llFloatingWatermark = rootView.findViewById(id);
      if (llFloatingWatermark == null) {
        break missingId;
      }

      id = R.id.llWatermarkInfo;
      LinearLayout llWatermarkInfo = rootView.findViewById(id);
      if (llWatermarkInfo == null) {
        break missingId;
      }

      id = R.id.tvWatermarkName;
      TextView tvWatermarkName = rootView.findViewById(id);
      if (tvWatermarkName == null) {
        break missingId;
      }

      id = R.id.tvWatermarkContact;
      TextView tvWatermarkContact = rootView.findViewById(id);
      if (tvWatermarkContact == null) {
        break missingId;
      }

      id = R.id.ivWatermark;
      ImageView ivWatermark = rootView.findViewById(id);
      if (ivWatermark == null) {
        break missingId;
      }

      id = R.id.connectingLayout;
      LinearLayout connectingLayout = rootView.findViewById(id);
      if (connectingLayout == null) {
        break missingId;
      }

      id = R.id.connectingText;
      TextView connectingText = rootView.findViewById(id);
      if (connectingText == null) {
        break missingId;
      }

      id = R.id.llLoader;
      LinearLayout llLoader = rootView.findViewById(id);
      if (llLoader == null) {
        break missingId;
      }

      id = R.id.tvLoaderMessage;
      TextView tvLoaderMessage = rootView.findViewById(id);
      if (tvLoaderMessage == null) {
        break missingId;
      }

      id = R.id.loadingText;
      TextView loadingText = rootView.findViewById(id);
      if (loadingText == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = rootView.findViewById(id);
      if (statusText == null) {
        break missingId;
      }

      // The loading, waiting, error, joining, retry and network-error views are all bound
      // together. This binding sets no visibility, so each keeps what its XML gives it until code
      // holding the binding changes it.
      id = R.id.loadingLayout;
      View loadingLayout = rootView.findViewById(id);
      if (loadingLayout == null) {
        break missingId;
      }
      LayoutLiveLoadingBinding binding_loadingLayout = LayoutLiveLoadingBinding.bind(loadingLayout);

      id = R.id.waitingLayout;
      View waitingLayout = rootView.findViewById(id);
      if (waitingLayout == null) {
        break missingId;
      }
      // Root-only binding: it checks nothing inside the view under R.id.waitingLayout beyond its
      // being a LinearLayout.
      LayoutLiveWaitingBinding binding_waitingLayout = LayoutLiveWaitingBinding.bind(waitingLayout);

      id = R.id.errorLayout;
      View errorLayout = rootView.findViewById(id);
      if (errorLayout == null) {
        break missingId;
      }
      LayoutLiveErrorBinding binding_errorLayout = LayoutLiveErrorBinding.bind(errorLayout);

      id = R.id.joiningLayout;
      View joiningLayout = rootView.findViewById(id);
      if (joiningLayout == null) {
        break missingId;
      }
      LayoutLiveJoiningBinding binding_joiningLayout = LayoutLiveJoiningBinding.bind(joiningLayout);

      id = R.id.throwableLayout;
      View throwableLayout = rootView.findViewById(id);
      if (throwableLayout == null) {
        break missingId;
      }
      // Bound with LayoutRetryNewBinding, which looks up snake_case ids such as R.id.btn_retry
      // inside this view. It must therefore be a LinearLayout holding all five of those views.
      LayoutRetryNewBinding binding_throwableLayout = LayoutRetryNewBinding.bind(throwableLayout);

      id = R.id.layoutNetworkError;
      View layoutNetworkError = rootView.findViewById(id);
      if (layoutNetworkError == null) {
        break missingId;
      }
      LayoutLiveNetworkErrorBinding binding_layoutNetworkError = LayoutLiveNetworkErrorBinding.bind(layoutNetworkError);

      // layoutNoInternet and llOffline are plain LinearLayouts, unlike layoutNetworkError above,
      // which is a sub-binding. Their children are reached only by the caller's own lookups.
      id = R.id.layoutNoInternet;
      LinearLayout layoutNoInternet = rootView.findViewById(id);
      if (layoutNoInternet == null) {
        break missingId;
      }

      id = R.id.llOffline;
      LinearLayout llOffline = rootView.findViewById(id);
      if (llOffline == null) {
        break missingId;
      }

      // Every local passed here is non-null, since each lookup above breaks out on null. The
      // ConstraintLayout cast comes after all lookups, so a wrong root type shows up as
      // ClassCastException only when every id was found.
      return new LiveSessionBinding((ConstraintLayout) rootView, flVideoContainer, parentLayout, videoContainer, videoView, layoutVideoContainer, playerView, surfaceView, webRtcRenderer, surfaceViewRenderer, wvFallBack, videoStatusText, tvPausedVideo, tvStatus, binding_videoOffLayout, binding_audioView, binding_layoutAvatar, exoPlayer, localVideoRenderer, ivPrimaryIcon, ivSecondaryIcon, orientationButton, dividerView, binding_layoutTabs, panelContainer, fragmentContainer, flLiveSessionFragment, chatContainer, clSidePanel, binding_linNormalMode, sideSheetContainer, overlayLayout, binding_layoutToolbar, binding_liveHeader, binding_layoutContent, binding_content, binding_avatar, binding_hostDetailsLayout, binding_connectedToast, binding_icLiveSessionMenu, ivStudentControl, handRaiseContainer, ivHandRaise, handRaiseIcon, handRaiseImage, pollContainer, pollButton, binding_volumeControl, binding_volumeLayout, binding_layoutControls, binding_controlsLayout, binding_bottomControls, binding_bottomBar, binding_bottomBarLayout, binding_layoutBottomBar, binding_footer, llBottom, tvLeave, tvChat, tvShowChats, tvChatBadge, ivNewMessage, tvParticipants, tvPolls, tvRaiseHand, bnvLiveSession, binding_liveControlsLayout, landscapeLayout, ivBack, messageContainer, tutorMessageText, layoutBroadcastMessage, binding_handRaiseBanner, binding_tutorBanner, llTutorRequest, imgMessage, tvPaymentMessage, llFloatingWatermark, llWatermarkInfo, tvWatermarkName, tvWatermarkContact, ivWatermark, connectingLayout, connectingText, llLoader, tvLoaderMessage, loadingText, statusText, binding_loadingLayout, binding_waitingLayout, binding_errorLayout, binding_joiningLayout, binding_throwableLayout, binding_layoutNetworkError, layoutNoInternet, llOffline);
    }
    // When the block is left early, id is the last id assigned. If every view up to llTutorRequest
    // is found but imgMessage is missing, the message ends in the resource name of
    // R.id.imgMessage.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
