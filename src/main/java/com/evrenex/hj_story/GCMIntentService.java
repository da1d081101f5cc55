/*
 * Handles Google Cloud Messaging callbacks for the app. Registration and unregistration forward
 * the device's Android ID to Device, so the server side can address this device. Each incoming
 * message becomes a status bar notification that opens MainActivity. Errors are only logged, and
 * recoverable ones are left to the base class's retry decision.
 */
package com.evrenex.hj_story;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.evrenex.hj_story.GCM.Device;
import com.evrenex.hj_story.GCM.GCMServerSettings;

public class GCMIntentService extends GCMBaseIntentService {
	static final String LOG_TAG = "GCMIntentService";

	public GCMIntentService() {
		// The sender ID passed to the base class selects which sender's messages this service
		// receives.
		super(GCMServerSettings.GCM_SENDER);
		Log.d("GCMIntentService", "GCMIntentService created");
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.d("GCMIntentService", "Messaging registration error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.d("GCMIntentService", "Received recoverable error: " + errorId);
		return super.onRecoverableError(context, errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String msg = intent.getExtras().getString("msg");
		Log.d("GCMIntentService", "onMessage - " + msg);

		// The hash of the message text is the notification ID, so an identical message replaces
		// its earlier notification while different texts appear as separate entries.
		final int NOTIF_ID = msg.hashCode();

		// Popup the notification at the notification bar
		NotificationManager notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification note = new Notification(R.drawable.ic_launcher, msg,
				System.currentTimeMillis());
		// Tapping the notification launches MainActivity.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, MainActivity.class), 0);
		note.setLatestEventInfo(this, "New Image Updated", msg, pendingIntent);
		notifManager.notify(NOTIF_ID, note);
	}

	@Override
	public void onRegistered(Context context, String registrationId) {
		Log.d("GCMIntentService", "onRegistered()");

		// Get the device id
		String deviceID = Settings.Secure.getString(
				context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		Device.register(deviceID, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.d("GCMIntentService", "onUnregistered()");

		// Get the device id
		String deviceID = Settings.Secure.getString(
				context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		Device.unregister(deviceID);
	}
}
