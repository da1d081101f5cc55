/*
 * Holds the GCM sender value and builds the device endpoint from the stored server address.
 */
package com.evrenex.hj_story.GCM;

import com.evrenex.hj_story.DataStorage;

public class GCMServerSettings {
	public static String GCM_SENDER = "YOUR_GCM_SENDER_ID";
	public static String API_URL()
	{
		// Read fresh on every call rather than cached.
		return DataStorage.getServerAddress()+"/gcm/v1/device/";
	}
}
