package com.brivodor.cast;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationLibrary;
import com.brivodor.cast.Activities.LoginActivity;
import com.brivodor.cast.Activities.PingActivity;
import com.brivodor.cast.Activities.ViewEventActivity;
import com.brivodor.cast.Activities.ViewEventsActivity;
import com.brivodor.cast.Helpers.AuthCredentialCache;
import com.brivodor.cast.Helpers.DateBeautifier;
import com.brivodor.cast.Helpers.ProfilePhotoHelper;
import com.brivodor.cast.Helpers.UnreadChatCountCache;
import com.brivodor.cast.Helpers.WebServiceHelper;
import com.brivodor.cast.Interfaces.MessageNotificationListener;
import com.brivodor.cast.Models.Event;
import com.brivodor.cast.Models.EventCache;
import com.brivodor.cast.Models.ParsedDate;
import com.brivodor.cast.Models.UserCache;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application subclass that owns the shared Volley queue, binds to MessageBusService as a client,
 * and turns push messages into tray notifications when no screen is showing the affected event.
 */
public class EventApplication extends Application {

	/**
	 * Every tray notification uses this same id. Notifications are told apart by their string tag,
	 * such as "chat:<eventId>" or "ping:<userId>", so the tag alone decides which notification
	 * replaces which.
	 */
	public static final int NOTIFICATION_ID = 17;

	private static String TAG = "EventApplication";

	/**
	 * Set in onCreate and null before the application object has been created.
	 */
	private static EventApplication sInstance;

	private RequestQueue mRequestQueue;
	private static Context context;
	NotificationCompat.Builder builder;
	private NotificationManager mNotificationManager;

	// a reference to the service, initially null
    Messenger messageService = null;

    // Flag indicates if bound to service
    boolean messageServiceBound = false;
	
	// To use the MessageService, create an messenger to receive messages messages from the service.
	// specify the handler that receives the messages and
	// The integer ID of the message identifies the event that has occurred.
    final Messenger messenger = new Messenger(new IncomingMessageHandler());
    
    // Class for interacting with the messageService interface
    private ServiceConnection messengerConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  We are communicating with the
            // service using a Messenger, so here we get a client-side
            // representation of that from the raw IBinder object.
            messageService = new Messenger(service);
            // Registering hands the service this messenger as replyTo. The service adds it to its
            // client list and from then on forwards push data here instead of posting
            // notifications itself.
            try {
                Message msg = Message.obtain(null,
                        MessageBusService.REGISTER_CLIENT);
                msg.replyTo = messenger;
                messageService.send(msg);
            } catch (RemoteException e) {
                // In this case the service has crashed before we could even do anything with it
            }
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
        	messageService = null;
        }
    };

	// if a message comes in for a class which doesn't have a current listener
	// then the notification is posted directly to the app
	static MessageNotificationListener chatListener;
	static MessageNotificationListener eventListChatListener;
	static MessageBusService messageBusService;

	/**
	 * Returns the instance stored in onCreate.
	 */
	public static synchronized EventApplication getInstance() {
		return sInstance;
	}

	public RequestQueue getRequestQueue() {
		// Created lazily on first use. A CookieManager is installed as the process-wide default
		// before the queue is built, so cookies set by responses are stored and sent again on
		// later HttpURLConnection requests.
		if (mRequestQueue == null) {
			CookieManager cookieManager = new CookieManager();
			CookieHandler.setDefault(cookieManager);

			mRequestQueue = Volley.newRequestQueue(getApplicationContext());
		}

		return mRequestQueue;
	}

	public <T> void addToRequestQueue(Request<T> req, String tag) {
		// Requests with a null or empty tag get the class TAG, so cancelPendingRequests(TAG)
		// cancels all of them together.
		req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
		VolleyLog.d("Adding request to queue: %s", req.getUrl());
		getRequestQueue().add(req);
	}

	// add tag to request
	public <T> void addToRequestQueue(Request<T> req) {
		req.setTag(TAG);
		getRequestQueue().add(req);
	}

	/**
	 * Does nothing when the queue was never created, so cancelling never builds a queue.
	 */
	public void cancelPendingRequests(Object tag) {
		if (mRequestQueue != null) {
			mRequestQueue.cancelAll(tag);
		}
	}

	/**
	 * Order matters here. sInstance and context are set before anything that may call
	 * getInstance() or getAppContext(). The server endpoint and the 401 handler are set before
	 * AuthCredentialCache.init and before the service starts, so later requests use the configured
	 * server.
	 */
	public void onCreate() {
		// call when app is created
		super.onCreate();

		// set instance
		sInstance = this;
		
		// initialize location API library
		try {
			// If the location library fails to initialise, the error is logged and startup
			// continues without it.
			LocationLibrary.showDebugOutput(true);
			LocationLibrary.initialiseLibrary(getBaseContext(), "com.brivodor.cast");
		} catch (UnsupportedOperationException ue) {
			Log.e(TAG, "Initializing location library", ue);
		}
		
		// save application context
		context = getApplicationContext();
		
		// listen for 401 errors
		WebServiceHelper.setServerEndpoint(
				getString(R.string.server_scheme),
				getString(R.string.server_host),
				getResources().getInteger(R.integer.server_port));
		// On any 401, the stored API key is dropped and the login screen is opened. NEW_TASK is
		// required because the activity is started from a non-activity context. CLEAR_TASK removes
		// the back stack, so pressing back does not return to screens that relied on the old key.
		WebServiceHelper.setUnauthorizedListener(new WebServiceHelper.UnauthorizedListener() {

			@Override
			public void onUnauthorizedRequest() {
				Log.d(TAG, "onUnauthorizedRequest");
				AuthCredentialCache.removeApiKey();
				Intent intent = new Intent(getBaseContext(), LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}
		});
		
		// read preferences into cache
		AuthCredentialCache.init(context);
		
		// start the MessageBusService
		startService(new Intent(this, MessageBusService.class));
		
		// connect to the MessageBusService so that messages it sends
		// can be handled by the app instead of being shown as notifications
		bindMessageService();

	}
	
	// holds a reference to the GCM handling service for future communication.
	private GcmIntentService gcmService;
	/**
	 * Holds whatever was last passed to setGcmService, and is null until then.
	 */
	public GcmIntentService getGcmService() {
		return gcmService;
	}

	public void setGcmService(GcmIntentService gcmService) {
		this.gcmService = gcmService;
	}

	/**
	 * A non-null listener whose event id matches the message's eventId tells
	 * IncomingMessageHandler that the user is viewing that event.
	 */
	public static void setChatListener(MessageNotificationListener mnl) {
		chatListener = mnl;
	}
	
	public static MessageNotificationListener getChatListener() {
		return chatListener;
	}
	
	/**
	 * Any non-null value here counts as the event list being visible, whatever event the message
	 * is about.
	 */
	public static void setEventListChatListener(MessageNotificationListener mnl) {
		eventListChatListener = mnl;
	}
	
	public static MessageNotificationListener getEventListChatListener() {
		return eventListChatListener;
	}

	public static MessageBusService getMessageBusService() {
		return messageBusService;
	}

	/**
	 * Called from MessageBusService.onCreate.
	 */
	public static void setMessageBusService(MessageBusService messageBusService) {
		EventApplication.messageBusService = messageBusService;
	}

	// post a notification of the given type using the given content
	public static void postNotification(Context context, int messageType, Bundle messageData) {
		// Update event information being held in the cache with information from this message.
		if (messageData.containsKey("eventId")) {
			// Every message that carries an eventId creates or updates the cached event before the
			// notification is built. postEventNotification can then fall back on the cached
			// description for the title.
			EventCache.getOrCreate(
					messageData.getString("eventId"),
					messageData.getString("eventDescription", null));
		}
		
		// Fire notification based on type of message
		switch (messageType) {
		// Muted chats are still cached above but produce no notification. The summary text depends
		// on chatType, and unknown chat types get a generic line.
		case MessageBusService.MESSAGE_TYPE_CHAT:
			if (!messageData.getString("muted").equals("true")) {
				String userName = messageData.getString("userName");
				String message;
				switch (messageData.getString("chatType")) {
				case "chat":
					message = userName + ": " + messageData.getString("message");
					break;
				case "chat-image":
					message = userName + " sent a pic";
					break;
				case "chat-partyvision":
					message = userName + " sent a PARTYVISION!";
					break;
				default:
					message = userName + " sent a message";
					break;
				}
				// "important" arrives here as a string; only the exact value "true" marks the
				// notification as important.
				postEventNotification(
					context,
					"chat",
					messageData.getString("eventDescription", null),
					message,
					messageData.getString("userId"),
					messageData.getString("eventId"),
					messageData.getString("important").equals("true"));
			}
			break;
		// For invites, the title is the inviter's name and the body is the invitation prefix
		// followed by the event description.
		case MessageBusService.MESSAGE_TYPE_INVITE:
			postEventNotification(
				context,
				"invite",
				messageData.getString("inviterName", null),
				context.getString(R.string.invitationLeader) + messageData.getString("eventDescription"),
				messageData.getString("inviterId", null),
				messageData.getString("eventId"),
				false);
			break;
		case MessageBusService.MESSAGE_TYPE_RSVP:
			postEventNotification(
				context,
				"rsvp",
				messageData.getString("eventDescription", null),
				messageData.getString("message"),
				messageData.getString("userId"),
				messageData.getString("eventId"),
				false);
			break;
		case MessageBusService.MESSAGE_TYPE_EVENT_CHANGE:
			postEventNotification(
				context,
				"event-change",
				messageData.getString("eventDescription"),
				"Updated by " + messageData.getString("userName"),
				messageData.getString("userId"),
				messageData.getString("eventId"),
				false);
			break;
		// Pings are keyed by sender rather than by event, so they bypass postEventNotification.
		case MessageBusService.MESSAGE_TYPE_PING:
			postPingNotification(context, messageData);
			break;
		// The text stays "Updated" when pinType is neither location nor time, or when pinData
		// fails to parse. The notification is posted in every case.
		case MessageBusService.MESSAGE_TYPE_PIN_CHANGE:
			String message = "Updated";
			if (messageData.getString("pinType").equals("location")) {
				try {
					// For a location pin, pinData is a JSON object and its "shortName" is what
					// gets shown.
					JSONObject locationJson = new JSONObject(messageData.getString("pinData"));
					message = "is now at " + locationJson.getString("shortName");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else if (messageData.getString("pinType").equals("time")) {
				try {
					// For a time pin, pinData is parsed by ParsedDate and then formatted by
					// DateBeautifier.
					ParsedDate calendarData = ParsedDate.fromJsonString(messageData.getString("pinData"));
					message = "is now at " + DateBeautifier.fromCalendar(calendarData, true);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			postEventNotification(
				context,
				"pinChange",
				messageData.getString("eventDescription"),
				message,
				messageData.getString("userId"),
				messageData.getString("eventId"),
				false);
			break;
		// Re-engagement messages belong to no event. They open the event list and use the fixed
		// tag "reengagement", so each one replaces the previous one.
		case MessageBusService.MESSAGE_TYPE_REENGAGEMENT:
			postGenericNotification(
				context,
				"reengagement",
				messageData.getString("message"),
				"",
				ViewEventsActivity.class);
			break;
		default:
			Log.w(TAG, "Unable to post notification for unknown message type " + messageType);
		}
	}
	
	// Connect to messageService class
    public void bindMessageService() {
    	// if not already bound, and the service is running
        if ((!messageServiceBound || messageService==null) && MessageBusService.isRunning()) {
            // Binds only while MessageBusService.isRunning() reports true; otherwise nothing is
            // bound and this must be called again later. messageServiceBound is set before
            // onServiceConnected runs, so a second call in between binds again because
            // messageService is still null.
            bindService(new Intent(this, MessageBusService.class), messengerConnection, Context.BIND_AUTO_CREATE);
            messageServiceBound = true;
        }
    }

    // disconnect from messageService class
    public void unbindMessageService() {
    	// if bound, and connected to the bus service
    	if (messageServiceBound && messageService != null) {
            // UNREGISTER_CLIENT is sent before unbinding so the service stops forwarding to this
            // messenger. If the send throws, the unbind and state reset below are skipped.
            try {
            	// tell the MessageBusService that this activity is no longer listening
            	// and remove the reference to the messageService.
                Message msg = Message.obtain(null, MessageBusService.UNREGISTER_CLIENT);
                msg.replyTo = messenger;
                messageService.send(msg);
                
                // disconnect
                unbindService(messengerConnection);
                // Mark that we're unbound
                messageServiceBound = false;
                // set the messageService to null
                messageService = null;
             } catch (RemoteException e) {
                 // there is nothing special we need to do if the service has crashed.
             }
        }
        
    }
    
	// handler which receives messages from bound classes
    class IncomingMessageHandler extends Handler {
        /**
         * Receives push data forwarded by MessageBusService. msg.what is one of the MESSAGE_TYPE_*
         * values and the data bundle is the push payload.
         */
        @Override
        public void handleMessage(Message msg) {
        	UnreadChatCountCache unreadChatCache = new UnreadChatCountCache(
					getApplicationContext());
        	// The chat listener counts as foreground only when its event id equals the message's
        	// eventId.
        	MessageNotificationListener notificationListener =
        			EventApplication.getChatListener();
        	MessageNotificationListener eventListNotificationListener =
        			EventApplication.getEventListChatListener();
            Bundle messageData = msg.getData();

    		// retrieve relevant event from cache or add a new object to the cache
    		Event event = null;
    		if (messageData.containsKey("eventId")) {
	    		event = EventCache.getOrCreate(
	    				messageData.getString("eventId"), 
	    				messageData.getString("eventDescription", null));
    		}

    		// update last event activity 
    		Time time = new Time();
    		// This one timestamp becomes the event's last activity in the branches below that set it.
    		time.setToNow();
    		
    		// based on the message type, decide whether to display notification.
    		boolean appInForeground =
					notificationListener != null
					&& notificationListener.getEvent()
						.getId().equals(messageData.getString("eventId"));
    		boolean eventListInForeground =
    				eventListNotificationListener != null;
    		
    		// if user is not looking at the this event and not on the event list page
    		if (!appInForeground && !eventListInForeground) {
    			// then the user doesn't need to see the latest
    			// so simply post a notification
        		postNotification(getApplicationContext(), msg.what, messageData);
        	} else {
        		// Reached only when the matching event screen or the event list is visible.
        		switch(msg.what) {
                // Chats post no tray notification here. The unread count and important flag are
                // bumped only when the event list is showing, and the event's chat cache takes the
                // message in every case, then the showing list is handed it.
                case MessageBusService.MESSAGE_TYPE_CHAT:
                	event.setLastActivity(time);
                	if (eventListInForeground) {
            			unreadChatCache.incrementUnreadChats(event.getId());
                		if ("true".equals(messageData.getString("important"))) {
                			unreadChatCache.setImportantUnreadFlag(event.getId());
                		}
                	}
                	event.getChatCache().processChatPushNotification(messageData);
                	if (eventListInForeground) {
                		eventListNotificationListener.onChatMessageReceived(event.getChatCache().getById(messageData.getString("id")));
                	}
            		break;
        		// An invite seen on the event list only updates last activity; on the event's own
        		// screen, a tray notification is still posted.
        		case MessageBusService.MESSAGE_TYPE_INVITE:
                	event.setLastActivity(time);
                	if (!eventListInForeground) {
                		postNotification(getApplicationContext(), msg.what, messageData);
                	}
                	break;
        		// Pin and event changes re-fetch the event and the latest chat. They post no
        		// notification and do not update last activity.
        		case MessageBusService.MESSAGE_TYPE_PIN_CHANGE:
                case MessageBusService.MESSAGE_TYPE_EVENT_CHANGE:
                	EventCache.refreshEvent(event);
                	event.getChatCache().loadLatest();
                	break;
        		// An RSVP counts as unread only on the event list. On the event's own screen, the
        		// latest chat is reloaded instead.
        		case MessageBusService.MESSAGE_TYPE_RSVP:
                	event.setLastActivity(time);
                	EventCache.refreshEvent(event);
                	if (eventListInForeground) {
            			unreadChatCache.incrementUnreadChats(event.getId());
            		} else if (appInForeground) {
            			// if user is on the chat page, load the latest chat messages!
            			event.getChatCache().loadLatest();
            		}
            		break;
        		// Pings and re-engagement messages always go to the tray, even while the app is
        		// showing.
        		case MessageBusService.MESSAGE_TYPE_PING:
        			// post a notification immediately
        			postNotification(getApplicationContext(), msg.what, messageData);
        			break;
        		case MessageBusService.MESSAGE_TYPE_REENGAGEMENT:
        			postNotification(getApplicationContext(), msg.what, messageData);
        			break;
                default:
                	super.handleMessage(msg);
        		}
        	}
        }
    }

	/**
	 * Fetches the sender's profile photo in the background, then posts the notification when the
	 * fetch completes. key is the tag, and posting with an existing key replaces that
	 * notification. Generic notifications pass a null fromUserId, and the large icon is set only
	 * when a bitmap comes back.
	 */
	public static void postNotificationToTray(Context context, String key, String fromUserId, final NotificationCompat.Builder builder, final boolean urgent) {
		
		new ProfilePhotoHelper.ImageFetchTask(context) {
			
			@Override
			protected void onPostExecute(Bitmap result) {
				// get the notification manager component
				NotificationManager mNotificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
				// Every preference read below defaults to on when it has never been set.
				SharedPreferences mSettings = EventApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
						
				// setup the notification
				NotificationCompat.Builder notifyBuilder = builder
						.setSmallIcon(R.drawable.ic_stat_notify);
				
				if (result != null)
					notifyBuilder = notifyBuilder.setLargeIcon(result);

				// Sound, vibration and lights are applied to the built Notification's fields
				// rather than through the builder.
				Notification notification = notifyBuilder.build();

				
				// Set light, sound, vibration based on user settings
				if (urgent) {
					// Urgent notifications have their own sound and vibrate settings, while the
					// light setting is shared by both kinds.
					if (mSettings.getBoolean("importantNotificationsSoundPreference", true)) {
						notification.defaults |= Notification.DEFAULT_SOUND;
					}
					if (mSettings.getBoolean("importantNotificationsVibratePreference", true)) {
						notification.defaults |= Notification.DEFAULT_VIBRATE;
					}
				} else {
					if (mSettings.getBoolean("notificationsSoundPreference", true)) {
						notification.defaults |= Notification.DEFAULT_SOUND;
					}
					if (mSettings.getBoolean("notificationsVibratePreference", true)) {
						notification.defaults |= Notification.DEFAULT_VIBRATE;
					}
				}
				if (mSettings.getBoolean("notificationsLightPreference", true)) {
					// ledARGB; Set to ARGB value that you would like the LED on the device to blink, if the device supports it.
					// ledOnMS; The number of milliseconds for the LED to be on while it's flashing, if the device supports it.
					// ledOffMS; The number of milliseconds for the LED to be off while it's flashing, if the device supports it.
					notification.ledARGB = 0xffff00ff;
					// The LED blinks 1250 ms on and 100 ms off.
					notification.ledOnMS = 1250;
					notification.ledOffMS = 100;
					// flags should be set to Notification.FLAG_SHOW_LIGHTS.
					notification.flags |= Notification.FLAG_SHOW_LIGHTS;
				}

				// Automatically dismiss when it is selected from the notification menu.
				notification.flags |= Notification.FLAG_AUTO_CANCEL;

				// post the notification
				mNotificationManager.notify(
						key,
						// the type of notification,
						// which allows us to update the event later if need be
						NOTIFICATION_ID, notification);
			}
		}.execute(UserCache.getUser(fromUserId));
	}
	
	// post an event notification with the given title and message, and specified type
	// type is a key that can be used to group notifications. Only one notification is posted
	// per type, and subsequent notifications replace it.
	// For example, use the eventID as the type for all event notifications.
	protected static void postEventNotification(Context context, String type, String title, String message, String fromUserId, String eventId, boolean important) {
		// Event notifications are tagged "<type>:<eventId>". A new chat replaces the
		// older chat notification for that event, while an invite for the same event stays
		// separate. Every type also bumps the event's unread count.
		UnreadChatCountCache unreadChatCache =
				new UnreadChatCountCache(context);
		
		// if important, set the important unread message flag
		if (important) {
			unreadChatCache.setImportantUnreadFlag(eventId);
		}
		
		// what priority level should this notification have?
		// if important, it has priority
		// else unread unimportant things.
		int unreadCount = unreadChatCache.getUnreadChats(eventId);
		// unreadCount is read before this notification increments it. When it is above zero, the
		// badge shows unreadCount + 1, so 2 earlier unread gives 3; with none, no number is shown.
		int priority = NotificationCompat.PRIORITY_DEFAULT;

		// if this event is a not important rsvp
		if (type.equals("rsvp")) {
			// low priority
			priority = NotificationCompat.PRIORITY_LOW;
		} else if (type.equals("event-change")) {
			priority = NotificationCompat.PRIORITY_LOW;
		}
		
		// Pin changes are special, get high priority.
		else if (type.equals("pinChange")) {
			// The type is checked before importance, so an important rsvp or event-change still
			// gets PRIORITY_LOW, while pinChange always gets PRIORITY_HIGH.
			priority = NotificationCompat.PRIORITY_HIGH;
		}
		
		// If important, set high prioriy
		else if (important) {
			priority = NotificationCompat.PRIORITY_HIGH;
		} else {
			// if unimportant, normal priority
			priority = NotificationCompat.PRIORITY_DEFAULT;
		}
		
		// Create a pending intent, its request code taken from the notification's tag so that
		// each notification keeps its own extras.
		// FLAG_UPDATE_CURRENT means:
		// "This activity may already be running, 
		// and we're fine with replacing it with a new one 
		// if it is already running. 
		// We just want to update to the most recent piece of data."
		PendingIntent mContentIntent = PendingIntent.getActivity(
				context, (type + ":" + eventId).hashCode(),
				new Intent(context, ViewEventActivity.class)
					.putExtra("eventid", eventId)
					.putExtra("notificationID", EventApplication.NOTIFICATION_ID),
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		// null or empty string, lets use the cached event description
		if (title == null || (title.isEmpty() && EventCache.getEvent(eventId) != null)) {
			// A null title, or an empty title with a cached event, is replaced by the cached
			// description.
			title = EventCache.getEvent(eventId).getDescription();
		}
		
		// create a builder which can be customized
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
			.setContentTitle(title)
			.setStyle(
				// expandable text box
				new NotificationCompat.BigTextStyle()
					.bigText(message))
			.setContentText(message)
			// priority of notification
			.setPriority(priority);
		
		// set unread flag if applicable
		if (unreadCount > 0)
			builder.setNumber(unreadCount + 1);
		
		// increment unread counter
		unreadChatCache.incrementUnreadChats(eventId);
		
		// put the pending intent for showing the Event page in the notification
		builder.setContentIntent(mContentIntent);
				
		// post the Notification
		postNotificationToTray(context, type + ":" + eventId, fromUserId, builder, important);
	}

	// clear all notifications relating to this event
	public static void clearEventNotifications(Context context, String eventId) {
        // Cancels each per-event tag that postEventNotification can use. Ping and re-engagement
        // notifications are tagged differently and are left in place.
        NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel("chat:" + eventId, NOTIFICATION_ID);
        nMgr.cancel("rsvp:" + eventId, NOTIFICATION_ID);
        nMgr.cancel("invite:" + eventId, NOTIFICATION_ID);
        nMgr.cancel("event-change:" + eventId, NOTIFICATION_ID);
        nMgr.cancel("pinChange:" + eventId, NOTIFICATION_ID);
	}
	
	// post a notification for a ping
	protected static void postPingNotification(Context context, Bundle messageData) {
		// the userId of the entity generating the ping keys the notification and its intents
		String uniqueId = messageData.getString("fromUser");
		int requestCode = ("ping:" + uniqueId).hashCode();
		
		// Create a pending intent which will launch the PingActivity when the
		// user clicks the notification
		PendingIntent openPingIntent = PendingIntent.getActivity(
				context, requestCode,
				new Intent(context, PingActivity.class)
						.putExtra("fromUser", messageData.getString("fromUser"))
						.putExtra("fromUserName", messageData.getString("fromUserName"))
						.putExtra("message", messageData.getString("message"))
						.putExtra("activityVerbPhrase", messageData.getString("activityVerbPhrase"))
						.putExtra("notificationID", EventApplication.NOTIFICATION_ID),
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Create a pending intent for when the user chooses "not now"
		Intent pingNegativeIntent = new Intent(context, PingBroadcastReceiver.class);
		// FLAG_CANCEL_CURRENT replaces this sender's earlier PendingIntent, so the button carries
		// this ping's extras.
		pingNegativeIntent.putExtra("isInterested", false);
		pingNegativeIntent.putExtra("activityVerbPhrase", messageData.getString("activityVerbPhrase"));
		pingNegativeIntent.putExtra("fromUser", messageData.getString("fromUser"));
		PendingIntent pingNegativeReceiver = PendingIntent.getBroadcast(context, 2 * requestCode, pingNegativeIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		// Create a pending intent for when the user says they are interested
		Intent pingAffirmativeIntent = new Intent(context, PingBroadcastReceiver.class);
		pingAffirmativeIntent.putExtra("isInterested", true);
		pingAffirmativeIntent.putExtra("activityVerbPhrase", messageData.getString("activityVerbPhrase"));
		pingAffirmativeIntent.putExtra("fromUser", messageData.getString("fromUser"));
		// This uses a different request code from the "not now" intent because extras alone do not
		// make two PendingIntents distinct.
		PendingIntent pingAffirmativeReceiver = PendingIntent.getBroadcast(context, 2 * requestCode + 1, pingAffirmativeIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		// create a builder which can be customized
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
			.setContentTitle(messageData.getString("fromUserName"))
			.setStyle(
				// expandable text box
				new NotificationCompat.BigTextStyle()
					.bigText(messageData.getString("message")))
			.setContentText(messageData.getString("message"))
			// priority will make it a heads up notification
			.setPriority(NotificationCompat.PRIORITY_HIGH)
			// message category
			.setCategory(NotificationCompat.CATEGORY_MESSAGE)
			// interested button
			.addAction(android.R.drawable.ic_menu_send,
					context.getString(R.string.pingAffirmativeResponse),
					pingAffirmativeReceiver)
			// not interested button
			.addAction(android.R.drawable.ic_menu_close_clear_cancel,
					context.getString(R.string.pingNegativeResponse),
					pingNegativeReceiver);
		// Tapping the notification will open the activity to view the ping
		builder.setContentIntent(openPingIntent);
		
		// Tagged "ping:<fromUser>", so there is one ping notification per sender and a newer one
		// replaces the older. PingBroadcastReceiver cancels by this same tag.
		postNotificationToTray(context, "ping:" + uniqueId, uniqueId, builder, false);
	}
	
	// post a generic notification with the given title and message, and specified targetActivity
	// type is a key that can be used to group notifications. Only one notification is posted
	// per type, and subsequent notifications replace it.
	// For example, use the eventID as the type for all event notifications.
	protected static void postGenericNotification(Context context, String type, String title, String message, Class targetActivity) {
		// Create a pending intent
		// FLAG_UPDATE_CURRENT means:
		// "This activity may already be running, 
		// and we're fine with replacing it with a new one 
		// if it is already running. 
		// We just want to update to the most recent piece of data."
		PendingIntent mContentIntent = PendingIntent.getActivity(
				context, 0, 
				new Intent(context, targetActivity)
				.putExtra("notificationID", EventApplication.NOTIFICATION_ID),
				PendingIntent.FLAG_UPDATE_CURRENT);

		// create a builder which can be customized
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
			.setContentTitle(title)
			.setStyle(
				// expandable text box
				new NotificationCompat.BigTextStyle()
					.bigText(message))
			.setContentText(message);
		
		// put the pending intent for showing the Event page in the notification
		builder.setContentIntent(mContentIntent);
				
		// post the Notification
		postNotificationToTray(context, type, null, builder, false);
	}
	
	/**
	 * Holds the application context saved in onCreate, and is null before that.
	 */
	public static Context getAppContext() {
		return EventApplication.context;
	}
}
