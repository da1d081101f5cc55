/*
 * Runs the app's single screen: three thumbnail image views for recent, favorite and archive
 * images plus an extra panel, switched by toggle buttons through clickTab, with a banner ad shown
 * until any image pack is owned. onCreate starts billing setup and push registration, wires
 * ThumbnailViewData's update callbacks to the three views, builds the views, then loads the free
 * image list from DataStorage, while a timer fetches newer images every 10 seconds. Billing setup
 * reads the pack dictionary and queries inventory, after which readArchiveView sorts packs into
 * owned and demo archive entries and sets purchaseAnyImagePack, which initAD reads to choose
 * between showing and removing the ad. The views must exist before clickTab or the update
 * callbacks run, since both use them without null checks.
 */
package com.evrenex.hj_story;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.android.gcm.GCMRegistrar;
import com.evrenex.hj_story.GCM.GCMServerSettings;
import com.evrenex.hj_story.util.IabHelper;
import com.evrenex.hj_story.util.IabResult;
import com.evrenex.hj_story.util.Inventory;
import com.evrenex.hj_story.util.Purchase;
import com.evrenex.hj_story.util.SkuDetails;
import com.evrenex.hj_story.util.ViewUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	/**
	 * Set in onCreate from the application context, so it stays null until the first onCreate has
	 * run.
	 */
	static public String PACKAGE_NAME;
	
	private final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	private AdView adView;
	/**
	 * Read once from AppConfig.debug when the class loads; it gates most Log.d calls, though the
	 * memory and clickTab logs are written regardless.
	 */
	private static boolean mDebugLog = AppConfig.debug;
	private ImageViewWithThumbnails homeView;
	private ImageViewWithThumbnails archiveView;
	private ImageViewWithThumbnails favView;
	private ExtraView extraView; 
    /**
     * Set by clickTab to the visible image view, or null while the extra panel is shown;
     * onPrepareOptionsMenu shares from it.
     */
    private ImageViewWithThumbnails currentImageViewWithThumbnails;
    /**
     * Becomes true only inside a successful billing setup callback; while false, readArchiveView
     * does nothing.
     */
    private boolean iabReady = false;
    // Has the user purchased any image pack? (hides the ads)
    boolean purchaseAnyImagePack = false;
	// The helper object
    IabHelper mHelper;
    // (arbitrary) request code for the purchase flow
    private static int code_request_purchase = 10001;
    /**
     * Created in initStorageAndBinding; holds the free, favorite and archive image lists and
     * pushes changes to the views through its notify callbacks.
     */
    private ThumbnailViewData thumbnailViewData;
    
    public MainActivity() {
    	Log.d("MainActivity", "MainActivity()");
    }
    
	/**
	 * Fetches the URL content and decodes it on the calling thread, so it blocks for the network
	 * round trip; returns null for a malformed URL, an I/O error, or data BitmapFactory cannot
	 * decode.
	 */
	public static Bitmap loadBitmap(String imageUrl) {
	    try {
	        return BitmapFactory.decodeStream((InputStream) new URL(imageUrl).getContent());
	    } catch (MalformedURLException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    return null;
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Every result is handed to the billing helper, which acts on the purchase request code it
    	// launched with.
    	mHelper.handleActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Removes any banner already present, then either adds a fresh one and shows the remove-ad
     * buttons, or hides those buttons once a pack is owned. It runs from onCreate, after a billing
     * setup failure and after each archive read, so the removal step keeps at most one banner in
     * the parent.
     */
    private void initAD(){
    	// Create an ad.
        
   	 	ViewGroup rootView = (ViewGroup)findViewById(R.id.contentsViewParent);
   	 	
        if(adView != null)
        {
       	 	rootView.removeView(adView);
       	 	adView = null;
        }
        
        if(!purchaseAnyImagePack)
        {
            if(mDebugLog)
           	 Log.d("info", "creating AD");

           	adView = new AdView(this, AdSize.BANNER, AD_UNIT_ID);
           	 
   	       	// Index 0 puts the banner ahead of the other children of the parent.
   	       	rootView.addView(adView,0);

           	AdRequest request = new  AdRequest(); 			 
           	adView.loadAd(request);
         	// The views can be null here once onDestroy has cleared them.
         	if(homeView != null)
         		homeView.showRemoveADButton(true);
         	if(favView != null)
         		favView.showRemoveADButton(true);
         	if(archiveView != null)
         		archiveView.showRemoveADButton(true);
        }
        else
        {
        	if(homeView != null)
        		homeView.showRemoveADButton(false);
        	if(favView != null)
        		favView.showRemoveADButton(false);
       		if(archiveView != null)
       			archiveView.showRemoveADButton(false);
        }
        rootView.invalidate();        
    }
    
    /**
     * Each callback forwards one list from the data holder to its matching view, passing
     * keepCurrentImage through so a refresh can leave the displayed image in place.
     */
    private void initStorageAndBinding(){
	    thumbnailViewData = new ThumbnailViewData();
	    
	    thumbnailViewData.recentUpdateNotify = new ThumbnailViewData.NotifyUpdateHandler()
		{

			@Override
			public void onUpdate(boolean keepCurrentImage) {
				ArrayList<ThumbnailCategory> recentCats = thumbnailViewData.getRecent();
				
				if(mDebugLog)
				{
					Log.d("MainActivity", "recentCats.get(0).imageDescs.length():" + recentCats.get(0).imageDescs.length());
				}
		        
				homeView.setData(recentCats, keepCurrentImage);	
			}
		    	
		};	 
		
	    thumbnailViewData.favoritesUpdateNotify = new ThumbnailViewData.NotifyUpdateHandler()
		{
			@Override
			public void onUpdate(boolean keepCurrentImage) {
				favView.setData(thumbnailViewData.getFavorites(), keepCurrentImage);
			}		    	
		};
		thumbnailViewData.archivesUpdateNotify = new ThumbnailViewData.NotifyUpdateHandler()
		{
			@Override
			public void onUpdate(boolean keepCurrentImage) {
				archiveView.setData(thumbnailViewData.getArchives(), keepCurrentImage);
			}		    	
		};    	
    }

    @Override
    protected void onRestart()
    {
    	super.onRestart();
    	// Coming back from the stopped state only picks up images added since the last known id,
    	// not the whole list.
    	appendImageList();
    }
    
    /**
     * Asks DataStorage for entries starting one past the highest id already held; for example,
     * with a maximum id of 120 the request starts at 121, and the results are appended, not
     * replacing the list. Shared by the timer poll and onRestart.
     */
    private void appendImageList()
    {
    	if(mDebugLog)
    		Log.d("MainActivity", "in appendImageList");

    	DataStorage
    	.getInstance()
    	.readImageList(  
		new DataStorage.ArrayCompletionHandler()
    	{					
			@Override
			public void onLoad(JSONArray value) {					
				if(mDebugLog)
					Log.d("MainActivity", "event handler of DataStorage.getInstance().readImageList(cursored)");
				thumbnailViewData.appendFreeImages(value);
				};
				
			}, 
			thumbnailViewData.getMaxImageId() + 1
		); 
    	
    }
    
    /**
     * Full reload that replaces the free image list; used at startup and after caches are cleared.
     */
    private void readImageList(){
    	DataStorage
        .getInstance()
        .readImageList(  
                        new DataStorage.ArrayCompletionHandler()
                        {					
                                @Override
                                public void onLoad(JSONArray value) {					
                                        if(mDebugLog)
                                                Log.d("MainActivity", "event handler of DataStorage.getInstance().readImageList");
                                        thumbnailViewData.setFreeImages(value);
                                };
                        }

                        );   
    }
    
    /**
     * Timer runs its task on a background thread; the Handler is created with the activity on the
     * main thread, so posting through it makes appendImageList run on the UI thread where the
     * views may be touched.
     */
    Timer timer = new Timer();
    final Handler handler = new Handler();
    /**
     * A TimerTask can be scheduled only once, so a second initRecentView call would make
     * Timer.schedule throw IllegalStateException.
     */
    TimerTask appendListTask = new TimerTask() {
        @Override
        public void run() {handler.post( new Runnable()
        	{
        		@Override
        		public void run()
        		{
        			appendImageList();
        		}
        	}
        );
    }};
    
    void initRecentView(){
    	  
        homeView = createImageViewWithThumbnails();
        
        // First poll after 10 s, then every 10 s, until onDestroy cancels the timer.
        timer.schedule(appendListTask, 10000, 10000);
        
    }
    
    void initFavoriteView(){
    	favView = createImageViewWithThumbnails();
    	favView.setTitle("Favorites");
    }
    
    /**
     * Queries owned purchases, then loads every image pack and its images, rebuilding the archive
     * so owned packs get their full image sets and the rest get demo sets. Does nothing until
     * billing setup has succeeded.
     */
    void readArchiveView(){
    	if(iabReady){
            mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener(){
    			@Override
    			public void onQueryInventoryFinished(IabResult result, final Inventory inv) {
                    if (mDebugLog)
                            Log.d("info", "onQueryInventoryFinished");

    				 DataStorage
    				 .getInstance()
    				 .readImagePackImageListAll( 
    						new DataStorage.ImagePackListCompletionHandler()
    						{
    							@Override
    							public void onLoad(JSONObject imagePacks, JSONObject imagePackImages) {
    								
    								// Cleared first so a repeated read, for instance after a
    								// purchase, replaces the pack entries rather than adding them
    								// twice.
    								thumbnailViewData.clearArchivePackImages();
									// Each key is a pack SKU, used both to look up the pack's
									// images and to check ownership in the inventory.
									Iterator<?> itr = imagePacks.keys();
									
									while (itr.hasNext()) 
									{
									    String key = (String) itr.next();
									    // A pack lacking a title or an image array throws
									    // JSONException, is skipped, and the loop moves on to the
									    // next key.
									    try {
											String title = imagePacks.getJSONObject(key).getJSONObject("fields").getString("title");
											JSONArray arr = imagePackImages.getJSONArray(key);
											
                                            if (inv.hasPurchase(key))
                                            {
                                                    thumbnailViewData.addArchivePackImages(title, arr);
                                                    // This flag is only ever set to true, so once a pack
                                                    // is found owned the ad stays off for the life of
                                                    // the activity.
                                                    purchaseAnyImagePack = true;
                                                    extraView.SetOwnImagepack(key);
                                            }
                                            else
                                                    thumbnailViewData.addDemoArchivePackImages(title, arr);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
									// Called after the loop so the ad decision reflects every
									// pack's ownership.
									initAD();
    								// Built only after all packs have been added so the archive
    								// view receives the complete set.
    								thumbnailViewData.buildArchives();
    								return;
    							}
    						}
    						);
    			}
    		});    		
    	}		
    }  
    
    void initArchiveView(){   	
        archiveView =  createImageViewWithThumbnails();
        // Set before any data arrives so every later selection in the archive closes the thumbnail
        // bar.
        archiveView.autoCloseThumbbarWhenSelected= true;
        // Does nothing unless billing setup has already finished; otherwise the setup callback
        // fills the archive later.
        readArchiveView();
    }
    
    void initExtraView(){
        if(mDebugLog)
            Log.d("info", "MainActivity.initExtraView");

    	// Unlike the image views, which are inflated, the extra panel comes from the activity
    	// layout.
    	extraView = (ExtraView)findViewById(R.id.extraview);   	
    	extraView.setActionRequestDelegate(new ExtraView.ActionRequestDelegate(){

			@Override
			public void openURL(String url) {
		        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		        startActivity(browserIntent);  				
			}
			@Override
			public void openSendEmail(String title, String address) {
				Intent send = new Intent(Intent.ACTION_SENDTO);
		        // Address and subject are URI-encoded, so a title such as "Hi there" becomes
		        // subject=Hi%20there.
		        String uriText = "mailto:"+Uri.encode(address)+"?subject="+Uri.encode(title);
		        Uri uri = Uri.parse(uriText);
		        send.setData(uri);
		        startActivity(Intent.createChooser(send, "Send mail..."));
			}
			@Override
			public void clearCaches() {
				// Caches are cleared and the full list reloaded, then an overlay is shown on
				// rootAll until its button is pressed.
				DataStorage.getInstance().clearCaches();
				readImageList();
				final LayoutInflater inflater = getLayoutInflater();
				final ViewGroup rootAll = (ViewGroup)findViewById(R.id.rootAll);
				final ViewGroup cache_cleared = (ViewGroup)inflater.inflate(R.layout.cache_cleared, null);
				ImageButton buttonCacheCleared = (ImageButton)cache_cleared.findViewById(R.id.buttonCacheCleared);
				buttonCacheCleared.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						ViewUtility.fadeOutView(cache_cleared, 
							new Runnable(){
								@Override
								public void run() {
									// Removal waits for the fade-out to finish so the animation is
									// not cut short.
									rootAll.removeView(cache_cleared);								
								}
							}
						);
					}					
				});
				  
			    // The fade is started before the overlay is added, so it appears animating rather
			    // than fully drawn first.
			    ViewUtility.fadeInView(cache_cleared);
				rootAll.addView(cache_cleared);
			}

			@Override
			public void showGuide() {
				// Switching to the home tab first makes the tutorial appear on the visible view.
				clickTab(findViewById(R.id.homeButton));
				
				homeView.showTutorial(true); 
			}
    	});
    	
    	 extraView.initView();
    }
    
    void initToolbarView(){
        ToggleButton homeButton = (ToggleButton)findViewById(R.id.homeButton);
        clickTab(homeButton);
    }
    
    /**
     * Starts billing setup asynchronously; on failure the ad is shown, on success the pack
     * dictionary keys become the SKU list, the inventory is queried with details, the archive is
     * read, and the extra panel gets prices and a purchase handler.
     */
    public void initIAB()
    {
    	String base64EncodedPublicKey = "BAQADIwDbxk2ZfEyVKL3XnRIf5pQG6Ctw1vo/AiexWkRbNO1M/8HZy3qiQ2MLmzBrtt0hLX7kvkoT1GKtq8FUjgMrYdzM77DgN+s/0ZMPfYJCpLLAsVFFvJzbfj6FR7NPCYBB2qH1A4J9yKPVHDgzYkOS9peWBn6CjA2ZzAvq3vd1CoS/Jxeswl+W5ELjNN2b8FaRUPWIJW4ueFygwzPDjhkVPiu8mrYM4RDJYBkYmAN2xuQFkRCvZSbltnlj6fviak6ipn6/8/XWi+1AYT0Zy+4lw6hUlqEAaSZT0dTbYfLonAHADfsYzyiGx0lkl2vqbdUNqM6VC1A03Xl9MCQe15Wdz1iAEQACKgCBIIMA8QACOAAFEQAB0w9GikhqkgBNAjIBIIM";
    	// the key is stored reversed
    	StringBuffer sb = new StringBuffer(base64EncodedPublicKey);
    	base64EncodedPublicKey = sb.reverse().toString();
    	mHelper = new IabHelper(this, base64EncodedPublicKey);
    	// Kept because inside the anonymous listeners this refers to the listener, while
    	// launchPurchaseFlow needs the activity.
    	final MainActivity activity = this;

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
        public void onIabSetupFinished(IabResult result) {
            if (!result.isSuccess()) {
            	if (mDebugLog)
                Log.d("error", "Problem setting up In-app Billing: " + result);
            	iabReady = false;
                initAD();
            }
            else
            {
            	if(mDebugLog)
                Log.d("success", "IAB available"); 
            	iabReady = true;
            	DataStorage
    				 .getInstance()
    				 .readImagePackDictionary( 
    						new DataStorage.DictionaryCompletionHandler()
    						{
    							@Override
    							public void onLoad(final JSONObject value) {
    								
    								
									Iterator<?> iter = value.keys();
									final ArrayList<String> skus = new ArrayList<String>();
									
									while (iter.hasNext()) 
									{
									    // Every dictionary key is treated as a product SKU.
									    String identifierApple = (String) iter.next();
									    skus.add(identifierApple);
									}
									mHelper.queryInventoryAsync(true, skus, new IabHelper.QueryInventoryFinishedListener()
									{
										@Override
										public void onQueryInventoryFinished(IabResult result, Inventory inv) {
											// Runs before the null check, so the archive is read
											// even when the query returns no inventory.
											readArchiveView();
											
											if(inv == null)
												return;
										    // Maps each SKU to its details, sorted by SKU, for the
										    // extra panel to show.
										    TreeMap<String, SkuDetails> skuProductData = new TreeMap<String, SkuDetails>();
										    
										    for(int i = 0; i < skus.size(); i++)
										    {
										    	String key = skus.get(i);
										    	SkuDetails skuDetails = inv.getSkuDetails(key);
										    	skuProductData.put(key, skuDetails);
										    }
										
										
											extraView.setImagePackData(value, skuProductData);
											
											extraView.setPurchaseHandler(new ExtraView.PurchaseHandler(){

												@Override
												public void onPurchase(SkuDetails details, final ExtraView.CompletionHandler completionHandler) {
						                            // The empty string is passed as the purchase
						                            // payload.
						                            mHelper.launchPurchaseFlow(activity, details.getSku(), code_request_purchase, 
						                                    new IabHelper.OnIabPurchaseFinishedListener() {
						                                public void onIabPurchaseFinished(IabResult result, Purchase info) {
						                                	// The panel is told the outcome before the archive
						                                	// is refreshed.
						                                	completionHandler.onComplete(result.isSuccess());
						                                    if (result.isSuccess()) {
						                                    	final Handler handler = new Handler();
																// After a 100 ms delay the archive is reread so the
																// bought pack switches from demo to owned and the ad
																// is removed.
																handler.postDelayed(new Runnable() {
																	@Override
																	public void run() 
																	{
						                                    			if(mDebugLog)
						                                    				Log.d("info", "reading archive due to purchase success");
						                                                readArchiveView();
																	}
																	
																}, 100);																    											 
						                                    }
						                                }
						                            }, "");
							}
										});
								}
									});
								}								
							});
            	
            }
            
        }
        });
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);      
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation; Yes finishes the activity, while No just closes the dialog.
        new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle("HJ Story")
        .setMessage("Are you sure you want to exit?")
        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();    
            }

        })
        .setNegativeButton("No", null)
        .show();
    }
    
    @Override
    public boolean onPrepareOptionsMenu (Menu menu){
    	// Pressing the menu key shares the current image; returning false keeps the menu from
    	// appearing.
    	if(currentImageViewWithThumbnails != null)
    		currentImageViewWithThumbnails.DoShare();
    	
		return false;
    	
    }
	   
    @Override
    public void onDestroy() {
        // Teardown order: stop the poll, reset the storage executor, destroy the views, release
        // the ad, then dispose storage and the billing helper, whose exceptions are swallowed.
        super.onDestroy();
        // The poll would otherwise go on updating the views torn down below.
        timer.cancel();
        // Resets DataStorage's task executor before the views it feeds are torn down.
        DataStorage.getInstance().ResetTaskExecutor();
        homeView.OnDestroy();
        archiveView.OnDestroy();
        favView.OnDestroy();
        // Cleared after OnDestroy so nothing keeps the torn-down views.
        homeView = null;
        archiveView = null;
        favView = null;
        extraView = null;
        if(adView != null)
        	adView.destroy();
        DataStorage.getInstance().dispose();
        try {
        	if(mHelper != null)
        		mHelper.dispose();
        	mHelper = null;
        	} catch (Exception e){}
    }       
   
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Stored in the static so code outside the activity can read the package name.
        MainActivity.PACKAGE_NAME = getApplicationContext().getPackageName();
        if(mDebugLog)
        	Log.d("event","onCreate");
        // Must precede any findViewById used by the init methods below.
        setContentView(R.layout.activity_main);
        
        // DataStorage is given the activity before any read is issued.
        DataStorage.getInstance().setActivity(this);
        
        // Unconditional log of native heap use in megabytes, bytes divided by 1048576; for example
        // 5242880 bytes logs 5.0.
        Log.d("memory","start:" + Debug.getNativeHeapAllocatedSize() / (1024.0 * 1024.0) );

        initIAB();
        
        initGCM();

       
        // Callbacks are attached before readImageList so the first load reaches the views.
        initStorageAndBinding();
        initRecentView();
        initFavoriteView();
        initArchiveView();
        // Must run before initToolbarView, because clickTab sets extraView's visibility.
        initExtraView();
        initToolbarView(); 
              
        readImageList();

        // Runs last so the remove-ad buttons on the views just created match the current purchase
        // state.
        initAD();
    }
    /**
     * Push registration id read in initGCM; an empty value leads to a registration request.
     */
    protected String regId;
    
    /**
     * Checks the device and manifest, then requests registration with the sender id if none is
     * stored; any exception is only logged, so the app carries on without push messages.
     */
    void initGCM(){
    	 // Make sure the device has the proper dependencies.
        try {
        GCMRegistrar.checkDevice(this);      
        // Make sure the manifest was properly set - comment out this line
        // while developing the app, then uncomment it when it's ready.
        GCMRegistrar.checkManifest(this);
        regId = GCMRegistrar.getRegistrationId(getApplicationContext());
        
        if (regId.equals("")) {
          // Automatically registers application on startup.
          GCMRegistrar.register(getApplicationContext(), GCMServerSettings.GCM_SENDER);
        }
        }
        catch (Exception e)
        {
        	Log.d("GCM", "failed to init");
        }
    }
    
    /**
     * Inflates and initializes one image view, attaches its remove-ad, share and locked-image
     * handlers, and adds it to contentsView, where all three image views are stacked and shown one
     * at a time by clickTab.
     */
    ImageViewWithThumbnails createImageViewWithThumbnails(){
        if(mDebugLog)
            Log.d("info", "MainActivity.createImageViewWithThumbnails");

        ViewGroup rootView = (ViewGroup)findViewById(R.id.contentsView);
        final ImageViewWithThumbnails result = (ImageViewWithThumbnails)getLayoutInflater().inflate(R.layout.image_view_with_thumbnailbars, null);
        result.initView();
        
        // Remove-ad goes to the extra tab and preselects the first product on offer.
        result.setRemoveADHandler(new Runnable(){
			@Override
			public void run() {
				clickTab(findViewById(R.id.extraButton));
				extraView.selectFirstAvailableProduct();			
			}        	
        });
        
        result.setShareImageHandler(new ImageViewWithThumbnails.ShareImageHandler(){
		@Override
		public void share(int key,final String title, final Bitmap image) {
			// With external storage mounted, the image is written as a PNG to a hidden file there
			// and shared by file URI; otherwise the PNG bytes are kept in memory and an internal
			// file, and shared through a content URI.
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				File root = Environment.getExternalStorageDirectory();
				
				final File tempFile = new File(root, ".HJStoryShare.png");
				try
				{
					FileOutputStream fOut = new FileOutputStream(tempFile);
					
					// PNG is lossless, so the quality value of 100 has no effect.
					image.compress(Bitmap.CompressFormat.PNG, 100, fOut);
					try{
						fOut.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					
					
					final Uri uri = Uri.fromFile(tempFile); 
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);
					intent.setType("image/png");
					intent.putExtra(Intent.EXTRA_SUBJECT, title);
					intent.putExtra(Intent.EXTRA_TEXT, title);
					intent.putExtra(Intent.EXTRA_STREAM, uri);				
					startActivity(Intent.createChooser(intent, "Send \"" + title + "\" to..."));
				} catch (FileNotFoundException e) 
				{
					e.printStackTrace();
				}
			}
		    else
		    {
		    	ByteArrayOutputStream stream = new ByteArrayOutputStream();
				image.compress(Bitmap.CompressFormat.PNG, 100, stream);       	
		    	byte[] encodedPNG = stream.toByteArray();
		    	// The encoded image is stored in DataStorage and in the provider's static field
		    	// before the share intent names it.
		    	DataStorage.getInstance().setUserData("shareImage", encodedPNG, true);
		    	ShareContentProvider.sharedImageData = encodedPNG;
				File root = getFilesDir();
		    	
		    	final File newfile = new File(root+"/", ".HJStoryShare.png");
		        FileOutputStream outFile=null;
				try {
					outFile = new FileOutputStream(newfile);
					outFile.write(encodedPNG);
					outFile.close();
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				}catch (IOException e) {
					e.printStackTrace();
				}
				// served by ShareContentProvider from the shared image data
				final Uri uri = Uri.parse("content://com.evrenex.hj_story/" + UUID.randomUUID().toString() + ".png");
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("image/png");
				intent.putExtra(Intent.EXTRA_SUBJECT, title);
				intent.putExtra(Intent.EXTRA_TEXT, title);
				intent.putExtra(Intent.EXTRA_STREAM, uri);				
				startActivity(Intent.createChooser(intent, "Send \"" + title + "\" to..."));
		    }
		    
			
		}
	    });
                
    // Tapping a locked image opens the extra tab and selects the product related to that image.
    result.setSelectLockedImageHandler(new ImageViewWithThumbnails.SelectLockedImageHandler(){
		@Override
		public void select(JSONObject imageDesc) {
			clickTab(findViewById(R.id.extraButton));
			extraView.selectRelatedProduct(imageDesc);			
		}
    });
			       
        // Added to contentsView, which holds all three image views.
        rootView.addView(result);
        
        return result;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }
    
    /**
     * Records which views were visible, hides all four panels and unchecks all buttons, then
     * checks the clicked button and shows its panel; clicking the tab already shown toggles its
     * thumbnail bar instead. The argument must be one of the four ToggleButtons, since it is cast
     * without checking.
     */
    public void clickTab(View view)
    {
    	boolean alreadyHomeVisible = homeView.getVisibility()==android.view.View.VISIBLE;
    	boolean alreadyFavVisible = favView.getVisibility()==android.view.View.VISIBLE;
    	boolean alreadyArchiveVisible = archiveView.getVisibility()==android.view.View.VISIBLE;
    	
    	Log.d("event","clickTab");    	
    	homeView.setVisibility(android.view.View.INVISIBLE);
    	favView.setVisibility(android.view.View.INVISIBLE);
    	archiveView.setVisibility(android.view.View.INVISIBLE);
		extraView.setVisibility(android.view.View.INVISIBLE);
    	
    	
        ToggleButton homeButton = (ToggleButton)findViewById(R.id.homeButton);
        ToggleButton favButton = (ToggleButton)findViewById(R.id.favButton);
        ToggleButton archiveButton = (ToggleButton)findViewById(R.id.archiveButton);
        ToggleButton extraButton = (ToggleButton)findViewById(R.id.extraButton);

    	homeButton.setChecked(false);
    	favButton.setChecked(false);
    	archiveButton.setChecked(false);
    	extraButton.setChecked(false);
    	
    	((ToggleButton)view).setChecked(true);

    	// Reset so that on the extra tab no image view is current and the menu share does nothing.
    	currentImageViewWithThumbnails = null;

        if(view == homeButton)
        {
        	if(mDebugLog)
            	Log.d("event","home");
        	homeView.setVisibility(android.view.View.VISIBLE);
        	// The tutorial is queued only the first time home is opened; the persisted flag stops
        	// it from showing again.
        	if(!DataStorage.getInstance().getTutorialShown())
        	{
        		homeView.reserveShowTutorial(true);				
				DataStorage.getInstance().setTutorialShown(true);
        	}
        	
        	if(alreadyHomeVisible)
        	{
        		homeView.animThumbarToggle();
        	}
        	
        	currentImageViewWithThumbnails = homeView;
        }
        else if(view == favButton)
        {
        	if(mDebugLog)
            	Log.d("event","fav");
        	favView.setVisibility(android.view.View.VISIBLE);
        	
        	if(alreadyFavVisible)
        	{
        		favView.animThumbarToggle();
        	}
        	
        	currentImageViewWithThumbnails = favView;
        }
        else if(view ==archiveButton)
        {
        	if(mDebugLog)
            	Log.d("event","archive");
           	archiveView.setVisibility(android.view.View.VISIBLE);  
           	
           	// Opening the archive animates the thumbnail bar down, while a repeat click toggles
           	// it.
           	if(!alreadyArchiveVisible)
        	{
        		archiveView.animThumbarDown();
        	}
        	else
            {
        		archiveView.animThumbarToggle();
            }
           	
        	currentImageViewWithThumbnails = archiveView;
        }
        else if(view == extraButton)
        {
        	if(mDebugLog)
            	Log.d("event","extra");
        	// The extra tab leaves currentImageViewWithThumbnails null.
        	extraView.setVisibility(android.view.View.VISIBLE);
        }

		// Logs native heap use in megabytes after each tab switch.
		Log.d("memory","current:" + Debug.getNativeHeapAllocatedSize() / (1024.0 * 1024.0) );
    }
}
