/*
 * Tests for push handling through GCMIntentService. deliver builds and starts the service with a
 * given intent, and nextService pops the next service the app started. Registration is checked on
 * the server's record under test-device, and messages through the shadow notification manager.
 */
package com.evrenex.hj_story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push registration reaches the server stand-in; a message posts a notification. */
public class PushTest extends AppTestBase {
	static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	/** Hands the intent to GCMIntentService as the device would; it runs on the service's thread. */
	private static void deliver(Intent intent) {
		// startCommand passes flags 0 and start id 1, as a first start would.
		Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
	}

	private static Intent nextService() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	@Test
	public void startRegistersOnceAndUnregistrationReachesServer() throws Exception {
		start();
		Intent registration = nextService();
		assertEquals(REGISTRATION, registration.getAction());
		// The app must address the service explicitly by class.
		assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
		String regId = registration.getStringExtra("registration_id");
		deliver(registration);
		// The server stores the id under the device id test-device.
		waitFor(() -> regId.equals(server.registrations().get("test-device")));

		restart();
		// A second start must not register again.
		assertNull(nextService());

		// An unregistered extra must make the server drop the device.
		deliver(new Intent(REGISTRATION).putExtra("unregistered", "test"));
		waitFor(() -> !server.registrations().containsKey("test-device"));
	}

	@Test
	public void messagePostsNotificationOpeningMainActivity() {
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", "Two new images"));
		ShadowNotificationManager manager = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE));
		waitFor(() -> manager.size() == 1);
		// The notification id is the message text's hashCode.
		Notification note = manager.getNotification("Two new images".hashCode());
		assertEquals("New Image Updated", shadowOf(note).getContentTitle());
		assertEquals("Two new images", shadowOf(note).getContentText());
		// The content intent's saved intent must target MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
