/*
 * Keeps the full array of free image descriptors and derives three lists of ThumbnailCategory from
 * it. Recent holds one RECENT category and favorites holds one FAV category. Archives holds the
 * archive packs, a Customize category and one category per year. setFreeImages and
 * appendFreeImages rebuild all three and fire the matching update handlers. Favorites are also
 * rebuilt whenever DataStorage reports a favorites change. Packs added with addArchivePackImages
 * appear in archives only at the next buildArchives, which setFreeImages also runs.
 */
package com.evrenex.hj_story;

import android.util.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThumbnailViewData {
	public interface NotifyUpdateHandler
	{
		/**
		 * keepCurrentImage is true only when the rebuild comes from appendFreeImages, so a
		 * listener can keep the image it is showing.
		 */
		void onUpdate(boolean keepCurrentImage);
	}
	/**
	 * Each handler is optional; a null handler means that rebuild is not announced.
	 */
	public NotifyUpdateHandler recentUpdateNotify;
	public NotifyUpdateHandler favoritesUpdateNotify;
	public NotifyUpdateHandler archivesUpdateNotify;

	private static boolean mDebug = false;

	private ArrayList<ThumbnailCategory> recent = new ArrayList<ThumbnailCategory>();
	private ArrayList<ThumbnailCategory> favorites = new ArrayList<ThumbnailCategory>();
	private ArrayList<ThumbnailCategory> archives = new ArrayList<ThumbnailCategory>();
	/**
	 * Pack categories survive every rebuild; buildArchives copies them into archives each time,
	 * and only clearArchivePackImages removes them.
	 */
	private ArrayList<ThumbnailCategory> imagePacks = new ArrayList<ThumbnailCategory>();
	/**
	 * The complete free image list, used as the source for the Customize, year and favorite
	 * categories.
	 */
	private JSONArray imageDescsSrc = new JSONArray();
	private ThumbnailCategory recentCat;
	/**
	 * Read from DataStorage at construction and replaced by each buildFavorites call; the
	 * favorites-change handler rebuilds with whatever set is stored here.
	 */
	private Set<Integer> lastFavoriteKeys;
	/**
	 * Stays -1 when there are no images.
	 */
	private int maxImageIdInt = -1;

    public ThumbnailViewData() {
        super();
        lastFavoriteKeys = DataStorage.getInstance().getFavorites();

        DataStorage.getInstance().addFavoriteHandler(new DataStorage.UpdateEventHandler() {
            @Override
            public void onUpdate() {
                buildFavorites(lastFavoriteKeys, false);
            }
        });
    }

    public void setFreeImages(JSONArray images) {
        setFreeImages(images, false);
    }

	/**
	 * RECENT gets a shallow copy of the array, while imageDescsSrc keeps the array that was passed
	 * in; the recent handler fires before the max id and the other lists are rebuilt.
	 */
	private void setFreeImages(JSONArray images, boolean keepCurrentImage) {
		recentCat = new ThumbnailCategory();
		recentCat.name = "RECENT";
		recentCat.imageDescs = copy(images);
		imageDescsSrc = images;

		recent = new ArrayList<ThumbnailCategory>();
		recent.add(recentCat);

		if (recentUpdateNotify != null) {
			recentUpdateNotify.onUpdate(keepCurrentImage);
		}

		// The scan stops at the first entry without an int pk, keeping the maximum found so far;
		// pks 5, 12, 8 give 12.
		maxImageIdInt = -1;
		try {
			for(int i = 0 ; i < images.length(); i++) {
				int pk = images.getJSONObject(i).getInt("pk");
				if (pk > maxImageIdInt)
					maxImageIdInt = pk;
			}
		} catch (JSONException e) {}

		buildArchives(keepCurrentImage);
        buildFavorites(lastFavoriteKeys, keepCurrentImage);
	}

	/**
	 * Adds only images whose pk is not already present: existing {1,2} plus incoming {2,3} adds
	 * just 3. If nothing is new, it returns without rebuilding or notifying; otherwise it sorts
	 * the merged list newest first and installs it with keepCurrentImage true.
	 */
	public void appendFreeImages(JSONArray imagesIn) {
		// Merges into a copy, so imageDescsSrc is unchanged until setFreeImages installs the
		// result.
		JSONArray imageDescsSrcCopied = copy(imageDescsSrc);
		HashSet<Integer> imageDescsSrcKeys = new HashSet<Integer>();

		try {
			for(int i = 0 ; i < imageDescsSrcCopied.length(); i++) {
				int pk = imageDescsSrcCopied.getJSONObject(i).getInt("pk");
				imageDescsSrcKeys.add(pk);
			}
			JSONArray images = new JSONArray();
			for (int i = 0 ; i < imagesIn.length(); i++) {
				JSONObject imageDesc = imagesIn.getJSONObject(i);
				int pk = imageDesc.getInt("pk");

				if (!imageDescsSrcKeys.contains(pk)) {
					images.put(imageDesc);
				}
			}

			if (images.length() == 0) {
				if (mDebug) Log.d("notify", "appendFreeImages all identical images, skipping");
				return;
			}

			addObjectsFromArray(imageDescsSrcCopied, images);
			imageDescsSrcCopied = sortImageDescs(imageDescsSrcCopied);

			setFreeImages(imageDescsSrcCopied, true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static void addObjectsFromArray(JSONArray target, JSONArray src) {
		try {
			for (int i = 0; i < src.length(); i++) {
				target.put(src.get(i));
			}
		} catch (JSONException e) {}
	}
		
	public void clearArchivePackImages() {
		imagePacks.clear();
	}
		
	/**
	 * Packs are ordered by descTitle; demo packs are stored as locked, so their cells report
	 * through setLockedImageDesc and their images are left out of favorites.
	 */
	public void addArchivePackImages(String name, JSONArray images) {
		addArchivePackImages(name, sortImageDescsByDescTitle(images), false);
	}

	public void addDemoArchivePackImages(String name, JSONArray images) {
		addArchivePackImages(name, sortImageDescsByDescTitle(images), true);
	}

    public void buildArchives() {
        buildArchives(false);
    }

    public void buildFavorites(Set<Integer> favoriteKeys) {
        buildFavorites(favoriteKeys, false);
    }

	public int getMaxImageId() {
		return maxImageIdInt;
	}

    public ArrayList<ThumbnailCategory> getRecent() {
        return recent;
    }

    public ArrayList<ThumbnailCategory> getFavorites() {
        return favorites;
    }

    public ArrayList<ThumbnailCategory> getArchives() {
        return archives;
    }

    /**
     * Archive order is: packs as added, then Customize only when it has items, then year
     * categories with the newest year first.
     */
    private void buildArchives(boolean keepCurrentImage) {
        archives = new ArrayList<ThumbnailCategory>();

        archives.addAll(imagePacks);

        ThumbnailCategory editableThumbnailCategory = buildCustomizeThumbnailCategory(imageDescsSrc);
        editableThumbnailCategory.golden = true;
        // Golden styling plus forceNormalFormat makes ThumbnailBar show the serve date for these
        // cells instead of descTitle.
        editableThumbnailCategory.forceNormalFormat = true;

        if (editableThumbnailCategory.imageDescs.length() != 0) {
            sortImageDescs(editableThumbnailCategory.imageDescs);
            archives.add(editableThumbnailCategory);
        }

        buildDateThumbnailCategories(archives, imageDescsSrc);

        if (archivesUpdateNotify != null) {
            archivesUpdateNotify.onUpdate(keepCurrentImage);
        }
	}

    /**
     * Favorites from unlocked packs come first, then matching free images, each in source order;
     * with null keys FAV is still added but empty.
     */
    private void buildFavorites(Set<Integer> favoriteKeys, boolean keepCurrentImage) {
        lastFavoriteKeys = favoriteKeys;
        favorites = new ArrayList<ThumbnailCategory>();
        ThumbnailCategory favCat = new ThumbnailCategory();
        favCat.name = "FAV";
        favCat.imageDescs = new JSONArray();

        try {
            // find favorites from archive pack.
            if (imagePacks != null) {
                for (int img = 0; img < imagePacks.size(); img++) {
                    ThumbnailCategory imagePack = imagePacks.get(img);
                    if (imagePack.locked) continue;
                    for (int i = 0; i < imagePack.imageDescs.length(); i++) {
                        JSONObject obj = imagePack.imageDescs.getJSONObject(i);

                        if (obj != null) {
                            int pk = obj.getInt("pk");

                            if (favoriteKeys != null && favoriteKeys.contains(pk)) {
                                favCat.imageDescs.put(obj);
                            }
                        }
                    }
                }
            }

            for(int i = 0; i < imageDescsSrc.length(); i++) {
                JSONObject obj = imageDescsSrc.getJSONObject(i);

                if (obj != null) {
                    int pk = obj.getInt("pk");

                    if (favoriteKeys != null && favoriteKeys.contains(pk)) {
                        favCat.imageDescs.put(obj);
                    }
                }
            }
        } catch (JSONException e) {}
        favorites.add(favCat);

        if (favoritesUpdateNotify != null) {
            favoritesUpdateNotify.onUpdate(keepCurrentImage);
        }
    }

	/**
	 * Shallow copy: the new array holds the same JSONObject instances as src.
	 */
	private JSONArray copy(JSONArray src) {
		JSONArray copied = new JSONArray();
		try {
			for (int i = 0; i < src.length(); i++) {
				copied.put(src.get(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return copied;
	}
	
	private void addArchivePackImages(String name, JSONArray images, boolean locked) {
		ThumbnailCategory cat = new ThumbnailCategory();
		cat.name = name;
		cat.golden = true;
		cat.locked = locked;
		cat.imageDescs = images;
		imagePacks.add(cat);
	}		
	
	/**
	 * Collects images whose fields.type is "e"; an entry missing fields or type ends the scan,
	 * keeping the matches found before it.
	 */
	private static ThumbnailCategory buildCustomizeThumbnailCategory(JSONArray srcImages) {
		ThumbnailCategory thumbnailCategory = new ThumbnailCategory();
		thumbnailCategory.name = "Customize";
		thumbnailCategory.imageDescs = new JSONArray();

        try {
            for (int i = 0; i < srcImages.length(); i++) {
                JSONObject obj = srcImages.getJSONObject(i);
                JSONObject fields = obj.getJSONObject("fields");
                String type = fields.getString("type");

                // customized images have type "e".
                if (type.compareTo("e") == 0) {
                    thumbnailCategory.imageDescs.put(obj);
                }
            }
        } catch (JSONException e) {}

		return thumbnailCategory;
	}
	
	private static JSONArray sortImageDescsByDescTitle(JSONArray arr) {
		Comparator<JSONObject> comparator = new Comparator<JSONObject>() {
		   	public int compare(JSONObject lhs, JSONObject rhs) {
				int compareTo = 0;
		   		
				try {
					JSONObject lhsFields = lhs.getJSONObject("fields");
					JSONObject rhsFields = rhs.getJSONObject("fields");
					
					String lhsDescTitle = lhsFields.getString("descTitle");
					String rhsDescTitle = rhsFields.getString("descTitle");		

					compareTo = lhsDescTitle.compareTo(rhsDescTitle);	
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				   
		   		return compareTo;
		   	}
		};
		return JSONUtil.sort(arr, comparator);
	}
		
	private static JSONArray sortImageDescs(JSONArray arr)
	{
		Comparator<JSONObject> comparator = new Comparator<JSONObject>() {
		   	public int compare(JSONObject lhs, JSONObject rhs) {
				int compareTo = 0;
		   		
				try {
					JSONObject lhsFields = lhs.getJSONObject("fields");
					JSONObject rhsFields = rhs.getJSONObject("fields");
					
					String lhsServeDate = lhsFields.getString("servedate");
					String rhsServeDate = rhsFields.getString("servedate");		

					// Negating the string comparison puts the larger servedate first; if either
					// side lacks a field, the pair compares as equal.
					compareTo = -lhsServeDate.compareTo(rhsServeDate);	
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				   
		   		return compareTo;
		   	}
		};
		return JSONUtil.sort(arr, comparator);		
	}
	
	private void buildDateThumbnailCategories(ArrayList<ThumbnailCategory> result, JSONArray srcImages) {
		// The reversed comparator keeps year keys unique and in descending order.
		TreeSet<String> years = new TreeSet<String>(new Comparator<String>() {
			   public int compare(String lhs, String rhs) {
				   return -lhs.compareTo(rhs);
			   }
			});
		
		for(int i = 0; i < srcImages.length(); i++) {
			try {
				String date = srcImages.getJSONObject(i).getJSONObject("fields").getString("servedate");
				// The year key is the text before the first '-'; a value "abcd-ef" gives "abcd",
				// and a value without '-' is logged and skipped.
				int yearIndex = date.indexOf('-'); // "-" sign index.
				
				if (yearIndex < 0) {
					Log.e("error", "error, - char not found "+ date);
				} else {
					String year = date.substring(0, yearIndex);
					years.add(year);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
				if (mDebug) Log.e("error","json array doesnt contain json object");
			}
		}

		for(String key : years) {
			ThumbnailCategory thumbnailCategory = new ThumbnailCategory();
			thumbnailCategory.name = key;
			thumbnailCategory.imageDescs = new JSONArray();
			
			try {
				for(int i = 0; i < srcImages.length(); i++) {
					JSONObject obj = srcImages.getJSONObject(i);
					String date = obj.getJSONObject("fields").getString("servedate");
					// Matching uses a prefix test on the full servedate string.
					if (date.startsWith(key)) {
						thumbnailCategory.imageDescs.put(obj);
					}				
				}
				
				// A year's category is added only if the whole pass over the images succeeds; a
				// JSON error drops that year.
				result.add(thumbnailCategory);
			} catch (JSONException e1) {
				if (mDebug) Log.e("error","json array doesnt contain json object(2)");
			}			
							
		}
	}	
}
