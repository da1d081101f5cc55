// Stand-in for the old AdMob SDK's com.google.ads.AdRequest (that library is not available here).
package com.google.ads;

/**
 * An empty ad request.
 */
public class AdRequest {
	public AdRequest() {
	}
}
