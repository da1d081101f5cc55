/*
 * Tests for the home tab's image list and the image cache. Served images must appear newest first,
 * and a restart may only prepend new images. A truncated JSON answer must leave the built bars
 * untouched. The SQLite cache must keep serving deleted files until cleared. Broken answers must
 * still reach their handlers. writeImage adds served JSON, and thumb and bitmap read the shown
 * Bitmap for reference comparisons. drainListQueue queues one more list read and waits for it, so
 * earlier reads have answered.
 */
package com.evrenex.hj_story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The home tab shows the served images, future ones left out. A restart appends only new
 * images (a broken list answer changes nothing), and the SQLite image cache.
 */
public class HomeTest extends AppTestBase {
	@Test
	public void startShowsServedImagesNewestFirst() throws Exception {
		// the highest pk has the oldest servedate: the server lists by servedate
		writeImage(6, "Old Mill", "2012-11-30 10:00:00");
		start();
		ImageViewWithThumbnails home = tab(HOME);
		ViewGroup bars = bars(HOME);
		// All free images go in a single bar named RECENT.
		assertEquals(1, bars.getChildCount());
		assertEquals("RECENT", text(bars, R.id.name));
		HorizontialListView recent = list(HOME, 0);
		String[] titles = {"Summer Sea", "Write Your Wish", "Rainy Day", "Morning Walk", "Old Mill"};
		// Old Mill is added last, giving five cells.
		assertEquals(titles.length, recent.getCount());
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], text(recent.getChildAt(i), R.id.title));
		assertEquals("Summer Sea", text(home, R.id.title));
		assertEquals("2014-07-20", text(home, R.id.date));
	}

	@Test
	public void restartAppendsOnlyNewImagesAndSurvivesABrokenList() throws Exception {
		start();
		ImageViewWithThumbnails home = tab(HOME);
		ViewGroup bars = bars(HOME);
		View bar = bars.getChildAt(0);
		// Each lifecycle cycle makes the app read the image list again.
		controller.pause().stop().restart().resume();
		drainListQueue();
		// The same bar object proves nothing was rebuilt.
		assertSame("nothing new: bars not rebuilt", bar, bars.getChildAt(0));
		File added = new File(data, "free/6.json");
		// The truncated JSON makes the whole list answer unparsable.
		Files.writeString(added.toPath(), "{\"pk\": 6, \"fields\": {");
		controller.pause().stop().restart().resume();
		drainListQueue();
		assertSame("broken list: bars kept", bar, bars.getChildAt(0));
		writeImage(6, "Fresh News", "2020-05-01 10:00:00");
		controller.pause().stop().restart().resume();
		// The new image is prepended ahead of Summer Sea, yet the shown image stays the same.
		waitFor(() -> list(HOME, 0).getCount() == 5);
		assertEquals("Fresh News", text(list(HOME, 0).getChildAt(0), R.id.title));
		assertEquals("Summer Sea", text(list(HOME, 0).getChildAt(1), R.id.title));
		assertEquals("Summer Sea", text(home, R.id.title));
	}

	@Test
	public void imageCacheServesDeletedFilesUntilCleared() {
		start();
		ImageViewWithThumbnails home = tab(HOME);
		ImageView image = (ImageView) home.findViewById(R.id.imageView);
		waitFor(() -> thumb(list(HOME, 0), 0) != null);
		// With these files gone, showing image 4 again can only come from the SQLite cache.
		new File(data, "files/img4.png").delete();
		new File(data, "files/thumb4.png").delete();
		Bitmap first = bitmap(image);
		tap(list(HOME, 0), 1);
		waitFor(() -> bitmap(image) != first);
		Bitmap second = bitmap(image);
		tap(list(HOME, 0), 0);
		waitFor(() -> bitmap(image) != second);
		assertEquals("Summer Sea", text(home, R.id.title));
		HorizontialListView old = list(HOME, 0);
		activity.findViewById(R.id.extraButton).performClick();
		activity.findViewById(R.id.buttonClearCache).performClick();
		// Clearing the cache rebuilds the list, so a new list object appears.
		waitFor(() -> list(HOME, 0) != old);
		// thumbnails are looked up in order on one cache thread: a hit for cell 0 shows before cell 1's server read
		waitFor(() -> thumb(list(HOME, 0), 1) != null);
		// Cell 0's thumbnail file was deleted and the cache cleared, so nothing can be shown for
		// it.
		assertNull(thumb(list(HOME, 0), 0));
	}

	@Test
	public void brokenAnswersStillReachTheirHandlers() throws Exception {
		start();
		Files.writeString(new File(data, "free/6.json").toPath(), "{");
		Files.writeString(new File(data, "packs/3.json").toPath(), "{");
		Object[] got = new Object[3];
		DataStorage storage = DataStorage.getInstance();
		storage.readImageList(list -> got[0] = list);
		storage.readImagePackDictionary(packs -> got[1] = packs);
		// The handler ignores the bitmap and records only that it was called for a missing file.
		storage.readImage(bitmap -> got[2] = "no image", "missing.png");
		waitFor(() -> got[0] != null && got[1] != null && got[2] != null);
		// Unparsable answers reach handlers as an empty array and an empty object.
		assertEquals(0, ((JSONArray) got[0]).length());
		assertEquals(0, ((JSONObject) got[1]).length());
	}

	/** Adds a free image to the served data folder. */
	void writeImage(int pk, String title, String servedate) throws Exception {
		// Each added image reuses the img1.png and thumb1.png files.
		Files.writeString(new File(data, "free/" + pk + ".json").toPath(), "{\"pk\": " + pk + ", \"fields\": {\"title\": \"" + title
				+ "\", \"servedate\": \"" + servedate + "\", \"descTitle\": \"d\", \"descContents\": \"c\", \"path\": \"img1.png\","
				+ " \"thumbnailPath\": \"thumb1.png\", \"type\": \"n\"}}");
	}

	static Bitmap thumb(HorizontialListView list, int i) {
		return bitmap((ImageView) list.getChildAt(i).findViewById(R.id.imageView));
	}

	static Bitmap bitmap(ImageView view) {
		Drawable d = view.getDrawable();
		// Null means no drawable yet. A set drawable is cast to BitmapDrawable.
		return d == null ? null : ((BitmapDrawable) d).getBitmap();
	}

	/** Waits until the app's pending list reads have answered: the list queue runs one at a time. */
	static void drainListQueue() {
		boolean[] done = {false};
		// Its callback running shows that the earlier reads in the list queue have answered.
		DataStorage.getInstance().readImageList(list -> done[0] = true, 1000);
		waitFor(() -> done[0]);
	}
}
