package com.evrenex.hj_story.GCM;

import android.util.Log;

import com.evrenex.hj_story.DataStorage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Tells the push server which registration id a device has. Both calls block, so they are made on
 * the push service's worker thread; a failure is only logged.
 */
public class Device {
	static final String LOG_TAG = "Device";

	public static void register(String deviceID, String registrationId) {
		post("register/", "dev_id=" + encode(deviceID) + "&reg_id=" + encode(registrationId));
	}

	public static void unregister(String deviceID) {
		post("unregister/", "dev_id=" + encode(deviceID));
	}

	/**
	 * ANDROID_ID can be null (e.g. on a test host); it is sent as "".
	 */
	private static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
	}

	private static void post(String path, String body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(GCMServerSettings.API_URL() + path).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			// getInputStream throws for an error status, which is then logged below.
			InputStream in = conn.getInputStream();
			String answer = DataStorage.convertStreamToString(in);
			in.close();
			Log.d(LOG_TAG, path + " " + conn.getResponseCode() + " " + answer);
		} catch (IOException e) {
			Log.e(LOG_TAG, "POST " + path + " failed", e);
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
