// Stand-in for the old AdMob SDK's com.google.ads.AdSize (that library is not available here).
package com.google.ads;

/**
 * An ad size in dp.
 */
public class AdSize {
	/** The standard 320 x 50 dp banner. */
	public static final AdSize BANNER = new AdSize(320, 50);

	final int widthDp;
	final int heightDp;

	AdSize(int widthDp, int heightDp) {
		this.widthDp = widthDp;
		this.heightDp = heightDp;
	}
}
