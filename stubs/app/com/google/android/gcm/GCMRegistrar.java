// Stand-in for the old GCM client library's com.google.android.gcm.GCMRegistrar (that library is
// not available here): every device supports push, and register makes up a registration id and
// hands it to the app's GCMIntentService as the push service would.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar {
	/** Where the registration id is kept, shared with GCMBaseIntentService. */
	static final String PREFS_NAME = "gcm_standin";
	static final String KEY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/**
	 * The stand-in device always supports push.
	 */
	public static void checkDevice(Context context) {
	}

	/**
	 * @throws IllegalStateException if the manifest does not declare
	 *         &lt;package&gt;.permission.C2D_MESSAGE
	 */
	public static void checkManifest(Context context) {
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try {
			context.getPackageManager().getPermissionInfo(permission, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
	}

	/**
	 * @return the stored registration id, or "" when there is none
	 */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REG_ID, "");
	}

	/**
	 * Sends a new registration id to the app's GCMIntentService, as a REGISTRATION intent.
	 */
	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, "reg-" + UUID.randomUUID());
		context.startService(intent);
	}

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
