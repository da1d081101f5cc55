package com.evrenex.hj_story.util;

/**
 * A product's SKU and its price as the store formats it (e.g. "$0.99").
 */
public class SkuDetails {
	String mSku;
	String mPrice;

	public SkuDetails(String sku, String price) {
		mSku = sku;
		mPrice = price;
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}
}
