// Stand-in for the old GCM client library's com.google.android.gcm.GCMBaseIntentService (that
// library is not available here): dispatches the push service's intents to the callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Subclasses get the callbacks on the service's worker thread, with the service as context.
 */
public abstract class GCMBaseIntentService extends IntentService {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";

	/**
	 * The sender ids are not used by the stand-in.
	 */
	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if (ACTION_REGISTRATION.equals(action)) {
			String regId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
			String error = intent.getStringExtra("error");
			if (regId != null) {
				GCMRegistrar.prefs(this).edit().putString(GCMRegistrar.KEY_REG_ID, regId).commit();
				onRegistered(this, regId);
			} else if (intent.getStringExtra("unregistered") != null) {
				String oldId = GCMRegistrar.getRegistrationId(this);
				GCMRegistrar.prefs(this).edit().remove(GCMRegistrar.KEY_REG_ID).commit();
				onUnregistered(this, oldId);
			} else if (error != null) {
				// No retry is scheduled, whatever onRecoverableError returns.
				if ("SERVICE_NOT_AVAILABLE".equals(error))
					onRecoverableError(this, error);
				else
					onError(this, error);
			}
		} else if (ACTION_RECEIVE.equals(action)) {
			onMessage(this, intent);
		}
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	/**
	 * @return true to ask for a retry
	 */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}
}
