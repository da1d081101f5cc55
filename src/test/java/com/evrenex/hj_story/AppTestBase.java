package com.evrenex.hj_story;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.BillingStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StoryServer;

/**
 * Starts the content-server stand-in on a copy of its sample data and the app against it, as a
 * fresh process would (no DataStorage singleton, nothing owned in the store).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static final int HOME = 1, FAV = 2, ARCHIVE = 3;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected File data;
	protected StoryServer server;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@Before
	public void startServer() throws Exception {
		data = tmp.newFolder("data");
		File sample = new File("stubs/server/data");
		for (File dir : sample.listFiles()) {
			copy(dir, new File(data, dir.getName()));
		}
		server = StoryServer.start(0, data);
		System.setProperty("hj_story.server", "http://127.0.0.1:" + server.port());
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
		resetDataStorage();
		BillingStore.reset();
	}

	@After
	public void stopServer() {
		if (activity != null) activity.timer.cancel();
		server.stop();
	}

	static void copy(File from, File to) throws Exception {
		if (from.isDirectory()) {
			to.mkdirs();
			for (File f : from.listFiles()) copy(f, new File(to, f.getName()));
		} else {
			Files.copy(from.toPath(), to.toPath());
		}
	}

	/** Drops the DataStorage singleton, as a process restart does. */
	static void resetDataStorage() throws Exception {
		Field f = DataStorage.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Starts MainActivity and waits until the home tab shows its first image. */
	protected MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		waitFor(() -> ((ImageView) tab(HOME).findViewById(R.id.imageView)).getDrawable() != null);
		return activity;
	}

	/**
	 * Destroys the activity once its archive has arrived whole (the sample's two packs, Customize and
	 * two years; a read still running would land on the destroyed views) and starts the app again
	 * as a new process.
	 */
	protected MainActivity restart() throws Exception {
		waitFor(() -> bars(ARCHIVE).getChildCount() == 5);
		controller.pause().stop().destroy();
		resetDataStorage();
		return start();
	}

	/** The image views in contentsView: HOME, FAV or ARCHIVE (the extra view is child 0). */
	protected ImageViewWithThumbnails tab(int index) {
		return (ImageViewWithThumbnails) ((ViewGroup) activity.findViewById(R.id.contentsView)).getChildAt(index);
	}

	/** The thumbnail bars of an image tab. */
	protected ViewGroup bars(int index) {
		return (ViewGroup) tab(index).findViewById(R.id.thumbnailBarContents);
	}

	/** The thumbnail list of an image tab's bar. */
	protected HorizontialListView list(int index, int bar) {
		return (HorizontialListView) ((ViewGroup) bars(index).getChildAt(bar)).getChildAt(0);
	}

	/** Taps cell i of a list; the wait keeps a quick second tap nearby from being a double tap. */
	protected static void tap(HorizontialListView list, int i) {
		View cell = list.getChildAt(i);
		float x = (cell.getLeft() + cell.getRight()) / 2f - list.getScrollX();
		touch(list, MotionEvent.ACTION_DOWN, x, 10);
		touch(list, MotionEvent.ACTION_UP, x, 10);
		idleFor(400);
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until the condition holds, while worker threads deliver. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Points the app at a socket of the test's while the trigger runs, until a request whose path
	 * ends with the name has arrived, then back at the server stand-in. Every request that reaches
	 * the socket is answered from the stand-in; the named one only once the latch is counted down.
	 */
	protected CountDownLatch holdRequest(String name, Runnable trigger) throws Exception {
		String standIn = System.getProperty("hj_story.server");
		ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		CountDownLatch arrived = new CountDownLatch(1), release = new CountDownLatch(1);
		daemon(() -> {
			while (true) {
				Socket c = socket.accept();
				daemon(() -> {
					try (c) {
						BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
						String path = in.readLine().split(" ")[1];
						while (!in.readLine().isEmpty()) {
						}
						if (path.endsWith(name)) {
							arrived.countDown();
							release.await();
						}
						byte[] body = new URL(standIn + path).openStream().readAllBytes();
						OutputStream out = c.getOutputStream();
						out.write("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\n\r\n".getBytes());
						out.write(body);
					}
					return null;
				});
			}
		});
		System.setProperty("hj_story.server", "http://127.0.0.1:" + socket.getLocalPort());
		trigger.run();
		waitFor(() -> arrived.getCount() == 0);
		System.setProperty("hj_story.server", standIn);
		return release;
	}

	private static void daemon(Callable<?> body) {
		Thread thread = new Thread(() -> {
			try {
				body.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	/** Answers a held image request and waits until the app has handed the image on. */
	protected static void answer(CountDownLatch held, String image) {
		held.countDown();
		// the download writes the image cache after it has posted the bitmap to the main looper
		waitFor(() -> {
			try {
				Field f = DataStorage.class.getDeclaredField("imageCache");
				f.setAccessible(true);
				return ((DataCache) f.get(DataStorage.getInstance())).getValueForKey(image) != null;
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		});
		idle();
	}

	/** Sends a touch event at (x, y) in the view's own coordinates. */
	protected static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}
