/*
 * Tests for favourites, the custom message, sharing, and the DataCache store beneath them.
 * Favourite state is toggled from the image button and the menu key, then checked in storage, in
 * the icon's resource id and in the FAV tab's list, including across a restart. Share tests read
 * the written PNG and the chooser's inner send intent, which the chosen helper pulls out. The
 * restart override first queues a favourites read, so the pending write is stored before the
 * activity is rebuilt.
 */
package com.evrenex.hj_story;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Favourites, the custom message, sharing (the no-external-storage branch is in the provider
 * test), the share provider and the storage error paths they rest on.
 */
public class FavoritesShareTest extends AppTestBase {
	@Test
	public void favButtonAndMenuKeyToggleStoredFavoriteThatSurvivesRestart() throws Exception {
		start();
		ImageButton fav = (ImageButton) tab(HOME).findViewById(R.id.buttonFav);
		fav.performClick();
		// 4 is the id of Summer Sea, the image shown at start.
		assertTrue(DataStorage.getInstance().getFavorites().contains(4));
		// The shadow records which resource the drawable came from, which tells the on icon from
		// the off icon.
		assertEquals(R.drawable.fav_on, shadowOf(fav.getDrawable()).getCreatedFromResId());
		activity.findViewById(R.id.favButton).performClick();
		assertEquals(1, list(FAV, 0).getCount());
		assertEquals("FAV", text(tab(FAV), R.id.name));
		assertEquals("Summer Sea", text(tab(FAV), R.id.title));
		activity.findViewById(R.id.homeButton).performClick();
		// The home tab needs focus so the menu key reaches it. There the key toggles the favourite
		// off.
		tab(HOME).requestFocus();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertFalse(DataStorage.getInstance().getFavorites().contains(4));
		assertEquals(R.drawable.fav_off, shadowOf(fav.getDrawable()).getCreatedFromResId());
		assertEquals(0, list(FAV, 0).getCount());
		// This turns the favourite on again before restart, so the restored state must be on.
		fav.performClick();
		restart();
		fav = (ImageButton) tab(HOME).findViewById(R.id.buttonFav);
		assertEquals(R.drawable.fav_on, shadowOf(fav.getDrawable()).getCreatedFromResId());
		assertEquals(1, list(FAV, 0).getCount());
	}

	@Test
	public void unreadableStoredFavoritesStartEmpty() throws Exception {
		DataCache userData = new DataCache(RuntimeEnvironment.getApplication(), "userData");
		// Bytes that cannot be parsed are stored under favorites before start. The app must treat
		// them as an empty set and still add 4 on a click.
		userData.setKeyValue("favorites", "garbage".getBytes());
		userData.close();
		start();
		((ImageButton) tab(HOME).findViewById(R.id.buttonFav)).performClick();
		assertTrue(DataStorage.getInstance().getFavorites().contains(4));
	}

	@Test
	public void cacheUpdateOfExistingKeyKeepsSecondValueAndClearEmptiesIt() {
		DataCache cache = new DataCache(RuntimeEnvironment.getApplication(), "userData");
		cache.setKeyValue("k", new byte[] {1});
		cache.setKeyValue("k", new byte[] {2});
		assertArrayEquals(new byte[] {2}, cache.getValueForKey("k"));
		// clear empties the whole store, and a later set still works on it.
		cache.clear();
		assertNull(cache.getValueForKey("k"));
		cache.setKeyValue("k", new byte[] {3});
		assertArrayEquals(new byte[] {3}, cache.getValueForKey("k"));
		cache.close();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void typedMessageIsStoredPerImageAndDrawnUntilCleared() {
		start();
		// Cell 1 is the customizable image, whose id 3 keys the message map.
		tap(list(HOME, 0), 1);
		EditText input = (EditText) tab(HOME).findViewById(R.id.inputText);
		waitFor(() -> input.getVisibility() == View.VISIBLE);
		assertEquals("Write Your Wish", text(tab(HOME), R.id.title));
		Bitmap canvas = ((BitmapDrawable) ((ImageView) tab(HOME).findViewById(R.id.imageView)).getDrawable()).getBitmap();
		// An unchanged copy of the shown bitmap is the baseline for the drawn text.
		Bitmap plain = canvas.copy(canvas.getConfig(), false);
		// Touching the input clears the default prompt text.
		touch(input, MotionEvent.ACTION_DOWN, 5, 5);
		assertEquals("", input.getText().toString());
		input.setText("Hi Mom");
		// Setting text both stores it under id 3 and draws it into the shown bitmap itself.
		assertEquals("Hi Mom", DataStorage.getInstance().getCustomMessageMap().get(3));
		assertFalse(canvas.sameAs(plain));
		input.setText("");
		assertFalse(DataStorage.getInstance().getCustomMessageMap().containsKey(3));
		// Empty text removes the entry and restores the original pixels.
		assertTrue(canvas.sameAs(plain));
		input.setText("Hi");
		// Text equal to the default prompt is treated like empty, so the stored Hi is dropped.
		input.setText(ImageViewWithThumbnails.CONST_DEFAULT_EDIT_MESSAGE);
		assertFalse(DataStorage.getInstance().getCustomMessageMap().containsKey(3));
	}

	@Test
	public void shareWritesPngToExternalStorageAndOpensChooser() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		start();
		tab(HOME).findViewById(R.id.buttonShare).performClick();
		File png = new File(Environment.getExternalStorageDirectory(), ".HJStoryShare.png");
		// Bytes 1 to 3 of a PNG signature are the ASCII letters PNG.
		assertEquals("PNG", new String(Files.readAllBytes(png.toPath()), 1, 3));
		Intent send = chosen();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		assertEquals("Summer Sea", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Summer Sea", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.fromFile(png), send.getParcelableExtra(Intent.EXTRA_STREAM));
		// The options menu also shares from the home tab. On the extra tab it starts nothing.
		activity.openOptionsMenu();
		idle();
		assertEquals("Summer Sea", chosen().getStringExtra(Intent.EXTRA_SUBJECT));
		activity.findViewById(R.id.extraButton).performClick();
		activity.openOptionsMenu();
		idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void providerServesImageSharedWithoutExternalStorage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		start();
		ContentResolver resolver = activity.getContentResolver();
		// Before anything is shared, the provider still reports image/png for a URI, but opening
		// it fails.
		Uri early = Uri.parse("content://com.evrenex.hj_story/x.png");
		assertEquals("image/png", resolver.getType(early));
		assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(early, "r"));
		tab(HOME).findViewById(R.id.buttonShare).performClick();
		Intent send = chosen();
		assertEquals("Summer Sea", send.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", uri.getScheme());
		assertEquals("com.evrenex.hj_story", uri.getAuthority());
		// Without external storage, the share file is written to the app's files dir and served by
		// the provider.
		byte[] png = Files.readAllBytes(new File(activity.getFilesDir(), ".HJStoryShare.png").toPath());
		assertEquals("PNG", new String(png, 1, 3));
		Cursor c = resolver.query(uri, null, null, null, null);
		// The query yields one row whose first column is the whole PNG.
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertArrayEquals(png, c.getBlob(0));
		c.close();
		// the descriptor is left open: closing it trips Robolectric on Java 17 (java.io not opened)
		try (FileInputStream in = new FileInputStream(resolver.openFileDescriptor(uri, "r").getFileDescriptor())) {
			assertArrayEquals(png, in.readAllBytes());
		}
	}

	private Intent chosen() {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	// the thumbnail list of the tab's first bar

	@Override
	protected MainActivity restart() throws Exception {
		// a read queued behind the favourites write returns once it is stored
		DataStorage.getInstance().getUserData(v -> {}, "favorites", true);
		// The base restart then rebuilds the activity with favourites already written.
		return super.restart();
	}
}
