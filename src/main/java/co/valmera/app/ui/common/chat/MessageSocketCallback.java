package co.valmera.app.ui.common.chat;

import co.valmera.app.data.model.chatV2.events.MessageSocketEvent;

/** Hears the socket's answer to a message sent: the stored message, or its refusal. */
public interface MessageSocketCallback {
    void onMessageEvent(MessageSocketEvent messageSocketEvent);
}
