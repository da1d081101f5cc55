package com.evrenex.hj_story;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import org.junit.Test;

/** Job 1: the home tab shows the served images, future ones left out. */
public class HomeTest extends AppTestBase {
	@Test
	public void startShowsServedImagesNewestFirst() {
		start();
		ImageViewWithThumbnails home = tab(HOME);
		ViewGroup bars = (ViewGroup) home.findViewById(R.id.thumbnailBarContents);
		assertEquals(1, bars.getChildCount());
		assertEquals("RECENT", text(bars, R.id.name));
		HorizontialListView list = (HorizontialListView) ((ViewGroup) bars.getChildAt(0)).getChildAt(0);
		assertEquals(4, list.getCount());
		assertEquals("Summer Sea", text(home, R.id.title));
		assertEquals("2014-07-20", text(home, R.id.date));
	}
}
