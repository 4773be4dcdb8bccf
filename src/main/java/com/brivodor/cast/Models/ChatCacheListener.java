/*
 * Listener for a chat cache's first load and for newly received messages.
 */
package com.brivodor.cast.Models;

import java.util.List;

public interface ChatCacheListener extends CastCache.CastCacheListener {
    void onReceivedMessages(Event event, List<ChatMessage> messages);
}
