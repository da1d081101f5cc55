package com.evrenex.hj_story.util;

import java.util.HashMap;
import java.util.Map;

/**
 * What an inventory query found: the owned purchases and the details of the SKUs asked for,
 * both keyed by SKU.
 */
public class Inventory {
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();
	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	/** Null when the SKU's details were not queried or the store does not know it. */
	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}
}
