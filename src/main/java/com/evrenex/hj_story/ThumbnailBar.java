/*
 * Builds a thumbnail strip: a vertical LinearLayout holding a horizontal list of ImageCell views
 * above an inflated tail that shows the category title. The adapter draws each cell from the JSON
 * image descriptors of the current ThumbnailCategory. Item-selected events from the list go to
 * selectItemAt. For a locked cell that method only reports the descriptor. Otherwise it moves the
 * highlight, passes this bar to the selector, then sends the descriptor through setSelectedIndex.
 * setData must run before setSelectedIndex, which reads data without a null check, and OnDestroy
 * leaves the bar unusable.
 */
package com.evrenex.hj_story;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class ThumbnailBar {
	// ********************* thumbnail bar interface ********************************
	public interface ThumbnailBarSelector
	{
		public void setThumbnailBar(ThumbnailBar thumbnailBar);
		public void setImageDesc(JSONObject imageDesc);
		public void setLockedImageDesc(JSONObject imageDesc);
	}
	static boolean mDebug = false;

	ThumbnailBarSelector thumbnailBarSelector;
	
	private ThumbnailCategory data;		
	/**
	 * -1 means nothing is selected; getView compares it to each position so the selected cell is
	 * marked again when the list rebuilds its views.
	 */
	int selectedIndex = -1;
	/**
	 * The cell currently shown as selected, kept so that the next selection or a negative index
	 * can turn its highlight off.
	 */
	ImageCell selectedItem;
	HorizontialListView listView;
	private BaseAdapter mAdapter;	
	LinearLayout parentView;
	TextView titleView;
	
	public ThumbnailBar(Context context, AttributeSet attrSet)
	{
		mAdapter = new BaseAdapter()
		{
			public int getCount() {
				// Reports zero items until setData supplies a category with a descriptor array, so
				// the list stays empty before that.
				return data != null && data.imageDescs != null ? data.imageDescs.length() : 0;
			}
			public Object getItem(int position) { return null; }
			public long getItemId(int position) { return 0; }
			public View getView(int position, View convertView, ViewGroup parent) {		 	
		        ImageCell cell;
		        if (convertView != null) {
		        	cell = (ImageCell)convertView;
		        } else {
		            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		            cell = (ImageCell)inflater.inflate(R.layout.imagecell, null);		
		        }	
		        
		        // Runs for both recycled and newly inflated cells before any per-position state is
		        // applied.
		        cell.initView();
		        
		        // When the selected position is drawn again, the new view becomes selectedItem, so
		        // later deselection acts on the visible cell.
		        if (position == selectedIndex) {
		        	cell.setSelected(true);
		        	selectedItem = cell;
		        }

				if (data != null) {
					cell.setGolden(data.golden);
					cell.setLocked(data.locked);

					if (data.imageDescs != null && position < data.imageDescs.length()) {
						try {
							JSONObject obj = data.imageDescs.getJSONObject(position);
							cell.setImageDesc(obj);
							JSONObject fields = obj.getJSONObject("fields");
							String path = fields.getString("thumbnailPath");
							String title = fields.getString("title");
							String date = fields.getString("servedate");
							String descTitle = fields.getString("descTitle");
							String type = fields.getString("type");

							cell.loadImage(path);
							// Golden categories show descTitle in the date slot unless
							// forceNormalFormat is set; the Customize category from
							// ThumbnailViewData sets both flags, so it shows the date.
							if (data.golden && !data.forceNormalFormat) {
								cell.setDate(descTitle);
							} else {
								// Strip off the time from date time format.
								cell.setDate(date.substring(0, date.indexOf(" ")));
							}
							cell.setTitle(title);
							// Gold text is used for every item of a golden category, and for items
							// of type "e" in any category.
							cell.setGoldenText(data.golden || type.compareTo("e") == 0);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
		        return cell;
		    }
		};
		
		parentView = new LinearLayout(context, attrSet);
		parentView.setOrientation(LinearLayout.VERTICAL);
		

		listView = new HorizontialListView(context, attrSet);
		listView.setBackgroundColor(Color.BLACK);		
		listView.setAdapter(mAdapter);
		{
			// The list height is fixed at 100dp, converted to pixels for the current screen
			// density.
			int pixels = getPixelsFromDp(context, 100);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, pixels);
			listView.setLayoutParams(layoutParams);
		}
		
		// tail showing the category title
		LayoutInflater inflater = LayoutInflater.from(context);
		ViewGroup container = (ViewGroup)inflater.inflate(R.layout.thumbnailbar_tail, null);
		titleView = (TextView)container.findViewById(R.id.name);

		Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/SF_Slapstick_Comic.ttf");
		titleView.setTypeface(font);
		
		parentView.addView(listView);
		parentView.addView(container);
		
		// The list reports selection with the item view, which is passed through as the cell so
		// its locked flag and descriptor can be read.
		listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				selectItemAt(position, (ImageCell)view);				
			}
			public void onNothingSelected(AdapterView<?> parent) { }
		});			
		
		// Must come after both views are added, because setGolden finds frame_left and frame_right
		// through getView().
		setGolden(false);
	}
	
	int getPixelsFromDp(Context context, float dp)
	{
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds to the nearest pixel; at density 1.5, 100dp gives
		// 150.5, which becomes 150.
		return (int) (dp *scale + 0.5f);	
	}
	
	public void setThumbnailBarSelector(ThumbnailBarSelector selector)
	{
		thumbnailBarSelector = selector;
	}
	
	private void setTitle(String title)
	{
		titleView.setText(title);
	}
	
	/**
	 * Replaces the category, restyles the frame and title, and has the adapter redraw every cell;
	 * selectedIndex is kept as it was.
	 */
	public void setData(ThumbnailCategory in_data)
	{
		data = in_data;
		setGolden(data.golden);
		setTitle(data.name);		
		mAdapter.notifyDataSetChanged();		
	}
	
	public ThumbnailCategory getData()
	{
		return data;
	}	
	
	/**
	 * A negative index clears the highlight; an index inside the descriptor array sends that
	 * descriptor to the selector; an index past the end is stored but nothing is reported.
	 */
	public void setSelectedIndex(int index) {
		selectedIndex = index;
		
		if (selectedIndex < 0) {
			if (selectedItem != null) {
				selectedItem.setSelected(false);
			}
			selectedItem = null;
		}
		
		if (data.imageDescs != null && index < data.imageDescs.length() && index >= 0) {
			try {
				JSONObject obj = data.imageDescs.getJSONObject(index); 
				if (thumbnailBarSelector != null) 
					thumbnailBarSelector.setImageDesc(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void setNext()
	{
		int idx = listView.getSelectedItemPosition();

		 // Stops at the last item, so calling this on the final thumbnail does nothing.
		 if (idx + 1 < listView.getCount()) {
			 listView.setSelection(idx + 1);
		 }
		 
	}
	
	public void setPrev()
	{
		int idx = listView.getSelectedItemPosition();

		// Stops at the first item, so calling this at position 0 does nothing.
		if (idx - 1 >= 0) {
			listView.setSelection(idx - 1);
		}
	}
	
	ImageCell getItemAt(int position)
	{
		return null;
	}
	
	public void selectItemAt(int position)
	{	
		if (mDebug) Log.d("info", "selectItemAt:"+position);
		
		listView.setSelection(position);
		// getItemAt returns null, so this path never takes the locked branch; it clears the old
		// highlight, leaves selectedItem null and reports the index.
		selectItemAt(position, getItemAt(position));
	}
	
	void selectItemAt(int position, ImageCell imageCell)
	{
		// A locked cell does not change the selection; the selector only gets its descriptor
		// through setLockedImageDesc.
		if (imageCell != null && imageCell.isLocked()) {
			
			if (thumbnailBarSelector != null) {
				thumbnailBarSelector.setLockedImageDesc(imageCell.getImageDesc());
			}
			
		} else {
			if (selectedItem != null) {
				selectedItem.setSelected(false);
			}
			if (imageCell != null) {				
				imageCell.setSelected(true);
			}

			// Order matters: the old cell is cleared before the new one is stored, and the
			// selector learns which bar is active before setSelectedIndex sends the descriptor.
			selectedItem = imageCell;

			if (thumbnailBarSelector != null) 
				thumbnailBarSelector.setThumbnailBar(this);
			
			setSelectedIndex(position);		
			
			if (mDebug) Log.d("event", "position:"+position);			
		}

	}
	
	/**
	 * Detaches the adapter from the list before dropping references; no other method may be called
	 * afterwards, since they use the nulled fields.
	 */
	public void OnDestroy()
	{
		listView.setAdapter(null);
		listView.OnDestroy();
		mAdapter = null;
		parentView = null;
		listView = null;
		thumbnailBarSelector = null;
		selectedItem = null;
		titleView = null;
	}
	
	
	
	View createTail()
	{
		return null;
	}	
	
	/**
	 * Gives the left and right tail frames either the gold or the normal tab backgrounds.
	 */
	private void setGolden(boolean golden)
	{
		View frame_left = getView().findViewById(R.id.frame_left);
		View frame_right = getView().findViewById(R.id.frame_right);
		Drawable image_left_normal = getView().getContext().getResources().getDrawable( R.drawable.ui_main_widetab_left );
		Drawable image_right_normal = getView().getContext().getResources().getDrawable( R.drawable.ui_main_widetab_right );	
		Drawable image_left_golden = getView().getContext().getResources().getDrawable( R.drawable.ui_main_widetab_gold_left );
		Drawable image_right_golden = getView().getContext().getResources().getDrawable( R.drawable.ui_main_widetab_gold_right );

		if (golden) {
			frame_left.setBackgroundDrawable(image_left_golden);		
			frame_right.setBackgroundDrawable(image_right_golden);
		} else {
			frame_left.setBackgroundDrawable(image_left_normal);		
			frame_right.setBackgroundDrawable(image_right_normal);
		}	
	}
	
	View getView() {
		return parentView;
	}
	
}
