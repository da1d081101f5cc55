package com.evrenex.hj_story;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.StoryServer;

/**
 * Starts the app in Robolectric, its host here, against the content-server stand-in; run by name
 * (see README). -Dhj_story.data=DIR serves another data folder, -Dhj_story.seconds=N keeps the
 * app running N seconds longer (the app polls the server every 10 s).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		StoryServer server = StoryServer.start(0, new File(System.getProperty("hj_story.data", "stubs/server/data")));
		System.setProperty("hj_story.server", "http://127.0.0.1:" + server.port());
		// A device has an ANDROID_ID; the push registration sends it.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup contents = (ViewGroup) activity.findViewById(R.id.contentsView);
		ImageViewWithThumbnails home = (ImageViewWithThumbnails) contents.getChildAt(1);
		TextView title = (TextView) home.findViewById(R.id.title);
		// The list arrives first; the images and thumbnails follow.
		run(5000, title);
		run(1500 + 1000L * Integer.getInteger("hj_story.seconds", 0), null);
		ViewGroup bars = (ViewGroup) home.findViewById(R.id.thumbnailBarContents);
		for (int i = 0; i < bars.getChildCount(); i++) {
			ViewGroup bar = (ViewGroup) bars.getChildAt(i);
			TextView name = (TextView) bar.findViewById(R.id.name);
			System.out.println("bar " + name.getText() + ": " + ((ViewGroup) bar.getChildAt(0)).getChildCount() + " cells");
		}
		System.out.println("shown: " + title.getText() + " / " + ((TextView) home.findViewById(R.id.date)).getText());
		View decor = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		File png = new File("target/hj_story_home.png");
		FileOutputStream out = new FileOutputStream(png);
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: " + png.getAbsolutePath());
		activity.timer.cancel();
		server.stop();
	}

	/**
	 * Runs the main looper, and each service the app starts as the device would, until the text
	 * view shows something or the time is up.
	 */
	static void run(long millis, TextView until) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end && (until == null || until.getText().length() == 0)) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (service != null && service.getComponent().getClassName().equals(GCMIntentService.class.getName())) {
				Robolectric.buildService(GCMIntentService.class, service).create().startCommand(0, 1);
			}
			Thread.sleep(20);
		}
	}
}
