// Stand-in for the old AdMob SDK's com.google.ads.AdView (that library is not available here):
// a banner-sized view that draws a plain "Ad" placeholder and asks no ad server.
package com.google.ads;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

/**
 * Full width, as high as the ad size, so it can be added to a vertical LinearLayout without
 * layout params.
 */
public class AdView extends View {
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		float density = getResources().getDisplayMetrics().density;
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				Math.round(adSize.heightDp * density)));
		setBackgroundColor(Color.DKGRAY);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(20 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * Where the real view would ask for an ad; the placeholder is just redrawn.
	 */
	public void loadAd(AdRequest request) {
		invalidate();
	}

	/**
	 * Where the real view would stop its ad work; the placeholder has none.
	 */
	public void destroy() {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float y = (getHeight() - textPaint.ascent() - textPaint.descent()) / 2;
		canvas.drawText("Ad", getWidth() / 2f, y, textPaint);
	}
}
