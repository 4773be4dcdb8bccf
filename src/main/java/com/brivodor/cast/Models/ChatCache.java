/*
 * Keeps one event's chat messages, deduplicated by id in a map and kept in arrival order in a
 * list. Messages come in from server JSON (fromJSON, driven by loadLatest) or from push
 * notification bundles (fromBundle, driven by processChatPushNotification). Both paths reuse any
 * message already cached under the same id and update its fields in place. New messages go to
 * ChatCacheListener implementations, and the first successful load marks the cache loaded. The
 * event is held weakly, and the methods that read it assume it is still alive.
 */
package com.brivodor.cast.Models;

import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivodor.cast.EventApplication;
import com.brivodor.cast.Helpers.WebServiceHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatCache extends CastCache<ChatCacheListener> {
    private static final String TAG = "ChatCache";
    /**
     * Index from id to message; a message with a null id is never stored here, only in chats.
     */
    private Map<String, ChatMessage> cache = new HashMap<String, ChatMessage>();
    /**
     * Messages in the order they were first cached; getChats returns this live list, not a copy.
     */
    private List<ChatMessage> chats = new ArrayList<ChatMessage>();

    /**
     * Weak reference to the owning event; cacheMessage, loadLatest and processChatPushNotification
     * call event.get() without a null check.
     */
    private WeakReference<Event> event;

    public ChatCache(Event event) {
        this.event = new WeakReference<Event>(event);
    }

    public List<ChatMessage> getChats() {
        return chats;
    }

    /**
     * Builds or updates a message from server JSON; id and sentAt are always required, and userId,
     * userFullName and message are needed for an unknown id, else JSONException. Flags missing
     * from the JSON reset to false and parsed locations are rebuilt on every call.
     */
    public ChatMessage fromJSON(JSONObject chatJSON) throws JSONException {
        // Unwrap payloads of the form {"message": {...}}
        if (chatJSON.length() == 1 && chatJSON.has("message")) {
            chatJSON = chatJSON.getJSONObject("message");
        }

        // A known id is updated in place rather than replaced, so any code already holding that
        // message sees the new fields.
        ChatMessage message = getById(chatJSON.getString("id"));

        if (message == null) {
            User user = UserCache.getOrCreate(chatJSON.getString("userId"), chatJSON.getString("userFullName"));
            message = new ChatMessage(chatJSON.getString("message"), user);
            message.setId(chatJSON.getString("id"));
            // Cached before the remaining fields are parsed, so if a later step throws, the partly
            // filled message stays in the cache.
            cacheMessage(message);
        }

        if (chatJSON.has("id")) {
            message.setId(chatJSON.getString("id"));
        }
        if (chatJSON.has("parsedDates")) {
            message.setParsedDatesFromJson(chatJSON.getJSONArray("parsedDates"));
        }
        message.setParsedLocationFromJSON(chatJSON);
        // A missing flag resets to false, so an update can clear a flag that was set earlier.
        message.setImportant(chatJSON.has("important") && chatJSON.getBoolean("important"));
        message.setSms(chatJSON.has("sms") && chatJSON.getBoolean("sms"));

        Time sentAt = new Time();
        // sentAt is read as an RFC 3339 timestamp string.
        sentAt.parse3339(chatJSON.getString("sentAt"));
        message.setSentAt(sentAt);

        if (chatJSON.has("type")) {
            message.type = chatJSON.getString("type");
        }
        if (chatJSON.has("mediaId")) {
            message.setMediaId(chatJSON.getString("mediaId"));
        }

        // For a message that is already in the map, this only re-puts it and refreshes its event
        // id; it returns false and chats is not touched.
        cacheMessage(message);
        return message;
    }

    /**
     * Builds or updates a message from a push bundle or from toBundle output. Unlike fromJSON,
     * flags are only ever set to true here and never cleared, and most missing keys leave their
     * fields as they were.
     */
    public ChatMessage fromBundle(Bundle bundle) {
        ChatMessage chat = getById(bundle.getString("id"));
        if (chat == null) {
            User user = UserCache.getOrCreate(bundle.getString("userId"), bundle.getString("userName"));
            chat = new ChatMessage(bundle.getString("message"), user);
            chat.setId(bundle.getString("id"));
            cacheMessage(chat);
        }

        chat.setEventId(bundle.getString("eventId"));
        // The flag may be stored as a boolean or as the string "true"; getBoolean gives false for
        // a string value, so both forms are checked.
        if (bundle.containsKey("important") && (
                bundle.getBoolean("important") || (bundle.getString("important") != null && bundle.getString("important").equals("true")))) {
            chat.setImportant(true);
        }
        if (bundle.containsKey("sms") && (
                bundle.getBoolean("sms") || (bundle.getString("sms") != null && bundle.getString("sms").equals("true")))) {
            chat.setSms(true);
        }
        if (bundle.containsKey("mediaId")) {
            chat.setMediaId(bundle.getString("mediaId"));
        }
        // chatType takes precedence over type; toBundle writes both keys with the same value.
        if (bundle.containsKey("chatType")) {
            chat.setType(bundle.getString("chatType"));
        } else if (bundle.containsKey("type")) {
            chat.setType(bundle.getString("type"));
        }
        // Overwritten on every call, with null when the key is absent.
        chat.setEventDescription(bundle.getString("eventDescription", null));
        // The dates arrive as a JSON string from notifications or as a serialized list from
        // toBundle; JSON errors are printed and not rethrown.
        if (bundle.containsKey("parsedDates")) {
            if (bundle.getString("parsedDates") != null) {
                try {
                    chat.setParsedDatesFromJson(new JSONArray(bundle.getString("parsedDates")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (bundle.getSerializable("parsedDates") != null) {
                chat.setParsedDates((List<ParsedDate>) bundle.getSerializable("parsedDates"));
            }
        }

        return chat;
    }

    /**
     * Stamps the owning event's id on the message and returns whether it is new. put returns the
     * previous value: a first put of id "a" returns null (new), a second returns the earlier
     * message (not new). A message with a null id always counts as new and is appended again on
     * every call.
     */
    protected boolean cacheMessage (ChatMessage message) {
        message.setEventId(event.get().getId());
        boolean isNewMessage = true;
        if (message.getId() != null) {
            if (cache.put(message.getId(), message) == null) {
                isNewMessage = true;
            } else {
                isNewMessage = false;
            }
        }

        if (isNewMessage) {
            chats.add(message);
        }

        return isNewMessage;
    }

    public ChatMessage getById(String id) {
        return cache.get(id);
    }

    /**
     * Fetches the event's messages and merges them in; only ids unknown before this response go to
     * listeners, in one batch. A malformed entry is logged and skipped, and network errors are
     * ignored, leaving the load state unchanged.
     */
    public void loadLatest() {
        WebServiceHelper.getChatMessages(event.get().getId(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    JSONArray chatArray = jsonObject.getJSONArray("messages");
                    final List<ChatMessage> messages = new ArrayList<ChatMessage>(chatArray.length());
                    for (int i = 0; i < chatArray.length(); i++) {
                        try {
                            // Newness is checked before fromJSON because fromJSON caches the
                            // message and would make every id look known.
                            boolean isNew = getById(chatArray.getJSONObject(i).getString("id")) == null;
                            ChatMessage chat = fromJSON(chatArray.getJSONObject(i));
                            if (isNew) messages.add(chat);
                        } catch (JSONException ex) {
                            Log.d(TAG, "malformed chat message: " + chatArray.opt(i));
                            ex.printStackTrace();
                        }
                    }
                    // Set before the batch is delivered, so on the first successful load listeners
                    // get the initial-load callback before onReceivedMessages.
                    setLoaded(true);
                    if (!messages.isEmpty()) {
                        for (ChatCacheListener l : listeners) {
                            l.onReceivedMessages(event.get(), messages);
                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    // Reached when the response has no messages array.
                    Toast.makeText(EventApplication.getAppContext(), "Error loading messages", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });
    }

    /**
     * Listeners hear only about ids that were not cached yet; a push for a known message still
     * updates it through fromBundle but sends no callback.
     */
    public void processChatPushNotification(Bundle payload) {
        boolean isNewMessage = getById(payload.getString("id")) == null;
        final ChatMessage message = fromBundle(payload);

        if (isNewMessage) {
            for (ChatCacheListener l : listeners) {
                List<ChatMessage> wrapper = new ArrayList<ChatMessage>();
                wrapper.add(message);
                l.onReceivedMessages(event.get(), wrapper);
            }
        }
    }

    /**
     * Calls back at once if a URL is already stored; otherwise it requests one and stores it on
     * the message, so later calls skip the network. On a JSON or network error the listener is
     * never called.
     */
    public void getChatShareUrl(final ChatMessage message, final ChatShareUrlListener listener) {
        if (message.getShareUrl() != null) {
            listener.onChatShareUrlLoaded(message);
            return;
        }

        WebServiceHelper.getChatShareUrl(message.getEventId(), message.getId(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    String url = jsonObject.getString("url");
                    message.setShareUrl(url);
                    listener.onChatShareUrlLoaded(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e(TAG, "Error loading CastOff: " + volleyError);
            }
        });
    }

    public interface ChatShareUrlListener {
        void onChatShareUrlLoaded(ChatMessage chat);
    }
}
