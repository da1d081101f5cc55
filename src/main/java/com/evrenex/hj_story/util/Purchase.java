package com.evrenex.hj_story.util;

/**
 * An owned or just bought item, known by its SKU.
 */
public class Purchase {
	String mSku;

	public Purchase(String sku) {
		mSku = sku;
	}

	public String getSku() {
		return mSku;
	}
}
