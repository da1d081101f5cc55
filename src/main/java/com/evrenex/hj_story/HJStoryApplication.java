package com.evrenex.hj_story;

import android.app.Application;
import android.content.Context;

/**
 * Application class named in the manifest. Keeps the application context for code without an
 * Activity at hand, such as DataStorage.
 */
public class HJStoryApplication extends Application {
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	/**
	 * Null until the application's onCreate has run.
	 */
	public static Context getAppContext() {
		return context;
	}
}
