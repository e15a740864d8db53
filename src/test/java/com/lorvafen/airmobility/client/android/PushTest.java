/*
 * Follows Firebase messaging through the app. MessagingService gets a token before the client id
 * is set; after the id is saved, starting StartupActivity sends the token, and the server then
 * holds it for that id. A data message that arrives while HomeActivity is up is stored in
 * NotificationItemStore and enables the mail icon. Launching StartupActivity with a tapped
 * message's extras stores that message too and opens NotificationsActivity, which raises the new
 * count to two.
 */
package com.lorvafen.airmobility.client.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;
import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.activity.HomeActivity;
import com.lorvafen.airmobility.client.android.activity.NotificationsActivity;
import com.lorvafen.airmobility.client.android.activity.StartupActivity;
import com.lorvafen.airmobility.client.android.service.MessagingService;
import com.lorvafen.airmobility.client.android.storage.NotificationItemStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Push: the token goes to the server; a delivered message is stored and lights the bell; a tapped one is handled at start. */
public class PushTest extends AppTestCase
{
	@Test
	public void tokenIsSentAndMessagesAreStoredAndShown() throws Exception
	{
		MessagingService fcm = Robolectric.setupService(MessagingService.class);
		fcm.onNewToken("fcm-token-1");
		app().setClientIdentifier("5550100001");
		app().saveClientIdentifier();
		// These two settings skip the full intro and the tabbed home; the intent startup goes on
		// to is used below to build HomeActivity.
		app().getConfigValues().updateValue("showWholeIntro", Boolean.FALSE);
		app().getConfigValues().updateValue("useTabbedHomeActivity", "false");
		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
		final Intent[] next = new Intent[1];
		// The one-element array lets the lambda keep the intent it saw; waitFor polls until
		// startup has started another activity.
		waitFor(() -> (next[0] = shadowOf(startup).getNextStartedActivity()) != null);
		assertEquals("fcm-token-1", m_server.getPushToken("5550100001"));

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next[0]).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View bell = home.findViewById(R.id.action_mail);
		// With nothing stored yet, the mail icon starts out disabled.
		assertFalse(bell.isEnabled());
		fcm.onMessageReceived(new RemoteMessage.Builder("fieldforms@fcm.googleapis.com").setMessageId("m1")
				.addData("title", "Route change").addData("body", "Store 102 moves to Thursday").addData("pushId", "7").build());
		// Idling runs the UI update the service posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(bell.isEnabled());
		NotificationItemStore store = new NotificationItemStore(home);
		assertEquals(1, store.getNewCount());
		// getCollection(false) returns the stored item with its title taken from the message data.
		assertEquals("Route change", store.getCollection(false).get(0).m_Title);

		// A message tapped in the tray starts the app with its data; it is stored and the notifications shown.
		Intent tapped = new Intent(Intent.ACTION_MAIN).putExtra("google.message_id", "m2").putExtra("title", "Price check").putExtra("body", "Aisle 4");
		StartupActivity start = Robolectric.buildActivity(StartupActivity.class, tapped).setup().get();
		assertTrue(start.isFinishing());
		// NotificationsActivity is started through the application, so it is read from the
		// application's shadow, not from the startup activity's.
		assertEquals(NotificationsActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		assertEquals(2, store.getNewCount());
	}
}
