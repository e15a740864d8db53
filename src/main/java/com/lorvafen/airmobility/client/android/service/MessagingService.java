/*
 * Receives push messages and the push token along two paths: FCM callbacks while the service runs,
 * and the launch extras of a tapped notification, which the starting activity passes to the static
 * onMessageReceived(Bundle). Both message paths end in storeMessage, which saves a
 * NotificationItemIndex in NotificationItemStore and then broadcasts. Tokens come from getToken
 * asynchronously or from onNewToken, and both go through storeToken into the config values. The
 * statics use the application context from CustomApplication, so they work without a service
 * instance.
 */
package com.lorvafen.airmobility.client.android.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.activity.NotificationsActivity;
import com.lorvafen.airmobility.client.android.storage.NotificationItemStore;
import com.lorvafen.airmobility.client.storage.NotificationItemIndex;
import com.lorvafen.airmobility.client.utils.LongUtils;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.util.Date;
import java.util.Map;

//-----------------------------------------------------------------------------
/**
 * Push messages. The token is kept in the config value pushNotificationToken, which goes out with
 * every server call. Each message is stored as a new notification and announced with the
 * PUSH_NOTIFICATION broadcast. A message carries its data keys title, body, action, actionId and
 * pushId; a notification payload's title and body take the place of the data ones.
 */
public class MessagingService extends FirebaseMessagingService {

	//-------------------------------------------------------------------------
	public static void startService(Context context) {
		context.startService(new Intent(context, MessagingService.class));
	}

	//-------------------------------------------------------------------------
	public static void getToken() {
		try {
			// The token arrives later on the listener. A failed task stores nothing, so the token
			// already in the config stays.
			FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
				@Override
				public void onComplete(Task<String> task) {
					if (task.isSuccessful())
						storeToken(task.getResult());
				}
			});
		}
		catch (IllegalStateException e) {
			// Firebase is not set up (no google_app_id): no token, no push messages.
		}
	}

	//-------------------------------------------------------------------------
	/**
	 * A tapped push message starts the app with its data keys and FCM's own google.* keys as
	 * extras. Such a message is stored and the notifications are shown; the caller then finishes.
	 */
	public static boolean onMessageReceived(Bundle extras) {
		// The google.message_id key is what marks the extras as a push message. A launch without
		// it, or with no extras at all, is an ordinary start and returns false so the caller goes
		// on.
		if (extras == null || !extras.containsKey("google.message_id"))
			return false;

		// Missing keys come through as null. storeMessage turns a null action into "" and a
		// missing pushId into 0.
		storeMessage(extras.getString("title"), extras.getString("body"),
				extras.getString("action"), extras.getString("actionId"), extras.getString("pushId"));

		Context context = CustomApplication.getAppContext();
		// FLAG_ACTIVITY_NEW_TASK is required because the application context is not an activity.
		context.startActivity(new Intent(context, NotificationsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		return true;
	}

	//-------------------------------------------------------------------------
	protected static void storeToken(String sToken) {
		// A null or empty token is dropped, so this never clears the stored token.
		if (!StringUtils.isEmpty(sToken))
			CustomApplication.getAmApplication().getConfigValues().updateValue("pushNotificationToken", sToken);
	}

	//-------------------------------------------------------------------------
	protected static void storeMessage(String sTitle, String sBody, String sAction, String sActionId, String sPushId) {
		Context context = CustomApplication.getAppContext();

		// Example: pushId "1234" becomes 1234, while a missing or non-numeric pushId such as "abc"
		// becomes 0. The item carries the time of receipt, not a time from the message.
		NotificationItemIndex item = new NotificationItemIndex(sTitle, sBody, (sAction == null ? "" : sAction),
				sActionId, new Date(), true, LongUtils.tryParseLong(sPushId, 0));
		// The item is saved before the broadcast goes out, so a listener reading the store finds
		// it.
		new NotificationItemStore(context).set(item);

		// HomeActivity's bell listens for this.
		context.sendBroadcast(new Intent(CustomApplication.ACTION_PUSH_NOTIFICATION));
	}

	//-------------------------------------------------------------------------
	@Override
	public void onNewToken(String sToken) {
		// FCM calls this when it issues a new token, and it is stored the same way as one fetched
		// by getToken.
		storeToken(sToken);
	}

	//-------------------------------------------------------------------------
	@Override
	public void onMessageReceived(RemoteMessage message) {
		Map<String, String> data = message.getData();
		String sTitle = data.get("title");
		String sBody = data.get("body");

		// When a notification payload is present, its title and body both replace the data values,
		// even when one of them is null.
		if (message.getNotification() != null) {
			sTitle = message.getNotification().getTitle();
			sBody = message.getNotification().getBody();
		}

		storeMessage(sTitle, sBody, data.get("action"), data.get("actionId"), data.get("pushId"));
	}
}
