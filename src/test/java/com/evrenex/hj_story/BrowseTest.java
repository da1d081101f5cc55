/*
 * Robolectric tests that drive the home and archive tabs with taps, swipes, long presses and
 * drags, then check titles, dates, visibility and shown bitmaps. Each test calls start() first.
 * The AppTestBase helpers tap, touch, idleFor and waitFor advance the main looper, so posted work
 * and animations finish before the asserts run. The last test uses holdRequest to keep one served
 * answer back, makes a newer choice, then releases the held answer with answer or countDown. This
 * shows that a late result leaves the later choice on screen. choose and swipe wrap gestures that
 * the tests repeat.
 */
package com.evrenex.hj_story;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.vending.billing.BillingStore;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;

/** Browsing, the image info, a locked pack and the archive's bar order. */
public class BrowseTest extends AppTestBase {
	@Test
	public void tapAndSwipeChooseTheShownImage() {
		start();
		ImageViewWithThumbnails home = tab(HOME);
		ImageView image = (ImageView) home.findViewById(R.id.imageView);
		HorizontialListView list = list(HOME, 0);
		// The bitmap is taken before the tap, so waitFor can detect the new image by reference
		// inequality.
		Bitmap before = HomeTest.bitmap(image);
		tap(list, 2);
		assertEquals("Rainy Day", text(home, R.id.title));
		assertEquals("2013-09-02", text(home, R.id.date));
		// The selector marker moves to the tapped cell, and cell 0, shown at start, loses it.
		assertEquals(VISIBLE, list.getChildAt(2).findViewById(R.id.selector).getVisibility());
		assertEquals(INVISIBLE, list.getChildAt(0).findViewById(R.id.selector).getVisibility());
		waitFor(() -> HomeTest.bitmap(image) != before);
		View touchArea = home.findViewById(R.id.scrollView1);
		// A negative fraction drags left by 30% of the width, which moves from Rainy Day (cell 2)
		// to Morning Walk (cell 3). The positive swipe then goes back one cell.
		swipe(touchArea, -0.3f);
		assertEquals("Morning Walk", text(home, R.id.title));
		swipe(touchArea, 0.3f);
		assertEquals("Rainy Day", text(home, R.id.title));
	}

	@Test
	public void tapOnImageTogglesBarAndDragDownAtTopSlidesItAway() {
		start();
		ImageViewWithThumbnails home = tab(HOME);
		View group = home.findViewById(R.id.thumbnailBarScrollGroup);
		View touchArea = home.findViewById(R.id.scrollView1);
		// Two identical taps: the first slides the bar group away (GONE) and the second brings it
		// back. The 800 ms idle lets each slide finish before the check.
		for (int visibility : new int[] {GONE, VISIBLE}) {
			touch(touchArea, ACTION_DOWN, 160, 100);
			touch(touchArea, ACTION_UP, 160, 100);
			idleFor(800);
			assertEquals(visibility, group.getVisibility());
		}
		View bounce = home.findViewById(R.id.thumbnailBarContentsScrollView);
		// A 60 px drag down, starting near the top of the bar's own scroll view, is expected to
		// slide the whole group away.
		touch(bounce, ACTION_DOWN, 160, 20);
		touch(bounce, ACTION_MOVE, 160, 80);
		touch(bounce, ACTION_UP, 160, 80);
		idleFor(500);
		assertEquals(GONE, group.getVisibility());
	}

	@Test
	public void longPressShowsImageInfoAndTapFadesItOut() {
		start();
		ImageViewWithThumbnails home = tab(HOME);
		View info = home.findViewById(R.id.imageInfo);
		View touchArea = home.findViewById(R.id.scrollView1);
		touch(touchArea, ACTION_DOWN, 160, 100);
		// Holding 350 ms before lifting makes this a long press rather than a tap. The panel then
		// shows the description fields of the image on screen.
		idleFor(350);
		touch(touchArea, ACTION_UP, 160, 100);
		assertEquals(VISIBLE, info.getVisibility());
		assertEquals("Waves and sand", text(info, R.id.imageInfoTitle));
		assertEquals("A sea-green day with a round shell.", text(info, R.id.imageInfoDesc));
		assertEquals("2014-07-20", text(info, R.id.imageInfoDate));
		// A tap on the panel fades it out. After the 500 ms fade it ends INVISIBLE, not GONE.
		info.findViewById(R.id.imageInfoDesc).performClick();
		idleFor(500);
		assertEquals(INVISIBLE, info.getVisibility());
	}

	@Test
	public void archiveOrdersBarsAndLockedCellOpensItsProduct() {
		start();
		ViewGroup bars = bars(ARCHIVE);
		// Archive bars fill asynchronously, so all five must exist before the order is read.
		waitFor(() -> bars.getChildCount() == 5);
		activity.findViewById(R.id.archiveButton).performClick();
		idleFor(500);
		String[] names = new String[5];
		for (int i = 0; i < 5; i++) names[i] = text(bars.getChildAt(i), R.id.name);
		// Packs come first, then Customize, then the year bars newest first.
		assertArrayEquals(new String[] {"Spring Pack", "Autumn Pack", "Customize", "2014", "2013"}, names);
		// Cell 1 of the second bar (Autumn Pack) must switch to the extra tab, select product 1
		// and show the store price.
		tap(list(ARCHIVE, 1), 1);
		ExtraView extra = (ExtraView) activity.findViewById(R.id.extraview);
		assertEquals(VISIBLE, extra.getVisibility());
		assertTrue(((CompoundButton) activity.findViewById(R.id.extraButton)).isChecked());
		assertEquals(1, extra.imagePackViewDelegate.listView.getSelectedItemPosition());
		assertEquals(BillingStore.PRICE, text(extra.productInfo, R.id.priceLabel));
	}

	@Test
	public void loadsThatEndAfterANewerChoiceAreDropped() throws Exception {
		start();
		HorizontialListView list = list(HOME, 0);
		// a cell asked for another image keeps it when the earlier one comes later
		waitFor(() -> HomeTest.thumb(list, 0) != null);
		ImageCell cell = (ImageCell) list.getChildAt(0);
		Bitmap before = HomeTest.thumb(list, 0);
		// The img1.png answer is held while the cell starts loading it, so the newer thumb4.png
		// load finishes first.
		CountDownLatch held = holdRequest("img1.png", () -> cell.loadImage("img1.png"));
		cell.loadImage("thumb4.png");
		waitFor(() -> HomeTest.thumb(list, 0) != before);
		Bitmap shown = HomeTest.thumb(list, 0);
		answer(held, "img1.png");
		assertSame(shown, HomeTest.thumb(list, 0));

		// metas that come after a newer choice are not drawn on it
		EditText input = (EditText) tab(HOME).findViewById(R.id.inputText);
		ImageView image = (ImageView) tab(HOME).findViewById(R.id.imageView);
		// Cell 1 is Write Your Wish, whose text input appears once its image is shown.
		tap(list, 1);
		waitFor(() -> input.getVisibility() == VISIBLE);
		choose(list, 0, image);
		// The meta for id 3 (cell 1) is held, and cell 0 is then chosen again, so that meta
		// arrives after the newer choice.
		held = holdRequest("meta?id=3", () -> tap(list, 1));
		choose(list, 0, image);
		held.countDown();
		boolean[] drained = {false};
		// A later meta read gives the released answer time to be handled. Its callback only sets
		// the flag waitFor polls.
		DataStorage.getInstance().readImageMeta(metas -> drained[0] = true, "4");
		waitFor(() -> drained[0]);
		assertEquals("Summer Sea", text(tab(HOME), R.id.title));
		assertEquals(GONE, input.getVisibility());

		// an image chosen in one bar and coming after a choice in another bar is not shown
		waitFor(() -> bars(ARCHIVE).getChildCount() == 5);
		activity.findViewById(R.id.archiveButton).performClick();
		idleFor(500);
		ImageView archived = (ImageView) tab(ARCHIVE).findViewById(R.id.imageView);
		// Cell 0 of bar 4 (2013) starts a held img2.png load, then cell 0 of bar 3 (2014) is
		// chosen and shown.
		held = holdRequest("img2.png", () -> tap(list(ARCHIVE, 4), 0));
		choose(list(ARCHIVE, 3), 0, archived);
		shown = HomeTest.bitmap(archived);
		answer(held, "img2.png");
		assertSame(shown, HomeTest.bitmap(archived));
		assertEquals("Summer Sea", text(tab(ARCHIVE), R.id.title));

		// the product panel shows the image of the product chosen last
		activity.findViewById(R.id.extraButton).performClick();
		HorizontialListView products = ((ExtraView) activity.findViewById(R.id.extraview)).imagePackViewDelegate.listView;
		waitFor(() -> products.getChildCount() == 2);
		// Product 0's pack1.png is held while product 1 is tapped and drawn.
		held = holdRequest("pack1.png", () -> tap(products, 0));
		tap(products, 1);
		ImageView pack = (ImageView) activity.findViewById(R.id.productImageView);
		waitFor(() -> pack.getDrawable() != null);
		shown = HomeTest.bitmap(pack);
		answer(held, "pack1.png");
		assertSame(shown, HomeTest.bitmap(pack));
	}

	/** Taps cell i and waits until the image view shows a newly loaded image. */
	static void choose(HorizontialListView list, int i, ImageView image) {
		Bitmap before = HomeTest.bitmap(image);
		tap(list, i);
		waitFor(() -> HomeTest.bitmap(image) != before);
	}

	/** A fast horizontal swipe over a fraction of the view's width, then the posted selection. */
	static void swipe(View view, float fraction) {
		// All three events share down time t and are 20 ms apart. x moves dx/2 per step: with
		// width 320 and fraction -0.3, x goes 160, 112, 64.
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, dx = view.getWidth() * fraction, y = view.getHeight() / 2f;
		int[] actions = {ACTION_DOWN, ACTION_MOVE, ACTION_UP};
		for (int i = 0; i < 3; i++) {
			MotionEvent e = MotionEvent.obtain(t, t + 20 * i, actions[i], x + dx * i / 2, y, 0);
			view.dispatchTouchEvent(e);
			e.recycle();
		}
		// The idle runs the selection the gesture posted.
		idle();
	}
}
