/*
 * Checks the billing behaviour of the app against the BillingStore: archive packs locked until
 * owned, the Extra view's product list and purchase panel, the store purchase flow with its
 * failing and succeeding results, and the ad banner with its remove-ad buttons. Each test sets
 * what the store owns before starting the app, and the helpers below wait for the asynchronous
 * archive and product lists before checking them.
 */
package com.evrenex.hj_story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.android.vending.billing.BillingStore;
import com.evrenex.hj_story.util.SkuDetails;
import com.google.ads.AdView;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;

/** Packs locked until owned, the Extra products and panel, buying, the banner. */
public class BillingTest extends AppTestBase {
	/**
	 * SKUs of the two sample packs; PACK1 is the Spring Pack shown first in the archive and the
	 * Extra list.
	 */
	static final String PACK1 = "com.evrenex.hj_story.pack1", PACK2 = "com.evrenex.hj_story.pack2";

	/** Starts and waits until the inventory has been answered and the packs are in the archive. */
	private void startWithArchive() {
		start();
		waitFor(() -> bars(ARCHIVE).getChildCount() > 0 && "Spring Pack".equals(text(bars(ARCHIVE).getChildAt(0), R.id.name)));
	}

	/** One char per cell of archive bar i: L when locked with its lock icon shown, else -. */
	private String locks(int i) {
		ViewGroup list = list(ARCHIVE, i);
		String s = "";
		for (int c = 0; c < list.getChildCount(); c++) {
			ImageCell cell = (ImageCell) list.getChildAt(c);
			// A two-image pack not owned gives "LL"; a locked cell whose icon is hidden counts as
			// -.
			s += cell.isLocked() && cell.findViewById(R.id.LockIcon).getVisibility() == View.VISIBLE ? "L" : "-";
		}
		return s;
	}

	private ExtraView extra() {
		return (ExtraView) activity.findViewById(R.id.extraview);
	}

	private HorizontialListView products() {
		return extra().imagePackViewDelegate.listView;
	}

	private void openExtra() {
		activity.findViewById(R.id.extraButton).performClick();
		idle();
	}

	private boolean banner() {
		// The banner is an AdView in the first child slot of contentsViewParent.
		return ((ViewGroup) activity.findViewById(R.id.contentsViewParent)).getChildAt(0) instanceof AdView;
	}

	@Test
	public void archiveLocksPacksNotOwned() {
		BillingStore.markOwned(PACK2);
		startWithArchive();
		assertEquals("Autumn Pack", text(bars(ARCHIVE).getChildAt(1), R.id.name));
		// Only PACK2 is owned, so both Spring Pack cells are locked and both Autumn Pack cells are
		// open.
		assertEquals("LL", locks(0));
		assertEquals("--", locks(1));
	}

	@Test
	public void extraListsProductsWithPriceOrOwn() {
		BillingStore.markOwned(PACK2);
		startWithArchive();
		openExtra();
		ViewGroup list = products();
		assertEquals(2, list.getChildCount());
		assertEquals("Spring Pack", text(list.getChildAt(0), R.id.title));
		assertEquals("Two images of spring.", text(list.getChildAt(0), R.id.desc));
		assertEquals("$0.99", text(list.getChildAt(0), R.id.price));
		assertEquals("Autumn Pack", text(list.getChildAt(1), R.id.title));
		// The unowned pack shows the store's price, the owned one "Own" in its place.
		assertEquals("Own", text(list.getChildAt(1), R.id.price));
		waitFor(() -> ((ImageView) list.getChildAt(1).findViewById(R.id.imageView)).getDrawable() != null);
		// a pack the store has no details for is left out
		JSONObject[] packs = new JSONObject[1];
		DataStorage.getInstance().readImagePackDictionary(dictionary -> packs[0] = dictionary);
		waitFor(() -> packs[0] != null);
		// Details for PACK2 alone drop Spring Pack, so Autumn Pack moves to index 0.
		extra().setImagePackData(packs[0], Collections.singletonMap(PACK2, new SkuDetails(PACK2, BillingStore.PRICE)));
		assertEquals("Autumn Pack", text(list.getChildAt(0), R.id.title));
		assertEquals("Own", text(list.getChildAt(0), R.id.price));
	}

	@Test
	public void productPanelOffersBuyUnlessOwned() {
		BillingStore.markOwned(PACK2);
		startWithArchive();
		openExtra();
		tap(products(), 0);
		ExtraView extra = extra();
		assertEquals("$0.99", text(extra, R.id.priceLabel));
		assertEquals(View.VISIBLE, extra.findViewById(R.id.button_buy).getVisibility());
		// An unowned product offers buy beside a no-thanks button, and the panel shows the full
		// 320-wide image.
		assertEquals(R.drawable.iab_button_nothanks, shadowOf(extra.findViewById(R.id.button_cancel).getBackground()).getCreatedFromResId());
		ImageView image = (ImageView) extra.findViewById(R.id.productImageView);
		waitFor(() -> image.getDrawable() != null);
		assertEquals(320, image.getDrawable().getIntrinsicWidth());
		extra.findViewById(R.id.button_cancel).performClick();
		// The wait lets the closing panel finish and leave the view tree before priceLabel is
		// looked up.
		idleFor(500);
		assertNull(extra.findViewById(R.id.priceLabel));
		tap(products(), 1);
		// For the owned pack buy is hidden and the other button becomes a thank-you.
		assertEquals(View.GONE, extra.findViewById(R.id.button_buy).getVisibility());
		assertEquals(R.drawable.iab_button_thankyou, shadowOf(extra.findViewById(R.id.button_cancel).getBackground()).getCreatedFromResId());
	}

	/** Taps buy and answers the store's purchase screen as the store would. */
	private void buy(int resultCode, Intent answer) {
		extra().findViewById(R.id.button_buy).performClick();
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(PACK1, request.getStringExtra("productId"));
		shadowOf(activity).receiveResult(request, resultCode, answer);
		idleFor(500);
	}

	@Test
	public void buyStartsStoreFlowAndOnlySuccessUnlocks() {
		startWithArchive();
		openExtra();
		tap(products(), 0);
		buy(Activity.RESULT_CANCELED, null);
		// A cancel and an OK answer with a non-zero response code both fail: the panel stays, the
		// pack stays locked and the banner stays.
		buy(Activity.RESULT_OK, new Intent().putExtra(BillingStore.RESPONSE_CODE, 1));
		assertNotNull(extra().findViewById(R.id.button_buy));
		assertEquals("LL", locks(0));
		assertTrue(banner());
		// Only a result naming PACK1 unlocks; it opens bar 0 alone, closes the panel and removes
		// the banner.
		buy(Activity.RESULT_OK, BillingStore.purchaseResult(PACK1));
		waitFor(() -> "--".equals(locks(0)));
		assertNull(extra().findViewById(R.id.button_buy));
		assertEquals("LL", locks(1));
		assertFalse(banner());
	}

	@Test
	public void bannerAndRemoveAdButtonUntilPackOwned() throws Exception {
		startWithArchive();
		assertTrue(banner());
		for (int t : new int[] {HOME, FAV, ARCHIVE})
			assertEquals(View.VISIBLE, tab(t).findViewById(R.id.buttonRemoveAD).getVisibility());
		tab(HOME).findViewById(R.id.buttonRemoveAD).performClick();
		idle();
		// The remove-ad button opens the Extra view as its toggle does, with the first product
		// already in the panel.
		assertEquals(View.VISIBLE, extra().getVisibility());
		assertTrue(((ToggleButton) activity.findViewById(R.id.extraButton)).isChecked());
		assertEquals(0, products().getSelectedItemPosition());
		assertEquals("$0.99", text(extra(), R.id.priceLabel));

		BillingStore.markOwned(PACK2);
		restart();
		// After the restart the banner goes only once the inventory has been answered, hence the
		// wait.
		waitFor(() -> !banner());
		assertFalse(banner());
		for (int t : new int[] {HOME, FAV, ARCHIVE})
			assertEquals(View.GONE, tab(t).findViewById(R.id.buttonRemoveAD).getVisibility());
	}
}
