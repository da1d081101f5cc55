/*
 * Tests for the extra tab's pages and notices. The About and Thanks pages must attach to the
 * ExtraView with an alpha fade, start view and mail intents from their links, and detach once
 * tapped. The cache-cleared notice is checked by counting rootAll's children before and after it.
 * The tutorial test uses restart to show that the dismissal persists, and that the tutorial button
 * returns to home and shows the tutorial again.
 */
package com.evrenex.hj_story;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.CompoundButton;

import org.junit.Test;

/** Extra tab: About and Thanks pages, the cache-cleared notice, the tutorial. */
public class ExtraPagesTest extends AppTestBase {
	@Test
	public void aboutAndThanksFadeInOpenLinksAndFadeOut() {
		start();
		ExtraView extra = (ExtraView) activity.findViewById(R.id.extraview);
		activity.findViewById(R.id.extraButton).performClick();
		activity.findViewById(R.id.buttonAbout).performClick();
		// Opening a page adds it as a child of the extra view, so its parent is the test for being
		// shown.
		assertSame(extra, extra.pageAbout.getParent());
		assertTrue(extra.pageAbout.getAnimation() instanceof AlphaAnimation);
		extra.pageAbout.findViewById(R.id.facebook).performClick();
		Intent browse = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://www.facebook.com/sample.page", browse.getDataString());
		extra.pageAbout.findViewById(R.id.email).performClick();
		// The mail link is wrapped in a chooser; the send-to intent itself sits in EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals("contact@studio.example?subject=I have a question about HJ Story...", mail.getData().getSchemeSpecificPart());
		activity.findViewById(R.id.buttonThanks).performClick();
		assertSame(extra, extra.pageThanks.getParent());
		assertTrue(extra.pageThanks.getAnimation() instanceof AlphaAnimation);
		// Each tap starts a fade out. After 500 ms both pages are detached, so their parents are
		// null.
		extra.pageAbout.performClick();
		extra.pageThanks.performClick();
		idleFor(500);
		assertNull(extra.pageAbout.getParent());
		assertNull(extra.pageThanks.getParent());
	}

	@Test
	public void clearCacheShowsNoticeThatATapRemoves() {
		start();
		ViewGroup root = (ViewGroup) activity.findViewById(R.id.rootAll);
		int children = root.getChildCount();
		activity.findViewById(R.id.extraButton).performClick();
		activity.findViewById(R.id.buttonClearCache).performClick();
		// The notice is appended as the last child of root, so index children addresses it.
		assertEquals(children + 1, root.getChildCount());
		root.getChildAt(children).findViewById(R.id.buttonCacheCleared).performClick();
		idleFor(500);
		assertEquals(children, root.getChildCount());
	}

	@Test
	public void tutorialShowsOnceAndTheExtraButtonShowsItAgain() throws Exception {
		start();
		View tutorial = tab(HOME).findViewById(R.id.tutorialBG);
		assertEquals(VISIBLE, tutorial.getVisibility());
		tutorial.performClick();
		idleFor(500);
		assertEquals(GONE, tutorial.getVisibility());
		assertEquals(GONE, tab(HOME).findViewById(R.id.tutorialTap).getVisibility());
		restart();
		View again = tab(HOME).findViewById(R.id.tutorialBG);
		// After restart the background stays GONE because the earlier dismissal was stored.
		assertEquals(GONE, again.getVisibility());
		activity.findViewById(R.id.extraButton).performClick();
		activity.findViewById(R.id.buttonTutorial).performClick();
		// The tutorial button also switches to the home tab and checks its toggle.
		assertEquals(VISIBLE, tab(HOME).getVisibility());
		assertTrue(((CompoundButton) activity.findViewById(R.id.homeButton)).isChecked());
		assertEquals(VISIBLE, again.getVisibility());
	}
}
