/*
 * A thumbnail cell that shows a title, a date, an asynchronously loaded image and overlays for
 * lock, selection and a golden frame. Its children are looked up on demand and onFinishInflate
 * does nothing, so the owner calls initView after inflation to set fonts and reset the cell. Image
 * loads go through DataStorage and are keyed by the ImageView tag, so only the latest request is
 * shown. Detaching the cell clears its image.
 */
package com.evrenex.hj_story;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class ImageCell extends RelativeLayout {
	// Debug log
	private static boolean mDebugLog = AppConfig.debug & false;

	/**
	 * When set, each constructor increments objectCount and finalize decrements it and logs the
	 * count of live cells.
	 */
	private static boolean trackObjectCount = false;
	private static int objectCount = 0;

	JSONObject imageDesc;
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();

		if (trackObjectCount) {
			objectCount--;
			Log.d("info", "ImageCell.finalize count=" + objectCount);
		}
	}

	public ImageCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (trackObjectCount) {
			objectCount++;
		}
	}

	public ImageCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (trackObjectCount) {
			objectCount++;
		}
	}

	public ImageCell(Context context) {
		super(context);
		if (trackObjectCount) {
			objectCount++;
		}
	}

	private ProgressBar progressBar;
	private boolean locked = false;

	@Override
	protected void onFinishInflate() {
	}

	public void initView() {
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		Context context = getContext();
		
		TextView title = (TextView) findViewById(R.id.title);
		TextView date = (TextView) findViewById(R.id.date);

		// If either label is missing, the cell is left unstyled and not reset, although
		// progressBar is already assigned.
		if (title == null) {
			if (mDebugLog) {
				Log.e("view",
						"ImageCell.failed to retrieve title view:"
								+ getChildCount());
			}
			return;
		} else if (date == null) {
			if (mDebugLog) {
				Log.e("view", "ImageCell.failed to retrieve date view");
			}
			return;
		}
		Typeface font = Typeface.createFromAsset(context.getAssets(),
				"fonts/SF_Slapstick_Comic.ttf");
		title.setTypeface(font);
		date.setTypeface(font);

		// Resets the cell to unselected and unlocked, with no spinner and no image.
		setSelected(false);
		setLocked(false);
		progressBar.setVisibility(View.GONE);
		loadImage(null);
	}

	public boolean isLocked() {
		return locked;
	}

	public void setGoldenText(boolean isGolden) {
		TextView title = (TextView) findViewById(R.id.title);
		TextView date = (TextView) findViewById(R.id.date);

		int color;
		if (isGolden) {
			color = 0xFFFAC876;
		} else {
			color = 0xFFFFFFFF;
		}
		title.setTextColor(color);
		date.setTextColor(color);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Clearing the tag here makes any load still pending for this cell discard its bitmap.
		loadImage(null);
	}

	public void setGolden(boolean isGolden) {
		View imageBG = findViewById(R.id.imageBG);
		if (isGolden) {
			imageBG.setBackgroundDrawable(getContext().getResources()
					.getDrawable(R.drawable.ui_main_thumbnailframe_gold_200x200));
		} else {
			imageBG.setBackgroundDrawable(getContext().getResources()
					.getDrawable(R.drawable.ui_main_thumbnailframe_200x200));
		}
	}

	public void setImageDesc(JSONObject desc) {
		imageDesc = desc;
	}
	
	public JSONObject getImageDesc() {
		return imageDesc;
	}
	
	public void setLocked(boolean flag) {
		this.locked = flag;

		View view = findViewById(R.id.LockIcon);

		if (flag) {
			view.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the icon's layout space, so the cell's layout does not shift when
			// the lock state changes.
			view.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void setSelected(boolean flag) {
		View view = findViewById(R.id.selector);

		if (flag) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.INVISIBLE);
		}
	}

	public void setTitle(String title) {
		TextView tv = (TextView) findViewById(R.id.title);

		tv.setText(title);
	}

	public void setDate(String date) {
		TextView tv = (TextView) findViewById(R.id.date);

		tv.setText(date);
	}

	public void loadImage(final String filename) {
		final ImageView imageView = (ImageView) findViewById(R.id.imageView);
		// The tag names the image asked for last, so an earlier load that ends later is dropped.
		imageView.setTag(filename);

		// Both null and an empty name clear the image without a read.
		if (filename == null || filename.compareTo("") == 0) {
			imageView.setImageBitmap(null);
		} else {
			DataStorage.getInstance().readImage(
					new DataStorage.ImageCompletionHandler() {
						@Override
						public void onLoad(Bitmap value) {
							if (filename.equals(imageView.getTag())) {
								imageView.setImageBitmap(value);
							}
						}
					}, filename);
		}
	}
}
