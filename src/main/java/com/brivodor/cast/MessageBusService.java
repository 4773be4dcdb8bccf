package com.brivodor.cast;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.ArrayList;

/**
 * Long-running service that receives push data. It forwards the data to registered clients, or
 * posts the notification itself when no client is registered.
 */
public class MessageBusService extends Service {
	/**
	 * Static so callers can check isRunning() without binding. It is set true in onCreate and
	 * false in onDestroy.
	 */
	private static boolean isRunning = false;

	// Client registration messages
	public static final int REGISTER_CLIENT = -1;
	/**
	 * Registration commands travel in msg.what, with the client's messenger in replyTo.
	 */
	public static final int UNREGISTER_CLIENT = -2;

	// Message Types
	public static final int MESSAGE_TYPE_CHAT = 0;
	public static final int MESSAGE_TYPE_INVITE = 1;
	public static final int MESSAGE_TYPE_RSVP = 2;
	public static final int MESSAGE_TYPE_EVENT_CHANGE = 3;
	public static final int MESSAGE_TYPE_PING = 4;
    public static final int MESSAGE_TYPE_PIN_CHANGE = 5;
    public static final int MESSAGE_TYPE_REENGAGEMENT = 6;
	public static final int MESSAGE_TYPE_UNKNOWN = -1;
	
	// list of all the clients currently subscribed
	// to receive messages from MessageBusService
	static ArrayList<Messenger> messageClients = new ArrayList<Messenger>();

	/**
	 * Maps the push "type" string to a MESSAGE_TYPE. Any type starting with "chat" counts as a
	 * chat, and unmatched strings give MESSAGE_TYPE_UNKNOWN.
	 */
	public int identifyMessageType(Bundle messageData) {
		String type = messageData.getString("type");
		if (type.startsWith("chat")) {
			return MESSAGE_TYPE_CHAT;
		} else if (type.equals("invite")) {
			return MESSAGE_TYPE_INVITE;
		} else if (type.equals("rsvp")) {
			return MESSAGE_TYPE_RSVP;
		} else if (type.equals("event-change")) {
			return MESSAGE_TYPE_EVENT_CHANGE;
		} else if (type.equals("ping")) {
			return MESSAGE_TYPE_PING;
		} else if (type.equals("pinChange")) {
		    return MESSAGE_TYPE_PIN_CHANGE;
        } else if (type.equals("reengagement")) {
            return MESSAGE_TYPE_REENGAGEMENT;
        }
		return MESSAGE_TYPE_UNKNOWN;
	}

	// add a client
	public static void addMessageClient(Messenger clientMessenger) {
		messageClients.add( clientMessenger );
	}

	// remove a client
	public static void removeMessageClient(Messenger clientMessenger) {
		messageClients.remove( clientMessenger );
	}

	public static boolean isRunning() {
		return isRunning;
	}
	
	public static boolean hasClients() {
		return messageClients.size() > 0;
	}
	
	// send message to connected clients if any, or post a pretty notification
	public void sendMessageToClientsOrPostNotification(Bundle messageData) {
		// With clients, every client gets its own Message carrying the same bundle, and a client
		// whose send fails is dropped. Without clients, the service posts the notification itself.
		int messageType = identifyMessageType(messageData);
		// if we have clients, send to each of them.
		if ( hasClients() ){
			// send a message of corresponding type; iterate over a copy
			// since dead clients are removed from the list
			for (Messenger client : new ArrayList<Messenger>(messageClients)) {
		          try {
		        	  // A fresh Message is obtained for each client because a Message must not be
		        	  // sent twice.
		        	  Message msg = Message.obtain(null,
		        		  messageType);
		        	  msg.setData(messageData);
		              client.send(msg);
		          } catch (RemoteException e) {
		        	  Log.e("Message Bus", "Error sending to client: " + e.getMessage());
		              // The client is dead.  Remove it
		        	  removeMessageClient(client);
		          }
		        }
		} else {
			// instead post a pretty notification.
        	EventApplication.postNotification(getApplicationContext(), messageType, messageData);
		}
	}
	
	public static final int NOTIFICATION_ID = 17;
	NotificationCompat.Builder builder;
    private NotificationManager mNotificationManager;
    
	// handler which receives messages from bound classes
    class IncomingMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // replyTo is the client's messenger, and unregistering removes it by equals.
                case REGISTER_CLIENT:
                	MessageBusService.addMessageClient(msg.replyTo);
                    break;
                case UNREGISTER_CLIENT:
                	MessageBusService.removeMessageClient(msg.replyTo);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

	// To use the MessageService, create an messenger to receive messages messages from the service.
	// specify the handler that receives the messages and
	// The integer ID of the message identifies the event that has occurred.
    final Messenger messenger = new Messenger(new IncomingMessageHandler()); 
	
	@Override
	public void onCreate() {
		super.onCreate();

		// set isruning to true
		isRunning = true;
		
		// store reference to this instance in the application class
		EventApplication.setMessageBusService(this);
	}
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		Log.i( "MessageBusService", "Message Bus Service Started" );
		
		// START_STICKY asks the system to restart the service after it has been killed.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		Log.i( "MessageBusService", "Message Bus Service Destroyed" );
		isRunning = false;
		super.onDestroy();
	}

	/**
	 * Bound clients get this messenger and talk to it with REGISTER_CLIENT and UNREGISTER_CLIENT.
	 */
	@Override
	public IBinder onBind(Intent intent) {
        // bind the messenger 
        return messenger.getBinder();
	}

}
