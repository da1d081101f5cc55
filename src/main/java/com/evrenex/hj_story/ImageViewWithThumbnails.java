/*
 * Shows one selected image in a zoomable, scrollable area, with a strip of category thumbnail bars
 * that slides away above it, plus title, date, an info panel, favourite and share buttons, and an
 * editable message drawn onto the image. setData builds one ThumbnailBar per category and selects
 * an image. A bar's selector callback then loads the bitmap and its text metas through
 * DataStorage, and drops any load that a newer selection has overtaken. The picture shown is
 * canvasBitmap, a copy of selectedBitmap with each meta's text drawn over it; the message typed in
 * inputText is stored per image pk in DataStorage and replaces that text. initView must run after
 * the children exist and before use, since it finds child views, wires touch, swipe, pinch and
 * long-press handling, and creates the text paint that drawing needs.
 */
package com.evrenex.hj_story;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrenex.hj_story.util.ViewUtility;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageViewWithThumbnails extends RelativeLayout{
	/**
	 * Optional callbacks set by the owner. Each is checked for null before use, so leaving one
	 * unset just makes its action do nothing.
	 */
	ShareImageHandler shareImageHandler;
	SelectLockedImageHandler selectLockedImageHandler;
	Runnable removeADHandler;
	public void setShareImageHandler(ShareImageHandler handler){
		shareImageHandler = handler;
	}
	public void setSelectLockedImageHandler(SelectLockedImageHandler handler){
		selectLockedImageHandler = handler;
	}
	public void setRemoveADHandler(Runnable handler){
		removeADHandler = handler;
	}
	/**
	 * Receives the image pk, its title and the bitmap with the message drawn on it when the share
	 * button is pressed.
	 */
	interface ShareImageHandler{
		void share(int pk, String imageTitle, Bitmap visibleImage);
	}
	/**
	 * Receives the JSON description that the bar selector passes to setLockedImageDesc.
	 */
	interface SelectLockedImageHandler{
		void select(JSONObject imageDescNotLoaded);
	}
	public ImageViewWithThumbnails(Context context) {
		super(context);
	}

	public ImageViewWithThumbnails(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageViewWithThumbnails(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate(){
	}


	/**
	 * Detaches and destroys every thumbnail bar, then drops the references to bitmaps, canvas,
	 * paint, JSON and child views. initView must run again before the view is used, since setData
	 * and the touch handling dereference these fields.
	 */
	public void OnDestroy(){
		removeThumbnailBars();
		textPaintStyle = null;
		canvas = null;
		canvasBitmap = null;
		selectedImageDesc = null;
		selectedBitmap = null;
		selectedMetas = null;
		thumbnailBars = null;
		imageInfo = null;
		thumbnailBarContentsScrollView = null;
		imageInfoTitle = null;
		imageInfoDesc = null;
		imageInfoDate = null;
		scaleGestureDetector = null;
	}

	/**
	 * Debug logging switch, read once when the class loads.
	 */
	private static boolean mDebugLog = AppConfig.debug;
	private ArrayList<ThumbnailBar> thumbnailBars;
	ViewGroup imageInfo;
	TextView imageInfoTitle;
	TextView imageInfoDesc;
	TextView imageInfoDate;
	ScaleGestureDetector scaleGestureDetector;
	/**
	 * Touch state shared by the swipe detector, the raw touch listener and the image selector.
	 * gestureActive marks a single-finger gesture that can still tap, swipe or scroll;
	 * gestureLongPressActive stays true until the finger drifts; wasMultiTouchEvent holds from the
	 * first two-finger event until a one-pointer ACTION_UP; fadingOut blocks restarting the info
	 * panel fade.
	 */
	boolean gestureActive = false;
	boolean gestureLongPressActive = false;
	boolean scrollableSingleTouchMoved = false;
	boolean fadingOut = false;
	boolean wasMultiTouchEvent = false;

	@Override
	public void setVisibility (int visibility){
		super.setVisibility(visibility);

		ImageView imageView = (ImageView)findViewById(R.id.imageView);
		// INVISIBLE changes nothing here; only GONE and VISIBLE switch between the plain and the
		// drawn bitmap.
		if(visibility == View.GONE){
			// show the plain bitmap instead of the canvas bitmap
			imageView.setImageBitmap(selectedBitmap);
		} else if(visibility == View.VISIBLE){
			// redraw the canvas bitmap with the custom message
			createCanvasBitmap();
			refreshCustomMessageState();

			invalidate();
		}
	}



	/**
	 * Pinch zoom clamps imageViewScale to this range, 0.25x to 4x the bitmap's pixel size.
	 */
	final float max_scale = 4.0f;
	final float min_scale = 0.25f;

	ViewGroup thumbnailBarContentsScrollView;

	/**
	 * JSON record of the shown image. Its "pk" keys favourites and custom messages, and its
	 * "fields" hold path, title, dates and description.
	 */
	private JSONObject selectedImageDesc; 
	/**
	 * Text overlays for the shown image, each with fields x, y, width, fontSize, fontColor and
	 * text. Null when none matched this image.
	 */
	private JSONArray selectedMetas;
	/** Counts the selections made through any bar; see setImageDesc in addThumbnailBar. */
	private int currentImageDescRequestCount = 0;
	/**
	 * Set on a one-finger ACTION_DOWN while the image is scrollable and cleared on ACTION_UP.
	 * Moves are ignored unless it is set, so a drag that began while the image was not scrollable
	 * does not scroll.
	 */
	boolean handleScrollAction = false;

	Typeface fontSlack;
	Typeface fontHJ;
	Typeface fontDesc;

	/**
	 * Raw screen coordinates. The current pair is updated after every move to give the scroll
	 * delta; the initial pair keeps the down point so drift can be measured for long press.
	 */
	int currentTouchX;
	int currentTouchY;
	int initialTouchX;
	int initialTouchY;
	/**
	 * selectedBitmap is the decoded image; canvasBitmap is a same-sized copy that canvas draws
	 * into, with the message on top. canvasBitmap and canvas are created and cleared together, so
	 * canvas always targets canvasBitmap.
	 */
	private Bitmap selectedBitmap;
	boolean inputTextTouchedOnce = false;
	private Bitmap canvasBitmap;
	private Canvas canvas;
	private TextPaint textPaintStyle;

	/**
	 * Zoom relative to the bitmap's pixel size. It is reset to 1 for each new image and by
	 * autozoom, and multiplied by pinch gestures.
	 */
	float imageViewScale = 1.0f;

	/**
	 * The slide animation in progress, if any, so that a new slide can cancel it.
	 */
	TranslateAnimation lastSlideAnimation;

	final int animation_duration = 250;

	/**
	 * When set, the next setData hides the thumbnail strip at once and clears this flag.
	 */
	public boolean autoCloseThumbbarWhenSelected;
	/**
	 * Does nothing until a bitmap is loaded. The ARGB_8888 buffer is reused while its size matches
	 * and reallocated otherwise; an 800x600 image needs 800*600*4 = 1,920,000 bytes. Filling white
	 * first makes transparent parts of the image show white. Any message must be drawn afterwards
	 * by redrawCustomText.
	 */
	void createCanvasBitmap(){
		ImageView imageView = (ImageView)findViewById(R.id.imageView);

		if(selectedBitmap != null){

			if(canvasBitmap == null || canvasBitmap.getWidth() != selectedBitmap.getWidth() || canvasBitmap.getHeight() != selectedBitmap.getHeight()){
				canvasBitmap = null;
				canvasBitmap = Bitmap.createBitmap(selectedBitmap.getWidth(), selectedBitmap.getHeight(), Bitmap.Config.ARGB_8888);
				canvas = new Canvas(canvasBitmap);
			}

			imageView.setImageBitmap(canvasBitmap);
			canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(selectedBitmap,0,0,null);
		}
	}

	/**
	 * Removes each bar's view from its parent, calls its OnDestroy, then sets the list to null.
	 * Code that adds bars afterwards must recreate the list, as resetThumbnailBars and
	 * addThumbnailBar do.
	 */
	private void removeThumbnailBars(){

		if(thumbnailBars != null){
			for(int i=0;i<thumbnailBars.size();i++){

				ThumbnailBar thumbnailBar = thumbnailBars.get(i);
				if(thumbnailBar != null){
					ViewGroup parent = (ViewGroup)thumbnailBar.getView().getParent();
					if(parent != null){
						parent.removeView(thumbnailBar.getView());
					}
				}
				thumbnailBar.OnDestroy();
			}

			thumbnailBars = null;
		}

	}

	private void resetThumbnailBars(){
		removeThumbnailBars();
		thumbnailBars = new ArrayList<ThumbnailBar>();
		invalidate();
	}
	private void selectFirstAvailableImage(){
		selectFirstAvailableImage(null);
	}

	/**
	 * Works in two passes. The first finds the bar and index holding an image whose pk equals the
	 * given one, searching every bar, locked ones included. Failing that, it takes item 0 of the
	 * first bar whose category is unlocked and non-empty; for bars [locked, empty, unlocked with
	 * 5] that is the third bar's first item. If neither exists, nothing is selected and
	 * selectedImageDesc is left as it was.
	 */
	private void selectFirstAvailableImage(JSONObject currentViewingImage) {
		// select the currently viewed image if present, otherwise the first available unlocked one
		try {
			if(currentViewingImage != null){
				int pkTargetInt = currentViewingImage.getInt("pk");
				for(int k=0;k<thumbnailBars.size();k++){
					ThumbnailBar thumbnailBar = thumbnailBars.get(k);
					ThumbnailCategory cat = thumbnailBar.getData();


					for(int i=0;i<cat.imageDescs.length();i++){
						JSONObject imageDesc = cat.imageDescs.getJSONObject(i);
						int pkInt = imageDesc.getInt("pk");
						if(pkTargetInt == pkInt){
							thumbnailBar.selectItemAt(i);
							return;
						}
					}
				}
			}

			if(thumbnailBars.size() != 0){
				for(int k=0;k<thumbnailBars.size();k++){
					ThumbnailBar thumbnailBar = thumbnailBars.get(k);
					ThumbnailCategory cat= thumbnailBar.getData();
					if(cat.locked == false && cat.imageDescs.length() > 0){
						thumbnailBar.selectItemAt(0);
						return;
					}
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds all bars from the given categories in order, then selects an image. With
	 * keepCurrentImage, it looks for the current image's pk among the new bars and falls back to
	 * the first available image if that pk is gone. Requires initView to have run, because it uses
	 * thumbnailBarContentsScrollView.
	 */
	public void setData(ArrayList<ThumbnailCategory> thumbnailCategoryArr, boolean keepCurrentImage){

		// Hides the strip immediately, with no animation. thumbarShown is set false to match, so
		// the next toggle slides the strip down.
		if(autoCloseThumbbarWhenSelected){
			autoCloseThumbbarWhenSelected = false;
			thumbarShown = false;
			thumbnailBarContentsScrollView.setVisibility(View.GONE);
			thumbnailBarContentsScrollView.setBackgroundColor(0x88000000);

		}

		if(mDebugLog) Log.d("info",  "thumbnailCategoryArr.size():" + thumbnailCategoryArr.size());
		thumbnailBarContentsScrollView.scrollTo(0, 0);

		resetThumbnailBars();

		if(mDebugLog) Log.d("info",  "thumbnailCategoryArr.size() - 2:" + thumbnailCategoryArr.size());
		for(int i=0;i<thumbnailCategoryArr.size();i++){
			ThumbnailCategory cat = thumbnailCategoryArr.get(i);
			if(mDebugLog) Log.d("info",  "category with imageDesc length:" + cat.imageDescs.length());
			addThumbnailBar(cat);
		}

		if(keepCurrentImage == false){
			selectFirstAvailableImage();
		} else {
			selectFirstAvailableImage(selectedImageDesc);
		}
	}

	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
	}


	public void setTitle(String title){
		TextView titleView = (TextView)findViewById(R.id.title);
		titleView.setText(title);
	}

	public void setDate(String date){
		TextView titleView = (TextView)findViewById(R.id.date);
		titleView.setText(date);
	}
	static final String CONST_DEFAULT_EDIT_MESSAGE = "Touch & type here to edit message"; 
	/**
	 * Maps the edit box text to a stored message. Null, "" and the placeholder all mean no custom
	 * message and give null; anything else is returned unchanged. So "Hi" gives "Hi" and the
	 * placeholder gives null.
	 */
	private String getOverrideCustomText(String override){

		String markUnmodifiedInputAsDefault = override;
		String validEditString = null;
		if(markUnmodifiedInputAsDefault == null || markUnmodifiedInputAsDefault.compareTo("") == 0 || markUnmodifiedInputAsDefault.compareTo(CONST_DEFAULT_EDIT_MESSAGE) == 0){
			markUnmodifiedInputAsDefault = null;
		} else {
			validEditString = markUnmodifiedInputAsDefault;
		}

		return validEditString;

	}
	/**
	 * Repaints canvas from scratch: white, then the plain bitmap, then one text block per meta. A
	 * non-null override replaces the text of every meta, so with two metas the same message
	 * appears twice. Needs textPaintStyle from initView, and a non-null selectedBitmap whenever
	 * canvas exists. A JSON error stops the loop, leaving the metas already drawn in place.
	 */
	private void redrawCustomText(String override){
		if(canvas != null){
			ImageView view = (ImageView)findViewById(R.id.imageView);
			try {
				canvas.drawColor(Color.WHITE);
				canvas.drawBitmap(selectedBitmap,0,0,null);

				if(selectedMetas != null){
					for(int i=0;i<selectedMetas.length();i++){
						JSONObject meta = selectedMetas.getJSONObject(i);
						JSONObject fields = meta.getJSONObject("fields");
						int fontColor = fields.getInt("fontColor");

						// r, g, b and a are extracted from fontColor byte by byte for the debug
						// log only; the paint below is given fontColor itself.
						int r = (0x000000ff & fontColor) >> 0;
						int g = (0x0000ff00 & fontColor) >> 8;
						int b = (0x00ff0000 & fontColor) >> 16;
						int a = (0xff000000 & fontColor) >> 24;
						if(mDebugLog) Log.d("info",  "r,g,b,a=" + r + "," + g + "," + b + "," + a);

						int fontSize = fields.getInt("fontSize");
						float x = (float)fields.getDouble("x");
						float y = (float)fields.getDouble("y");
						float width = (float)fields.getDouble("width");
						String text = fields.getString("text");	
						if(override != null){
							text = override;
						}

						// ORing with 0xff000000 forces full opacity, so any top byte stored in
						// fontColor is ignored: 0x00336699 becomes 0xff336699.
						textPaintStyle.setColor(0xff000000 | fontColor);
						textPaintStyle.setTextSize(fontSize);

						// The text wraps at the meta's width and is centred within it. Translating
						// to x,y puts the block's top-left corner there in bitmap pixels, and
						// save/restore keep that translation from carrying over to the next meta.
						StaticLayout staticLayout = new StaticLayout(
								text, textPaintStyle,(int)width, Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
						canvas.save();
						canvas.translate(x, y);
						staticLayout.draw(canvas);
						canvas.restore();

					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loads the edit box from the stored message for the current pk, or the placeholder when none
	 * is stored, then redraws. setText fires the box's TextWatcher, which either stores the same
	 * message again or, for the placeholder, finds nothing to remove.
	 */
	private void initCustomMessageState(){
		EditText inputText = (EditText)findViewById(R.id.inputText);

		if(selectedImageDesc != null){
			try {
				Integer pkInt = selectedImageDesc.getInt("pk");
				if(DataStorage.getInstance().getCustomMessageMap().containsKey(pkInt)){
					String customText = DataStorage.getInstance().getCustomMessageMap().get(pkInt);
					inputText.setText(customText);
				} else {
					inputText.setText(CONST_DEFAULT_EDIT_MESSAGE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		refreshCustomMessageState();

	}

	/**
	 * Redraws the image with the stored message for the current pk, or with the metas' own text
	 * when none is stored; the edit box is left untouched. The box is shown once metas exist but
	 * is never hidden here; onLoad hides it for each new image.
	 */
	private void refreshCustomMessageState(){
		EditText inputText = (EditText)findViewById(R.id.inputText); 


		if(mDebugLog && selectedMetas != null){
			if(mDebugLog) Log.d("info",  "initCustomMessageEdit:" + selectedMetas.length());
		}

		String overrideCustomText = null;

		if(selectedImageDesc != null){
			try {
				Integer pkInt = selectedImageDesc.getInt("pk");
				if(DataStorage.getInstance().getCustomMessageMap().containsKey(pkInt)){
					String customText = DataStorage.getInstance().getCustomMessageMap().get(pkInt);
					overrideCustomText = customText;
					if(mDebugLog) Log.d("ImageViewWithThumbnails",  "found stored customText:" + customText);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		redrawCustomText(getOverrideCustomText(overrideCustomText));

		if(selectedMetas != null && selectedMetas.length() != 0){
			inputText.setVisibility(View.VISIBLE);
		}

		invalidate();

	}

	/**
	 * Fills the long-press info panel.
	 */
	private void setImageDescription(String title, String imageDescriptionString, String date){



		imageInfoTitle.setText(title);
		imageInfoDesc.setText(imageDescriptionString);
		imageInfoDate.setText(date);
	}
	/**
	 * Re-runs the deferred fit whenever window focus changes.
	 */
	@Override	
	public void onWindowFocusChanged (boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);

		autozoomImageViewParentReserved();
	}

	/**
	 * Creates a bar for one category, appends its view to the thumbnailBarContents group and to
	 * thumbnailBars, and wires its selector. The selector is where a choice becomes a load:
	 * setThumbnailBar keeps one bar highlighted, setImageDesc loads the image and its metas, and
	 * setLockedImageDesc hands off to the owner. The bounce delegate slides the strip up when the
	 * bar list bounces at the top.
	 */
	private void addThumbnailBar(ThumbnailCategory thumbnailCategory){
		if(thumbnailBars == null){
			thumbnailBars = new ArrayList<ThumbnailBar>();
		}

		final EditText inputText = (EditText)findViewById(R.id.inputText);
		final ThumbnailBar thumbnailBar = new ThumbnailBar(this.getContext(), null);

		View thumbnailBarView = thumbnailBar.getView();
		BounceListView scrollView = (BounceListView)findViewById(R.id.thumbnailBarContentsScrollView);
		scrollView.SetBounceDelegate(new BounceListView.BounceDelegate(){

			@Override
			public void OnBounceY(boolean top) {
				if(top == true){

					animThumbarUp();
				}
			}

		});
		ViewGroup contentsViewGroup = (ViewGroup)findViewById(R.id.thumbnailBarContents);
		contentsViewGroup.addView(thumbnailBarView);

		thumbnailBars.add(thumbnailBar);

		if(mDebugLog) Log.d("ImageViewWithThumbnails",  "setting thumbnailbar data with " + thumbnailCategory.imageDescs.length());
		thumbnailBar.setData(thumbnailCategory);
		thumbnailBar.setThumbnailBarSelector(new ThumbnailBar.ThumbnailBarSelector(){
			@Override
			public void setThumbnailBar(ThumbnailBar owner) {
				// Clearing the old bar with index -1 leaves only the latest bar showing a
				// selection. Swipes then step through lastSelectedThumbnailBar.
				if(lastSelectedThumbnailBar != owner){
					if(lastSelectedThumbnailBar != null){
						lastSelectedThumbnailBar.setSelectedIndex(-1);
					}
					lastSelectedThumbnailBar = owner;
				}

			}

			@Override
			public void setImageDesc(JSONObject imageDesc) {
				// With four or more bars the strip slides up after every choice; with three or
				// fewer it stays open.
				if(thumbnailBars.size() > 3){
					animThumbarUp();
				}

				final ImageView imageView = (ImageView)findViewById(R.id.imageView);

				// A tap already under way no longer toggles the strip once an image is chosen.
				gestureActive = false;

				selectedImageDesc = imageDesc;
				refreshFavoriteState();

				// Each selection bumps the view's counter and keeps its own copy. Image loads can
				// finish out of order, so only the load whose copy still matches the counter is
				// applied. The counter is shared by all bars of this view, so it orders requests
				// made through any of them.
				final int currentImageDescRequestCountCopied = ++currentImageDescRequestCount;
				try {
					JSONObject selectedImageFields = selectedImageDesc.getJSONObject("fields");
					final String path = selectedImageFields.getString("path");
					final String title = selectedImageFields.getString("title");
					final String serveDate = selectedImageFields.getString("servedate");
					final String descTitle = selectedImageFields.getString("descTitle");
					final String descContents = selectedImageFields.getString("descContents");
					// servedate must contain a space. Only the text before the first space is
					// shown as the date, so "A B" gives "A".
					final String year_month_day  = serveDate.substring(0,serveDate.indexOf(" "));

					if(mDebugLog) Log.d("imageViewWithThumbnails",  path + " :setImageDesc");
					ImageViewWithThumbnails.this.setImageDescription(descTitle, descContents, year_month_day);

					final int pkInt = selectedImageDesc.getInt("pk");
					String pkString = Integer.toString(pkInt);
					setTitle(title);
					setDate(year_month_day);

					if(mDebugLog) Log.d("imageViewWithThumbnails",  path + " :trying to readImage");
					// readImage reports back through onLoad. The bitmap, canvas and edit box are
					// touched only there, after the stale-request check.
					DataStorage.getInstance().readImage(new DataStorage.ImageCompletionHandler(){

								@Override
								public void onLoad(Bitmap value) {
									if(mDebugLog) Log.d("imageViewWithThumbnails",  path + " :onLoad(Bitmap) start");
									// A newer selection was made while this image was loading, so
									// this result is dropped and the newer one is left to apply.
									if(currentImageDescRequestCountCopied != currentImageDescRequestCount){
										if(mDebugLog) Log.d("imageViewWithThumbnails",  path + " :onLoad(Bitmap), request count differs skipping");
										return;
									}
									if(mDebugLog) Log.d("imageViewWithThumbnails",  path + " :onLoad(Bitmap) done");

									// A new image resets the zoom and discards the old canvas, so
									// createCanvasBitmap sizes a fresh one. Metas are cleared so
									// the previous image's text is not drawn on this one.
									imageViewScale = 1.0f;

									selectedBitmap = value;
									selectedMetas = null;
									canvasBitmap = null;
									canvas = null;

									if(getVisibility() == View.VISIBLE){
										createCanvasBitmap();
									} else {
										imageView.setImageBitmap(selectedBitmap);
									}
									// The edit box stays hidden until metas for this image arrive.
									// initCustomMessageState still fills it now and draws the bare
									// image.
									inputTextTouchedOnce = false;
									inputText.setVisibility(View.GONE);
									initCustomMessageState();

									// Metas are requested only after the bitmap is in place, so
									// when they arrive redrawCustomText draws onto this image.
									DataStorage.getInstance().readImageMeta(new DataStorage.ArrayCompletionHandler(){

										@Override
										public void onLoad(JSONArray value) {
											// Metas that arrive after a newer selection belong to
											// an earlier image and are dropped.
											if(currentImageDescRequestCountCopied != currentImageDescRequestCount){
												return;
											}
											// An empty meta array is ignored, so selectedMetas
											// stays null and no message is drawn. All entries must
											// name this image's pk; one mismatch drops the whole
											// array.
											if(value.length() != 0){
												try {
													for(int i=0;i<value.length();i++){
														JSONObject meta = value.getJSONObject(i);
														JSONObject fields = meta.getJSONObject("fields");
														int imageDescPrimaryKey = fields.getInt("imageDesc");
														if(imageDescPrimaryKey != pkInt){
															// metas belong to another image
															return;
														}
													}

													selectedMetas = value;
													initCustomMessageState();
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}

										}

									}, pkString);

									// Fits the new image to the view width, then shows a tutorial
									// reserved by reserveShowTutorial, once.
									autozoomImageViewParent();

									if(showTutorialReserved){
										showTutorialReserved = false;
										showTutorial(true);
									}
								}
				      	
				      }, path);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void setLockedImageDesc(JSONObject imageDesc) {
				if(selectLockedImageHandler != null){
					selectLockedImageHandler.select(imageDesc);
				}
			}

		});


	}

	/**
	 * Posts the fit to the current thread's message queue instead of running it now, so it runs on
	 * a later turn of the loop, when getWidth may already be set. isScrollableHorizontal returns
	 * false while the width is 0, so a fit done then would stop at scale 1. new Handler() needs a
	 * thread with a Looper.
	 */
	void autozoomImageViewParentReserved(){
		final Handler handler = new Handler();

		Runnable runnable = new Runnable(){
			@Override
			public void run(){
				autozoomImageViewParent();
				requestLayout();
			}
		};
		handler.post(runnable);

	}

	// first try to fit image to screen
	void autozoomImageViewParent() {
		// Shrinks imageViewScale by 5% per step while the scaled width exceeds this view's width,
		// for at most 100 steps, then sizes imageViewParent to the result; the height just follows
		// the width. Example: a 1000 px wide bitmap in an 800 px view goes 950, 902.5, 857.4,
		// 814.5, 773.8, stopping after five steps at scale about 0.774. The result is not clamped
		// to min_scale.
		View imageViewParent = findViewById(R.id.imageViewParent);
		View scrollView = findViewById(R.id.scrollTarget);
		scrollView.scrollTo(0, 0);

		View scaleTargetView = imageViewParent;
		if(selectedBitmap != null){
			scaleTargetView.getLayoutParams().width = selectedBitmap.getWidth();
			scaleTargetView.getLayoutParams().height = selectedBitmap.getHeight();
			if(mDebugLog) Log.d("ImageViewWithThumbnail", "selectedBitmap:" + selectedBitmap.getWidth() + "x" + selectedBitmap.getHeight());


			final float scaleFactor = 0.95f;
			int loopForSafetyExit = 100;

			imageViewScale = 1.0f;
			float newW = selectedBitmap.getWidth();
			float newH = selectedBitmap.getHeight();

			while(isScrollableHorizontal()){
				imageViewScale *= scaleFactor;
				newW = selectedBitmap.getWidth() * imageViewScale;
				newH = selectedBitmap.getHeight() * imageViewScale;
				loopForSafetyExit--;
				if(loopForSafetyExit <= 0) break;
			}

			// Replaces the params with new LinearLayout.LayoutParams of the scaled size, truncated
			// to whole pixels.
			scaleTargetView.setLayoutParams(new LinearLayout.LayoutParams((int)newW,(int)newH));

			if(mDebugLog) Log.d("ImageViewWithThumbnail", "imageViewScale:" + imageViewScale);
			invalidate();
		}
	}

	/**
	 * Shows the fav_on or fav_off icon depending on whether the current pk is in the stored
	 * favourites. Does nothing before an image is selected.
	 */
	private void refreshFavoriteState(){
		if(selectedImageDesc != null){
			ImageButton buttonFav = (ImageButton)findViewById(R.id.buttonFav);

			if(buttonFav != null){
				Integer pkInt;
				try {
					pkInt = selectedImageDesc.getInt("pk");
					Set<Integer> favs = DataStorage.getInstance().getFavorites();
					if(favs.contains(pkInt)){
						buttonFav.setImageResource(R.drawable.fav_on);
					} else {
						buttonFav.setImageResource(R.drawable.fav_off);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Skipped in the layout editor; otherwise must be called once the children exist and before
	 * setData. It hides the info panel and the remove-ad button, and hooks up the buttons. Fonts,
	 * gestures, the text paint, the DataStorage update handlers, the edit box and hiding the
	 * tutorial are set up only when both the title and date views are found.
	 */
	public void initView(){
		if(this.isInEditMode()){
			return;
		}
		if(mDebugLog) Log.d("event", "ImageViewWithThumbnails.initView()");

		resetThumbnailBars();

		thumbnailBarContentsScrollView = (ViewGroup)findViewById(R.id.thumbnailBarScrollGroup);

		imageInfo = (ViewGroup)findViewById(R.id.imageInfo);
		imageInfoTitle = (TextView)imageInfo.findViewById(R.id.imageInfoTitle);
		imageInfoDesc = (TextView)imageInfo.findViewById(R.id.imageInfoDesc);
		imageInfoDate = (TextView)imageInfo.findViewById(R.id.imageInfoDate);   
		View scrollView = findViewById(R.id.scrollView1);
		View imageViewParent = findViewById(R.id.imageViewParent);
		View scrollTarget = findViewById(R.id.scrollTarget);

		final InputMethodManager inputMethodManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
		final EditText inputText = (EditText)findViewById(R.id.inputText); 
		Button button1 = (Button)imageInfo.findViewById(R.id.button1);


		imageInfo.setVisibility(View.INVISIBLE);

		ImageButton buttonRemoveAD = (ImageButton)findViewById(R.id.buttonRemoveAD);
		buttonRemoveAD.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(removeADHandler != null){
					removeADHandler.run();
				}
			}

		});
		buttonRemoveAD.setVisibility(View.GONE);


		ImageButton buttonFav = (ImageButton)findViewById(R.id.buttonFav);
		buttonFav.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				ImageViewWithThumbnails.this.DoFavorite();
			}

		});

		ImageButton buttonShare = (ImageButton)findViewById(R.id.buttonShare);
		buttonShare.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				ImageViewWithThumbnails.this.DoShare();
			}

		});


		// Any tap on the info panel starts one fade-out. fadingOut ignores further taps until the
		// fade's end callback hides the panel.
		OnClickListener clickListener = new OnClickListener(){

			@Override
			public void onClick(View v) {
				if(fadingOut == false){
					fadingOut = true;
					final ViewGroup view = imageInfo;
					view.setVisibility(View.VISIBLE);

					ViewUtility.fadeOutView(view, new Runnable(){
								@Override
								public void run() {
									imageInfo.setVisibility(View.INVISIBLE);
									fadingOut = false;
								}
					});
				}
			}

		};

		imageInfoTitle.setOnClickListener(clickListener);
		imageInfoDesc.setOnClickListener(clickListener);
		imageInfoDate.setOnClickListener(clickListener);
		button1.setOnClickListener(clickListener);



		// make the info panel consume clicks
		imageInfo.setClickable(true);


		Context context = getContext();

		if(mDebugLog) Log.d("note", "ImageViewWithThumbnails.initView");

		TextView title = (TextView)findViewById(R.id.title);
		TextView date = (TextView)findViewById(R.id.date);

		if(title != null){

			if(date != null){

				fontSlack =  FontFactory.instance().createFromAsset(context.getAssets(),
						"fonts/SF_Slapstick_Comic.ttf");
				fontHJ =  FontFactory.instance().createFromAsset(context.getAssets(),
						"fonts/HJ.ttf");
				fontDesc =  FontFactory.instance().createFromAsset(context.getAssets(),
						"fonts/SF_Cartoonist_Hand_Bold.ttf");

				title.setTypeface(fontSlack);
				date.setTypeface(fontSlack);
				imageInfoTitle.setTypeface(fontDesc);
				imageInfoDesc.setTypeface(fontDesc);
				imageInfoDate.setTypeface(fontDesc);

				final ImageViewWithThumbnails thumbnails = this;
				// Handles taps, long press and flings for the image. The raw touch listener below
				// feeds it events unless the image scrolls both ways.
				final GestureDetector swipeGestureDetector = new GestureDetector(
						new GestureDetector.SimpleOnGestureListener(){
							// Long press is timed here rather than by GestureDetector: onDown
							// posts a 300 ms runnable that calls onLongPress(null), and
							// consumeGesture cancels it.
							final long longPressTouchTime = 300;

							Handler longPressHandler;
							Runnable longPressRunnable;

							void consumeGesture(){
								gestureActive = false;
								if(longPressHandler != null){
									longPressHandler.removeCallbacks(longPressRunnable);
									longPressHandler = null;
									longPressRunnable = null;
								}
							}


							@Override
							public boolean onDown(MotionEvent e){
								// Each down first cancels a pending long press from the previous
								// gesture, then arms a new one. A down with two or more pointers
								// arms nothing.
								consumeGesture();
								gestureActive = true;
								gestureLongPressActive = true;
								if(e.getPointerCount() > 1){// this is not single tap
									// reject
									gestureActive = false;

								} else {
									longPressHandler = new Handler();
									longPressRunnable = new Runnable(){
										@Override
										public void run() {
											onLongPress(null);
										}

									};
									longPressHandler.postDelayed(longPressRunnable,longPressTouchTime);
								}
								return false;
							}

							@Override
							public boolean onSingleTapConfirmed(MotionEvent e) {

								// A single tap toggles the strip, unless the gesture was already
								// used, was cancelled by selecting an image, or was part of a
								// pinch.
								if(gestureActive == false) return false;
								if(wasMultiTouchEvent) return false;

								if(mDebugLog) Log.d("event", "onSingleTapConfirmed");
								consumeGesture();
								animThumbarToggle();
								return true;
							}

							@Override
							public void onLongPress(MotionEvent e) {
								// Runs from the timer, not from the finger state. It shows the
								// info panel only while gestureActive and gestureLongPressActive
								// are still set and no pinch has happened.
								if(gestureActive == false) return;
								if(gestureLongPressActive == false) return;
								if(wasMultiTouchEvent) return;

								consumeGesture();
								imageInfo.setVisibility(View.VISIBLE);
								ViewUtility.fadeInView(imageInfo);
							}

							@Override
							public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,	float velocityY) {

								if(gestureActive == false) return false;
								if(wasMultiTouchEvent) return false;


								consumeGesture();

								if(e1 == null) return false;
								if(e2 == null) return false;
								boolean scrollableX = isScrollableHorizontal();
								boolean scrollableY = isScrollableVertical();

								if(mDebugLog) Log.d("info", "velocityX:" + velocityX);
								if(mDebugLog) Log.d("info", "velocityY:" + velocityY);
								// Distances are taken as fractions of this view's size. A swipe
								// needs less than 10% drift on the cross axis and more than 12.5%
								// travel on the main axis. In a 1080x1920 view, dx -200 and dy 50
								// give -0.185 and 0.026: a left swipe, which moves to the next
								// image. Along an axis the image can scroll, the swipe is consumed
								// but does nothing.
								float dx = e2.getX() - e1.getX();
								float dy = e2.getY() - e1.getY();
								float screen_width = thumbnails.getWidth();
								float screen_height = thumbnails.getHeight();
								float distance_rate_x = dx / screen_width;
								float distance_rate_y = dy / screen_height;
								if(distance_rate_y > -0.1f && distance_rate_y < 0.1f){
									if(distance_rate_x < -1.0f * 0.125f){
										if(scrollableX == false)									onSwipeLeft();
										return true;
									} else if(distance_rate_x > 0.125f){
										if(scrollableX == false)									onSwipeRight();
										return true;
									}
								} else if(distance_rate_x > -0.1f && distance_rate_x < 0.1f){
									if(distance_rate_y < -1.0f * 0.125f){
										if(scrollableY == false)									onSwipeUp();
										return true;
									} else if(distance_rate_y > 0.125f){
										if(scrollableY == false)									onSwipeDown();
										return true;
									}
								}

								return false;
							}
				});
				// Takes every touch on scrollView1 and always returns true, so the scroll view
				// never scrolls by itself; scrolling, zoom and gesture detection are all driven
				// from here. Each touch also hides the soft keyboard.
				scrollView.setOnTouchListener(new OnTouchListener() {

									@Override
									public boolean onTouch(View v, MotionEvent event) {

										inputMethodManager.hideSoftInputFromWindow(inputText.getWindowToken(), 0); 
										
										// scale event first
										if(event.getPointerCount() == 2){
											// Only events with exactly two pointers reach the
											// scale detector. Once one is seen, every event is
											// swallowed until an ACTION_UP with one pointer.
											wasMultiTouchEvent = true;
											scaleGestureDetector.onTouchEvent(event);
										}
										
										if(event.getAction() == MotionEvent.ACTION_UP){
											handleScrollAction = false;
											if(wasMultiTouchEvent && event.getPointerCount() == 1){
												wasMultiTouchEvent = false;
											}
										}
										
										if(wasMultiTouchEvent) return true;
										

										boolean scrollableX = isScrollableHorizontal();
										boolean scrollableY = isScrollableVertical();

										// Single-finger scrolling runs only when the scaled image
										// is larger than the view on at least one axis.
										if(scrollableX || scrollableY){
											if(event.getPointerCount() == 1){
												switch(event.getAction()){
													case MotionEvent.ACTION_DOWN:
														if(mDebugLog) Log.d("event", "single touch down");
														handleScrollAction = true;
														currentTouchX = (int)event.getRawX();
														currentTouchY = (int)event.getRawY();
														initialTouchX = currentTouchX;
														initialTouchY = currentTouchY;
														scrollableSingleTouchMoved = false;
														// Scrolling both ways bypasses the swipe
														// detector, whose onDown starts the gesture.
														if(scrollableX && scrollableY){
															gestureActive = true;
														}
														break;
													case MotionEvent.ACTION_UP:
														if(mDebugLog) Log.d("event", "single touch up");
														// A touch that ends without moving either restores
														// the placeholder in an emptied edit box or, as a
														// tap, toggles the strip while the gesture is still
														// active.
														if(scrollableSingleTouchMoved == false){// no moved
															if(mDebugLog) Log.d("event", "single touch up - not moved ");
															if(inputTextTouchedOnce == true){
																inputTextTouchedOnce = false;
																if(inputText.getText().toString().compareTo("") == 0){
																	inputText.setText(CONST_DEFAULT_EDIT_MESSAGE);
																}
															} else {
																if(gestureActive){
																	gestureActive = false;
																	animThumbarToggle();
																}
															}
														}


														break;
													case MotionEvent.ACTION_MOVE:
														if(handleScrollAction == false){
															break;
														}
														if(mDebugLog) Log.d("event", "single touch move");

														int newTouchX = (int)event.getRawX();
														int newTouchY = (int)event.getRawY();
														// Content follows the finger: the scroll is the old
														// raw position minus the new one, so a 10 px drag to
														// the right scrolls by -10 px. Only the axes that
														// can scroll are moved.
														if(gestureActive){
															if(scrollableX && scrollableY){
																scrollTarget.scrollBy(currentTouchX - newTouchX,currentTouchY - newTouchY);
															} else if(scrollableX){
																scrollTarget.scrollBy(currentTouchX - newTouchX,0);
															} else if(scrollableY){
																scrollTarget.scrollBy(0,currentTouchY - newTouchY);
															}

															// Drift of more than 0.5% from the down point on
															// either axis cancels the pending long press; in a
															// 1080 px wide view that is 5.4 px.
															if(gestureLongPressActive){
																int gapX = newTouchX - initialTouchX;
																int gapY = newTouchY - initialTouchY;
																if(gapX < 0) gapX = -gapX;
																if(gapY < 0) gapY = -gapY;

																float screen_width = thumbnails.getWidth();
																float screen_height = thumbnails.getHeight();
																float distance_rate_x = gapX / screen_width;
																float distance_rate_y = gapY / screen_height;
																if(distance_rate_x > 0.005f || distance_rate_y > 0.005f){
																	gestureLongPressActive = false;
																}
															}
														}

														currentTouchX = newTouchX;
														currentTouchY = newTouchY;

														scrollableSingleTouchMoved = true;

														break;
												}
											}
										}

										// Runs unless the image scrolls both ways, so with exactly
										// one scrollable axis both this part and the scrolling
										// part above handle the same event.
										if(scrollableX == false || scrollableY == false){
											// for further scroll (single-direction-only) reset position to zero
											switch(event.getAction()){
												case MotionEvent.ACTION_UP:
													if(isScrollable() == false){
														scrollTarget.scrollTo(0, 0);
													}
													break;
											}

											// After the edit box was touched, the next touch here
											// only restores an emptied box's placeholder and is
											// not passed to the swipe detector.
											if(inputTextTouchedOnce == true){
												inputTextTouchedOnce = false;
												if(inputText.getText().toString().compareTo("") == 0){
													gestureActive = false;
													inputText.setText(CONST_DEFAULT_EDIT_MESSAGE);
												}
											} else {
												swipeGestureDetector.onTouchEvent(event);
											}

										}

										// do not let Scrollview receive and process event
										return true;
									}
								});


				// Multiplies imageViewScale by each step's factor and clamps it; 3.8 times 1.1
				// gives 4.18, which is held at 4.0. imageViewParent is resized to the scaled
				// bitmap size, and isScrollableHorizontal and isScrollableVertical then use the
				// new scale.
				scaleGestureDetector = 
						new ScaleGestureDetector(context,
								new ScaleGestureDetector.OnScaleGestureListener(){

									@Override
									public boolean onScale(ScaleGestureDetector detector) {
										float scale = detector.getScaleFactor();
										imageViewScale *= scale;
										if(imageViewScale > max_scale){
											imageViewScale = max_scale;	
										}
										if(imageViewScale < min_scale){
											imageViewScale = min_scale;
										}

										View scaleTargetView = imageViewParent;
										if(selectedBitmap != null){
											scaleTargetView.getLayoutParams().width = (int)(imageViewScale * selectedBitmap.getWidth());
											scaleTargetView.getLayoutParams().height = (int)(imageViewScale * selectedBitmap.getHeight());
											scaleTargetView.requestLayout();
										}

										invalidate();

										return true;
									}

									@Override
									public boolean onScaleBegin(ScaleGestureDetector detector) {
										return true;
									}

									@Override
									public void onScaleEnd(ScaleGestureDetector detector) {
									}

								}



						);


				// Paint for meta text. redrawCustomText changes its colour and size for each meta.
				textPaintStyle = new TextPaint();
				textPaintStyle.setTypeface(fontHJ);
				textPaintStyle.setAntiAlias(true);

				// Favourite and custom-message changes reported by DataStorage are reflected here.
				// A message change only redraws the image while the view is visible, and also
				// reloads the edit box while it is not.
				DataStorage.getInstance().addFavoriteHandler(new DataStorage.UpdateEventHandler(){
					@Override
					public void onUpdate() {
						ImageViewWithThumbnails.this.refreshFavoriteState();
					}
				});

				DataStorage.getInstance().addCustomMessageHandler(new DataStorage.UpdateEventHandler(){
					@Override
					public void onUpdate() {
						if(ImageViewWithThumbnails.this.getVisibility() == View.VISIBLE){
							ImageViewWithThumbnails.this.refreshCustomMessageState();
						} else {
							ImageViewWithThumbnails.this.initCustomMessageState();
						}

					}
				});
				// hide the input box background
				inputText.getBackground().setAlpha(0);
				// Typed text is black at alpha 0x44, faint over the image.
				inputText.setTextColor(0x44000000);

				inputText.addTextChangedListener(new TextWatcher(){
					// skipCallback guards against re-entry while a change is being saved.
					boolean skipCallback = false;
					@Override
					public void afterTextChanged(Editable s) {
						if(skipCallback) return;
						skipCallback = true;

						// The message is saved per pk as it is typed. Clearing the box or
						// restoring the placeholder removes the stored entry, and a removal saves
						// only if an entry existed.
						String customText = getOverrideCustomText(inputText.getText().toString());

						if(selectedImageDesc != null){
							try {
								int pkInt = selectedImageDesc.getInt("pk");
								Integer key = pkInt;
								Map<Integer, String> customMessageMap = DataStorage.getInstance().getCustomMessageMap();
								if(customText != null){
									if(mDebugLog) Log.d("ImageViewWithThumbnails",  "save customText for " + key + "=" + customText);
									customMessageMap.put(key, customText);
									DataStorage.getInstance().saveCustomMessageMap();
								} else {
									if(mDebugLog) Log.d("ImageViewWithThumbnails",  "remove customText for " + key);
									if(customMessageMap.containsKey(key)){
										customMessageMap.remove(key);
										DataStorage.getInstance().saveCustomMessageMap();
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}

						skipCallback = false;
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}            
				});

				inputText.setOnTouchListener(new OnTouchListener(){
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if(mDebugLog) Log.d("event", "inputText.onTouch");
						// Touching the edit box clears the placeholder for typing and slides the
						// strip up. Returning false lets the EditText still handle the touch.
						if(inputText.getText().toString().compareTo(CONST_DEFAULT_EDIT_MESSAGE) == 0){
							inputText.setText("");
						}
						animThumbarUp();
						inputTextTouchedOnce = true;
						return false;
					}
				});

				// The tutorial starts hidden; reserveShowTutorial shows it after the next image
				// load.
				showTutorial(false);

			} else {
				if(mDebugLog) Log.e("view", "failed to retrieve date view");
			}
		} else {
			if(mDebugLog) Log.e("view", "failed to retrieve title view:" + getChildCount());
		}


	}

	/**
	 * True once the scaled bitmap is wider than this view. False with no bitmap, or before layout
	 * while the width is 0. Example: 1200 px at scale 1 in a 1080 px view is scrollable; at scale
	 * 0.9 it is 1080 px and is not.
	 */
	boolean isScrollableHorizontal(){
		if(selectedBitmap != null){
			float scaledWidth = imageViewScale * selectedBitmap.getWidth();
			if(getWidth() != 0 && scaledWidth > getWidth()){
				return true;
			}
		}
		return false;

	}


	/**
	 * Same test against the height.
	 */
	boolean isScrollableVertical(){
		if(selectedBitmap != null){
			float scaledHeight = imageViewScale  * selectedBitmap.getHeight();
			if(getHeight() != 0 && scaledHeight > getHeight()){
				return true;
			}
		}
		return false;
	}


	boolean isScrollable(){
		return isScrollableHorizontal() || isScrollableVertical();

	}

	/**
	 * Refits on every size change, deferred the same way as on a focus change.
	 */
	@Override
	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld){
		super.onSizeChanged(xNew, yNew, xOld, yOld);
		autozoomImageViewParentReserved();

		if(mDebugLog) Log.d("ImageViewWithThumbnail", "onSizeChanged:" + getWidth() + "," + getHeight());
	}

	/**
	 * Swipes left and right step the bar that last held a selection through its items. With no bar
	 * selected they do nothing.
	 */
	void onSwipeLeft(){
		if(mDebugLog) Log.d("event", "onSwipeLeft");
		if(lastSelectedThumbnailBar != null){
			if(mDebugLog) Log.d("info", "lastSelectedThumbnailBar not null");
			lastSelectedThumbnailBar.setNext();

		}
	}

	/**
	 * Toggles the current pk in the stored favourites set and saves it. The button icon is updated
	 * through refreshFavoriteState, which initView registers as a favourites handler.
	 */
	public void DoFavorite(){
		if(selectedImageDesc != null){
			try {
				int pkInt = selectedImageDesc.getInt("pk");

				Set<Integer> favs = DataStorage.getInstance().getFavorites();
				Integer key = pkInt;
				if(favs.contains(key)){
					favs.remove(key);
				} else {
					favs.add(key);
				}
				DataStorage.getInstance().saveFavorites();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Does nothing unless an image, its description and a share handler are all present. It passes
	 * canvasBitmap, the copy with the message drawn on it, not the plain bitmap.
	 */
	public void DoShare(){// Share button clicked

		if(selectedBitmap != null){
			if(selectedImageDesc != null){
				if(shareImageHandler != null){
					try {
						int pkInt = selectedImageDesc.getInt("pk");
						JSONObject selectedImageDescFields = selectedImageDesc.getJSONObject("fields");
						String title = selectedImageDescFields.getString("title");
						shareImageHandler.share(pkInt, title, canvasBitmap);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	void onSwipeRight(){
		if(mDebugLog) Log.d("event", "onSwipeRight");
		if(lastSelectedThumbnailBar != null){
			if(mDebugLog) Log.d("info", "lastSelectedThumbnailBar not null(1)");
			lastSelectedThumbnailBar.setPrev();
		}
	}

	private ThumbnailBar lastSelectedThumbnailBar;

	void onSwipeUp(){


		animThumbarUp();
	}

	void onSwipeDown(){

		animThumbarDown();

	}

	/**
	 * True while the strip is shown or sliding down. It is flipped at the start of each slide, so
	 * a toggle during a slide reverses the direction.
	 */
	public boolean thumbarShown = true;

	public void animThumbarToggle(){

		if(thumbarShown){
			animThumbarUp();        	
		} else {
			animThumbarDown();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean eventConsumed = false;
		switch (keyCode){
			// The menu key toggles the favourite of the shown image.
			case KeyEvent.KEYCODE_MENU:
				DoFavorite();
				eventConsumed = true;
				break;
			default:
				eventConsumed = super.onKeyDown(keyCode, event);

		}

		return eventConsumed;
	}
	public void showRemoveADButton(boolean visible) {
		final ImageButton buttonRemoveAD = (ImageButton)findViewById(R.id.buttonRemoveAD);
		buttonRemoveAD.setVisibility(visible ? View.VISIBLE : View.GONE);

	}

	/**
	 * Set by reserveShowTutorial and consumed by the next completed image load, which then shows
	 * the tutorial.
	 */
	boolean showTutorialReserved = false;
	public void reserveShowTutorial(boolean show){

		showTutorialReserved = show;
	}
	/**
	 * Shows or hides the backdrop and the three hint views together. When shown, a tap on the
	 * backdrop fades all four out and sets each GONE when its fade ends. Hiding does not remove
	 * that listener.
	 */
	public void showTutorial(boolean show){
		View bg = findViewById(R.id.tutorialBG);
		final View fav = findViewById(R.id.tutorialFav);
		final View share = findViewById(R.id.tutorialShare);
		final View tap= findViewById(R.id.tutorialTap);
		int visibleEnum;
		if(show){
			visibleEnum = View.VISIBLE;
		} else {
			visibleEnum = View.GONE;
		}

		bg.setVisibility(visibleEnum );
		fav.setVisibility(visibleEnum );
		share.setVisibility(visibleEnum );
		tap.setVisibility(visibleEnum );

		if(show){
			bg.setClickable(true);
			bg.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					ViewUtility.fadeOutView(bg, new Runnable(){
						@Override
						public void run() {
							bg.setVisibility(View.GONE);
						}
					});
					ViewUtility.fadeOutView(fav, new Runnable(){
						@Override
						public void run() {
							fav.setVisibility(View.GONE);
						}
					});
					ViewUtility.fadeOutView(share, new Runnable(){
						@Override
						public void run() {
							share.setVisibility(View.GONE);
						}
					});
					ViewUtility.fadeOutView(tap, new Runnable(){
						@Override
						public void run() {
							tap.setVisibility(View.GONE);
						}
					});
				}

			});
		}
	}
	@Override
	protected void onAttachedToWindow(){
		super.onAttachedToWindow();
	}

	/**
	 * Slides the strip into place from one measured height above it, over animation_duration ms,
	 * making it visible first; a 300 px strip moves from -300 to 0 in 250 ms. Cancels any slide in
	 * progress, and does nothing if the strip is already shown.
	 */
	public void animThumbarDown(){
		if(thumbarShown == false){

			if(lastSlideAnimation != null){
				lastSlideAnimation.cancel();
			}

			thumbarShown = true;
			final TranslateAnimation slideAnimation = new TranslateAnimation(
					0.0f,
					0.0f,
					-thumbnailBarContentsScrollView.getMeasuredHeight(),
					0.0f

					);          	
			thumbnailBarContentsScrollView.setVisibility(View.VISIBLE);

			slideAnimation.setDuration(animation_duration);
			slideAnimation.setAnimationListener(new Animation.AnimationListener(){

						@Override
						public void onAnimationEnd(Animation animation) {
							// Only the newest slide clears lastSlideAnimation, so an older,
							// cancelled slide cannot drop the reference to the one now running.
							if(lastSlideAnimation == slideAnimation){
								lastSlideAnimation = null;
							}
							if(mDebugLog) Log.d("event", "slideDownAnimation.onAnimationEnd");
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationStart(Animation animation) {

						}

			});

			thumbnailBarContentsScrollView.startAnimation(slideAnimation);


			lastSlideAnimation = slideAnimation;
		}

	}

	/**
	 * Mirror of animThumbarDown: slides the strip up by its measured height and sets it GONE when
	 * the animation ends.
	 */
	public void animThumbarUp(){ 
		if(thumbarShown == true){
			final TranslateAnimation slideAnimation ;
			if(lastSlideAnimation != null){
				// cancel last slide animation
				lastSlideAnimation.cancel();
			}

			thumbarShown = false;

			slideAnimation = new TranslateAnimation(
					0.0f,
					0.0f,
					0.0f,
					-thumbnailBarContentsScrollView.getMeasuredHeight()

					); 



			slideAnimation.setDuration(animation_duration);
			slideAnimation.setAnimationListener(new Animation.AnimationListener(){

						@Override
						public void onAnimationEnd(Animation animation) {
							thumbnailBarContentsScrollView.setVisibility(View.GONE);
							if(lastSlideAnimation == slideAnimation){
								lastSlideAnimation = null;
							}
							if(mDebugLog) Log.d("event", "slideUpAnimation.onAnimationEnd");
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationStart(Animation animation) {

						}

			});

			thumbnailBarContentsScrollView.startAnimation(slideAnimation);


			lastSlideAnimation = slideAnimation;
		}

	}

}
