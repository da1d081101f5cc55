/*
 * Caches typefaces loaded from assets, keyed by path, in one lazily created shared instance, so
 * repeated calls for the same font file return the same Typeface object.
 */
package com.evrenex.hj_story;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;

public class FontFactory {
	private static FontFactory instanceValue = null;
	private HashMap<String, Typeface> storage = new HashMap<String, Typeface>();

	public static FontFactory instance() {
		if (instanceValue == null) {
			instanceValue = new FontFactory();
		}
		return instanceValue;
	}

	private FontFactory() {}

	Typeface createFromAsset(AssetManager mgr, String path) {
		// On a cache miss the font is loaded from the asset manager and stored.
		Typeface value = storage.get(path);
		if (value == null) {
			value = Typeface.createFromAsset(mgr, path);
			storage.put(path, value);
		}
		return value;
	}
}
