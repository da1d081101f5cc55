/*
 * A list cell that shows a product thumbnail with a title, description and price label. initView
 * must run once the cell's children exist: it looks up the three labels, gives them one font
 * loaded from the app's assets, and turns on the gold text color. The setters then fill the labels
 * by view id. loadImage fetches the thumbnail asynchronously through DataStorage, and detaching
 * from the window clears it again.
 */
package com.evrenex.hj_story;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ProductImageCell extends RelativeLayout {
	private static int objectCount = 0;
    private static boolean mDebugLog = false;

	public ProductImageCell(Context context) {
		super(context);
	}

	public ProductImageCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProductImageCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onFinishInflate() {
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		objectCount--;
	}
	
	/**
	 * If any label is missing, this returns early and leaves the default font and color. These
	 * null checks run before setGoldenText, which makes none of its own.
	 */
	public void initView() {
		Context context = this.getContext();
		// Counts cells that reached initView; finalize decrements it when a cell is garbage
		// collected.
		objectCount++;
		TextView title = (TextView)this.findViewById(R.id.title );
        TextView price  = (TextView)this.findViewById(R.id.price );
        TextView desc = (TextView)this.findViewById(R.id.desc );

        
        if (title == null) {
        	if (ProductImageCell.mDebugLog) Log.e("view", "ImageCell.failed to retrieve title view:"+this.getChildCount());
        	return;
        }
        if (price == null) {
        	if (ProductImageCell.mDebugLog) Log.e("view", "ImageCell.failed to retrieve date view");
        	return;
        }
        if (desc == null) {
        	if (ProductImageCell.mDebugLog) Log.e("view", "ImageCell.failed to retrieve desc view");
        	return;
        }
    	// A new Typeface is created from the asset on every call, so each cell built pays that
    	// load once.
    	Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/SF_Slapstick_Comic.ttf");
    	title.setTypeface(font);
        price.setTypeface(font);
        desc.setTypeface(font);
    	this.setGoldenText(true);
	}
	
	/**
	 * true picks the first color constant and false the second. All three labels must be in the
	 * layout, since each lookup result is used without a null check.
	 */
	public void setGoldenText(boolean value) {
        TextView title = (TextView)this.findViewById(R.id.title );
        TextView desc  = (TextView)this.findViewById(R.id.desc );
        TextView price = (TextView)this.findViewById(R.id.price);
        int color;
        if (value)
        	color = 0xfffac876;
        else
        	color = 0xffffffff;
        title.setTextColor(color);
        desc.setTextColor(color);
        price.setTextColor(color);
    }
	
	/**
	 * Each setter expects its label in the inflated layout, as setGoldenText does.
	 */
	public void setTitle(String value) {
		TextView view = (TextView)this.findViewById(R.id.title );
        view.setText(value);
    }
	
	public void setDesc(String value) {
		TextView view = (TextView)this.findViewById(R.id.desc );
        view.setText(value);
    }
    
	public void setPrice(String value) {
		TextView view = (TextView)this.findViewById(R.id.price );
        view.setText(value);
    }	
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing null clears the bitmap, so a detached cell stops holding its thumbnail.
		this.loadImage(null);
	}
	
    /**
     * With a path, the bitmap arrives later through the handler, which keeps the ImageView found
     * here. A null path clears the image at once.
     */
    public void loadImage(String path) {
    	final ImageView imageView = (ImageView) this.findViewById( R.id.imageView);
    	if ( path == null ) {
    		imageView.setImageBitmap( null );
    	} else {
	    	DataStorage.getInstance().readImage(
	    			new DataStorage.ImageCompletionHandler() {
	    				@Override
	    				public void onLoad(Bitmap value) {
	    					imageView.setImageBitmap(value);
	    				}
	    			},
	    			path);
    	}
    }
}
