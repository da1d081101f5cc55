/*
 * Tests for the tab buttons, the back dialog, pinch zoom and teardown. The tab test clicks each
 * toggle and checks that exactly one content view shows, and that clicking the current tab again
 * slides its bar. Pinch and drag gestures are built by send, where each finger sits span/2 either
 * side of x = 160. pinch replays a list of spans to zoom in or out. The teardown test checks that
 * destroy empties the bars, closes storage, disposes billing and cancels the timer.
 */
package com.evrenex.hj_story;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ToggleButton;

import com.android.vending.billing.BillingStore;
import com.evrenex.hj_story.util.IabHelper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.TimerTask;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Zoom, tabs, exit and teardown. */
public class TabsTest extends AppTestBase {
	@Test
	public void onlyTappedTabShowsAndTappingItAgainTogglesItsBar() {
		start();
		waitFor(() -> bars(ARCHIVE).getChildCount() == 5);
		View archiveBar = tab(ARCHIVE).findViewById(R.id.thumbnailBarScrollGroup);
		View homeBar = tab(HOME).findViewById(R.id.thumbnailBarScrollGroup);
		// The archive bar starts hidden and appears once its tab is first shown.
		assertEquals(View.GONE, archiveBar.getVisibility());
		int[] ids = {R.id.favButton, R.id.archiveButton, R.id.extraButton, R.id.homeButton};
		View[] views = {tab(FAV), tab(ARCHIVE), activity.findViewById(R.id.extraview), tab(HOME)};
		// After each click, only the matching view is visible and only its toggle is checked.
		for (int i = 0; i < 4; i++) {
			activity.findViewById(ids[i]).performClick();
			for (int j = 0; j < 4; j++) {
				assertEquals(i == j, views[j].getVisibility() == View.VISIBLE);
				assertEquals(i == j, ((ToggleButton) activity.findViewById(ids[j])).isChecked());
			}
		}
		assertEquals(View.VISIBLE, archiveBar.getVisibility());
		assertEquals(View.VISIBLE, homeBar.getVisibility());
		activity.findViewById(R.id.homeButton).performClick();
		// Clicking the already selected home button slides its bar away, and a second click shows
		// it again.
		idleFor(500);
		assertEquals(View.GONE, homeBar.getVisibility());
		activity.findViewById(R.id.homeButton).performClick();
		assertEquals(View.VISIBLE, homeBar.getVisibility());
		activity.findViewById(R.id.archiveButton).performClick();
		activity.findViewById(R.id.archiveButton).performClick();
		idleFor(500);
		assertEquals(View.GONE, archiveBar.getVisibility());
	}

	@Test
	public void backAsksAndYesFinishes() {
		start();
		// Answering No keeps the activity running; Yes finishes it.
		for (int which : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			assertFalse(activity.isFinishing());
			dialog.getButton(which).performClick();
			idle();
		}
		assertTrue(activity.isFinishing());
	}

	@Test
	public void wideImageIsFittedToWidthAndPinchIsClamped() throws Exception {
		addFreeImage(6, 960, 300);
		start();
		assertEquals("Wide", text(tab(HOME), R.id.title));
		View parent = tab(HOME).findViewById(R.id.imageViewParent);
		int fitted = parent.getLayoutParams().width;
		// A 960x300 image on a 320 px wide view is fitted within 5% of the width.
		assertTrue(fitted + " fits 320", fitted <= 320 && fitted > 320 * 0.95);
		View touchArea = tab(HOME).findViewById(R.id.scrollView1);
		// Spans grow from 400 to 14080, but the scale stops at 4, giving 4 × 960 = 3840.
		pinch(touchArea, 400, 440, 880, 1760, 3520, 7040, 14080);
		assertEquals(4 * 960, parent.getLayoutParams().width);
		// zoomed to scroll both ways, a drag after a tap still scrolls
		View scrolled = tab(HOME).findViewById(R.id.scrollTarget);
		// A tap, then a single-finger drag: span 0 puts x at 160 and span 100 puts it at 110, so
		// the view scrolls 50 px.
		send(touchArea, MotionEvent.ACTION_DOWN, 1, 0);
		send(touchArea, MotionEvent.ACTION_UP, 1, 0);
		send(touchArea, MotionEvent.ACTION_DOWN, 1, 0);
		send(touchArea, MotionEvent.ACTION_MOVE, 1, 100);
		send(touchArea, MotionEvent.ACTION_UP, 1, 100);
		assertEquals(50, scrolled.getScrollX());
		// Shrinking stops at a quarter: 960/4 = 240 by 300/4 = 75.
		pinch(touchArea, 14080, 14000, 7000, 3500, 1750, 875, 437);
		assertEquals(960 / 4, parent.getLayoutParams().width);
		assertEquals(300 / 4, parent.getLayoutParams().height);
	}

	@Test
	public void destroyDropsViewsClosesCachesAndDisposesBilling() throws Exception {
		start();
		waitFor(() -> bars(ARCHIVE).getChildCount() == 5);
		DataStorage storage = DataStorage.getInstance();
		byte[][] read = new byte[1][];
		// While open, the user data store returns the stored tutorial flag.
		storage.getUserData(v -> read[0] = v, "tutorial_shown", true);
		assertNotNull(read[0]);
		IabHelper helper = activity.mHelper;
		boolean[] answered = {false};
		// A pending purchase flow whose callback must never run after destroy.
		helper.launchPurchaseFlow(activity, "sku", 10001, (result, purchase) -> answered[0] = true, "");
		controller.pause().stop().destroy();
		assertEquals(0, bars(HOME).getChildCount() + bars(FAV).getChildCount() + bars(ARCHIVE).getChildCount());
		storage.getUserData(v -> read[0] = v, "tutorial_shown", true);
		// After destroy the store is closed and reads give null.
		assertNull(read[0]);
		// The disposed helper refuses the later purchase result.
		assertFalse(helper.handleActivityResult(10001, Activity.RESULT_OK, BillingStore.purchaseResult("sku")));
		assertFalse(answered[0]);
		// The 10 s poll is stopped too.
		assertThrows(IllegalStateException.class, () -> activity.timer.schedule(new TimerTask() {
			public void run() {}
		}, 60000));
	}

	private void addFreeImage(int pk, int width, int height) throws Exception {
		// A black PNG of the given size is served as both image and thumbnail.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", new File(data, "files/wide.png"));
		Files.writeString(new File(data, "free/" + pk + ".json").toPath(), "{\"pk\":" + pk + ",\"fields\":{\"title\":\"Wide\","
				+ "\"servedate\":\"2014-08-01 00:00:00\",\"descTitle\":\"d\",\"descContents\":\"c\",\"path\":\"wide.png\","
				+ "\"thumbnailPath\":\"wide.png\",\"type\":\"n\"}}");
	}

	private static void pinch(View view, float... spans) {
		// Pointer index 1 is shifted into the action bits so the second finger goes down and up.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		float last = spans[spans.length - 1];
		send(view, MotionEvent.ACTION_DOWN, 1, spans[0]);
		send(view, MotionEvent.ACTION_POINTER_DOWN | second, 2, spans[0]);
		// The moves replay every span, including the first.
		for (float span : spans) send(view, MotionEvent.ACTION_MOVE, 2, span);
		send(view, MotionEvent.ACTION_POINTER_UP | second, 2, last);
		send(view, MotionEvent.ACTION_UP, 1, last);
	}

	// two fingers span apart around x = 160
	private static void send(View view, int action, int count, float span) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			// Finger 0 sits at 160 - span/2 and finger 1 at 160 + span/2. Span 400 gives x = -40
			// and 360.
			coords[i].x = 160 + (i == 0 ? -span : span) / 2;
			coords[i].y = 100;
		}
		long now = SystemClock.uptimeMillis();
		// Pressure and size are 1, and the source is the touchscreen.
		MotionEvent event = MotionEvent.obtain(now, now, action, count, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}
