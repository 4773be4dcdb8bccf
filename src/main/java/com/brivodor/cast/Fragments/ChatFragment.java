/*
 * Shows one event's chat as a message list fed by that event's chat cache, with a draft box that
 * sends text and a button that opens a chooser to take or pick a photo. A picked or captured photo
 * is scaled and uploaded, and its URL is then sent as a chat. The fragment listens to the event's
 * chat cache, registered in setEvent, and to the application's pushed messages while resumed. Both
 * routes append to the same adapter and scroll to the last row. Camera output paths sit in a stack
 * kept in the saved state, so a result that arrives after re-creation can still find its file.
 * onCreateView needs an event, either set through setEvent beforehand or rebuilt from saved state.
 */
package com.brivodor.cast.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivodor.cast.Adapters.ChatRoomAdapter;
import com.brivodor.cast.EventApplication;
import com.brivodor.cast.Helpers.AuthCredentialCache;
import com.brivodor.cast.Helpers.PhotoHelper;
import com.brivodor.cast.Helpers.ProfilePhotoHelper;
import com.brivodor.cast.Helpers.TypefaceCache;
import com.brivodor.cast.Helpers.UnreadChatCountCache;
import com.brivodor.cast.Helpers.WebServiceHelper;
import com.brivodor.cast.Interfaces.MessageNotificationListener;
import com.brivodor.cast.Interfaces.TimePinListener;
import com.brivodor.cast.Models.ChatCacheListener;
import com.brivodor.cast.Models.ChatMessage;
import com.brivodor.cast.Models.Event;
import com.brivodor.cast.Models.EventCache;
import com.brivodor.cast.Models.UserCache;
import com.brivodor.cast.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class ChatFragment extends Fragment implements MessageNotificationListener, ChatCacheListener {
    Event event;
    /**
     * The adapter is built on this list, which starts as a copy of the cache's chats; later
     * messages are added through the adapter, not by calling the cache again.
     */
    ArrayList<ChatMessage> messageList;
    ListView messageListView;
    ChatRoomAdapter adapter;
    EditText messageDraft;
    ImageButton sendButton;
    Button photoButton;
    RelativeLayout chatOnboardingContainer;
    TextView chatOnboardingText;

    /**
     * Stack of file paths handed to the camera, newest on top: the photo button and pushPhotoPath
     * push, and a camera result pops.
     */
    LinkedList<String> photoFiles = new LinkedList<>();

    /**
     * Request codes that onActivityResult tells apart. The chat request is started through the
     * activity, so its result reaches this fragment only if the activity passes it on.
     */
    public static final int CHAT_CAMERA_REQUEST = 1776;
    public static final int PROFILE_CAMERA_REQUEST = 1777;
    public static final String TAG = "ChatFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs only when no event was set before re-creation: the id and description stored by
        // onSaveInstanceState rebuild it through EventCache, and setEvent registers this fragment
        // with its chat cache.
        if(savedInstanceState != null && event == null) {
            Log.d(TAG, "Restoring event from savedInstanceState");
            setEvent(EventCache.getOrCreate(savedInstanceState.getString("eventId"), savedInstanceState.getString("eventDescription")));
        }
        // The paths of captures still open in the camera, saved in onSaveInstanceState.
        if (savedInstanceState != null) {
            photoFiles = new LinkedList<>(savedInstanceState.getStringArrayList("photoFiles"));
        }

        // The event must be non-null here. The list holds the chats the cache has at this moment;
        // anything newer comes in through the listener callbacks below.
        messageList = new ArrayList<>(event.getChatCache().getChats());
        View v = inflater.inflate(R.layout.fragment_chat_list, container, false);

        // The hosting activity must implement TimePinListener, or this cast throws
        // ClassCastException.
        adapter = new ChatRoomAdapter(getActivity(), android.R.layout.simple_list_item_1,
                messageList, ((TimePinListener) getActivity()));
        adapter.chatFragment = this;

        messageDraft = (EditText) v.findViewById(R.id.chatMessageInput);
        sendButton = (ImageButton) v.findViewById(R.id.sendButton);
        messageListView = (ListView) v.findViewById(R.id.messageListView);
        messageListView.setAdapter(adapter);

        // Registers for pushed messages and binds the message service. onResume repeats both and
        // onPause undoes both, so delivery stops while the fragment is paused.
        EventApplication.setChatListener(this);

        ((EventApplication)getActivity().getApplication()).bindMessageService();

        // Body font read from the app's assets for the onboarding prompt.
        Typeface bodyFace = Typeface.createFromAsset(getResources().getAssets(), "fonts/OpenSans-Light.ttf");

        chatOnboardingContainer = (RelativeLayout) v.findViewById(R.id.chatOnboardingContainer);
        chatOnboardingText = (TextView) v.findViewById(R.id.chatOnboardingText);
        chatOnboardingText.setTypeface(bodyFace);



        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doSubmitMessage();
            }
        });

        photoButton = (Button) v.findViewById(R.id.photoButton);
        Typeface font = TypefaceCache.get(getActivity(), "fonts/fontawesome-webfont.ttf");
        photoButton.setTypeface(font);
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The camera is told to write into a new file whose path is pushed before the
                    // chooser opens, so onActivityResult can pop it back. A gallery pick instead
                    // returns its own URI in the result.
                    Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    File imageFile = PhotoHelper.createImageFile();

                    photoFiles.push(imageFile.getAbsolutePath());

                    cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));

                    Intent pickIntent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                    Intent chooserIntent = Intent.createChooser(pickIntent, getString(R.string.takeOrSelectChatPhoto));

                    // EXTRA_INITIAL_INTENTS lists the camera option next to the gallery apps in
                    // one chooser.
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
                    getActivity().startActivityForResult(chooserIntent, CHAT_CAMERA_REQUEST);
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
        });

        // Any editor action, whatever its id, submits the draft and reports the action as
        // consumed.
        messageDraft.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                doSubmitMessage();
                return true;
            }
        });
        messageDraft.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Only one of the two buttons shows at a time: send while there is text, photo
                // while the box is empty. Send goes INVISIBLE rather than GONE, so it keeps its
                // place in the layout.
                if (charSequence.length() > 0) {
                    photoButton.setVisibility(View.GONE);
                    sendButton.setVisibility(View.VISIBLE);
                } else {
                    photoButton.setVisibility(View.VISIBLE);
                    sendButton.setVisibility(View.INVISIBLE);
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Opening the chat clears this event's stored unread count. onResume and each pushed
        // message repeat this.
        if (event != null) {
            UnreadChatCountCache mCache = new UnreadChatCountCache(getActivity());
            mCache.clearUnreadChats(event.getId());
        }

        showOrHideOnboarding();

        return v;
    }

    /**
     * Puts a path on top of the stack, so the next camera result pops this one first.
     */
    public void pushPhotoPath(String path) {
        photoFiles.push(path);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Chat and profile requests share the decode, scale and error handling; only the final
        // step differs.
        if(requestCode == CHAT_CAMERA_REQUEST || requestCode == PROFILE_CAMERA_REQUEST) {
            if(resultCode == Activity.RESULT_OK) {
                try {
                    Toast.makeText(EventApplication.getAppContext(), "Sending image...", Toast.LENGTH_LONG).show();
                    // The result counts as camera output when there is no data Intent, or when its
                    // action is ACTION_IMAGE_CAPTURE. Example: the camera returns null data, so
                    // camera is true and the newest path is popped. A gallery pick carries an
                    // Intent with the chosen image in getData.
                    boolean camera = data == null ||
                                     (data.getAction() == null ?
                                     false :
                                     data.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE));

                    Uri selectedImage = null;


                    if(camera) {
                        // Add the photo to the gallery where the Android gallery app can see it
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

                        // The stack survives re-creation through the saved state. An empty one makes
                        // pop throw NoSuchElementException; the outer catch logs it and nothing is
                        // sent.
                        String imagePath = photoFiles.pop();
                        File f = new File(imagePath);
                        selectedImage = Uri.fromFile(f);
                        mediaScanIntent.setData(selectedImage);
                        getActivity().sendBroadcast(mediaScanIntent);
                    } else {
                        selectedImage = data.getData();
                    }

                    // Held final so the nested listener can use it for the chat send once the
                    // upload returns.
                    final String apiKey = AuthCredentialCache.getApiKey();

                    // Scaled to fit within 1000 by 1000 before upload. A null bitmap stops here,
                    // after the "Sending image" toast has already shown.
                    Bitmap bitmap = PhotoHelper.scaleImage(getActivity(), selectedImage, 1000, 1000);

                    if(bitmap == null) {
                        Log.e(TAG, "No photo was returned from scaleImage()");
                        return;
                    }

                    // A chat photo takes two calls: the upload returns a URL, and that URL is then
                    // sent as the text of a chat. The server's reply to that send becomes the
                    // message appended to the list.
                    if(requestCode == CHAT_CAMERA_REQUEST) {
                        WebServiceHelper.sendImage(WebServiceHelper.PhotoUploadType.CHAT_PHOTO, bitmap, new Response.Listener<WebServiceHelper.ImageUploadResult>() {
                            @Override
                            public void onResponse(final WebServiceHelper.ImageUploadResult result) {
                                WebServiceHelper.sendChat(apiKey, event.getId(), result.url, new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject jsonObject) {
                                        try {
                                            ChatMessage message = event.getChatCache().fromJSON(jsonObject);
                                            adapter.add(message);
                                            messageListView.setAdapter(adapter);
                                            messageListView.setSelection(adapter.getCount() - 1);

                                            showOrHideOnboarding();

                                        }catch(Exception e){
                                            e.printStackTrace();
                                        }
                                    }

                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        Toast.makeText(EventApplication.getAppContext(), "Failed to send image", Toast.LENGTH_SHORT).show();
                                    }
                                });

                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Toast.makeText(EventApplication.getAppContext(), "Failed to send image", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }else{
                        // A profile request hands the bitmap to ProfilePhotoHelper and sends no
                        // chat.
                        ProfilePhotoHelper.setProfilePhoto(bitmap);
                    }


                }catch(Exception e){
                    // Any failure in the steps above is printed and dropped, including the
                    // NoSuchElementException from an empty stack.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends the draft optimistically. A message from the active user, marked pending, shows at
     * once. When the send returns, the server's version replaces that same object. On a failed
     * send only a toast shows, and the pending entry stays in the list.
     */
    private void doSubmitMessage() {
        String msg = messageDraft.getText().toString();

        // An empty draft does nothing, so an editor action on a blank box sends nothing.
        if(msg == null || msg.isEmpty()) { return; }

        final ChatMessage message = new ChatMessage(msg, UserCache.getUser(AuthCredentialCache.getActiveUserId()));
        message.setPendingResponse(true);

        adapter.add(message);
        messageListView.setSelection(adapter.getCount()-1);

        showOrHideOnboarding();

        String apikey = AuthCredentialCache.getApiKey();
        WebServiceHelper.sendChat(apikey, event.getId(), msg, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    // The closure keeps the local message, which replaceMessage swaps for the
                    // parsed one. If parsing throws, the exception is swallowed and the pending
                    // entry is left as it was.
                    ChatMessage serverMsg = event.getChatCache().fromJSON(jsonObject);
                    adapter.replaceMessage(message, serverMsg);
                    messageListView.setAdapter(adapter);
                    messageListView.setSelection(adapter.getCount() - 1);
                }catch(Exception e){

                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(EventApplication.getAppContext(), "Failed to send chat", Toast.LENGTH_SHORT).show();
            }
        });

        // The draft is cleared as soon as the send starts, not when it returns. The text watcher
        // then brings the photo button back.
        messageDraft.setText("");
    }

    @Override
    public void onResume() {
        super.onResume();
        if(adapter == null) {
            Log.d(TAG, "adapter is null in onResume()");
        }
        // Refreshes the event's chats each time the fragment comes back on screen.
        event.getChatCache().loadLatest();

        // Restores the listener and service binding removed in onPause.
        EventApplication.setChatListener(this);
        EventApplication.getInstance().bindMessageService();
        if (event != null) {
            UnreadChatCountCache mCache = new UnreadChatCountCache(getActivity());
            mCache.clearUnreadChats(event.getId());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the application-wide listener so pushed messages stop reaching this fragment's
        // views while it is off screen.
        EventApplication.setChatListener(null);
        EventApplication.getInstance().unbindMessageService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // setEvent registered this fragment with the event's chat cache.
        if (event != null) { event.getChatCache().removeListener(this); }
    }

    @Override
    public void onReceivedMessages(Event event, List<ChatMessage> messages) {
        // A batch from the cache is appended at the end and the list scrolls to the newest row.
        adapter.addAll(messages);
        messageListView.setSelection(adapter.getCount()-1);

        showOrHideOnboarding();
    }

    @Override
    public void onChatMessageReceived(ChatMessage chat) {
        // The chat is on screen when a message is pushed, so the unread count is cleared at once
        // rather than left to grow.
        adapter.add(chat);
        messageListView.setSelection(adapter.getCount()-1);

        showOrHideOnboarding();
        if (event != null) {
            UnreadChatCountCache mCache = new UnreadChatCountCache(getActivity());
            mCache.clearUnreadChats(event.getId());
        }
    }

    @Override
    public Event getEvent() {
        return event;
    }

    /**
     * Moves the cache listener from the old event to the new one, so only one cache calls back. If
     * the views already exist, the adapter is refilled from the new cache. The event passed must
     * not be null.
     */
    public void setEvent(Event event) {
        if(this.event != null) { this.event.getChatCache().removeListener(this); }

        this.event = event;
        this.event.getChatCache().addListener(this);
        if(adapter != null) {
            adapter.clear();
            adapter.addAll(this.event.getChatCache().getChats());
        }
    }

    public void populateReply(ChatMessage chat) {
        // Prefills the draft with "@", the sender's full name and a space, with the cursor at the
        // end. A 7-character name gives a 9-character draft with the cursor at 9.
        String replyString = "@" + chat.getSender().getFullName() + " ";
        messageDraft.setText(replyString);
        messageDraft.setSelection(replyString.length());
    }

    public void showOrHideOnboarding() {
        // The prompt shows only when there are no messages and the cache has finished loading.
        // While the first load runs, an empty list shows instead of the prompt.
        if(adapter.isEmpty() && event.getChatCache().isLoaded()) {
            chatOnboardingContainer.setVisibility(View.VISIBLE);
            messageListView.setVisibility(View.GONE);
            // A new random line is chosen each time this branch runs.
            chatOnboardingText.setText(getOnboardingText());
        } else {
            chatOnboardingContainer.setVisibility(View.GONE);
            messageListView.setVisibility(View.VISIBLE);
        }
    }


    protected String getOnboardingText() {
        String[] possible_messages_array = {
            "Where should we meet up? Ask!",
            "Where are we going? Ask!",
            "Let them know what you're up to.",
            "What's the plan, Stan?",
            "When is everyone available? Ask!",
            "Get the conversation started!",
            "Hammer out the details."
        };

        // nextInt(length) returns 0 through length - 1, here 0 to 6, so the index is always valid.
        int rand_index = new Random().nextInt(possible_messages_array.length);
        return possible_messages_array[rand_index];
    }

    @Override
    public void onCastCacheInitialLoadComplete() {
        // isLoaded gates the prompt, so it is rechecked once the cache reports its initial load.
        showOrHideOnboarding();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores what onCreateView needs to rebuild: the event id and description for
        // EventCache.getOrCreate, and the pending camera paths as an ArrayList.
        outState.putString("eventId", event.getId());
        outState.putString("eventDescription", event.getDescription());
        outState.putStringArrayList("photoFiles", new ArrayList<>(photoFiles));
    }
}
