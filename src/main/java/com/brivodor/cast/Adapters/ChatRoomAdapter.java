package com.brivodor.cast.Adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivodor.cast.Activities.ViewEventActivity;
import com.brivodor.cast.EventApplication;
import com.brivodor.cast.Fragments.ChatFragment;
import com.brivodor.cast.Helpers.AuthCredentialCache;
import com.brivodor.cast.Helpers.PhotoHelper;
import com.brivodor.cast.Helpers.ProfilePhotoHelper;
import com.brivodor.cast.Helpers.TypefaceCache;
import com.brivodor.cast.Interfaces.TimePinListener;
import com.brivodor.cast.Models.ChatCache;
import com.brivodor.cast.Models.ChatMessage;
import com.brivodor.cast.Models.ParsedDate;
import com.brivodor.cast.Models.ParsedLocation;
import com.brivodor.cast.Models.User;
import com.brivodor.cast.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Adapter for the chat list. Each row's layout depends on whether the message is a system message,
 * what type it is, and whether the active user sent it. Click handlers cast the context to
 * ViewEventActivity and use the chatFragment field, so both must hold before any row is clicked.
 */
public class ChatRoomAdapter extends ArrayAdapter<ChatMessage> {

    private static final String TAG = "ChatRoomAdapter"; // for debugging

    private TimePinListener timePinListener;
    public ChatFragment chatFragment;

    // constructor for ChatRoomAdapter
    public ChatRoomAdapter(Context context, int resource, List<ChatMessage> objects, TimePinListener timePinListener) {
        super(context, resource, objects);
        this.timePinListener = timePinListener;

        // With this on, each add, insert, remove or clear refreshes the list at once.
        setNotifyOnChange(true);
    }

    // builds the view for the chat message at position, choosing the layout by message type and sender
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // initializes the view
        final ChatMessage message = getItem(position);
        boolean showTime = true;
        View view;

        // initializes the User object based on the active user
        User sender = message.getSender();
        final String currentId = AuthCredentialCache.getActiveUserId();
        final String senderId;
        // A message with no sender counts as sent by the active user, so it gets the "you" layout
        // whenever a user id is available.
        if (sender == null) {
            senderId = currentId;
        } else {
            senderId =  sender.getId();
        }

        // inflates your layout
        LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();

        // returns the string value of the message
        String messageContent = message.getMessage().toLowerCase().trim();

        // shows the timestamp only if more than five minutes passed since the previous message
        if (position > 0) {
            // The gap is in milliseconds and must exceed 300,000 (5 * 60 * 1000). For example, 4
            // minutes apart hides the timestamp and 6 minutes shows it. Exactly 5 minutes also
            // hides it. The first message always shows it.
            ChatMessage previousMessage = getItem(position - 1);
            // 5 minutes
            if (message.getSentAt().toMillis(false) - previousMessage.getSentAt().toMillis(false) > 5 * 60 * 1000) {
                showTime = true;
            } else {
                showTime = false;
            }
        }

        // nothing happens here...
        if ((messageContent.startsWith("http:") || messageContent.startsWith("https:")) &&
                (messageContent.endsWith(".png") || messageContent.endsWith(".gif") || messageContent.endsWith(".jpg")) &&
                (messageContent.equals(messageContent.replace(" ", "")))) {
        } else {
        }

        // isChatFromActiveUser is true if the senderId and currentId are identical
        boolean isChatFromActiveUser = false;
        // With a null active user id, every message counts as someone else's, even one with no
        // sender.
        if(currentId != null && currentId.equals(senderId)) {
            isChatFromActiveUser = true;
        }

        if (message.isSystemMessage()) {
            // inflates the layout for system messages
            view = inflater.inflate(R.layout.chat_bubble_system, parent, false);
            setMessageText(view, message);
        } else {
            // retrieves the type of message (ie. chat, chat-image, chat-partyvision)
            String type = message.getType();
            // Switching on a null String throws, so a missing type falls back to plain chat.
            if (type == null) {
                Log.w(TAG, "message with no type");
                type = "chat";
            }

            switch (type) {
                case "chat-partyvision":
                    // A partyvision message from the active user shows as text in the own-message
                    // bubble. Only messages from other senders get the video player.
                    if (isChatFromActiveUser) {
                        view = inflater.inflate(R.layout.chat_bubble_you, parent, false);
                        setMessageText(view, message);
                        break;
                    }

                    Log.d(TAG, "found partyvision");
                    view = inflater.inflate(R.layout.chat_video, parent, false);
                    setChatVideo(view, message);
                    break;
                case "chat-image":
                    if (isChatFromActiveUser) {
                        view = inflater.inflate(R.layout.chat_image_you, parent, false);
                        setChatImage(view, message);
                        break;
                    }

                    view = inflater.inflate(R.layout.chat_image, parent, false);
                    setChatImage(view, message);
                    break;
                case "chat":
                default:
                    if (isChatFromActiveUser) {
                        view = inflater.inflate(R.layout.chat_bubble_you, parent, false);
                        setMessageText(view, message);
                        break;
                    }

                    view = inflater.inflate(R.layout.chat_bubble, parent, false);
                    setMessageText(view, message);
                    break;
            }
        }

        // extra top padding for the first message in the list
        if (position == 0) {
            // Adds 350 pixels above the first row only. Rows are inflated fresh on every call, so
            // this offset never carries over to other positions.
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + 350,
                    view.getPaddingRight(), view.getPaddingBottom());
        }

        View layout = view.findViewById(R.id.timestampContainer);
        TextView timestamp = (TextView) view.findViewById(R.id.timestamp);

        // sets the timestamp for the message
        if (showTime) {
            layout.setVisibility(View.VISIBLE);
            Time time = new Time(message.getSentAt());
            time.switchTimezone(Time.getCurrentTimezone());
            // Converted to the device's current zone and shown in 12-hour form with am/pm, for
            // example "03:07pm".
            timestamp.setText(time.format("%I:%M%P"));
        }

        // retrieves the profile photo of the message sender
        ImageView userImage = (ImageView) view.findViewById(R.id.userImage);
        if (isChatFromActiveUser && userImage != null) {
            // Tapping your own avatar opens a chooser with the gallery picker as the main choice
            // and the camera as an extra option.
            userImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The photo file is created and its path passed to chatFragment before anything
                    // launches. The camera writes into that file through EXTRA_OUTPUT. If the file
                    // can't be created, the IOException is logged and no chooser is shown.
                    try {
                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // Create the File where the photo should go
                        File photoFile = PhotoHelper.createImageFile();
                        // Continue only if the File was successfully created

                        chatFragment.pushPhotoPath(photoFile.getAbsolutePath());

                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(photoFile));

                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                        // The result reaches ViewEventActivity's onActivityResult with request
                        // code PROFILE_CAMERA_REQUEST.
                        Intent chooserIntent = Intent.createChooser(photoPickerIntent,  getContext().getString(R.string.takeOrSelectSelfie));

                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { takePictureIntent });

                        ((ViewEventActivity)getContext()).startActivityForResult(chooserIntent, ChatFragment.PROFILE_CAMERA_REQUEST);

                    } catch (java.io.IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        // Avatars are loaded only for messages that have a sender.
        if(sender != null && userImage != null){
            ProfilePhotoHelper.load(EventApplication.getAppContext(), sender, null, userImage);
        }

        // handles any messages from outside the application (ie. text messages)
        if (message.isSms()) {
            view.findViewById(R.id.smsFlag).setVisibility(View.VISIBLE);
            // The reply button appears only on SMS messages from others. Tapping it hands this
            // message to populateReply.
            if (!isChatFromActiveUser) {
                ImageView smsReply = (ImageView) view.findViewById(R.id.smsReply);
                smsReply.setVisibility(View.VISIBLE);
                smsReply.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ((ViewEventActivity)getContext()).populateReply(message);
                    }
                });
            }
        }
        //TODO: consider putting rest of messageView creation here.  how? do views only get reused if types match?
        return view;
    }

    /**
     * The message text is the image URL. Picasso loads it asynchronously into the row's ImageView.
     */
    private void setChatImage(View view, ChatMessage message) {
        ImageView chatImage = (ImageView) view.findViewById(R.id.chatImage);
        Picasso.with(EventApplication.getAppContext())
                .load(message.getMessage())
                .into(chatImage);
    }

    private void setChatVideo(View view, final ChatMessage message) {
        TextureView chatVideo = (TextureView) view.findViewById(R.id.chatVideo);
        final Uri videoUri = Uri.parse(message.getMessage());

        Point size = new Point();
        ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        // The player is square, 70% of the screen width. On a 1080-pixel-wide display, both sides
        // are 756.
        int dim = (int)(size.x * 0.7f);
        ViewGroup.LayoutParams lp = chatVideo.getLayoutParams();
        lp.width = dim;
        lp.height = dim;
        chatVideo.setLayoutParams(lp);

        //Play video when the player is ready.
        chatVideo.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            // Created only once the surface is available. The destroyed callback stops and
            // releases this same player, and the surface it draws on.
            MediaPlayer player;
            Surface surface;

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                Log.d(TAG, "SurfaceTexture available " + width + "x" + height);
                player = new MediaPlayer();
                surface = new Surface(surfaceTexture);
                player.setSurface(surface);

                try {
                    player.setDataSource(videoUri.toString());
                    Log.d(TAG, "set video URI to " + videoUri);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Returning here leaves the player unprepared, so no playback starts.
                    return; //abort if we couldn't load the video
                }

                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        Log.d(TAG, "Video prepared, starting playback");
                        mediaPlayer.start();
                    }
                });

                player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        Log.e(TAG, "partyvision playback error: what: " + what + ", extra: " + extra);
                        return false; //TODO: any problems with not having player.release()
                    }
                });

                player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                        Log.i(TAG, "partyvision playback info: what: " + what + ", extra: " + extra);
                        return false; //TODO: any problems with not having player.release()
                    }
                });

                // The video plays muted and loops until the surface is destroyed.
                player.setVolume(0.0f, 0.0f);

                player.setLooping(true);
                // Preparation runs asynchronously so the UI thread isn't blocked. Playback starts
                // in onPrepared.
                player.prepareAsync();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
                Log.d(TAG, "SurfaceTexture size changed to " + width + "x" + height);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                Log.d(TAG, "SurfaceTexture destroyed");
                // Only a playing player may be stopped: one still preparing, or left idle by a
                // failed setDataSource, throws on stop().
                if (player.isPlaying()) {
                    player.stop();
                }
                player.release();
                surface.release();
                // True lets the view release the SurfaceTexture.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            }
        });

        //Share chat when it's clicked
        chatVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The share URL is fetched through the event's chat cache. The listener's message
                // parameter shadows the outer one, and it is the one whose share URL goes into the
                // text.
                chatFragment.getEvent().getChatCache().getChatShareUrl(message, new ChatCache.ChatShareUrlListener() {
                    @Override
                    public void onChatShareUrlLoaded(ChatMessage message) {
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(getContext().getString(R.string.shareChatLinkSubject)));
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, String.format(getContext().getString(R.string.shareChatLinkText), message.getShareUrl()));
                        getContext().startActivity(Intent.createChooser(sharingIntent, getContext().getString(R.string.shareChatLinkChooserTitle)));
                    }
                });
            }
        });
    }

    // sets the message text, making parsed dates and locations clickable
    private void setMessageText(View view, final ChatMessage message) {
        // A new holder is created and tagged on every call, matching the fresh inflation in
        // getView.
        ChatHolder holder = new ChatHolder();

        holder.messageText = (TextView) view.findViewById(R.id.chatMessage);
        holder.messageText.setMovementMethod(LinkMovementMethod.getInstance());

        Typeface myTypeface = TypefaceCache.get(getContext(), "fonts/OpenSans-Light.ttf");
        holder.messageText.setTypeface(myTypeface);
        // Messages still awaiting a response are shown in light grey.
        if (message.isPendingResponse()) {
            holder.messageText.setTextColor(getContext().getResources().getColor(R.color.ralli_light_grey));
        }
        view.setTag(holder);

        String str = message.getMessage();
        SpannableString ss = new SpannableString(str);

        // Date spans use the parser's start index, so a phrase that occurs twice is linked where
        // it was matched. start plus the matched length must stay within the message text.
        for (final ParsedDate date : message.getParsedDates()) {
            String matchedText = date.getMatchedText();

            int start = date.getMatchedTextStartIndex();
            int end = start + matchedText.length();

            Log.d(TAG, "found parsed date for string: " + matchedText);
            final String finalMatchedText = matchedText;
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Log.d(TAG, "clicked time " + finalMatchedText);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    String[] dialogItems = new String[]{"Heck yeah, the event is " + finalMatchedText};
                    builder.setItems(dialogItems, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog has a single item, and choosing it pins the parsed date
                            // through the listener given to the constructor.
                            timePinListener.pinDate(date);
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // Links keep the message font without an underline and are drawn in a fixed
                    // color.
                    ds.setUnderlineText(false);
                    ds.setColor(0xFF3366AC);  //TODO: put this color in the strings file and look it up or something
                }

            };
            ss.setSpan(clickableSpan, start, end, 0);
        }

        // Location keys are found with indexOf, so only the first occurrence of each key is
        // linked. Each key must appear in the text, because setSpan rejects a start of -1.
        for (Map.Entry<String, ParsedLocation> location : message.getParsedLocations().entrySet()) {
            String matchedText = location.getKey();
            final ParsedLocation parsedLocation = location.getValue();

            final int start = str.indexOf(matchedText);
            final int end = start + matchedText.length();

            Log.d(TAG, "found parsed date for string: " + matchedText);
            final String finalMatchedText = matchedText;
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Log.d(TAG, "clicked location " + finalMatchedText);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());    //TODO: cache this in ViewEventActivity so we don't need ref here
                    ArrayList<String> dialogItems = new ArrayList<String>();
                    dialogItems.add("Pin '" + finalMatchedText + "'");

                    // A location parsed from JSON also offers pinning by its name and vicinity, as
                    // a second item.
                    if (parsedLocation.isFromJson) {
                        dialogItems.add("Pin\n" + parsedLocation.getName() + "\n" + parsedLocation.getVicinity());
                    }

                    builder.setItems(dialogItems.toArray(new String[dialogItems.size()]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ViewEventActivity activity = (ViewEventActivity)getContext();
                            // which is the item index: 0 pins the raw matched text, and 1 pins the
                            // parsed location, which exists only when isFromJson.
                            if (which == 0) {
                                activity.pinLocation(finalMatchedText);
                            } else if (which == 1) {
                                activity.pinLocation(parsedLocation);
                            }
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    ds.setColor(0xFF3366AC);  //TODO: put this color in the strings file and look it up or something
                }

            };
            ss.setSpan(clickableSpan, start, end, 0);
        }

        holder.messageText.setText(ss);
    }

    // replaces a message with its sent version at the same position
    public void replaceMessage(ChatMessage oldMessage, ChatMessage savedMessage) {
        // oldMessage must be in the adapter, because getPosition returns -1 otherwise and
        // inserting at -1 fails. Removing and then inserting puts the saved message at the old
        // index.
        int position = getPosition(oldMessage);
        remove(oldMessage);
        insert(savedMessage, position);
        notifyDataSetChanged();
    }

    /**
     * Holder pattern for the views in this view group
     */
    static class ChatHolder {
        TextView messageText;
    }

}
