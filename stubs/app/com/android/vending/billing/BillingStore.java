// Stand-in for the Play Store's in-app billing service (the v3 billing service a store app
// offers to its clients), which cannot be had here. IabHelper calls it instead of binding to the
// store. It supports billing, gives every SKU asked for one price ("$0.99"), owns nothing until a
// test says so, and its purchase intent names a store screen that does not exist here, so in a
// run no purchase ever comes back. Only tests call markOwned, purchaseResult and reset.
package com.android.vending.billing;

import android.content.ComponentName;
import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingStore {
	/** Response code for success, as the store answers it. */
	public static final int RESULT_OK = 0;
	/** Extras of the Intent the store's purchase screen hands back. */
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	/** The one price every SKU has here. */
	public static final String PRICE = "$0.99";

	private static final Set<String> owned = new LinkedHashSet<String>();

	/** Billing is always supported. */
	public int isBillingSupported(String packageName) {
		return RESULT_OK;
	}

	/** One details JSON string per SKU asked for: {"productId":sku,"type":"inapp","price":"$0.99"}. */
	public List<String> getSkuDetails(List<String> skus) {
		List<String> details = new ArrayList<String>();
		for (String sku : skus) {
			try {
				details.add(new JSONObject().put("productId", sku).put("type", "inapp")
						.put("price", PRICE).toString());
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
		}
		return details;
	}

	/** Purchase data JSON strings of the owned SKUs; none unless a test marked some owned. */
	public List<String> getPurchases() {
		List<String> purchases = new ArrayList<String>();
		synchronized (BillingStore.class) {
			for (String sku : owned)
				purchases.add(purchaseData(sku));
		}
		return purchases;
	}

	/** The Intent of the store's purchase screen for the SKU; that screen does not exist here. */
	public Intent getBuyIntent(String packageName, String sku) {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName("com.android.vending",
				"com.android.vending.billing.PurchaseActivity"));
		intent.putExtra("packageName", packageName);
		intent.putExtra("productId", sku);
		return intent;
	}

	/** For tests only: the store owns the SKU from now on. */
	public static synchronized void markOwned(String sku) {
		owned.add(sku);
	}

	/**
	 * For tests only: the SKU is bought (and owned from now on), and the returned Intent is what
	 * the store's purchase screen hands back with Activity.RESULT_OK.
	 */
	public static Intent purchaseResult(String sku) {
		markOwned(sku);
		Intent data = new Intent();
		data.putExtra(RESPONSE_CODE, RESULT_OK);
		data.putExtra(INAPP_PURCHASE_DATA, purchaseData(sku));
		return data;
	}

	/** For tests only: the store owns nothing again. */
	public static synchronized void reset() {
		owned.clear();
	}

	private static String purchaseData(String sku) {
		try {
			return new JSONObject().put("productId", sku).put("purchaseState", 0)
					.put("developerPayload", "").toString();
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
}
