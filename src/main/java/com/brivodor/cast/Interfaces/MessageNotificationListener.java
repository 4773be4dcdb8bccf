/*
 * Receives incoming chat messages and exposes the event they belong to.
 */
package com.brivodor.cast.Interfaces;

import com.brivodor.cast.Models.ChatMessage;
import com.brivodor.cast.Models.Event;

public interface MessageNotificationListener {
    void onChatMessageReceived(ChatMessage chat);

    Event getEvent();
}
