package co.valmera.app.ui.common.chat.chatwindow;

import java.util.ArrayList;
import java.util.List;

import co.valmera.app.data.model.base.BaseResponseModel;
import co.valmera.app.data.model.chatV2.ChatUser;
import co.valmera.app.data.model.chatV2.Conversation;
import co.valmera.app.data.model.chatV2.MessageV2;
import co.valmera.app.data.model.chatV2.PinnedMessageDetails;
import co.valmera.app.data.model.chatV2.ReportChatModel;
import co.valmera.app.ui.base.BaseActivity;

/** The conversation screen as its presenter and message list see it. */
public interface ChatWindowView {

    void showLoading();

    void hideLoading();

    void showErrorMessage(String message);

    BaseActivity getBaseActivity();

    void onConversationLoaded(Conversation conversation);

    /** No conversation with the participant yet. */
    void onNoConversationFound();

    /** The conversation asked for is gone or not the user's. */
    void onConversationUnavailable();

    void onConversationCreated(MessageV2 message);

    void onConversationSynced();

    void onChatSetupFailed();

    void onChatInitiated();

    void onMessagesLoaded(boolean isFirstTime, ArrayList<MessageV2> messages);

    void onParticipantsLoaded(List<ChatUser> participants);

    void startRefreshing();

    void stopRefreshing();

    void closeChat();

    void onGroupLeft();

    void showPinnedMessage(PinnedMessageDetails pinnedMessageDetails);

    void showReportSheet(ReportChatModel model);

    /** actionType as updateConversationSetting's: 1 deleted, 2 messages deleted, 3 cleared, 4 mute, 5 replies. */
    void onActionResult(int actionType, int updatedStatus);

    void onActionResponse(BaseResponseModel response);

    void showNoInternetBanner(boolean autoDismiss);

    /** An attachment is ready to be sent as this message. */
    void sendAttachmentMessage(MessageV2 messageV2);

    void openDoodleForImage(String selectedImagePath);

    /** The message a reply answers was tapped: the list goes to it. */
    void scrollToParentMessage(int position, String replyId, String messageIdentifierKey);

    String getCurrentTimestamp();

    String generateIdentifierKey();
}
