/*
 * Runs one chat screen. It finds or creates a conversation through the injected presenter, shows
 * its messages in a reversed RecyclerView that pages in older items, and sends text, document,
 * image and voice messages. Outgoing messages are added to the adapter first and then sent through
 * the application's ChatSocketManager. Incoming socket events arrive on the application's event
 * bus and are routed by type to handlers that update the adapter, the typing subtitle, the online
 * dot and the pinned-message banner. The permissions of the loaded conversation decide which sheet
 * options, banners and composer controls appear. Because chatSocketHelper is only obtained in
 * onResume, every socket send depends on the activity having resumed at least once.
 */
package co.valmera.app.ui.common.chat.chatwindow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import co.valmera.app.ValmeraApplication;
import co.valmera.app.R;
import co.valmera.app.data.model.base.BaseResponseModel;
import co.valmera.app.data.model.chat.DbParticipant;
import co.valmera.app.data.model.chatV2.ChatUser;
import co.valmera.app.data.model.chatV2.Content;
import co.valmera.app.data.model.chatV2.Conversation;
import co.valmera.app.data.model.chatV2.MessageStatus;
import co.valmera.app.data.model.chatV2.MessageV2;
import co.valmera.app.data.model.chatV2.ParentMessageDetails;
import co.valmera.app.data.model.chatV2.PinnedMessageDetails;
import co.valmera.app.data.model.chatV2.ReportAbusiveChat;
import co.valmera.app.data.model.chatV2.ReportChatModel;
import co.valmera.app.data.model.chatV2.events.BaseSocketEvent;
import co.valmera.app.data.model.chatV2.events.ConversationSocketEvent;
import co.valmera.app.data.model.chatV2.events.MessageSocketEvent;
import co.valmera.app.data.model.chatV2.events.OnlineOfflineSocketEvent;
import co.valmera.app.data.model.chatV2.events.TogglePinChatSocketEvent;
import co.valmera.app.data.model.chatV2.events.TypingSocketEvent;
import co.valmera.app.data.model.notices.history.Attachment;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.common.chat.ChatSocketManager;
import co.valmera.app.ui.common.chat.MessageSocketCallback;
import co.valmera.app.ui.common.chat.SendChatMessageService;
import co.valmera.app.ui.common.chatV2.ChatWindowAdapterV2;
import co.valmera.app.ui.common.chatV2.createGroup.CreateGroupActivity;
import co.valmera.app.ui.common.chatV2.report.ReportChatBottomSheet;
import co.valmera.app.ui.common.loginV2.LoginLandingActivity;
import co.valmera.app.ui.common.userprofile.UserProfileActivity;
import co.valmera.app.ui.common.utils.ViewUtils;
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialog;
import co.valmera.app.ui.common.utils.dialogs.DetailedConfirmDialog;
import co.valmera.app.ui.common.utils.download.DownloadCallback;
import co.valmera.app.utils.AppConstants;
import co.valmera.app.utils.AudioFileHelper;
import co.valmera.app.utils.CommonUtils;
import co.valmera.app.utils.DateUtils;
import co.valmera.app.utils.DeepLinkHandler;
import co.valmera.app.analytics.tracker.events.EventTracker;
import co.valmera.app.utils.FileUtils;
import co.valmera.app.utils.ImageUtils;
import co.valmera.app.utils.LinkPreviewCache;
import co.valmera.app.utils.PermissionEvent;
import co.valmera.app.utils.linkpreview.LinkPreviewCallback;
import co.valmera.app.utils.linkpreview.LinkPreviewData;
import co.valmera.app.utils.linkpreview.LinkPreviewFetcher;

import com.airbnb.lottie.LottieAnimationView;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.xprep.library.doodling.DoodleActivity;
import com.xprep.library.doodling.models.SelectedFile;

import droidninja.filepicker.models.sort.SortingTypes;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Acts as the presenter's ChatWindowView, so the presenter drives it through callbacks such as
 * onConversationLoaded and onMessagesLoaded. It also acts as the report sheet's listener, and
 * reportAbusiveChat receives the chosen reasons from that sheet.
 */
public class ChatWindowActivity extends BaseActivity implements ChatWindowView, ReportChatBottomSheet.ReportListener {
    public static final String TAG = ChatWindowActivity.class.getSimpleName();
    /**
     * True while long-press selection is active. Item taps toggle selection only in this mode. It
     * is reset when the selection becomes empty and after each selection-sheet action.
     */
    public boolean isSelectionMode = false;
    /**
     * Records whether the header card was last hidden by a scroll toward older messages. This
     * makes the hide and show animations start once per change of direction instead of on every
     * scroll callback.
     */
    public boolean isScrollingUp2 = false;
    /**
     * Set on each onScrolled call to whether dy was zero. The drag-driven header animation in
     * onScrollStateChanged runs only while it is true.
     */
    public boolean isAtBottom2 = true;
    /**
     * Kept in step with selectedMessageIds. toggleMessageSelection adds or removes a message and
     * its id together. The sheet actions read the message objects, while the adapter is given the
     * ids.
     */
    public List<MessageV2> selectedMessages = new ArrayList<>();
    public List<String> selectedMessageIds = new ArrayList<>();
    /**
     * Recomputed from the permissions in onConversationLoaded. It gates sending text, attachments
     * and voice notes, and it hides the composer row when false.
     */
    public boolean canSendMessages = true;
    /**
     * The loaded conversation's unread count, or -1 before one loads. It is handed to the adapter
     * with the first page and used as the initial scroll target.
     */
    public int unreadCount = -1;
    /**
     * Id of the last item in the most recent page. It is the cursor for the next older page and
     * for the refetch after reconnecting.
     */
    public String lastMessageId = null;
    /**
     * Set when a reply's parent is not in the loaded list and messages around it are requested.
     * onMessagesLoaded consumes the flag to scroll to the fetched message and highlight it.
     */
    public boolean isJumpingToMessage = false;
    public String conversationId = null;
    /**
     * Screen variant set in onConversationLoaded: 4 for one-to-one, and 2, 5, 8 or 3 for groups
     * depending on source. It stays -1 before a conversation loads. The value picks the option
     * sheet and its info label.
     */
    public int conversationUiType = -1;
    /**
     * Kept in a field so the show animation can reattach the click handler that the hide animation
     * removed from the content card.
     */
    public View.OnClickListener contentClickListener;
    public boolean isRecording = false;
    /**
     * Makes sure the intent's default text is written into the composer at most once, whether
     * applyDefaultText or updateReplyBanner gets there first.
     */
    public boolean hasSetDefaultText = false;
    /**
     * Set after a clear, a message delete or a group edit. It makes the back press return
     * RESULT_OK with the conversation id. It also makes onConversationLoaded rebuild the header
     * participant from the conversation's own name and image.
     */
    public boolean hasUpdatedConversation = false;
    /**
     * The origin of a new conversation and its id. Both are read from the intent only on the
     * participant path, otherwise they stay -1, and both are passed to every createConversation
     * call.
     */
    public int conversationSource = -1;
    public int conversationSourceId = -1;
    public MediaRecorder mediaRecorder;
    public LottieAnimationView voiceAnimationView;
    /**
     * Wall-clock start of the current recording. stopVoiceRecording discards any clip that ends
     * 1000 ms or less after it.
     */
    public long recordStartTime = 0;
    /**
     * Filled by the activity component in initInjectionAndViews. Nothing in onCreate may use it
     * before that call.
     */
    @Inject
    public ChatWindowPresenter<ChatWindowView> presenter;
    @BindView(R.id.clPinnedMessageMediaView)
    public ConstraintLayout clPinnedMessageMediaView;
    @BindView(R.id.editTextChatWindow)
    public EditText editTextChatWindow;
    @BindView(R.id.imageViewInfo)
    public ImageView imageViewInfo;
    @BindView(R.id.imageViewProfile)
    public CircularImageView imageViewProfile;
    @BindView(R.id.ivSendMessage)
    public ImageView ivSendMessage;
    @BindView(R.id.ll_message_editor)
    public LinearLayout ll_message_editor;
    @BindView(R.id.recyclerViewMessagesChat)
    public RecyclerView recyclerViewMessagesChat;
    @BindView(R.id.rlNoMessages)
    public RelativeLayout rlNoMessages;
    @BindView(R.id.scrollTopToBottom)
    public ImageView scrollTopToBottom;
    @BindView(R.id.textViewChatWindowProfileContactName)
    public TextView textViewChatsTitle;
    @BindView(R.id.tvSubtitle)
    public TextView textViewChatsSubTitle;
    @BindView(R.id.textViewInternetBanner)
    public TextView textViewInternetBanner;
    @BindView(R.id.layoutSendChatMessage)
    public LinearLayout layoutSendChatMessage;
    @BindView(R.id.ivOnlineStatus)
    public ImageView ivOnlineStatus;
    @BindView(R.id.layoutBackImage)
    public LinearLayout layoutBackImage;
    @BindView(R.id.layoutNameAndStatus)
    public RelativeLayout layoutNameAndStatus;
    @BindView(R.id.tvDisappearingGroupExpiresAtText)
    public TextView tvDisappearingGroupExpiresAtText;
    @BindView(R.id.llContent)
    public LinearLayout llContent;
    @BindView(R.id.llHeaderContainer)
    public LinearLayout llHeaderContainer;
    @BindView(R.id.replyLayout)
    public ConstraintLayout replyLayout;
    @BindView(R.id.dismissReplyLayoutImage)
    public ImageView dismissReplyLayoutImage;
    @BindView(R.id.replyMetaImagePreview)
    public ImageView replyMetaImgaePreview;
    @BindView(R.id.parentTextReplyingTo)
    public TextView parentTextReplyingTo;
    @BindView(R.id.parentUserText)
    public TextView parentUserText;
    @BindView(R.id.llMessageSend)
    public LinearLayout llMessageSend;
    @BindView(R.id.layout_replies_toggler)
    public LinearLayout layoutRepliesToggler;
    @BindView(R.id.icPinnedMessage)
    public ImageView icPinnedMessage;
    @BindView(R.id.llPinMessageForText)
    public LinearLayout llPinMessageForText;
    @BindView(R.id.pinnedMessageText)
    public TextView pinnedMessageText;
    @BindView(R.id.containerPinnedChats)
    public ConstraintLayout containerPinnedChats;
    @BindView(R.id.tvReadMore)
    public TextView tvReadMore;
    @BindView(R.id.icClosePinnedMessage)
    public ImageView icClosePinnedMessage;
    @BindView(R.id.swipeRefreshLayoutChatWindow)
    public SwipeRefreshLayout swipeRefreshLayoutChatWindow;
    @BindView(R.id.pinnedMediaImageView)
    public ImageView pinnedMediaImageView;
    @BindView(R.id.pinnedMediaDownload)
    public ImageView pinnedMediaDownload;
    @BindView(R.id.pinnedMediaFileName)
    public TextView pinnedMediaFileName;
    @BindView(R.id.pinnedMediaType)
    public TextView pinnedMediaType;
    @BindView(R.id.tvPinnedMessageHeading)
    public TextView tvPinnedMessageHeading;
    @BindView(R.id.scrollViewForText)
    public NestedScrollView scrollViewForText;
    @BindView(R.id.progressBar)
    public ProgressBar progressBar;
    public ChatWindowAdapterV2 messagesAdapter;
    public ConnectivityReceiver connectivityReceiver;
    /**
     * Main-thread handler created at the end of onCreate. Socket handlers post view changes to it,
     * and onDestroy drops every pending post and message.
     */
    public Handler uiHandler;
    public com.google.android.material.bottomsheet.BottomSheetDialog attachmentSheet;
    public com.google.android.material.bottomsheet.BottomSheetDialog conversationOptionsSheet;
    public com.google.android.material.bottomsheet.BottomSheetDialog selectionOptionsSheet;
    /**
     * Holds the event-bus subscriptions made in setupRecyclerAndListeners. It is disposed in
     * onDestroy so events stop reaching a destroyed activity.
     */
    public io.reactivex.disposables.CompositeDisposable compositeDisposable;
    public io.reactivex.subjects.PublishSubject<String> searchSubject;
    public String defaultText;
    public Animation hideAnimation;
    public Animation showAnimation;
    public String replyImageUrl;
    /**
     * The message being replied to, set by onReplyClicked. It is attached to outgoing text and to
     * attachment uploads while isReplying is true, and onDismissClick clears it.
     */
    public ParentMessageDetails parentMessage;
    public LinkPreviewFetcher chatHelper;
    /**
     * Debounce timer for link previews. Each keystroke that qualifies cancels the pending task and
     * schedules a new one.
     */
    public Timer typingTimer;
    /**
     * Adapter position of the first visible row. With the reversed layout, 0 means the newest
     * message is on screen, and incoming socket events scroll to the latest message only in that
     * state.
     */
    public int firstVisibleItem = 0;
    /**
     * isReplying marks an explicit reply to a chat message, and isReplyPreviewShown marks a link
     * preview shown in the same reply layout. An active reply blocks the preview, and
     * onDismissClick clears both flags.
     */
    public boolean isReplying = false;
    public boolean isReplyPreviewShown = false;
    public final long typingDelayMs = 500;
    public boolean hasPendingReply = false;
    /**
     * Taken from the application in onResume and connected there. It stays null until the first
     * onResume.
     */
    public ChatSocketManager chatSocketHelper;
    public boolean isSocketReady = false;
    /**
     * Clears the typing subtitle. handleTypingSocketEvent cancels and reposts this runnable, so
     * the text disappears 3000 ms after the most recent typing event.
     */
    public Runnable clearSubtitleRunnable = new Runnable() {
        @Override
        public void run() {
            if (textViewChatsSubTitle != null) {
                textViewChatsSubTitle.setText("");

            }
        }
    };

    /**
     * Set by onConversationCreated when a conversation is created along with an attachment. The
     * next non-empty page then stores the local file path against its first message.
     */
    public boolean hasPendingAttachment = false;
    public String pendingAttachmentPath = null;
    /**
     * The other participant's user type, filled by onParticipantsLoaded. openUserProfile will not
     * open a profile when this type is tutor.
     */
    public int participantUserType = -1;
    /**
     * Set when the conversation's content card is a video. Only then do scrolling and dragging
     * animate the header card out of view and back.
     */
    public boolean isVideoContent = false;
    /**
     * Holds the local file of the current voice note. It is set to null when the clip is too
     * short, so stopVoiceRecording uploads nothing.
     */
    public Attachment recordedAttachment;

    private void onMuteConversationClicked(View v) {
        // 1 - flag flips a 0/1 value, so a mute flag of 1 sends 0 and a flag of 0 sends 1.
        presenter.toggleMute(conversationId, 1 - presenter.getConversation().getPermissions().isMute());
        conversationOptionsSheet.dismiss();
    }

    private void onClearConversationClicked(View v) {
        // Clear option of the one-to-one sheet. showConversationOptions makes it visible only when
        // clearing is allowed and the adapter holds at least one item.
        presenter.updateConversationSetting(conversationId, 1, 3);
        conversationOptionsSheet.dismiss();
    }

    private void onDeleteConversationClicked(View v) {
        // The sheet is dismissed before the confirm dialog opens. The delete request is sent only
        // from the positive button, and the negative button does nothing.
        conversationOptionsSheet.dismiss();
        new ConfirmDialog(this, 3, R.drawable.ic_delete_dialog, getString(R.string.delete_confirmation), getString(R.string.are_you_sure_want_to_delete_this_conversation), getString(R.string.delete_caps), new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onPositiveClick(int action) {
                presenter.updateConversationSetting(conversationId, 1, 1);
            }

            @Override
            public void onNegativeClick(int action) {
            }

        }, false, "", true).show();
    }

    private void onCancelConversationOptionsClicked(View v) {
        conversationOptionsSheet.dismiss();
    }

    /**
     * Runs each time the one-to-one sheet is shown, so the labels follow the current flags. With
     * replies already off the option reads turn on, and with the chat muted it reads unmute. The
     * icons are swapped to match.
     */
    private void onConversationSheetShown(TextView tvTurnOffReply, TextView tvMute, DialogInterface sheet) {
        if (presenter.getConversation().getTurnOffReplyStatus() == AppConstants.YesNo.YES.getValue()) {
            tvTurnOffReply.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_turn_on_replies, 0, 0, 0);
            tvTurnOffReply.setText(R.string.label_turn_on_reply);
        } else {
            tvTurnOffReply.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_turn_off_replies, 0, 0, 0);
            tvTurnOffReply.setText(R.string.label_turn_off_reply);
        }

        if (presenter.getConversation().getPermissions().isMute() == AppConstants.YesNo.YES.getValue()) {
            tvMute.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_unmute_new, 0, 0, 0);
            tvMute.setText(R.string.label_unmute_conversation);
        } else {
            tvMute.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mute, 0, 0, 0);
            tvMute.setText(R.string.label_mute_conversation);
        }
    }

    private void onReportConversationClicked(View v) {
        // The presenter fetches the reasons first; when they arrive, showReportSheet opens the
        // report bottom sheet.
        presenter.fetchReportReasons();
        conversationOptionsSheet.dismiss();
    }

    /**
     * Recomputed on every show because the same sheet is reused for every selection; the values
     * are set when the sheet appears, not when it is built.
     */
    private void onSelectionSheetShown(TextView tvTitle, TextView tvOption3, TextView tvOption1, TextView tvOption4, TextView tvOption2, DialogInterface sheet) {
        tvTitle.setVisibility(View.VISIBLE);
        StringBuilder headerText = new StringBuilder();
        headerText.append(getString(R.string.selected));

        // The count appears only for a non-empty selection. With three ids the header reads the
        // selected label followed by " (3)".
        if (selectedMessageIds.size() > 0) {
            headerText.append(" (").append(selectedMessageIds.size()).append(")");
        }

        tvTitle.setText(headerText.toString());
        tvOption3.setVisibility(View.VISIBLE);
        // Reply is offered only when exactly one message is selected, because onReplyClicked reads
        // only the first selected message.
        tvOption1.setVisibility(ViewUtils.toVisibility(selectedMessageIds.size() == 1));

        // If any selected message has type 2, the copy option is hidden, even though it was made
        // visible just above.
        boolean containsMedia = false;
        for (MessageV2 message : selectedMessages) {
            if (message.getMessageType() == 2) {
                containsMedia = true;
                break;
            }
        }

        if (containsMedia) {
            tvOption3.setVisibility(View.GONE);
        } else {
            tvOption3.setVisibility(View.VISIBLE);
        }

        // Delete permission has three states. 0 hides delete, 1 shows it, and any other value
        // shows it only when every selected message was sent by the current user. For example, two
        // own messages plus one from someone else hide the option.
        if (presenter.getConversation().getPermissions().getCanDeleteMessage() == 0) {
            tvOption4.setVisibility(View.GONE);
        } else if (presenter.getConversation().getPermissions().getCanDeleteMessage() == 1) {
            tvOption4.setVisibility(View.VISIBLE);
        } else {
            boolean allMessagesFromCurrentUser = true;
            for (MessageV2 message : selectedMessages) {
                if (message.getUserId() != presenter.getCurrentUser().getId()) {
                    allMessagesFromCurrentUser = false;
                    break;
                }
            }
            tvOption4.setVisibility(allMessagesFromCurrentUser ? View.VISIBLE : View.GONE);
        }

        // Pin follows the reply rule: it needs pin permission and exactly one selected message.
        // Without permission, its visibility is left as the layout sets it.
        if (presenter.getConversation().getPermissions().getCanPinChat() == AppConstants.YesNo.YES.getValue()) {
            tvOption2.setVisibility(ViewUtils.toVisibility(selectedMessageIds.size() == 1));
        }
    }

    private void onCopyMessagesClicked(View v) {
        // Each selected text is followed by a newline, so selecting "hi" and "ok" copies
        // "hi\nok\n" in selection order.
        StringBuilder sb = new StringBuilder();

        for (MessageV2 message : selectedMessages) {
            sb.append(message.getMessageText()).append("\n");
        }

        CommonUtils.copyToClipboard(this, String.valueOf(sb));
        isSelectionMode = false;

        messagesAdapter.clearSelection();
        selectedMessageIds.clear();
        selectedMessages.clear();
        selectionOptionsSheet.dismiss();
        showToast(getString(R.string.message_copied));
    }

    private void onDeleteMessagesClicked(View v) {
        // The ids are removed from the adapter right after the delete request is sent, without
        // waiting for a reply. The selection lists are cleared only when an adapter exists.
        presenter.deleteMessages(conversationId, selectedMessageIds);
        isSelectionMode = false;
        if (messagesAdapter != null) {
            messagesAdapter.removeMessages(selectedMessageIds);
            selectedMessageIds.clear();
            selectedMessages.clear();
        }
        selectionOptionsSheet.dismiss();
    }

    private void onPinMessageClicked(View v) {
        // The details are read from the first selected message before the selection lists are
        // cleared below. The pinned-by fields use the current user.
        MessageV2 message = selectedMessages.get(0);

        PinnedMessageDetails messageDetails = new PinnedMessageDetails(
                message.getMessageId(),
                message.getConversationId(),
                message.getMessageText(),
                message.getMessageType(),
                message.getMessageAttachmentType(),
                message.getMessageAttachmentUrl(),
                message.getMessageTime(),
                presenter.getCurrentUserId(),
                presenter.getCurrentUser().getName(),
                null,
                message.getUserImageUrl(),
                null
        );
        isSelectionMode = false;

        messagesAdapter.clearSelection();
        selectedMessageIds.clear();
        selectedMessages.clear();

        if (presenter.getConversation() != null && presenter.getConversation().getConversationId() != null) {
            // The banner is not drawn here. handleTogglePinSocketEvent shows it when a pin event
            // for this conversation arrives.
            chatSocketHelper.togglePinMessage(messageDetails, "pin", presenter.getConversation().getConversationId(), null);
        }

        selectionOptionsSheet.dismiss();
    }

    private void onReplyClicked(View v) {
        // The reply layout is filled and parentMessage is built before the selection lists are
        // cleared, since both read selectedMessages.get(0).
        showReplyLayout(selectedMessages.get(0));
        MessageV2 message = selectedMessages.get(0);

        isReplying = true;

        ParentMessageDetails messageDetails = new ParentMessageDetails(
                message.getMessageId(),
                message.getMessageText(),
                message.getUserId(),
                message.getUserName(),
                message.getUserImageUrl(),
                message.getTitle(),
                message.getDescription(),
                message.getMessageAttachmentUrl(),
                message.getMessageType()
        );

        parentMessage = messageDetails;
        isSelectionMode = false;

        messagesAdapter.clearSelection();
        selectedMessageIds.clear();
        selectedMessages.clear();
        selectionOptionsSheet.dismiss();
    }

    /**
     * Ends selection mode but leaves the selection lists as they are. The next long press replaces
     * both lists with new ones.
     */
    private void onSelectionSheetCancelled(View v) {
        selectionOptionsSheet.dismiss();
        isSelectionMode = false;
    }

    private void onLeaveGroupClicked(View v) {
        // Dismisses the sheet first, then asks for confirmation. leaveGroup is called only from
        // the positive button, and a successful leave comes back through onGroupLeft.
        conversationOptionsSheet.dismiss();
        new ConfirmDialog(this, 3, R.drawable.ic_delete_dialog, getString(R.string.leave_confirmation), getString(R.string.are_you_sure_want_leave_this_chat_gp), getString(R.string.leave_group_caps), new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onPositiveClick(int action) {
                presenter.leaveGroup(conversationId);
            }

            @Override
            public void onNegativeClick(int action) {
            }

        }, false, "", true).show();
    }

    private void onTurnOffReplyClicked(View v) {
        // Sends the flipped reply flag, for example 0 becomes 1, for the group sheet's
        // turn-off-reply option.
        presenter.updateConversationSetting(conversationId, 1 - presenter.getConversation().getTurnOffReplyStatus(), 5);
        conversationOptionsSheet.dismiss();
    }

    private void onMuteToggleClicked(View v) {
        presenter.toggleMute(conversationId, 1 - presenter.getConversation().getPermissions().isMute());
        conversationOptionsSheet.dismiss();
    }

    private void onClearChatClicked(View v) {
        presenter.updateConversationSetting(conversationId, 1, 3);
        conversationOptionsSheet.dismiss();
    }

    /**
     * Builds a start intent that carries only the participant's id and name, with no conversation
     * id. onCreate therefore takes the participant path and looks the conversation up by user id,
     * reading the source values as it does.
     */
    public static Intent createIntent(Context context, int userId, String name, String defaultText, int conversationSource, int conversationSourceId) {
        DbParticipant participant = new DbParticipant();
        participant.setUserId(userId);
        participant.setName(name);

        return new Intent(context, ChatWindowActivity.class)
                .putExtra("Participant_Parcel", participant)
                .putExtra("CONVERSATION_SOURCE", conversationSource)
                .putExtra("CONVERSATION_SOURCE_ID", conversationSourceId)
                .putExtra("PARAM_DEFAULT_TEXT", defaultText);

    }

    private void onDeleteGroupClicked(View v) {
        // Confirms before deleting the group. A successful deletion reaches onActionResult, which
        // finishes the screen with RESULT_OK.
        conversationOptionsSheet.dismiss();
        new ConfirmDialog(this, 3, R.drawable.ic_delete_dialog, getString(R.string.delete_confirmation), getString(R.string.are_you_sure_wanna_delete_chat_gp_this_will_removed_from_gp_participant), getString(R.string.delete_group_caps), new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onPositiveClick(int action) {
                presenter.updateConversationSetting(conversationId, 1, 1);
            }

            @Override
            public void onNegativeClick(int action) {
            }
        }, false, "", true).show();
    }

    private void onContentClicked(Content content, View v) {
        // Opens the content card's deeplink, passing the current user's type. A card without a
        // deeplink does nothing on click.
        if (content.getDeeplink() != null) {
            DeepLinkHandler.openDeeplink(this, content.getDeeplink(), presenter.getCurrentUser().getType());
        }
    }

    private void onGroupInfoClicked(View v) {
        conversationOptionsSheet.dismiss();
        // Opens the group screen with the conversation and the permission flags it needs. Its
        // result comes back under 1234, and onActivityResult refreshes the conversation when the
        // result carries the update flag.
        Intent intent = new Intent(this, CreateGroupActivity.class)
                .putExtra("PARAM_CONVERSATION_ID", conversationId)
                .putExtra("PARAM_UI_TYPE", conversationUiType)
                .putExtra("PARAM_IS_ADMIN", presenter.getConversation().getPermissions().isAdmin())
                .putExtra("PARAM_CAN_ADD_MEMBERS", presenter.getConversation().getPermissions().getCanAddMembers())
                .putExtra("PARAM_CAN_DELETE_MEMBERS", presenter.getConversation().getPermissions().getCanDeleteMembers())
                .putExtra("PARAM_CONVERSATION", presenter.getConversation());
        startActivityForResult(intent, 1234);
    }

    private void onReadMoreClicked(PinnedMessageDetails messageDetails, View v) {
        showExpandedPinnedText(messageDetails.getMessageText());
    }

    private void onCancelSheetClicked(View v) {
        conversationOptionsSheet.dismiss();
    }

    private void onDownloadImageClicked(PinnedMessageDetails messageDetails, View v) {
        // The tap on the pinned image and the download icon both go through downloadPinnedFile,
        // which checks the storage permission first.
        downloadPinnedFile(messageDetails.getMessageAttachmentUrl());
    }

    /**
     * Same relabelling as the one-to-one sheet, applied each time the group sheet is shown.
     */
    private void onGroupSheetShown(TextView tvTurnOffReply, TextView tvMute, DialogInterface sheet) {
        if (presenter.getConversation().getTurnOffReplyStatus() == AppConstants.YesNo.YES.getValue()) {
            tvTurnOffReply.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_turn_on_replies, 0, 0, 0);
            tvTurnOffReply.setText(R.string.label_turn_on_reply);
        } else {
            tvTurnOffReply.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_turn_off_replies, 0, 0, 0);
            tvTurnOffReply.setText(R.string.label_turn_off_reply);
        }

        if (presenter.getConversation().getPermissions().isMute() == AppConstants.YesNo.YES.getValue()) {
            tvMute.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_unmute_new, 0, 0, 0);
            tvMute.setText(R.string.label_unmute_conversation);
        } else {
            tvMute.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mute, 0, 0, 0);
            tvMute.setText(R.string.label_mute_conversation);
        }
    }

    private void onDownloadFileClicked(PinnedMessageDetails messageDetails, View v) {
        downloadPinnedFile(messageDetails.getMessageAttachmentUrl());
    }

    private void onReportClicked(View v) {
        presenter.fetchReportReasons();
        conversationOptionsSheet.dismiss();
    }

    private void onUnpinClicked(PinnedMessageDetails messageDetails, View v) {
        showUnpinDialog(messageDetails);
    }

    /**
     * Must run after the text is laid out, because TextView reports 0 lines before it has a
     * layout. More than one line collapses the text to one line and shows read more.
     */
    private void updatePinnedTextLines() {
        if (pinnedMessageText.getLineCount() > 1) {
            pinnedMessageText.setMaxLines(1);
            tvReadMore.setVisibility(View.VISIBLE);
        } else {
            tvReadMore.setVisibility(View.GONE);
        }


    }

    private void onDocumentPicked(View v) {
        // The sheet is closed first, so the permission prompt or the picker is not drawn behind
        // it.
        attachmentSheet.dismiss();
        checkCameraAndStoragePermissionForDocs();
    }

    private void onProfileImageClicked(View v) {
        openUserProfile();
    }

    private void onImagePicked(View v) {
        attachmentSheet.dismiss();
        checkCameraAndStoragePermissionForImages();
    }

    private void onNameAndStatusClicked(View v) {
        openUserProfile();
    }

    private void onAttachCancelled(View v) {
        attachmentSheet.dismiss();
    }

    /**
     * Press and hold records a voice note. Returning true on ACTION_DOWN keeps this view receiving
     * the matching ACTION_UP. Other actions return false.
     */
    @SuppressLint("ClickableViewAccessibility")
    private boolean onRecordTouch(Dialog dialog, View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startVoiceRecording();
                return true;

            case MotionEvent.ACTION_UP:
                // Stops only when a recording actually started, because startVoiceRecording leaves
                // isRecording false if the file or the prepare step failed. The dialog is closed
                // before stopping.
                if (isRecording) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    stopVoiceRecording();

                }
                return true;
        }
        return false;
    }

    private void onTurnOffReplyToggle(View v) {
        presenter.updateConversationSetting(conversationId, 1 - presenter.getConversation().getTurnOffReplyStatus(), 5);
        conversationOptionsSheet.dismiss();
    }

    public final void checkCameraAndStoragePermissionForDocs() {
        // Both camera and storage must be granted. Otherwise a permission event with code 1002 is
        // sent, and onPermissionResult reopens the picker if the permissions are granted.
        if (!hasPermission(CAMERA) || !hasPermission(WRITE_EXTERNAL_STORAGE)) {
            sendPermissionEvent(new PermissionEvent.DocumentPickerPermission(1002, presenter.buildPermissionArray(WRITE_EXTERNAL_STORAGE, CAMERA)));
        } else {
            openFilePicker();
        }
    }

    public final void checkCameraAndStoragePermissionForImages() {
        // Same as the document check but for images, using code 1001 and ending in
        // openImagePicker.
        if (!hasPermission(CAMERA) || !hasPermission(WRITE_EXTERNAL_STORAGE)) {
            sendPermissionEvent(new PermissionEvent.ImagePickerPermission(1001, presenter.buildPermissionArray(WRITE_EXTERNAL_STORAGE, CAMERA)));
        } else {
            openImagePicker();
        }
    }

    /**
     * Searches the loaded messages for the reply's parent by id. When found, it scrolls there and
     * makes that message the only selected id, which highlights it. When not found, it asks the
     * presenter for messages around the parent and leaves the scroll to onMessagesLoaded.
     */
    @Override
    public void scrollToParentMessage(int position, String replyId, String messageIdentifierKey) {
        // Returns early without an adapter, without an id, or before the layout manager exists.
        if (messagesAdapter == null || ViewUtils.isNullOrEmpty(replyId) || recyclerViewMessagesChat.getLayoutManager() == null)
            return;
        List<MessageV2> messageList = messagesAdapter.getMessages();
        if (messageList != null && !messageList.isEmpty()) {
            boolean messageFound = false;
            for (MessageV2 message : messageList) {
                if (replyId.equals(message.getMessageId())) {
                    // indexOf works here because the loop variable comes from the same list, so it
                    // returns the position just matched.
                    int currentPosition = messageList.indexOf(message);
                    recyclerViewMessagesChat.getLayoutManager().scrollToPosition(currentPosition);
                    selectedMessageIds.clear();
                    selectedMessageIds.add(message.getMessageId());
                    messagesAdapter.setSelectedMessages(selectedMessageIds);
                    messageFound = true;
                    break;
                }

            }
            // Also covers a present but empty list, because the whole block is skipped when the
            // list is empty, so no fetch happens then.
            if (!messageFound) {
                isJumpingToMessage = true;
                messagesAdapter.setHighlightPosition(position);
                presenter.fetchMessagesAround(false, conversationId, replyId, messageIdentifierKey);
            }

        }
    }

    /**
     * Produces a UTC timestamp with milliseconds in the pattern yyyy-MM-dd'T'HH:mm:ss.SSS'Z'.
     * Setting the GMT zone is what makes the literal Z correct. Locale.US keeps the digits ASCII
     * on every device locale.
     */
    @Override
    public String getCurrentTimestamp() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatter.format(Calendar.getInstance().getTime());
    }

    /**
     * Accepts three event types, compared ignoring case. Both "permissions" and "edit" reload the
     * screen through onConversationLoaded, and "delete" shows a dialog whose button closes the
     * screen. The id is checked again inside each posted runnable, against the conversationId
     * current when it runs.
     */
    public final void handleConversationSocketEvent(ConversationSocketEvent event) {
        if (!TextUtils.isEmpty(event.getType()) && event.getType().equalsIgnoreCase("permissions"))
            if (event.getConversation() != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (event.getConversation() != null && conversationId != null && conversationId.equals(event.getConversation().getConversationId())) {
                            onConversationLoaded(event.getConversation());
                        }
                    }
                });
            }

        if (!TextUtils.isEmpty(event.getType()) && event.getType().equalsIgnoreCase("edit"))
            if (event.getConversation() != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (event.getConversation() != null && conversationId != null && conversationId.equals(event.getConversation().getConversationId())) {
                            onConversationLoaded(event.getConversation());
                        }
                    }
                });
            }

        // Uses the event's top-level conversation id, because a delete event is handled even when
        // it carries no conversation object.
        if (!TextUtils.isEmpty(event.getType()) && event.getType().equalsIgnoreCase("delete"))
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (conversationId != null && conversationId.equals(event.getConversationId())) {
                        ConfirmDialog deleteDialog = new ConfirmDialog(ChatWindowActivity.this, 3, R.drawable.ic_delete_dialog, getString(R.string.conversation_deleted), getString(R.string.this_conversation_has_been_deleted), getString(R.string.okay), new ConfirmDialog.ConfirmDialogListener() {
                            @Override
                            public void onPositiveClick(int action) {
                                finish();
                            }

                            @Override
                            public void onNegativeClick(int action) {

                            }
                        }, false, "", false);
                        deleteDialog.show();
                    }
                }
            });

    }

    /**
     * Creates a conversation only if the presenter has none yet, then puts the default text into
     * the composer.
     */
    @Override
    public void onNoConversationFound() {
        if (presenter.getConversation() == null) {
            presenter.createConversation(null, "", null, conversationSource, conversationSourceId);
        }
        applyDefaultText();
    }

    /**
     * Handles every message event from the bus and from send callbacks. Every event also goes to
     * MessageEventDispatcher after the add handling. The checks run in a try block because an
     * exception escaping an RxJava consumer ends the bus subscription, so failures are logged
     * instead.
     */
    public final void handleMessageSocketEvent(MessageSocketEvent event) {
        try {
            // An ADD for this conversation is handled differently for own and other messages. For
            // an own message, the event's identifier key is copied onto it so updateSentMessage
            // can match the local pending copy, for example the key from generateIdentifierKey.
            if (event.getType() != null && event.getType().equalsIgnoreCase(AppConstants.SocketMessageType.ADD.getValue()) && event.getMessage() != null && event.getMessage().getConversationId().equals(conversationId)) {
                if (event.getMessage().getUserId() == presenter.getCurrentUser().getId()) {
                    event.getMessage().setMessageIdentifierKey(event.getMessageIdentifierKey());
                    messagesAdapter.updateSentMessage(event.getMessage());
                } else {
                    messagesAdapter.addMessage(event.getMessage(), "SOURCE_MESSAGE_RECIEVED");
                    messagesAdapter.setSentByMe(false);
                    if (messagesAdapter.getItemCount() == 0) {
                        rlNoMessages.setVisibility(View.VISIBLE);
                    } else {
                        rlNoMessages.setVisibility(View.GONE);
                    }
                    // Incoming messages are marked received at once and seen 250 ms later over the
                    // socket. The empty-state view is refreshed after the add.
                    chatSocketHelper.emitMessageStatus(event.getMessage().getConversationId(), event.getMessage().getMessageId(), "receive");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            chatSocketHelper.emitMessageStatus(event.getMessage().getConversationId(), event.getMessage().getMessageId(), "seen");
                        }
                    }, 250);
                }
            }

            MessageEventDispatcher.Companion.dispatch(event, messagesAdapter);

            // Seen events mark one message by id when it belongs to this conversation. When the
            // event carries a message and a non-empty id list, all those ids are marked too.
            if (event.getType() != null && event.getType().equalsIgnoreCase(AppConstants.SocketMessageType.SEEN.getValue())) {
                if (event.getConversationId() != null && conversationId.equals(event.getConversationId())) {
                    if (event.getMessageId() != null) {
                        messagesAdapter.markSeen(event.getMessageId());
                    }
                }

                if (event.getMessage() != null && event.getMessageIdList() != null && event.getMessageIdList().size() > 0) {
                    messagesAdapter.markAllSeen(event.getMessageIdList());
                }
            }
        } catch (Exception e) {
            CommonUtils.logException(e);
        }
        // Follows new activity only while the newest message is on screen, so a reader scrolled
        // into history is not pulled down.
        if (firstVisibleItem == 0) {
            scrollToLatestMessage();
        }
    }

    @Override
    public void onConversationUnavailable() {
        // Only a screen opened from an app link falls back to the landing screen when the
        // conversation is unavailable. In other cases this callback does nothing.
        if (getIntent().hasExtra("PARAM_IS_FROM_ON_APP_LINK") && getIntent().getStringExtra("PARAM_IS_FROM_ON_APP_LINK").equalsIgnoreCase("PARAM_IS_FROM_ON_APP_LINK")) {
            Intent intent = new Intent(this, LoginLandingActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * The dot is set INVISIBLE rather than GONE when offline, so it keeps its space in the header
     * and the title does not shift.
     */
    public final void handleOnlineOfflineSocketEvent(OnlineOfflineSocketEvent event) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (event.getConversationId() != null) {
                    if (event.getConversationId().equals(conversationId)) {
                        if (ivOnlineStatus != null) {
                            if (event.isOnline() == AppConstants.YesNo.YES.getValue()) {
                                ivOnlineStatus.setVisibility(View.VISIBLE);
                            } else {
                                ivOnlineStatus.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }
            }
        });
    }

    public final void handleTogglePinSocketEvent(TogglePinChatSocketEvent event) {
        // A pin event is posted and applied only for this conversation. An unpin event hides the
        // whole banner right away, for any conversation.
        if (Objects.equals(event.getType(), "pin") && event.getPinnedMessage() != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (conversationId != null && event.getConversationId() != null) {
                        if (event.getConversationId().equals(conversationId)) {
                            showPinnedMessage(event.getPinnedMessage());
                        }
                    }
                }
            });
        }
        if (Objects.equals(event.getType(), "unpin")) {
            clPinnedMessageMediaView.setVisibility(View.GONE);
            llPinMessageForText.setVisibility(View.GONE);
            tvReadMore.setVisibility(View.GONE);
            containerPinnedChats.setVisibility(View.GONE);
        }
    }

    /**
     * Waits 500 ms, then stops the spinner and disables the swipe layout. startRefreshing enables
     * it again, so the swipe gesture works only while a load is in progress.
     */
    @Override
    public void stopRefreshing() {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayoutChatWindow.setRefreshing(false);
                swipeRefreshLayoutChatWindow.setEnabled(false);
            }
        }, 500);
    }

    /**
     * A one-to-one chat shows a plain typing label, and a group shows the sender's name in it.
     * Events without a user name change nothing but still restart the clear timer.
     */
    @SuppressLint("SetTextI18n")
    public final void handleTypingSocketEvent(TypingSocketEvent event) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (event.getConversationId() != null) {
                    if (event.getConversationId().equals(conversationId)) {
                        if (!TextUtils.isEmpty(event.getUserName())) {
                            if (textViewChatsSubTitle != null && presenter.getConversation() != null) {
                                if (presenter.getConversation().getConversationType() == AppConstants.ConversationType.ONE_2_ONE.getValue()) {
                                    textViewChatsSubTitle.setText(R.string.is_typing);
                                } else {
                                    textViewChatsSubTitle.setText(String.format(getString(R.string.user_is_typing), event.getUserName()));
                                }
                            }
                        }
                    }
                }
            }
        });
        // Restarts the clear timer on every event. Typing events at 0 s and 2 s clear the subtitle
        // at 5 s, not at 3 s.
        uiHandler.removeCallbacks(clearSubtitleRunnable);
        uiHandler.postDelayed(clearSubtitleRunnable, 3000);
    }

    /**
     * The dialog cannot be dismissed by back or by tapping outside. Confirming hides the banner
     * immediately and sends an unpin with the current user's id when the conversation has an id.
     */
    public void showUnpinDialog(PinnedMessageDetails messageDetails) {
        Dialog unpinDialog = new DetailedConfirmDialog(this, 1, R.drawable.ic_unpin, getString(R.string.unpin_chat), "", getString(R.string.yes_do_this), new DetailedConfirmDialog.DetailedDialogListener() {
            @Override
            public void onPositiveClick(int action) {
                containerPinnedChats.setVisibility(View.GONE);
                if (presenter.getConversation() != null && presenter.getConversation().getConversationId() != null) {
                    chatSocketHelper.togglePinMessage(messageDetails, "unpin", presenter.getConversation().getConversationId(), presenter.getCurrentUserId());
                }
            }

            @Override
            public void onNegativeClick(int action) {

            }
        }, true, getString(R.string.no_cancel), true, getString(R.string.unpin_message_info), false);

        unpinDialog.setCancelable(false);

        if (!unpinDialog.isShowing()) {
            unpinDialog.show();
        }
    }

    /**
     * Opens the document picker with at most 20 files, sorted by name, with camera support. The
     * picked documents come back through onActivityResult.
     */
    public final void openFilePicker() {
        droidninja.filepicker.FilePickerBuilder.Companion.getInstance()
                .setMaxCount(20)
                .setActivityTheme(R.style.FilePickerTheme)
                .enableCameraSupport(true)
                .sortDocumentsBy(SortingTypes.NAME)
                .pickFile(this);
    }

    @Override
    public void closeChat() {
        onBackClicked();
    }

    /**
     * Edited images return under 12345, where they are uploaded or, on request, the picker is
     * reopened with them preselected.
     */
    public void openDoodleScreen(ArrayList<SelectedFile> filesList) {
        Intent iDoodleActivity = new Intent(this, DoodleActivity.class);
        iDoodleActivity.putParcelableArrayListExtra("FILE_PATHS_LIST", filesList);
        startActivityForResult(iDoodleActivity, 12345);
    }

    /**
     * Same limits as the document picker, but picks photos without sorting. The picks go to the
     * doodle editor before any upload.
     */
    public final void openImagePicker() {
        droidninja.filepicker.FilePickerBuilder.Companion.getInstance()
                .setMaxCount(20)
                .setActivityTheme(R.style.FilePickerTheme)
                .enableCameraSupport(true)
                .sortDocumentsBy(SortingTypes.NONE)
                .pickPhoto(this);
    }

    /**
     * Opens a profile only in a one-to-one chat with a known participant id, and only when the
     * current user is a tutor and the other user is not. Returning under 123 with a new image
     * refreshes the header.
     */
    public final void openUserProfile() {
        if (presenter.getParticipant() != null && presenter.getParticipant().getUserId() != -1 && presenter.isTutor() && participantUserType != AppConstants.UserType.TUTOR.getValue() && !presenter.isGroupChat()) {
            Intent intent = new Intent(this, UserProfileActivity.class);
            intent.putExtra("EXTRA_USER_ID", String.valueOf(presenter.getParticipant().getUserId()));
            startActivityForResult(intent, 123);
        }
    }

    /**
     * Fills the shared reply layout with the message being answered. The file-type icon is shown
     * only for type 2 messages, and a message from the current user is labelled with the reply_you
     * string instead of its sender name.
     */
    public final void showReplyLayout(MessageV2 messageV2) {
        replyLayout.setVisibility(View.VISIBLE);
        dismissReplyLayoutImage.setVisibility(View.VISIBLE);
        replyMetaImgaePreview.setVisibility(ViewUtils.toVisibility(messageV2.getMessageType() == 2));
        if (ViewUtils.isNotEmpty(messageV2.getMessageAttachmentUrl())) {
            String imageUrl = presenter.getFileNameFromUrl(messageV2.getMessageAttachmentUrl());
            replyMetaImgaePreview.setImageResource(FileUtils.getFileIconRes(imageUrl));
        }

        String userName = messageV2.getUserId() == presenter.getCurrentUserId() ? getString(R.string.reply_you) : messageV2.getUserName();
        parentUserText.setText(userName);
        parentTextReplyingTo.setText(messageV2.getMessageText());
    }

    /**
     * Central refresh for a loaded or updated conversation, called for the first load and for
     * permission and edit socket events. It stores the conversation on the presenter and sets the
     * header, read state, UI type, send permission and content card. A null conversation closes
     * the chat.
     */
    @Override
    public void onConversationLoaded(Conversation conversation) {
        if (conversation != null) {
            // Keeps the current id when the loaded conversation has none, so a later null does not
            // wipe it.
            if (conversation.getConversationId() != null) {
                conversationId = conversation.getConversationId();
            }
            presenter.setConversation(conversation);
            messagesAdapter.setConversationType(conversation.getConversationType());

            // The header falls back to the conversation's name and image when there is no
            // participant name, for example in a group. It also does so after this screen changed
            // the conversation.
            if (presenter.getParticipant() == null || presenter.getParticipant().getName() == null || hasUpdatedConversation) {
                DbParticipant dbParticipant = new DbParticipant();
                dbParticipant.setImageUrl(presenter.getConversation().getConversationImage());
                dbParticipant.setName(presenter.getConversation().getConversationName());

                presenter.setParticipant(dbParticipant);
            }
            bindParticipantHeader();
            presenter.markConversationRead(conversationId);
            unreadCount = conversation.getUnreadMessageCount();
            // Rebuilds the selection sheet on every load, because its options depend on the
            // permissions just stored.
            showSelectionOptions();

            // Each branch sets the variant used by onChatInfoClicked and showGroupOptions. For
            // example, a group from an online course gets 5, and a group from an unlisted source
            // gets 3. Any other conversation type closes the chat.
            if (conversation.getConversationType() == AppConstants.ConversationType.ONE_2_ONE.getValue()) {
                conversationUiType = 4;

            } else if (conversation.getConversationType() == AppConstants.ConversationType.GROUP.getValue()) {
                if (conversation.getConversationSource() == AppConstants.ConversationSource.INDIVIDUAL.getValue()) {
                    conversationUiType = 2;

                } else if (conversation.getConversationSource() == AppConstants.ConversationSource.ONLINE_COURSE.getValue()) {
                    conversationUiType = 5;

                } else if (conversation.getConversationSource() == AppConstants.ConversationSource.STUDY_GROUP.getValue()) {
                    conversationUiType = 8;

                } else {
                    conversationUiType = 3;
                }
            } else {
                closeChat();
            }

            if (presenter.getConversation().getPermissions() != null) {
                // Admins can always send. Others need reply permission and replies not turned off.
                // For example, a non-admin with canReply YES in a conversation with replies turned
                // off cannot send.
                canSendMessages = presenter.getConversation().getPermissions().isAdmin() == AppConstants.YesNo.YES.getValue() ||
                        (presenter.getConversation().getPermissions().getCanReply() == AppConstants.YesNo.YES.getValue() &&
                                presenter.getConversation().getTurnOffReplyStatus() == AppConstants.YesNo.NO.getValue());

                updateReplyBanner();
            }

            if (conversation.getContent() != null) {
                bindConversationContent(conversation.getContent());
            } else {
                llContent.setVisibility(View.GONE);
            }

        } else {
            closeChat();
        }
    }

    /**
     * Position 0 is the newest message because the layout is reversed. The scroll is posted so
     * that it runs after pending list changes, such as a message just added, have been applied.
     */
    public void scrollToLatestMessage() {
        if (recyclerViewMessagesChat == null) return;

        recyclerViewMessagesChat.post(new Runnable() {
            @Override
            public void run() {
                RecyclerView.LayoutManager layoutManager = recyclerViewMessagesChat.getLayoutManager();
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(0);
                }
            }
        });
    }

    /**
     * Fills the header text line and the content card from the conversation content. The card is
     * made visible only for a content with a type, and tapping it opens the deeplink.
     */
    public final void bindConversationContent(Content content) {
        if (!TextUtils.isEmpty(content.getHeaderTextNew())) {
            tvDisappearingGroupExpiresAtText.setVisibility(View.VISIBLE);
            String headerText = content.getHeaderTextNew();

            // The "<<headerTimestamp>>" placeholder is replaced with the formatted header time. If
            // formatting returns null, the placeholder stays in the text.
            if (content.getHeaderTimestamp() != null) {
                String timestampDate = DateUtils.Companion.formatTimestamp(content.getHeaderTimestamp(), DateUtils.TIME_PATTERN);
                if (timestampDate != null)
                    headerText = headerText.replace("<<headerTimestamp>>", timestampDate);
            }

            tvDisappearingGroupExpiresAtText.setText(headerText);

        } else if (!TextUtils.isEmpty(content.getHeaderText())) {
            tvDisappearingGroupExpiresAtText.setVisibility(View.VISIBLE);
            tvDisappearingGroupExpiresAtText.setText(content.getHeaderText());

        } else
            tvDisappearingGroupExpiresAtText.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(content.getType())) {
            llContent.setVisibility(View.VISIBLE);

            if (!TextUtils.isEmpty(content.getNameText())) {
                TextView tvNameText = llContent.findViewById(R.id.tvNameText);
                tvNameText.setText(content.getNameText());
            }

            if (!TextUtils.isEmpty(content.getTutorText())) {
                TextView tvTutorText = llContent.findViewById(R.id.tvTutorText);
                tvTutorText.setText(content.getTutorText());
            }

            TextView tvTime = llContent.findViewById(R.id.tvTime);

            if (content.getTimeStamp() != null) {
                // The date and time patterns are joined by a string resource, and the combined
                // pattern formats the timestamp. Without a timestamp, the plain time text is used.
                String timeStampFormat = String.format(getString(R.string.comma_separated_full_date_time), DateUtils.DATE_PATTERN, DateUtils.TIME_PATTERN);
                String time = DateUtils.Companion.formatTimestamp(content.getTimeStamp().longValue(), timeStampFormat);
                tvTime.setText(time);

            } else if (!TextUtils.isEmpty(content.getTimeText())) {
                tvTime.setText(content.getTimeText());
            }

            if (!TextUtils.isEmpty(content.getImageUrl())) {
                final ImageView imageViewPostItem = llContent.findViewById(co.valmera.app.R.id.iv_thumbnail);
                com.bumptech.glide.Glide.with(llContent.getContext()).load(content.getImageUrl()).into(imageViewPostItem);
            }

            // Marks video content and shows the video thumbnail and play icons. This flag also
            // enables the header animations in the scroll listener.
            if (content.getType() != null && content.getType().equalsIgnoreCase("video")) {
                isVideoContent = true;
                llContent.findViewById(R.id.iv_thumbnail_video).setVisibility(View.VISIBLE);
                llContent.findViewById(co.valmera.app.R.id.iv_play).setVisibility(View.VISIBLE);
            }

            TextView tvVideoDuration = llContent.findViewById(R.id.tv_video_duration);

            if (!TextUtils.isEmpty(content.getDuration())) {
                tvVideoDuration.setVisibility(View.VISIBLE);
                tvVideoDuration.setText(content.getDuration());
            } else {
                tvVideoDuration.setVisibility(View.GONE);
            }


            // Kept in a field because the hide animation clears the card's click listener and the
            // show animation puts this one back.
            contentClickListener = v -> onContentClicked(content, v);
            llContent.setOnClickListener(contentClickListener);
        }


    }

    public final void applyDefaultText() {
        if (!hasSetDefaultText && !TextUtils.isEmpty(defaultText)) {
            hasSetDefaultText = true;
            editTextChatWindow.setText(defaultText);
        }
    }

    /**
     * Builds a key for matching a sent message with its socket echo: "android:", a random number
     * below Integer.MAX_VALUE, then "1". A random 42 gives "android:421".
     */
    @Override
    public String generateIdentifierKey() {
        Random random = new Random();
        return "android:" + random.nextInt(Integer.MAX_VALUE) + "1";
    }

    /**
     * Shows the attachment at once with a fresh identifier key, then starts SendChatMessageService
     * and listens for its result. Result code 1 hands back the sent message, and code 2 means the
     * upload failed.
     */
    @Override
    public void sendAttachmentMessage(MessageV2 messageV2) {
        if (presenter.getConversation() != null && presenter.getConversation().getConversationId() != null) {
            messageV2.setConversationId(presenter.getConversation().getConversationId());
        }
        messageV2.setMessageIdentifierKey(generateIdentifierKey());
        messagesAdapter.addMessage(messageV2, "SOURCE_ATTACHMENT");
        messagesAdapter.setSentByMe(true);
        if (messagesAdapter.getItemCount() == 0) {
            rlNoMessages.setVisibility(View.VISIBLE);
        } else {
            rlNoMessages.setVisibility(View.GONE);
        }
        scrollToLatestMessage();
        // Created with a Handler on the current main thread, so onReceiveResult runs on the main
        // thread and may touch views.
        ResultReceiver receiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                try {
                    if (resultCode == 1) {
                        MessageV2 message = (MessageV2) resultData.get("message");
                        if (message != null) {
                            // A message arriving before the conversation exists creates the
                            // conversation with it. Otherwise the message goes out over the
                            // socket, and the event from the socket is posted to
                            // handleMessageSocketEvent.
                            if (presenter.getConversation() == null || presenter.getConversation().getConversationId() == null) {
                                presenter.createConversation(message.getMessageText(), message.getMessageAttachmentUrl(), message, conversationSource, conversationSourceId);
                            } else {
                                chatSocketHelper.sendMessage(message, new MessageSocketCallback() {
                                    @Override
                                    public void onMessageEvent(MessageSocketEvent messageSocketEvent) {
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                handleMessageSocketEvent(messageSocketEvent);
                                            }
                                        });
                                    }
                                });
                            }

                        }

                    } else if (resultCode == 2) {
                        showToast(getString(R.string.attachment_upload_failed));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        Intent intent = new Intent(this, SendChatMessageService.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("param_result_receiver", receiver);
        bundle.putParcelable("param_message", messageV2);
        intent.putExtra("param_bundle", bundle);
        startService(intent);
    }

    /**
     * Shows a fetched link preview in the reply layout. It is skipped while replying to a message
     * and when the preview has no title. The first preview image is kept in replyImageUrl for
     * buildOutgoingMessage.
     */
    public final void showReplyPreview(LinkPreviewData parsedData) {
        if (isReplying || !ViewUtils.isNotEmpty(parsedData.getTitle())) {
            return;
        }
        isReplyPreviewShown = true;
        replyLayout.setVisibility(View.VISIBLE);
        dismissReplyLayoutImage.setVisibility(View.VISIBLE);
        if (parsedData.getImages().size() > 0) {
            replyImageUrl = (String) parsedData.getImages().get(0);
            replyMetaImgaePreview.setVisibility(View.VISIBLE);
            ImageUtils.loadImage(replyMetaImgaePreview, (String) parsedData.getImages().get(0), null);
        } else {
            replyMetaImgaePreview.setImageResource(R.drawable.ic_default_meta_image);
        }
        parentUserText.setText(parsedData.getTitle());
        parentTextReplyingTo.setText(parsedData.getDescription());
    }

    /**
     * The read more link expands the same text, which comes from the pinned details the listener
     * captures.
     */
    public final void showTextPinnedMessage(PinnedMessageDetails messageDetails) {
        setPinnedText(messageDetails.getMessageText());
        tvReadMore.setOnClickListener(v -> onReadMoreClicked(messageDetails, v));
    }

    /**
     * Shows a file icon and a type label taken from the attachment's file name, and uses the
     * message text as the caption. The label and the caption are hidden when empty. Both the icon
     * and the download button start the download.
     */
    public final void showMediaPinnedMessage(PinnedMessageDetails messageDetails) {
        pinnedMediaImageView.setVisibility(View.VISIBLE);
        pinnedMediaDownload.setVisibility(View.VISIBLE);
        pinnedMediaImageView.setOnClickListener(v -> onDownloadImageClicked(messageDetails, v));
        pinnedMediaDownload.setOnClickListener(v -> onDownloadFileClicked(messageDetails, v));

        String imageUrl = presenter.getFileNameFromUrl(messageDetails.getMessageAttachmentUrl());
        pinnedMediaImageView.setImageResource(FileUtils.getFileIconRes(imageUrl));
        String extensionName = FileUtils.getFileTypeLabel(this, imageUrl);
        boolean isTypeTextNotEmpty = ViewUtils.isNotEmpty(extensionName);
        pinnedMediaType.setVisibility(isTypeTextNotEmpty ? View.VISIBLE : View.GONE);
        pinnedMediaType.setText(extensionName);

        boolean isTextNotEmpty = ViewUtils.isNotEmpty(messageDetails.getMessageText());
        pinnedMediaFileName.setVisibility(!isTextNotEmpty ? View.GONE : View.VISIBLE);
        pinnedMediaFileName.setText(messageDetails.getMessageText());
    }

    /**
     * Sends a single picked image through the doodle editor, like images from the picker.
     */
    @Override
    public void openDoodleForImage(String selectedImagePath) {
        ArrayList<SelectedFile> selectedFiles = new ArrayList<>();
        selectedFiles.add(new SelectedFile(selectedImagePath, null));
        openDoodleScreen(selectedFiles);
    }

    /**
     * Built once during setup; onAttachClicked only shows it. Each option dismisses the sheet and
     * then checks camera and storage permissions before opening its picker.
     */
    public final void showAttachmentSheet() {
        attachmentSheet = new com.google.android.material.bottomsheet.BottomSheetDialog(this);
        View view = getLayoutInflater().inflate(R.layout.layout_bottomsheet_chats_new, null);
        TextView tvOption1 = view.findViewById(R.id.tv_option_1);
        TextView tvOption2 = view.findViewById(R.id.tv_option_2);
        TextView tvCancel = view.findViewById(R.id.tv_cancel);

        tvOption1.setVisibility(View.VISIBLE);
        tvOption2.setVisibility(View.VISIBLE);

        tvOption1.setText(R.string.document);
        tvOption2.setText(R.string.image);

        tvOption1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_doc_gray, 0, 0, 0);
        tvOption2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_image_gray, 0, 0, 0);

        tvOption1.setOnClickListener(v -> onDocumentPicked(v));
        tvOption2.setOnClickListener(v -> onImagePicked(v));
        tvCancel.setOnClickListener(v -> onAttachCancelled(v));

        attachmentSheet.setContentView(view);
    }

    @Override
    public void onGroupLeft() {
        showToast(getString(R.string.gp_left_successfully));
        finishWithResult();
    }

    /**
     * Order matters. Injection creates the presenter, ButterKnife binds the views, and only then
     * is the presenter attached to this view.
     */
    public final void initInjectionAndViews() {
        getActivityComponent().inject(this);
        setUnbinder(ButterKnife.bind(this));
        presenter.onAttach(this);
    }

    /**
     * The container is visible only when the pinned message has text. Type 2 uses the media view
     * and any other type uses the text view. The close icon appears only for users allowed to pin
     * and opens the unpin dialog.
     */
    @Override
    public void showPinnedMessage(PinnedMessageDetails pinnedMessageDetails) {
        containerPinnedChats.setVisibility(ViewUtils.toVisibility(pinnedMessageDetails.getMessageText() != null));

        if (pinnedMessageDetails.getMessageType() != null && pinnedMessageDetails.getMessageType() == 2) {
            showMediaPinnedMessage(pinnedMessageDetails);
            clPinnedMessageMediaView.setVisibility(View.VISIBLE);
            llPinMessageForText.setVisibility(View.GONE);

        } else {
            showTextPinnedMessage(pinnedMessageDetails);
            llPinMessageForText.setVisibility(View.VISIBLE);
            clPinnedMessageMediaView.setVisibility(View.GONE);
            pinnedMediaImageView.setVisibility(View.GONE);
            pinnedMediaDownload.setVisibility(View.GONE);
        }

        tvPinnedMessageHeading.setText(getString(R.string.message_pinned_by, pinnedMessageDetails.getPinnedByUserName()));
        boolean canUnpin = ViewUtils.isEnabled(presenter.getConversation().getPermissions().getCanPinChat());
        icClosePinnedMessage.setVisibility(ViewUtils.toVisibility(canUnpin));
        icClosePinnedMessage.setOnClickListener(v -> onUnpinClicked(pinnedMessageDetails, v));
    }

    /**
     * Replaces any open sheet with a new one, so option visibility matches the current
     * permissions. Turn-off-reply, mute and delete appear only when allowed, clear only when
     * allowed and the chat is not empty, and report is always shown.
     */
    public final void showConversationOptions() {
        if (presenter.getConversation().getPermissions() != null) {
            if (conversationOptionsSheet != null) {
                conversationOptionsSheet.cancel();
            }
            conversationOptionsSheet = new com.google.android.material.bottomsheet.BottomSheetDialog(this);
            View bottomSheet = getLayoutInflater().inflate(R.layout.layout_bottomsheet_chats_new, null);
            TextView tvOption1 = bottomSheet.findViewById(R.id.tv_option_1);
            TextView tvOption2 = bottomSheet.findViewById(R.id.tv_option_2);
            TextView tvOption3 = bottomSheet.findViewById(R.id.tv_option_3);
            TextView tvOption4 = bottomSheet.findViewById(R.id.tv_option_4);
            TextView tvOption5 = bottomSheet.findViewById(R.id.tv_option_5);
            TextView tvCancel = bottomSheet.findViewById(R.id.tv_cancel);

            if (presenter.getConversation().getPermissions().getCanMute() == AppConstants.YesNo.YES.getValue()) {
                tvOption2.setVisibility(View.VISIBLE);
            }

            if (presenter.getConversation().getPermissions().getCanTurnOffReply() == AppConstants.YesNo.YES.getValue()) {
                tvOption1.setVisibility(View.VISIBLE);
            }

            if (presenter.getConversation().getPermissions().getCanDeleteChat() == AppConstants.YesNo.YES.getValue()) {
                tvOption4.setVisibility(View.VISIBLE);
            }

            tvOption5.setVisibility(View.VISIBLE);

            tvOption1.setText(R.string.label_turn_off_reply);
            tvOption2.setText(R.string.label_mute_conversation);
            tvOption3.setText(R.string.label_clear_conversation);
            tvOption4.setText(R.string.label_delete_conversation);
            tvOption5.setText(R.string.label_report_conversation);

            tvOption1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_turn_off_replies, 0, 0, 0);
            tvOption2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mute, 0, 0, 0);
            tvOption3.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_delete_new, 0, 0, 0);
            tvOption4.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_delete_new, 0, 0, 0);
            tvOption5.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_warning, 0, 0, 0);

            tvOption3.setVisibility(ViewUtils.toVisibility(presenter.getConversation().getPermissions().getCanClearChat() == AppConstants.YesNo.YES.getValue() && messagesAdapter.getItemCount() > 0));

            tvOption1.setOnClickListener(v -> onTurnOffReplyToggle(v));
            tvOption2.setOnClickListener(v -> onMuteConversationClicked(v));
            tvOption3.setOnClickListener(v -> onClearConversationClicked(v));
            tvOption4.setOnClickListener(v -> onDeleteConversationClicked(v));
            tvCancel.setOnClickListener(v -> onCancelConversationOptionsClicked(v));
            conversationOptionsSheet.setOnShowListener(sheet -> onConversationSheetShown(tvOption1, tvOption2, sheet));
            tvOption5.setOnClickListener(v -> onReportConversationClicked(v));

            conversationOptionsSheet.setContentView(bottomSheet);
            conversationOptionsSheet.show();
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy. The receiver skips the first broadcast
     * and reacts only to later connectivity changes.
     */
    public final void registerConnectivityReceiver() {
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        connectivityReceiver = new ConnectivityReceiver();
        registerReceiver(connectivityReceiver, intentFilter);
    }

    /**
     * Builds the long-press action sheet once per conversation load. What each option shows is
     * decided when the sheet appears, in onSelectionSheetShown.
     */
    public final void showSelectionOptions() {
        if (presenter.getConversation().getPermissions() != null) {
            selectionOptionsSheet = new com.google.android.material.bottomsheet.BottomSheetDialog(this);
            View bottomSheet = getLayoutInflater().inflate(R.layout.layout_select_bottomsheet_chats_new, null);
            TextView tvOption4 = bottomSheet.findViewById(R.id.tv_option_4);
            TextView tvOption3 = bottomSheet.findViewById(R.id.tv_option_3);
            TextView tvOption1 = bottomSheet.findViewById(R.id.tv_option_1);
            TextView tvOption2 = bottomSheet.findViewById(R.id.tv_option_2);
            ImageView ivCancel = bottomSheet.findViewById(R.id.iv_cancel);
            TextView tvTitle = bottomSheet.findViewById(co.valmera.app.R.id.tv_header);

            tvTitle.setText(R.string.selected);
            tvTitle.setVisibility(View.VISIBLE);

            tvOption3.setText(getString(R.string.label_copy_message));
            tvOption4.setText(getString(R.string.label_delete_message));
            tvOption3.setVisibility(View.VISIBLE);

            tvOption1.setText(getString(R.string.reply_chat));
            tvOption2.setText(R.string.pin_chat);

            tvOption4.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_delete_new, 0, 0, 0);
            tvOption2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pin_chat_new, 0, 0, 0);
            tvOption1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reply_chat, 0, 0, 0);
            tvOption3.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_copy_new, 0, 0, 0);

            tvOption3.setOnClickListener(v -> onCopyMessagesClicked(v));
            tvOption4.setOnClickListener(v -> onDeleteMessagesClicked(v));
            tvOption2.setOnClickListener(v -> onPinMessageClicked(v));
            tvOption1.setOnClickListener(v -> onReplyClicked(v));
            ivCancel.setOnClickListener(v -> onSelectionSheetCancelled(v));
            selectionOptionsSheet.setOnShowListener(sheet -> onSelectionSheetShown(tvTitle, tvOption3, tvOption1, tvOption4, tvOption2, sheet));

            selectionOptionsSheet.setContentView(bottomSheet);
        }
    }

    /**
     * Builds the group sheet from scratch. Admins get an info entry labelled by the UI type; for
     * type 2 it also shows delete if allowed. Non-admins see the info entry only in type 8. Mute,
     * delete, leave and clear depend on permissions, and report is always shown.
     */
    public final void showGroupOptions() {
        if (presenter.getConversation().getPermissions() != null) {
            if (conversationOptionsSheet != null) {
                conversationOptionsSheet.cancel();
            }

            conversationOptionsSheet = new com.google.android.material.bottomsheet.BottomSheetDialog(this);
            View bottomSheet = getLayoutInflater().inflate(R.layout.layout_bottomsheet_chats_new, null);

            TextView tvOption1 = bottomSheet.findViewById(R.id.tv_option_1);
            TextView tvOption2 = bottomSheet.findViewById(R.id.tv_option_2);
            TextView tvOption3 = bottomSheet.findViewById(R.id.tv_option_3);
            TextView tvOption4 = bottomSheet.findViewById(R.id.tv_option_4);
            TextView tvOption5 = bottomSheet.findViewById(R.id.tv_option_5);
            TextView tvOption6 = bottomSheet.findViewById(R.id.tv_option_6);
            TextView tvCancel = bottomSheet.findViewById(R.id.tv_cancel);
            TextView tvOption7 = bottomSheet.findViewById(R.id.tv_option_7);

            // The switch has no case for type 4 or -1, so no info entry is added for those values.
            if (presenter.getConversation().getPermissions().isAdmin() == AppConstants.YesNo.YES.getValue()) {
                switch (conversationUiType) {
                    case 2:
                        tvOption5.setText(R.string.label_group_info);
                        tvOption5.setVisibility(View.VISIBLE);
                        if (presenter.getConversation().getPermissions().getCanDeleteChat() == AppConstants.YesNo.YES.getValue()) {
                            tvOption6.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 3:
                        tvOption5.setText(R.string.label_batch_info);
                        tvOption5.setVisibility(View.VISIBLE);
                        break;
                    case 5:
                        tvOption5.setText(R.string.label_course_info);
                        tvOption5.setVisibility(View.VISIBLE);
                        break;
                    case 8:
                        tvOption5.setText(R.string.label_group_info);
                        tvOption5.setVisibility(View.VISIBLE);
                        break;
                }

                if (presenter.getConversation().getPermissions().getCanTurnOffReply() == AppConstants.YesNo.YES.getValue()) {
                    tvOption1.setVisibility(View.VISIBLE);
                }
            }

            if (presenter.getConversation().getPermissions().isAdmin() == AppConstants.YesNo.NO.getValue() && conversationUiType == 8) {
                tvOption5.setText(R.string.label_group_info);
                tvOption5.setVisibility(View.VISIBLE);
            }

            if (presenter.getConversation().getPermissions().getCanMute() == AppConstants.YesNo.YES.getValue()) {
                tvOption2.setVisibility(View.VISIBLE);
            }

            if (presenter.getConversation().getPermissions().getCanDeleteChat() == AppConstants.YesNo.YES.getValue()) {
                tvOption6.setVisibility(View.VISIBLE);
            }

            if (presenter.getConversation().getPermissions().getCanLeave() == AppConstants.YesNo.YES.getValue()) {
                tvOption4.setVisibility(View.VISIBLE);
                tvOption4.setText(R.string.leave_group);
                tvOption4.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_delete_conversation, 0, 0, 0);
            }

            tvOption1.setText(R.string.label_turn_off_reply);
            tvOption2.setText(R.string.label_mute_conversation);
            tvOption3.setText(R.string.label_clear_conversation);
            tvOption6.setText(R.string.label_delete_group);
            tvOption7.setVisibility(View.VISIBLE);
            tvOption7.setText(R.string.label_report_conversation);

            tvOption1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_turn_off_replies, 0, 0, 0);
            tvOption2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mute, 0, 0, 0);
            tvOption3.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_clear_conversation, 0, 0, 0);
            tvOption6.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_delete_conversation, 0, 0, 0);
            tvOption5.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_info_secondary_new, 0, 0, 0);
            tvOption7.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_warning, 0, 0, 0);

            tvOption3.setVisibility(ViewUtils.toVisibility(presenter.getConversation().getPermissions().getCanClearChat() == AppConstants.YesNo.YES.getValue() && messagesAdapter.getItemCount() > 0));

            tvOption4.setOnClickListener(v -> onLeaveGroupClicked(v));
            tvOption1.setOnClickListener(v -> onTurnOffReplyClicked(v));
            tvOption2.setOnClickListener(v -> onMuteToggleClicked(v));
            tvOption3.setOnClickListener(v -> onClearChatClicked(v));
            tvOption6.setOnClickListener(v -> onDeleteGroupClicked(v));
            tvOption5.setOnClickListener(v -> onGroupInfoClicked(v));
            tvCancel.setOnClickListener(v -> onCancelSheetClicked(v));
            conversationOptionsSheet.setOnShowListener(sheet -> onGroupSheetShown(tvOption1, tvOption2, sheet));
            tvOption7.setOnClickListener(v -> onReportClicked(v));

            conversationOptionsSheet.setContentView(bottomSheet);
            conversationOptionsSheet.show();
        }
    }

    @Override
    public void showReportSheet(ReportChatModel model) {
        ReportChatBottomSheet bottomSheet = new ReportChatBottomSheet(model, this);
        bottomSheet.show(getSupportFragmentManager(), "REPORT_CHAT");
    }

    /**
     * Groups show a fixed group drawable, and one-to-one chats load the participant's image with
     * the name for the fallback. Without a participant, the header keeps its previous contents.
     */
    public final void bindParticipantHeader() {
        DbParticipant participant = presenter.getParticipant();
        if (participant != null) {
            if (presenter.isGroupChat()) {
                com.bumptech.glide.Glide.with(this).load(R.drawable.shape_circle_group_chat_white_background).into(imageViewProfile);
            } else {
                ImageUtils.loadProfileImage(imageViewProfile, participant.getImageUrl(), participant.getName());
            }
            textViewChatsTitle.setText(participant.getName());
        }
    }

    /**
     * The 10 ms delay lets the text lay out before its line count is read. On API 23 and up,
     * scrolling the text down hides the pin icon and heading, and scrolling up shows them again.
     */
    public final void setPinnedText(String pinnedMessage) {
        pinnedMessageText.setText(pinnedMessage);

        uiHandler.postDelayed(() -> {
            updatePinnedTextLines();
        }, 10);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scrollViewForText.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    if (scrollY > oldScrollY) {
                        icPinnedMessage.setVisibility(View.GONE);
                        tvPinnedMessageHeading.setVisibility(View.GONE);
                    } else {
                        icPinnedMessage.setVisibility(View.VISIBLE);
                        tvPinnedMessageHeading.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Initialises the tracker with this context before logging, so the event has a tracker to go
     * to.
     */
    @Override
    public void onChatInitiated() {
        EventTracker.getInstance().init(this);
        AppConstants.logEvent("Chat Initiate");
    }

    /**
     * The whole input has to match the web URL pattern. Text that only contains a link, such as
     * "see example.org", gets no preview. Cached previews are shown at once, and other links are
     * fetched first.
     */
    public final void openLink(String clickedText) {
        URLSpan span = new URLSpan(clickedText);
        String url;

        if (Patterns.WEB_URL.matcher(span.getURL()).matches()) {
            url = span.getURL();
        } else {
            url = null;
        }

        if (url != null) {

            if (LinkPreviewCache.getInstance().get(url) == null) {
                openLinkPreview(url);
            } else {
                showReplyPreview(LinkPreviewCache.getInstance().get(url));
            }

        }
    }

    /**
     * Chooses the banner for conversations where replies are off or not allowed. Admins see a
     * turned-off notice, which in a one-to-one chat names the conversation. Non-admins see a
     * message that depends on the group source and on whether they are a tutor. Otherwise the
     * banner is hidden.
     */
    public final void updateReplyBanner() {
        textViewInternetBanner.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.orangeLight));

        if (presenter != null && presenter.getConversation() != null && presenter.getConversation().getPermissions() != null && presenter.getConversation().getPermissions().isAdmin() == AppConstants.YesNo.YES.getValue() && (presenter.getConversation().getTurnOffReplyStatus() == AppConstants.YesNo.YES.getValue() || presenter.getConversation().getPermissions().getCanReply() == AppConstants.YesNo.NO.getValue())) {
            String text = conversationUiType == 4 ? getString(R.string.replies_are_turned_off_comma, presenter.getConversation().getConversationName()) : getString(R.string.replies_are_turned_off_no_one_will_send_you_msg);
            textViewInternetBanner.setText(text);
            textViewInternetBanner.setVisibility(View.VISIBLE);

        } else if (presenter != null && presenter.getConversation() != null && presenter.getConversation().getPermissions() != null && presenter.getConversation().getPermissions().isAdmin() == AppConstants.YesNo.NO.getValue() && (presenter.getConversation().getTurnOffReplyStatus() == AppConstants.YesNo.YES.getValue() || presenter.getConversation().getPermissions().getCanReply() == AppConstants.YesNo.NO.getValue())) {
            if (presenter.getConversation().getConversationType() == AppConstants.ConversationType.GROUP.getValue() && presenter.getConversation().getConversationSource() == 8) {
                if (presenter.isTutor()) {
                    textViewInternetBanner.setText(R.string.you_wont_interact_with_students_in_gp);
                } else {
                    textViewInternetBanner.setText(R.string.replies_are_turned_off_only_admin_will_send_msg);
                }
            } else {
                textViewInternetBanner.setText(R.string.your_replies_have_been_turned_off);
            }
            textViewInternetBanner.setVisibility(View.VISIBLE);
        } else {
            textViewInternetBanner.setVisibility(View.GONE);
        }

        // The default text is placed only for users who can send, and only once because of
        // hasSetDefaultText.
        if (canSendMessages && !TextUtils.isEmpty(defaultText) && !hasSetDefaultText) {
            hasSetDefaultText = true;
            editTextChatWindow.setText(defaultText);
        }

        // The send row is removed entirely when sending is not allowed, which also hides the text
        // field.
        llMessageSend.setVisibility(canSendMessages ? View.VISIBLE : View.GONE);
    }

    /**
     * Downloads a pinned attachment and opens it when done, hiding the download icon. An
     * interrupted download is reported like an error, and the icon is shown again so the user can
     * retry. Without storage permission, it only sends a permission event with code 1004.
     */
    public final void downloadPinnedFile(String url) {
        if (hasPermission(WRITE_EXTERNAL_STORAGE)) {
            presenter.downloadFile(url, new DownloadCallback() {
                @Override
                public void onDownloadInterrupted(String imagePath) {
                    onDownloadError(imagePath);
                }

                @Override
                public void onDownloadError(String imagePath) {
                    showError("Error downloading file !!\n" + imagePath);
                    pinnedMediaDownload.setVisibility(View.VISIBLE);
                }

                @Override
                public void onDownloadComplete(String path) {
                    pinnedMediaDownload.setVisibility(View.GONE);
                    File file = new File(path);
                    FileUtils.openFile(ChatWindowActivity.this, file);
                }
            });
        } else {
            sendPermissionEvent(new PermissionEvent.StoragePermission(1004, CommonUtils.permissionArrayOf(WRITE_EXTERNAL_STORAGE)));
        }
    }

    /**
     * One-time setup from onCreate. It sets the toolbar, a reversed list with paging and scroll
     * handling, item touch for selection, the composer watcher, the socket event subscription and
     * the attachment sheet.
     */
    public final void setupRecyclerAndListeners() {
        Toolbar mToolbar = (Toolbar) findViewById(co.valmera.app.R.id.toolbar);
        setSupportActionBar(mToolbar);

        recyclerViewMessagesChat.setHasFixedSize(true);

        // Change animations are turned off, so in-place updates such as status changes redraw
        // without a cross-fade.
        if (recyclerViewMessagesChat.getItemAnimator() != null && recyclerViewMessagesChat.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) recyclerViewMessagesChat.getItemAnimator()).setSupportsChangeAnimations(false);
            recyclerViewMessagesChat.getItemAnimator().setChangeDuration(0);
        }

        imageViewProfile.setOnClickListener(v -> onProfileImageClicked(v));

        layoutNameAndStatus.setOnClickListener(v -> onNameAndStatusClicked(v));

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // With a reversed layout, position 0 is drawn at the bottom, so the newest message sits at
        // index 0 and older messages have higher positions.
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(false);
        recyclerViewMessagesChat.setLayoutManager(linearLayoutManager);

        // The adapter's conversation type comes from the presenter at setup time.
        // onConversationLoaded updates it once the real conversation is known.
        messagesAdapter = new ChatWindowAdapterV2(this, new ArrayList<>(), presenter.isGroupChat() ? AppConstants.ConversationType.GROUP : AppConstants.ConversationType.ONE_2_ONE, presenter);
        recyclerViewMessagesChat.setAdapter(messagesAdapter);

        recyclerViewMessagesChat.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (isAtBottom2 && isVideoContent) {
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        llHeaderContainer.startAnimation(hideAnimation);
                    } else {
                        llHeaderContainer.startAnimation(showAnimation);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // In the reversed layout, the last position is the oldest message, drawn at the
                // top. When it becomes visible, the next older page is requested unless a load is
                // already running or no more pages exist.
                if (linearLayoutManager != null && linearLayoutManager.findLastVisibleItemPosition() + 1 == linearLayoutManager.getItemCount()) {
                    if (!presenter.isLoading() && presenter.hasMoreMessages()) {
                        presenter.fetchMessages(false, conversationId, lastMessageId);
                    }
                }
                firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();

                // firstVisibleItem above 0 means the newest message has scrolled off the bottom.
                messagesAdapter.setScrolledUp(firstVisibleItem > 0);
                isAtBottom2 = dy == 0;

                // dy > 0 moves toward newer messages and hides the jump-to-latest button, and dy <
                // 0 moves toward older ones and shows it. The header card is hidden when moving
                // toward older messages and shown again when moving back, once per change of
                // direction.
                if (dy > 0){
                    scrollTopToBottom.setVisibility(View.GONE);
                    if (isScrollingUp2 && isVideoContent){
                        llHeaderContainer.startAnimation(showAnimation);
                        isScrollingUp2 = false;
                    }
                } else if (dy < 0){
                    scrollTopToBottom.setVisibility(View.VISIBLE);
                    if (!isScrollingUp2 && isVideoContent){
                        llHeaderContainer.startAnimation(hideAnimation);
                        isScrollingUp2 = true;
                    }
                }
            }
        });

        recyclerViewMessagesChat.addOnItemTouchListener(new RecyclerItemTouchListener(this, recyclerViewMessagesChat, new RecyclerItemTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Ignores taps outside an item (-1) and taps on a deleted message without an id.
                // Because && binds tighter than ||, a deleted message that has an id still reaches
                // the selection logic.
                if (position == -1 || messagesAdapter.getMessage(position).getMessageId() == null && messagesAdapter.getMessage(position).isDeleted() == 1)
                    return;

                // An empty selection always means selection mode is off, so a tap after the last
                // item was deselected does not re-enter it.
                if (selectedMessageIds.size() == 0) {
                    isSelectionMode = false;
                }

                if (isSelectionMode)
                    toggleMessageSelection(position);
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // A long press starts a new selection with new lists, but only for a saved
                // (id-bearing), not deleted message while selection mode is off.
                if (messagesAdapter.getMessage(position) != null && messagesAdapter.getMessage(position).getMessageId() != null && !isSelectionMode && messagesAdapter.getMessage(position).isDeleted() != 1) {
                    selectedMessageIds = new ArrayList<>();
                    selectedMessages = new ArrayList<>();
                    isSelectionMode = true;
                    toggleMessageSelection(position);
                }
            }
        }));

        bindParticipantHeader();
        // The send icon starts grey and slightly faded. afterTextChanged turns it blue at full
        // opacity once there is text.
        ivSendMessage.setColorFilter(Color.parseColor("#D3D3D3"), PorterDuff.Mode.SRC_IN);
        layoutSendChatMessage.setAlpha(0.8f);

        editTextChatWindow.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Any non-blank text sends a typing event when a conversation exists. While not
                // replying, text longer than 4 characters restarts the 500 ms link-preview
                // debounce.
                if (!TextUtils.isEmpty(s.toString().trim())) {
                    if (presenter.getConversation() != null)
                        chatSocketHelper.emitTyping(presenter.getConversation().getConversationId(), presenter.getCurrentUser().getName());

                    if (!isReplying) {
                        if (s.length() > 4) {
                            if (typingTimer != null) {
                                typingTimer.cancel();
                            }
                            typingTimer = new Timer();

                            // Debounce link preview lookups while the user is typing
                            typingTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // The Timer task runs on a background thread, so the preview
                                    // lookup is posted back to the main thread.
                                    uiHandler.post(() -> openLink(s.toString()));
                                }
                            }, 500);
                        }
                    }
                }

                if (!TextUtils.isEmpty(s.toString())) {
                    ivSendMessage.setColorFilter(androidx.core.content.ContextCompat.getColor(ChatWindowActivity.this, R.color.royalblue), PorterDuff.Mode.SRC_IN);
                    layoutSendChatMessage.setAlpha(1.0f);
                } else {
                    ivSendMessage.setColorFilter(Color.parseColor("#D3D3D3"), PorterDuff.Mode.SRC_IN);
                    layoutSendChatMessage.setAlpha(0.8f);
                    // Emptying the field also removes a link preview, through onDismissClick.
                    if (isReplyPreviewShown) {
                        onDismissClick();
                    }
                }
            }
        });

        searchSubject = io.reactivex.subjects.PublishSubject.create();
        compositeDisposable = new io.reactivex.disposables.CompositeDisposable();

        compositeDisposable.add(searchSubject
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<String>() {
                    @Override
                    public void accept(String clickedText) {
                        chatSocketHelper.emitTyping(presenter.getConversation().getConversationId(), clickedText);
                    }
                }, new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {

                    }
                }));

        // Receives all socket events from the application bus on the main thread. Each instanceof
        // check is independent, so an event that matches several types reaches each matching
        // handler.
        compositeDisposable.add(((ValmeraApplication) getApplicationContext())
                .getSocketEventBus()
                .toObservable().subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<BaseSocketEvent>() {
                    @Override
                    public void accept(BaseSocketEvent baseSocketEvent) {
                        if (baseSocketEvent instanceof MessageSocketEvent) {
                            MessageSocketEvent event = (MessageSocketEvent) baseSocketEvent;
                            handleMessageSocketEvent(event);
                        }
                        if (baseSocketEvent instanceof TogglePinChatSocketEvent) {
                            TogglePinChatSocketEvent event = (TogglePinChatSocketEvent) baseSocketEvent;
                            handleTogglePinSocketEvent(event);
                        }
                        if (baseSocketEvent instanceof ConversationSocketEvent) {
                            ConversationSocketEvent event = (ConversationSocketEvent) baseSocketEvent;
                            handleConversationSocketEvent(event);
                        }
                        if (baseSocketEvent instanceof TypingSocketEvent) {
                            TypingSocketEvent event = (TypingSocketEvent) baseSocketEvent;
                            handleTypingSocketEvent(event);
                        }
                        if (baseSocketEvent instanceof OnlineOfflineSocketEvent) {
                            OnlineOfflineSocketEvent event = (OnlineOfflineSocketEvent) baseSocketEvent;
                            handleOnlineOfflineSocketEvent(event);
                        }
                    }
                }, new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        Log.d(TAG, throwable.getMessage());
                    }
                }));

        // Built here so the attach button can show it without building it on each tap.
        showAttachmentSheet();

    }

    /**
     * Returns RESULT_OK with an empty intent. Callers can tell a deleted or left conversation from
     * a plain back press by this result.
     */
    public void finishWithResult() {
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    /**
     * With autoDismiss, the green banner hides after 3000 ms, and updateReplyBanner then restores
     * the reply banner if one applies.
     */
    public void showConnectedBanner(boolean autoDismiss) {
        textViewInternetBanner.setText(R.string.connected);
        textViewInternetBanner.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.ForestGreen));
        textViewInternetBanner.setVisibility(View.VISIBLE);
        if (autoDismiss) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    textViewInternetBanner.setVisibility(View.GONE);
                    updateReplyBanner();
                }
            }, 3000);
        }
    }

    /**
     * Stores the new conversation id and clears the composer. It also remembers the attachment's
     * local path, which onMessagesLoaded saves against the first message of the next page.
     */
    @Override
    public void onConversationCreated(MessageV2 message) {
        conversationId = message.getConversationId();
        editTextChatWindow.setText("");
        pendingAttachmentPath = message.getMessageAttachmentLocalPath();
        hasPendingAttachment = true;
    }

    /**
     * The orange banner stays until replaced unless autoDismiss is set. The connectivity receiver
     * calls this with false.
     */
    @Override
    public void showNoInternetBanner(boolean autoDismiss) {
        textViewInternetBanner.setText(R.string.no_internet1);
        textViewInternetBanner.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.orangeLight));
        textViewInternetBanner.setVisibility(View.VISIBLE);

        if (autoDismiss) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    textViewInternetBanner.setVisibility(View.GONE);
                }
            }, 3000);
        }
    }

    /**
     * Builds a text message (type 1) marked as not sent, stamped with the current UTC time and the
     * current user's details. The identifier key lets the socket echo be matched. The reply parent
     * is attached while replying, and the preview title, description and image are copied from the
     * reply layout while a preview is shown.
     */
    public final MessageV2 buildOutgoingMessage(String conversationId, String messageText) {
        MessageV2 message = new MessageV2();
        message.setConversationId(conversationId);
        message.setMessageStatus(MessageStatus.NOT_SENT.getStatus());
        message.setMessageText(messageText);
        message.setMessageType(1);
        message.setMessageTime(getCurrentTimestamp());

        message.setUserId(presenter.getCurrentUser().getId());
        message.setUserName(presenter.getCurrentUser().getName());
        message.setUserImageUrl(presenter.getCurrentUser().getImageUrl());

        message.setMessageIdentifierKey(generateIdentifierKey());

        if (isReplying && parentMessage != null) {
            message.setParentMessageDetails(parentMessage);
        }

        if (isReplyPreviewShown) {
            message.setTitle(parentUserText.getText().toString());
            message.setDescription(parentTextReplyingTo.getText().toString());
            message.setImageUrl(replyImageUrl);
        }

        return message;
    }

    //=========================================AUDIO RECORDING===================================================//

    public final void showAudioRecordDialog() {
        // The record dialog holds the button that drives onRecordTouch. The animation view is kept
        // in a field so startVoiceRecording and stopVoiceRecording can start and stop it.
        Dialog recordDialog = new Dialog(this);
        recordDialog.setContentView(R.layout.layout_dialog_audio_record);
        voiceAnimationView = recordDialog.findViewById(R.id.lavVoice);
        final Button btnRecord = recordDialog.findViewById(R.id.btnStartStopRecording);

        btnRecord.setOnTouchListener((v, event) -> onRecordTouch(recordDialog, v, event));

        recordDialog.show();
    }

    public final void startVoiceRecording() {
        // Stops early when no audio file can be created, leaving isRecording false so releasing
        // the button does nothing.
        File audioFile = AudioFileHelper.createAudioFile(this);

        if (audioFile == null) {
            return;
        }

        mediaRecorder = new MediaRecorder();
        // MediaRecorder needs this order: audio source, then output format, then output file and
        // encoder, then prepare and start. The limit is 5 * 60 * 1000 = 300000 ms, recorded as
        // mono AAC at 16000 bps and 48000 Hz.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(audioFile.getPath());
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setAudioChannels(1);
        mediaRecorder.setMaxDuration(5 * 60 * 1000);
        mediaRecorder.setAudioEncodingBitRate(16000);
        mediaRecorder.setAudioSamplingRate(48000);

        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
            // The start time and the attachment are set only after start succeeds. A failed
            // prepare or start just shows a toast and leaves the flag false.
            recordStartTime = System.currentTimeMillis();
            isRecording = true;
            recordedAttachment = new Attachment();
            recordedAttachment.setLocalPath(audioFile.getPath());
            voiceAnimationView.playAnimation();
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(100);
                }
            }
            showToast(getString(R.string.recording_started));
        } catch (Exception e) {
            showToast(getString(R.string.recording_failed));
            Log.e("AUDIO", "prepare() failed " + e.getMessage());
        }
    }

    /**
     * Shows the outcome of a conversation action by code. Code 1 finishes with RESULT_OK, 2 and 3
     * set hasUpdatedConversation, and 3 also empties the list. Codes 4 and 5 choose between two
     * toasts from updatedStatus.
     */
    @Override
    public void onActionResult(int actionType, int updatedStatus) {
        switch (actionType) {
            case 1:
                showToast(getString(R.string.gp_deleted_successfully));
                finishWithResult();
                break;

            case 2:
                hasUpdatedConversation = true;
                showToast(getString(R.string.msg_deleted));
                break;

            case 3:
                if (messagesAdapter != null) {
                    messagesAdapter.clearMessages();
                    rlNoMessages.setVisibility(View.VISIBLE);
                }
                hasUpdatedConversation = true;
                showToast(getString(R.string.conversation_cleared));
                break;

            case 4:
                if (updatedStatus == AppConstants.YesNo.YES.getValue()) {
                    showToast(getString(R.string.conversation_moted));
                } else {
                    showToast(getString(R.string.conversation_unmuted));
                }
                break;

            case 5:
                if (updatedStatus == AppConstants.YesNo.YES.getValue()) {
                    showToast(getString(R.string.replies_turned_off));
                } else {
                    showToast(getString(R.string.replies_turned_on));
                }
                break;
        }
    }

    /**
     * Routes each granted permission event back to the flow that asked for it, or shows a toast if
     * denied, and always forwards the event to the base activity afterwards.
     */
    @Override
    public void onPermissionResult(PermissionEvent permissionEvent) {
        if (permissionEvent instanceof PermissionEvent.ImagePickerPermission) {
            if (permissionEvent.isGranted()) {
                openImagePicker();
            } else {
                showToast(getString(R.string.camera_storage_permission_required));
            }

        } else if (permissionEvent instanceof PermissionEvent.DocumentPickerPermission) {
            if (permissionEvent.isGranted()) {
                openFilePicker();
            } else {
                showToast(getString(R.string.camera_storage_permission_required));
            }

        } else if (permissionEvent instanceof PermissionEvent.AudioRecordPermission) {
            if (permissionEvent.isGranted()) {
                showAudioRecordDialog();
            } else {
                showToast(getString(R.string.microphone_storage_permission_required));
            }
        }
        super.onPermissionResult(permissionEvent);
    }

    /**
     * Caches a loaded preview under its URL, so the next openLink for the same text skips the
     * fetch. Failed fetches are ignored.
     */
    public final void openLinkPreview(String clickedText) {
        chatHelper.fetchPreview(new LinkPreviewCallback() {
            @Override
            public void onPreviewLoaded(LinkPreviewData parsedData, boolean isDefault) {
                LinkPreviewCache.getInstance().put(clickedText, parsedData);
                showReplyPreview(LinkPreviewCache.getInstance().get(clickedText));
            }

            @Override
            public void onPreviewFailed() {

            }

        }, clickedText);
    }

    /**
     * Only hides the views. The reply and preview flags stay as they are, and onDismissClick is
     * the call that also clears them.
     */
    public final void hideReplyLayout() {
        replyLayout.setVisibility(View.GONE);
        dismissReplyLayoutImage.setVisibility(View.GONE);
        replyMetaImgaePreview.setVisibility(View.GONE);
    }

    /**
     * Stops the recording, drops clips of 1000 ms or less, checks the file size, then uploads and
     * clears any reply. For example, a press released after 800 ms shows the too-short toast, and
     * the recording is not uploaded.
     */
    public final void stopVoiceRecording() {
        isRecording = false;
        voiceAnimationView.cancelAnimation();
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(100);
        }
        try {
            // stop() throws a RuntimeException when almost no audio was captured. That exception
            // is caught so the too-short check below still runs, and the recorder is released
            // either way.
            mediaRecorder.stop();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (System.currentTimeMillis() - recordStartTime <= 1000) {
            showToast(getString(R.string.recording_too_short));
            recordedAttachment = null;
        }
        if (recordedAttachment != null) {
            File compressedFile = new File(recordedAttachment.getLocalPath());

            if (!FileUtils.isValidFileSize(compressedFile)) {
                showMessage(R.string.file_should_be_1kb_40mb);
                return;
            }

            // The voice note goes up as a reply if one is active. onDismissClick then clears the
            // reply state.
            presenter.uploadAttachment(compressedFile, 1221, "", isReplying, parentMessage);
            onDismissClick();
        }
    }

    /**
     * Expands the pinned text in place and appends a bold, clickable read less label in the
     * primary colour. LinkMovementMethod is required for the ClickableSpan to receive taps.
     * Tapping it restores the single-line text and the read more link.
     */
    public final void showExpandedPinnedText(String text) {
        tvReadMore.setVisibility(View.GONE);
        pinnedMessageText.setMaxLines(Integer.MAX_VALUE);
        pinnedMessageText.setText("");
        SpannableString readMoreText = new SpannableString(getString(R.string.read_less_capital));

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                pinnedMessageText.setMaxLines(1);
                tvReadMore.setVisibility(View.VISIBLE);
                pinnedMessageText.setText(text);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(androidx.core.content.ContextCompat.getColor(ChatWindowActivity.this, R.color.colorPrimary));
                ds.setUnderlineText(false);
            }
        };
        readMoreText.setSpan(clickableSpan, 0, readMoreText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        readMoreText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, readMoreText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        pinnedMessageText.setText(TextUtils.concat(text, readMoreText));
        pinnedMessageText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public BaseActivity getBaseActivity() {
        return ChatWindowActivity.this;
    }

    @Override
    public void onConversationSynced() {

    }

    /**
     * Takes the id and type of each participant who is not the current user. With several others,
     * the last one in the list wins.
     */
    @Override
    public void onParticipantsLoaded(List<ChatUser> participants) {
        for (ChatUser user : participants) {
            if (user.getUserId() != presenter.getCurrentUserId() && presenter.getParticipant() != null) {
                presenter.getParticipant().setUserId(user.getUserId());
                participantUserType = user.getUserType();
            }
        }
    }

    @Override
    public void reportAbusiveChat(ArrayList<Integer> reasons, String description) {
        presenter.submitAbusiveChatReport(new ReportAbusiveChat(presenter.getConversation().getConversationId(), description, reasons));
    }

    /**
     * Handles the results of the pickers, the doodle editor, the profile and the group info
     * screens.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 123:
                if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("img_url")) {
                    presenter.getParticipant().setImageUrl(data.getStringExtra("img_url"));
                    bindParticipantHeader();
                }
                break;

            // The doodle editor's result either asks to pick more images, reopening the picker
            // with the current ones preselected if permissions allow, or returns edited files to
            // upload.
            case 12345:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    ArrayList<SelectedFile> filesList;
                    filesList = data.getParcelableArrayListExtra("EDITED_IMAGE_PATHS");

                    boolean isMoreImages = data.getBooleanExtra("IS_MORE_IMAGES_REQUEST", false);

                    if (isMoreImages) {
                        if (hasPermission(CAMERA) && hasPermission(WRITE_EXTERNAL_STORAGE)) {
                            ArrayList<Uri> uriList = new ArrayList<>();

                            for (SelectedFile file : filesList) {
                                uriList.add(file.getUri());
                            }

                            droidninja.filepicker.FilePickerBuilder.Companion.getInstance()
                                    .setMaxCount(20)
                                    .setActivityTheme(R.style.FilePickerTheme)
                                    .enableCameraSupport(true)
                                    .setSelectedFiles(uriList)
                                    .sortDocumentsBy(SortingTypes.NONE)
                                    .pickPhoto(this);

                        } else {
                            requestPermissionsWithCode(1, presenter.getRequiredPermissions(WRITE_EXTERNAL_STORAGE, CAMERA));
                        }

                    } else {
                        ArrayList<File> compressedFiles = new ArrayList<>();
                        for (SelectedFile file : filesList) {
                            if (file.getFilePath() != null) {
                                compressedFiles.add(new File(file.getFilePath()));
                            }
                        }

                        // Each file under the size limit is uploaded with the composer text as
                        // caption. onDismissClick runs after the first upload, so only the first
                        // valid file goes out as a reply.
                        for (File compressedFile : compressedFiles) {
                            if (FileUtils.isValidFileSize(compressedFile)) {
                                presenter.uploadAttachment(compressedFile, 1234, String.valueOf(editTextChatWindow.getText()).trim(), isReplying, parentMessage);
                                onDismissClick();
                            } else {
                                showToast(getString(R.string.file_should_be_1kb_40mb));
                            }
                        }
                    }
                }
                break;

            case 233:
                // Picked photos are not uploaded here. They go to the doodle editor first, whose
                // result comes back under 12345. An empty selection does nothing.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    ArrayList<Uri> selectedPhotosList = data.getParcelableArrayListExtra("SELECTED_PHOTOS");

                    if (selectedPhotosList.size() < 1) {
                        return;
                    }

                    ArrayList<SelectedFile> filesList = new ArrayList<>();

                    for (Uri uri : selectedPhotosList) {
                        File file = new File(FileUtils.getPathFromUri(this, uri.toString()));
                        filesList.add(new SelectedFile(file.getAbsolutePath(), uri));
                    }

                    openDoodleScreen(filesList);
                }
                break;

            case 234:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    ArrayList<Uri> selectedDocs = new ArrayList<>(data.getParcelableArrayListExtra("SELECTED_DOCS"));

                    if (selectedDocs.size() < 1) {
                        showToast(getString(R.string.no_document_selected));
                        return;
                    }

                    // Documents skip the editor and are uploaded one by one with the composer
                    // text. Under the same reply rule as images, only the first valid one carries
                    // the reply parent.
                    for (Uri uri : selectedDocs) {
                        File compressedFile = new File(FileUtils.getPathFromUri(this, uri.toString()));

                        if (FileUtils.isValidFileSize(compressedFile)) {
                            presenter.uploadAttachment(compressedFile, 4321, String.valueOf(editTextChatWindow.getText()).trim(), isReplying, parentMessage);
                            onDismissClick();
                        } else {
                            showToast(getString(R.string.file_should_be_1kb_40mb));
                        }
                    }
                }
                break;

            case 1234:
                // Only results that carry the update flag trigger a refresh and mark the
                // conversation as changed.
                if (data != null && data.hasExtra("EXT_TO_UPDATE_CONVERSTAION")) {
                    hasUpdatedConversation = true;
                    presenter.refreshConversation(conversationId);
                }
                break;
        }
    }

    @OnClick(R.id.imageViewAttachment)
    public void onAttachClicked() {
        // The sheet opens only for users who may send, since it leads straight to an upload.
        if (attachmentSheet != null && canSendMessages) {
            attachmentSheet.show();
        }
    }

    @OnClick(R.id.layoutBackImage)
    public void onBackClicked() {
        onBackPressed();
    }

    /**
     * As the task root, it opens the landing screen on the chats tab instead of leaving the app.
     * Otherwise a changed conversation returns RESULT_OK with the update flag and the conversation
     * id.
     */
    @Override
    public void onBackPressed() {
        if (isTaskRoot()) {
            startActivity(new Intent(this, LoginLandingActivity.class).putExtra("PARAM_TAB_NAME", AppConstants.HomeTab.CHATS.getValue()));
            finish();
        } else {
            if (hasUpdatedConversation) {
                Intent intent = new Intent();
                intent.putExtra("EXT_TO_UPDATE_CONVERSTAION", true);
                intent.putExtra("PARAM_CONVERSATION_ID", conversationId);
                setResult(Activity.RESULT_OK, intent);
                finish();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Tapping the header shows the selection sheet while selecting. Otherwise UI type 4 opens the
     * one-to-one sheet, any other set type opens the group sheet, and -1 does nothing.
     */
    @OnClick(R.id.llHeaderContainer)
    public void onChatInfoClicked() {
        if (presenter.getConversation() != null) {
            if (isSelectionMode) {
                if (selectionOptionsSheet != null)
                    selectionOptionsSheet.show();
            } else {
                if (conversationUiType == 4) {
                    showConversationOptions();

                } else if (conversationUiType != -1) {
                    showGroupOptions();
                }
            }
        }
    }

    /**
     * Sets up the screen and chooses how the conversation is found. A conversation id in the
     * intent loads messages, or creates a conversation if the id is null. A participant without an
     * id triggers a lookup by user id.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_window);
        initInjectionAndViews();

        if (getIntent().hasExtra("Participant_Parcel") && getIntent().getParcelableExtra("Participant_Parcel") != null) {
            presenter.setParticipant((DbParticipant) getIntent().getParcelableExtra("Participant_Parcel"));
        }

        if (getIntent().hasExtra("PARAM_CONVERSATION_ID")) {
            conversationId = getIntent().getStringExtra("PARAM_CONVERSATION_ID");
            if (conversationId == null) {
                // In this branch, the source values have not been read from the intent and still
                // hold -1.
                presenter.createConversation(null, "", null, conversationSource, conversationSourceId);
                Log.d(TAG, "Conversation doesn't exist");

            } else {
                presenter.fetchMessages(true, conversationId, null);
            }

        } else if (getIntent().hasExtra("Participant_Parcel") && getIntent().getParcelableExtra("Participant_Parcel") != null) {
            DbParticipant participant = getIntent().getParcelableExtra("Participant_Parcel");
            conversationSource = getIntent().getIntExtra("CONVERSATION_SOURCE", -1);
            conversationSourceId = getIntent().getIntExtra("CONVERSATION_SOURCE_ID", -1);
            presenter.findConversationWithUser(participant.getUserId());
        }

        if (getIntent().hasExtra("PARAM_DEFAULT_TEXT")) {
            defaultText = getIntent().getStringExtra("PARAM_DEFAULT_TEXT");
        }

        ivOnlineStatus.setVisibility(!getIntent().getBooleanExtra("PARAM_IS_ONLINE", false) ? View.INVISIBLE : View.VISIBLE);
        presenter.setChatUsers(new ArrayList<>());
        registerConnectivityReceiver();
        setupRecyclerAndListeners();

        // The hide animation removes the card's click handler as it starts and hides the card when
        // it ends. The show animation does the reverse, so a card in motion cannot be tapped.
        hideAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_hide_up);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                llContent.setOnClickListener(null);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                llContent.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        showAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_visible_down);
        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                llContent.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                llContent.setOnClickListener(contentClickListener);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        uiHandler = new Handler();
        chatHelper = new LinkPreviewFetcher();
    }

    /**
     * Stops the event subscriptions and pending posts, detaches the presenter, unregisters the
     * connectivity receiver and clears the active conversation id.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (compositeDisposable != null && !compositeDisposable.isDisposed()) {
            compositeDisposable.dispose();
        }

        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }

        if (presenter != null) {
            presenter.onDetach();
        }

        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }

        ValmeraApplication.activeConversationId = null;
    }

    /**
     * Clears both reply states, the message reply and the link preview, and hides the shared
     * layout. Sends and uploads call it after use.
     */
    @OnClick(R.id.dismissReplyLayoutImage)
    public void onDismissClick() {
        if (isReplyPreviewShown) {
            isReplyPreviewShown = false;
        }

        if (isReplying) {
            parentMessage = null;
            isReplying = false;
        }
        hideReplyLayout();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clearing the active id while paused means this screen no longer counts as the open
     * conversation elsewhere in the app.
     */
    @Override
    public void onPause() {
        super.onPause();
        ValmeraApplication.activeConversationId = null;
    }

    /**
     * Marks this conversation as active, gets the shared socket manager and connects it with the
     * presenter's token and URL. chatSocketHelper becomes usable from this point.
     */
    @Override
    public void onResume() {
        super.onResume();
        ValmeraApplication.activeConversationId = conversationId;
        presenter.getConversation();
        chatSocketHelper = ((ValmeraApplication) getApplication()).getChatSocketManager();
        chatSocketHelper.connect(presenter.getSocketToken(), presenter.getSocketUrl());
    }

    /**
     * Sends the composer text. Blank input is ignored. Without a conversation, the text is used to
     * create one and the field is cleared. Otherwise the message is added locally first and then
     * sent over the socket, and its event is handled 100 ms later.
     */
    @OnClick(R.id.ivSendMessage)
    public void onSendMessageClicked() {
        if (canSendMessages) {
            // The reply layout is hidden before the blank check, so even a blank tap hides the
            // layout, though the reply flags stay set.
            hideReplyLayout();

            String inputText = String.valueOf(editTextChatWindow.getText()).trim();
            if (inputText.isEmpty()) {
                return;
            }

            if (presenter.getConversation() == null) {
                inputText = editTextChatWindow.getText() != null ? editTextChatWindow.getText().toString().trim() : null;
                presenter.createConversation(inputText, "", null, conversationSource, conversationSourceId);
                editTextChatWindow.setText("");
                return;
            }

            messagesAdapter.setSentByMe(true);
            messagesAdapter.notifyDataSetChanged();

            String messageText = editTextChatWindow.getText().toString().trim();
            // The message is built before isReplying is cleared, so it still carries
            // parentMessage. Later sends do not, even though parentMessage itself is kept.
            MessageV2 message = buildOutgoingMessage(presenter.getConversation().getConversationId(), messageText);

            isReplying = false;

            messagesAdapter.addMessage(message, "SOURCE_MESSAGE_SEND");

            if (messagesAdapter.getItemCount() == 0) {
                rlNoMessages.setVisibility(View.VISIBLE);
            } else {
                rlNoMessages.setVisibility(View.GONE);
            }


            scrollListToBottom();
            chatSocketHelper.sendMessage(message, new MessageSocketCallback() {
                @Override
                public void onMessageEvent(MessageSocketEvent messageSocketEvent) {
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handleMessageSocketEvent(messageSocketEvent);
                        }
                    }, 100);
                }
            });

            editTextChatWindow.setText("");
        }
    }

    @OnClick(R.id.imageViewVoice)
    public void recordAndSendAudio() {
        // Voice notes follow the same send permission as text.
        if (canSendMessages) {
            startVoiceNoteFlow();
        }
    }

    /**
     * Jumps to position 0, the newest message in the reversed list, and hides the jump button
     * until the user scrolls toward older messages again.
     */
    @OnClick(R.id.scrollTopToBottom)
    public void scrollListToBottom() {
        if (recyclerViewMessagesChat != null && recyclerViewMessagesChat.getLayoutManager() != null) {
            recyclerViewMessagesChat.getLayoutManager().scrollToPosition(0);
        }
        scrollTopToBottom.setVisibility(View.GONE);
    }

    @Override
    public void startRefreshing() {
        swipeRefreshLayoutChatWindow.setEnabled(true);
        swipeRefreshLayoutChatWindow.setRefreshing(true);
    }

    @Override
    public void onChatSetupFailed() {
        showToast(getString(R.string.error_setting_up_chat));
        finish();
    }

    /**
     * Toggles one message in both selection lists and sends the updated ids to the adapter.
     * Removing the last selected message turns selection mode off.
     */
    public final void toggleMessageSelection(int position) {
        MessageV2 message = messagesAdapter.getMessage(position);

        Log.d(TAG, String.valueOf(message.getMessageId()));
        if (selectedMessageIds.contains(message.getMessageId())) {
            selectedMessageIds.remove(message.getMessageId());
            selectedMessages.remove(message);
            if (selectedMessageIds.isEmpty()) {
                isSelectionMode = false;
            }
        } else {
            selectedMessageIds.add(message.getMessageId());
            selectedMessages.add(message);
        }
        messagesAdapter.setSelectedMessages(selectedMessageIds);
    }

    @Override
    public void onActionResponse(BaseResponseModel response) {
        showToast(response.getMessage());
    }

    /**
     * Applies a page of messages. The first page replaces the list and scrolls toward the unread
     * messages, and later pages are appended. It also saves any pending attachment path and
     * updates the paging cursor and the empty-state view.
     */
    @Override
    public void onMessagesLoaded(boolean isFirstTime, ArrayList<MessageV2> messages) {

        if (hasPendingAttachment && messages.size() > 0 && !TextUtils.isEmpty(pendingAttachmentPath)) {
            hasPendingAttachment = false;
            presenter.saveLocalAttachmentPath(messages.get(0).getMessageId(), pendingAttachmentPath);
            pendingAttachmentPath = null;
        }

        if (messages.size() > 0) {
            // The last element of the page becomes the cursor for the next older page. An empty
            // page keeps the previous cursor.
            lastMessageId = messages.get(messages.size() - 1).getMessageId();
        }

        if (isFirstTime) {
            messagesAdapter.setMessages(messages, unreadCount);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (recyclerViewMessagesChat != null && recyclerViewMessagesChat.getLayoutManager() != null && unreadCount > 0) {
                        // Scrolls 250 ms later so the new items are laid out first. With 5 unread,
                        // position 5 is brought into view, counting the newest message as 0.
                        recyclerViewMessagesChat.getLayoutManager().scrollToPosition(unreadCount);
                    }
                }
            }, 250);
        } else {
            messagesAdapter.appendMessages(messages);

            // Completes a jump started by scrollToParentMessage. It scrolls to the end of the
            // list, at the top of the reversed view, and selects the last message of the fetched
            // page.
            if (isJumpingToMessage) {
                if (recyclerViewMessagesChat != null && recyclerViewMessagesChat.getLayoutManager() != null) {
                    isJumpingToMessage = false;
                    recyclerViewMessagesChat.getLayoutManager().scrollToPosition(messagesAdapter.getMessages().size() - 1);
                    selectedMessageIds.clear();
                    selectedMessageIds.add(messages.get(messages.size() - 1).getMessageId());
                    messagesAdapter.setSelectedMessages(selectedMessageIds);
                }
            }
        }

        if (messagesAdapter.getItemCount() == 0) {
            rlNoMessages.setVisibility(View.VISIBLE);

        } else {
            rlNoMessages.setVisibility(View.GONE);
        }
    }

    /**
     * Logs the event, then checks microphone and storage. If either is missing, a permission event
     * with code 1003 is sent, and onPermissionResult opens the record dialog if both are granted.
     */
    public final void startVoiceNoteFlow() {
        EventTracker.getInstance().init(this);
        AppConstants.logEvent("Voice Note Announcement");

        if (!hasPermission(RECORD_AUDIO) || !hasPermission(WRITE_EXTERNAL_STORAGE)) {
            sendPermissionEvent(new PermissionEvent.AudioRecordPermission(1003, presenter.buildPermissionArray(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE)));
        } else {
            showAudioRecordDialog();
        }
    }

    /**
     * Reacts to network changes after the first broadcast. A reconnect shows the connected banner
     * after 1000 ms and refetches messages using the paging cursor, and a disconnect shows a
     * banner that stays after 1000 ms.
     */
    public class ConnectivityReceiver extends BroadcastReceiver {
        // The first broadcast delivered on registration reports the current state; it is skipped.
        public boolean isFirstEvent = true;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (isFirstEvent) {
                isFirstEvent = false;
                return;
            }

            if (isNetworkConnected()) {
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showConnectedBanner(true);
                    }
                }, 1000);

                presenter.fetchMessages(false, conversationId, lastMessageId);

            } else {
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showNoInternetBanner(false);
                    }
                }, 1000);
            }
        }

    }
}
