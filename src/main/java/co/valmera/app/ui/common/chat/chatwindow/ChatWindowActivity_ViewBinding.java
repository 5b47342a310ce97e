/*
 * Wires a conversation screen to its layout. The constructor looks up each view by id, stores it
 * in the matching field of the screen, and attaches debounced click listeners that call the
 * screen's handler methods. Views with a click handler are also kept in this object's own fields
 * so unbind() can detach their listeners later. unbind() nulls every field it set and can run only
 * once, and the screen must not read those fields afterwards.
 */
package co.valmera.app.ui.common.chat.chatwindow;

import android.view.View;
import com.github.siyamed.shapeimageview.CircularImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.core.widget.NestedScrollView;
import android.widget.ProgressBar;
import androidx.recyclerview.widget.RecyclerView;
import android.widget.RelativeLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import co.valmera.app.R;

/**
 * Binds the conversation screen's views and click handlers; unbind() reverses them.
 */
public class ChatWindowActivity_ViewBinding implements Unbinder {
  /**
   * The screen being bound. unbind() sets it to null, which is how a second unbind() is detected.
   */
  public ChatWindowActivity target;

  /**
   * Each of these holds the view a click handler was attached to, so unbind() can remove that
   * listener. Some of these views also sit in screen fields, but these copies stay usable after
   * the screen's fields are nulled.
   */
  public View onAttachClickedView;
  public View onBackClickedView;
  public View onChatInfoClickedView;
  public View onDismissClickView;
  public View onSendMessageClickedView;
  public View recordAndSendAudioView;
  public View scrollListToBottomView;

  /**
   * Searches the window's decor view, so the screen's content view must already be set when this
   * runs, or the required lookups throw.
   */
  public ChatWindowActivity_ViewBinding(ChatWindowActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * source can be any view that contains all the ids below. Every lookup is required, so a missing
   * id throws with the field or method named in its message, for example "field 'progressBar'".
   */
  public ChatWindowActivity_ViewBinding(final ChatWindowActivity target, View source) {
    this.target = target;

    // Reused for each view that gets a click listener below.
    View view;
    // Each lookup also checks the view's type, so a layout whose clPinnedMessageMediaView is not a
    // ConstraintLayout fails here rather than at first use.
    target.clPinnedMessageMediaView = Utils.findRequiredViewAsType(source, R.id.clPinnedMessageMediaView, "field 'clPinnedMessageMediaView'", ConstraintLayout.class);
    target.editTextChatWindow = Utils.findRequiredViewAsType(source, R.id.editTextChatWindow, "field 'editTextChatWindow'", EditText.class);
    target.imageViewInfo = Utils.findRequiredViewAsType(source, R.id.imageViewInfo, "field 'imageViewInfo'", ImageView.class);
    target.imageViewProfile = Utils.findRequiredViewAsType(source, R.id.imageViewProfile, "field 'imageViewProfile'", CircularImageView.class);
    target.ivSendMessage = Utils.findRequiredViewAsType(source, R.id.ivSendMessage, "field 'ivSendMessage'", ImageView.class);
    target.ll_message_editor = Utils.findRequiredViewAsType(source, R.id.ll_message_editor, "field 'll_message_editor'", LinearLayout.class);
    target.recyclerViewMessagesChat = Utils.findRequiredViewAsType(source, R.id.recyclerViewMessagesChat, "field 'recyclerViewMessagesChat'", RecyclerView.class);
    target.rlNoMessages = Utils.findRequiredViewAsType(source, R.id.rlNoMessages, "field 'rlNoMessages'", RelativeLayout.class);
    target.scrollTopToBottom = Utils.findRequiredViewAsType(source, R.id.scrollTopToBottom, "field 'scrollTopToBottom'", ImageView.class);
    // The field name and the view id differ here and on the next line: textViewChatsTitle reads
    // R.id.textViewChatWindowProfileContactName, and textViewChatsSubTitle reads R.id.tvSubtitle.
    target.textViewChatsTitle = Utils.findRequiredViewAsType(source, R.id.textViewChatWindowProfileContactName, "field 'textViewChatsTitle'", TextView.class);
    target.textViewChatsSubTitle = Utils.findRequiredViewAsType(source, R.id.tvSubtitle, "field 'textViewChatsSubTitle'", TextView.class);
    target.textViewInternetBanner = Utils.findRequiredViewAsType(source, R.id.textViewInternetBanner, "field 'textViewInternetBanner'", TextView.class);
    target.layoutSendChatMessage = Utils.findRequiredViewAsType(source, R.id.layoutSendChatMessage, "field 'layoutSendChatMessage'", LinearLayout.class);
    target.ivOnlineStatus = Utils.findRequiredViewAsType(source, R.id.ivOnlineStatus, "field 'ivOnlineStatus'", ImageView.class);
    target.layoutBackImage = Utils.findRequiredViewAsType(source, R.id.layoutBackImage, "field 'layoutBackImage'", LinearLayout.class);
    target.layoutNameAndStatus = Utils.findRequiredViewAsType(source, R.id.layoutNameAndStatus, "field 'layoutNameAndStatus'", RelativeLayout.class);
    target.tvDisappearingGroupExpiresAtText = Utils.findRequiredViewAsType(source, R.id.tvDisappearingGroupExpiresAtText, "field 'tvDisappearingGroupExpiresAtText'", TextView.class);
    target.llContent = Utils.findRequiredViewAsType(source, R.id.llContent, "field 'llContent'", LinearLayout.class);
    target.llHeaderContainer = Utils.findRequiredViewAsType(source, R.id.llHeaderContainer, "field 'llHeaderContainer'", LinearLayout.class);
    target.replyLayout = Utils.findRequiredViewAsType(source, R.id.replyLayout, "field 'replyLayout'", ConstraintLayout.class);
    target.dismissReplyLayoutImage = Utils.findRequiredViewAsType(source, R.id.dismissReplyLayoutImage, "field 'dismissReplyLayoutImage'", ImageView.class);
    target.replyMetaImgaePreview = Utils.findRequiredViewAsType(source, R.id.replyMetaImagePreview, "field 'replyMetaImgaePreview'", ImageView.class);
    target.parentTextReplyingTo = Utils.findRequiredViewAsType(source, R.id.parentTextReplyingTo, "field 'parentTextReplyingTo'", TextView.class);
    target.parentUserText = Utils.findRequiredViewAsType(source, R.id.parentUserText, "field 'parentUserText'", TextView.class);
    target.llMessageSend = Utils.findRequiredViewAsType(source, R.id.llMessageSend, "field 'llMessageSend'", LinearLayout.class);
    // Bound from the id layout_replies_toggler, whose spelling differs from the field name.
    target.layoutRepliesToggler = Utils.findRequiredViewAsType(source, R.id.layout_replies_toggler, "field 'layoutRepliesToggler'", LinearLayout.class);
    target.icPinnedMessage = Utils.findRequiredViewAsType(source, R.id.icPinnedMessage, "field 'icPinnedMessage'", ImageView.class);
    target.llPinMessageForText = Utils.findRequiredViewAsType(source, R.id.llPinMessageForText, "field 'llPinMessageForText'", LinearLayout.class);
    target.pinnedMessageText = Utils.findRequiredViewAsType(source, R.id.pinnedMessageText, "field 'pinnedMessageText'", TextView.class);
    target.containerPinnedChats = Utils.findRequiredViewAsType(source, R.id.containerPinnedChats, "field 'containerPinnedChats'", ConstraintLayout.class);
    target.tvReadMore = Utils.findRequiredViewAsType(source, R.id.tvReadMore, "field 'tvReadMore'", TextView.class);
    target.icClosePinnedMessage = Utils.findRequiredViewAsType(source, R.id.icClosePinnedMessage, "field 'icClosePinnedMessage'", ImageView.class);
    target.swipeRefreshLayoutChatWindow = Utils.findRequiredViewAsType(source, R.id.swipeRefreshLayoutChatWindow, "field 'swipeRefreshLayoutChatWindow'", SwipeRefreshLayout.class);
    target.pinnedMediaImageView = Utils.findRequiredViewAsType(source, R.id.pinnedMediaImageView, "field 'pinnedMediaImageView'", ImageView.class);
    target.pinnedMediaDownload = Utils.findRequiredViewAsType(source, R.id.pinnedMediaDownload, "field 'pinnedMediaDownload'", ImageView.class);
    target.pinnedMediaFileName = Utils.findRequiredViewAsType(source, R.id.pinnedMediaFileName, "field 'pinnedMediaFileName'", TextView.class);
    target.pinnedMediaType = Utils.findRequiredViewAsType(source, R.id.pinnedMediaType, "field 'pinnedMediaType'", TextView.class);
    target.tvPinnedMessageHeading = Utils.findRequiredViewAsType(source, R.id.tvPinnedMessageHeading, "field 'tvPinnedMessageHeading'", TextView.class);
    target.scrollViewForText = Utils.findRequiredViewAsType(source, R.id.scrollViewForText, "field 'scrollViewForText'", NestedScrollView.class);
    // progressBar is the last field bound. The click wiring follows and reuses several views
    // already stored above.
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    // imageViewAttachment has no screen field, so this listener holder is the only reference kept
    // to it.
    view = Utils.findRequiredView(source, R.id.imageViewAttachment, "method 'onAttachClicked'");
    onAttachClickedView = view;
    // The debounced listener lets the first tap through and ignores taps that land right after it,
    // so a quick double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAttachClicked();
      }
    });
    // layoutBackImage is both a screen field and this click source, so tapping the back area calls
    // onBackClicked.
    view = Utils.findRequiredView(source, R.id.layoutBackImage, "method 'onBackClicked'");
    onBackClickedView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBackClicked();
      }
    });
    // The whole header container opens chat info, and taps on child views that do not handle
    // clicks themselves reach it.
    view = Utils.findRequiredView(source, R.id.llHeaderContainer, "method 'onChatInfoClicked'");
    onChatInfoClickedView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onChatInfoClicked();
      }
    });
    // dismissReplyLayoutImage was bound as a screen field above, and the same view gets this
    // listener.
    view = Utils.findRequiredView(source, R.id.dismissReplyLayoutImage, "method 'onDismissClick'");
    onDismissClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDismissClick();
      }
    });
    // ivSendMessage is likewise both a field and a click source, and it calls onSendMessageClicked
    // on each tap the debounce lets through.
    view = Utils.findRequiredView(source, R.id.ivSendMessage, "method 'onSendMessageClicked'");
    onSendMessageClickedView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSendMessageClicked();
      }
    });
    // imageViewVoice, like imageViewAttachment, can be reached only through this holder.
    view = Utils.findRequiredView(source, R.id.imageViewVoice, "method 'recordAndSendAudio'");
    recordAndSendAudioView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.recordAndSendAudio();
      }
    });
    // scrollTopToBottom serves both as a screen field and as the click source for
    // scrollListToBottom.
    view = Utils.findRequiredView(source, R.id.scrollTopToBottom, "method 'scrollListToBottom'");
    scrollListToBottomView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.scrollListToBottom();
      }
    });
  }

  @Override
  public void unbind() {
    ChatWindowActivity target = this.target;
    // A second call throws, because the first one already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the screen's fields drops its references to views of the bound layout, so any screen
    // code that reads them after unbind() gets null.
    target.clPinnedMessageMediaView = null;
    target.editTextChatWindow = null;
    target.imageViewInfo = null;
    target.imageViewProfile = null;
    target.ivSendMessage = null;
    target.ll_message_editor = null;
    target.recyclerViewMessagesChat = null;
    target.rlNoMessages = null;
    target.scrollTopToBottom = null;
    target.textViewChatsTitle = null;
    target.textViewChatsSubTitle = null;
    target.textViewInternetBanner = null;
    target.layoutSendChatMessage = null;
    target.ivOnlineStatus = null;
    target.layoutBackImage = null;
    target.layoutNameAndStatus = null;
    target.tvDisappearingGroupExpiresAtText = null;
    target.llContent = null;
    target.llHeaderContainer = null;
    target.replyLayout = null;
    target.dismissReplyLayoutImage = null;
    target.replyMetaImgaePreview = null;
    target.parentTextReplyingTo = null;
    target.parentUserText = null;
    target.llMessageSend = null;
    target.layoutRepliesToggler = null;
    target.icPinnedMessage = null;
    target.llPinMessageForText = null;
    target.pinnedMessageText = null;
    target.containerPinnedChats = null;
    target.tvReadMore = null;
    target.icClosePinnedMessage = null;
    target.swipeRefreshLayoutChatWindow = null;
    target.pinnedMediaImageView = null;
    target.pinnedMediaDownload = null;
    target.pinnedMediaFileName = null;
    target.pinnedMediaType = null;
    target.tvPinnedMessageHeading = null;
    target.scrollViewForText = null;
    target.progressBar = null;

    // Listeners are removed through the holders rather than the screen's fields, since those were
    // just nulled and the attachment and voice views never had a screen field.
    onAttachClickedView.setOnClickListener(null);
    // Each holder is nulled after its listener is removed, so this object keeps no view alive.
    onAttachClickedView = null;
    onBackClickedView.setOnClickListener(null);
    onBackClickedView = null;
    onChatInfoClickedView.setOnClickListener(null);
    onChatInfoClickedView = null;
    onDismissClickView.setOnClickListener(null);
    onDismissClickView = null;
    onSendMessageClickedView.setOnClickListener(null);
    onSendMessageClickedView = null;
    recordAndSendAudioView.setOnClickListener(null);
    recordAndSendAudioView = null;
    // The last listener is removed here, and after this the binder holds neither views nor a
    // target.
    scrollListToBottomView.setOnClickListener(null);
    scrollListToBottomView = null;
  }
}
