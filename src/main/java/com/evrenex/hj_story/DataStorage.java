package com.evrenex.hj_story;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * this class stores data structure and network/IO functions that are used in the application
 * 
 */
public class DataStorage {
	// depending on this flag, debugging process may vary
	private static boolean mDebug = AppConfig.debug;
	// depending on this flag, we test whether app works fine without default caches
	private static boolean mDebugTestNoDefaultCache = true;

	/**
	 * Completion handlers are defined as interface to be used as callback functions
	 */

	public interface ImageCompletionHandler {
		/**
		 * Called on the UI thread; bitmap is null when the bytes cannot be decoded.
		 */
		public void onLoad(Bitmap bitmap);
	}

	public interface UserDataCompletionHandler {
		public void onLoad(byte[] value);
	}

	public interface ArrayCompletionHandler {
		public void onLoad(JSONArray array);
	}

	public interface DictionaryCompletionHandler {
		public void onLoad(JSONObject dictionary);
	}

	public interface ImagePackListCompletionHandler {
		/**
		 * dictionary maps identifierApple to the pack entry; arrayMap maps the same key to that
		 * pack's image list.
		 */
		public void onLoad(JSONObject dictionary, JSONObject arrayMap);
	}

	public interface UpdateEventHandler {
		public void onUpdate();
	};

	// singleton implementation
	private static DataStorage instance;

	// background threads for data manipulation
	private ScheduledThreadPoolExecutor imageCacheIOQueue = new ScheduledThreadPoolExecutor(
			1);

	/**
	 * Single thread, so user data reads and writes run one at a time in submission order.
	 */
	private ScheduledThreadPoolExecutor userDataIOQueue = new ScheduledThreadPoolExecutor(
			1);

	/**
	 * Ten threads let several server downloads run at once without holding up cache lookups.
	 */
	private ScheduledThreadPoolExecutor readImageQueue = new ScheduledThreadPoolExecutor(
			10);

	private ScheduledThreadPoolExecutor readImageMetaQueue = new ScheduledThreadPoolExecutor(
			1);

	private ScheduledThreadPoolExecutor readImageListQueue = new ScheduledThreadPoolExecutor(
			1);

	// shut down and recreate all background executors
	public void ResetTaskExecutor() {
		if (imageCacheIOQueue != null) {
			// shutdownNow drops queued tasks, so their completion handlers never run.
			imageCacheIOQueue.shutdownNow();
			imageCacheIOQueue = null;
		}
		if (userDataIOQueue != null) {
			userDataIOQueue.shutdownNow();
			userDataIOQueue = null;
		}
		if (readImageQueue != null) {
			readImageQueue.shutdownNow();
			readImageQueue = null;
		}
		if (readImageMetaQueue != null) {
			readImageMetaQueue.shutdownNow();
			readImageMetaQueue = null;
		}
		if (readImageListQueue != null) {
			readImageListQueue.shutdownNow();
			readImageListQueue = null;
		}
		// These pool sizes must match the field initializers above.
		imageCacheIOQueue = new ScheduledThreadPoolExecutor(1);
		userDataIOQueue = new ScheduledThreadPoolExecutor(1);
		readImageQueue = new ScheduledThreadPoolExecutor(10);
		readImageMetaQueue = new ScheduledThreadPoolExecutor(1);
		readImageListQueue = new ScheduledThreadPoolExecutor(1);
	}

	// various types of caches and default values
	private DataCache imageCache;
	private DataCache userData;
	/**
	 * Used both as the cache file name and as the asset name under "caches/".
	 */
	final String const_image_filename = "image";
	String cacheDirectory;

	// persistent data structures that are used throughout the application
	// TODO: RE-check about syncronization of this data structure
	private TreeSet<Integer> favorites;
	TreeMap<Integer, String> customMessageMap;
	Boolean tutorialShown = false;

	final int max_queue_size = 10;

	// components try to register event handler into these lists
	private Vector<UpdateEventHandler> favoritesUpdateHandlers = new Vector<UpdateEventHandler>();
	private Vector<UpdateEventHandler> customMessageUpdateHandlers = new Vector<UpdateEventHandler>();

	/**
	 * default constructor for this class
	 */
	private DataStorage() {
		// reset task executor in case it's needed
		ResetTaskExecutor();
		// image cache lives in the application cache directory
		Environment.getExternalStorageState();
		// The system may delete files in this directory; buildDefaultImageCache restores the asset
		// copy the next time this class is built.
		cacheDirectory = HJStoryApplication.getAppContext().getCacheDir().getAbsolutePath();
		// make cache directory
		File cacheDirectoryHandle = new File(cacheDirectory);
		cacheDirectoryHandle.mkdirs();

		String fullPath = cacheDirectory + "/" + const_image_filename;
		// The copy must exist before imageCache is first queried, otherwise SQLite creates an
		// empty database here and the copy is skipped because the file exists.
		buildDefaultImageCache(fullPath);

		// An absolute path keeps this database in the cache directory; userData below is a bare
		// name and so goes to the default database location.
		imageCache = new DataCache(HJStoryApplication.getAppContext(), fullPath);
		// try to read user data cache
		userData = new DataCache(HJStoryApplication.getAppContext(), "userData");

		// initialize user data, waiting for each load to finish
		// load favorites
		getUserData(new UserDataCompletionHandler() {
			// With wait set, this runs on the constructor's thread before getInstance returns, so
			// setActivity is not needed yet.
			public void onLoad(byte[] value) {
				if (value != null) {
					favorites = (TreeSet<Integer>) fromByteArray(value);
				}
				// Data that fails to deserialize starts an empty set, as no data does.
				if (favorites == null) {
					favorites = new TreeSet<Integer>();
				}
			}
		}, KEY_FAVORITES, true);

		// load custom message
		getUserData(new UserDataCompletionHandler() {
			public void onLoad(byte[] value) {
				if (value != null) {
					customMessageMap = (TreeMap<Integer, String>) fromByteArray(value);
				} else {
					customMessageMap = new TreeMap<Integer, String>();
				}
			}
		}, KEY_CUSTOM_MESSAGE, true);

		// load whether tutorial shown
		getUserData(new UserDataCompletionHandler() {
			public void onLoad(byte[] value) {
				if (value != null) {
					tutorialShown = (Boolean) fromByteArray(value);
				} else {
					tutorialShown = false;
				}
			}
		}, KEY_TUTORIAL_SHOWN, true);

	}

	/**
	 * try to retrieve singleton object. 
	 * @return singleton instance
	 */
	public static DataStorage getInstance() {
		// if no instance initiated yet, create one
		if (instance == null) {
			instance = new DataStorage();
		}

		return instance;
	}

	/**
	 * copy file stream from in to file dst
	 * @param in
	 * @param dst
	 * @throws IOException
	 */
	void copy(InputStream in, File dst) throws IOException {
		OutputStream out = new FileOutputStream(dst);
		try {
			// Transfer bytes from in to out
			byte[] buf = new byte[65536];
			int len;
			// read returns -1 at end of stream, which ends the loop.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * build default image cache if such file is not found at application first load
	 * @param fullPath
	 */
	public void buildDefaultImageCache(String fullPath) {
		if (!mDebug || !mDebugTestNoDefaultCache) {
			File destFile = new File(fullPath);
			// build file if default cache doesn't exist yet
			if (!destFile.exists()) {
				try {
					// open asset and copy to holder
					InputStream is = HJStoryApplication.getAppContext().getAssets().open(
							"caches/" + const_image_filename);
					copy(is, destFile);

				} catch (IOException e) {
					// If the asset is missing no file is written and DataCache later creates an
					// empty database.
					e.printStackTrace();
				}
			}
		}
	}

	// activity used to deliver results on the UI thread
	Activity activity;

	public void setActivity(Activity activity) {
		this.activity = activity;
		// Handlers registered under the previous activity are dropped; components must register
		// again.
		ClearEventHandlers();
	}

	public void ClearEventHandlers() {
		// New vectors instead of clear(), so a loop already iterating keeps the old list.
		favoritesUpdateHandlers = new Vector<UpdateEventHandler>();
		customMessageUpdateHandlers = new Vector<UpdateEventHandler>();
	}

	/**
	 * clear caches, this wll delete caches and open new default image cache from asset
	 */
	public void clearCaches() {
		// Close first so no open handle refers to the file being deleted; close() also lets open()
		// run again.
		imageCache.close();

		String fullPath = cacheDirectory + "/" + const_image_filename;
		// try delete image cache if exists
		File imageCacheHandle = new File(fullPath);
		if (imageCacheHandle.exists()) {
			imageCacheHandle.delete();
		}

		buildDefaultImageCache(fullPath);
		imageCache.open();
	}

	/**
	 * close the caches
	 */
	public void dispose() {
		// close cache to access
		imageCache.close();
		userData.close();
	}

	// get image URL

	public String getImageURL(String key) {
		return getReadImageURL(key);
	};

	// read the whole stream into a byte array
	public byte[] convertInputStreamToByteArray(InputStream inputStream) {
		byte[] bytes = null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] data = new byte[1024];
			int count;

			while ((count = inputStream.read(data)) != -1) {
				bos.write(data, 0, count);
			}

			bos.flush();
			bos.close();

			bytes = bos.toByteArray();

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
			}
		}

		return bytes;

	}

	// read image from cache or server

	public void readImage(final ImageCompletionHandler resultNotifier,
			final String key) {

		// function executed by background thread
		Runnable readImageFromCache = new Runnable() {
			public void run() {
				// Runs on the single image cache thread, so cache reads and writes never overlap.
				byte[] cacheImageValue = imageCache.getValueForKey(key);
				// not cached, fall back to the server
				if (cacheImageValue == null) {

					// Downloads go to readImageQueue so a slow server does not block the cache
					// thread.
					Runnable readImageFromServer = new Runnable() {
						public void run() {
							try {
								final String url = getReadImageURL(key);
								InputStream is = (InputStream) new URL(url)
										.getContent();
								final byte[] imageValue = convertInputStreamToByteArray(is);
								final Bitmap bitmap = BitmapFactory
										.decodeByteArray(imageValue, 0,
												imageValue.length);

								// deliver result on the UI thread
								activity.runOnUiThread(new Runnable() {
									public void run() {
										resultNotifier.onLoad(bitmap);
									}
								});

								// update cache
								Runnable updateImageInCache = new Runnable() {
									public void run() {
										imageCache.setKeyValue(key, imageValue);
									}
								};

								// The bitmap is delivered before this write, so the caller never
								// waits on the cache.
								imageCacheIOQueue.schedule(updateImageInCache,
										1, TimeUnit.MILLISECONDS);

							} catch (Exception e) { // TODO: catch proper
													// exceptions
								// A failed download hands the caller a null bitmap, as
								// unreadable image data does.
								activity.runOnUiThread(new Runnable() {
									public void run() {
										resultNotifier.onLoad(null);
									}
								});
							}
						}
					};

					// issue image loading from the server
					readImageQueue.schedule(readImageFromServer, 1,
							TimeUnit.MILLISECONDS);

				} else {
					final Bitmap bitmap = BitmapFactory.decodeByteArray(
							cacheImageValue, 0, cacheImageValue.length);

					// deliver result on the UI thread
					activity.runOnUiThread(new Runnable() {
						public void run() {
							resultNotifier.onLoad(bitmap);
						}
					});
				}
			}
		};

		// enqueue task into background thread
		imageCacheIOQueue.schedule(readImageFromCache, 1,
				TimeUnit.MILLISECONDS);
	}

	// get JSON stream from a RESTful API

	private JSONArray urlToJSONArray(String url) {
		try {
			InputStream is = (InputStream) new URL(url).getContent();

			try {
				return new JSONArray(convertStreamToString(is));
			} catch (JSONException e1) {
				e1.printStackTrace();
			} finally {
				is.close();
			}
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Null on a malformed URL, an I/O error or a body that is not a JSON array.
		return null;
	}

	// read image json from server
	public void readImageMeta(final ArrayCompletionHandler resultNotifier,
			final String key) {
		// function executed by background thread
		Runnable runnable = new Runnable() {
			public void run() {
				final JSONArray result = urlToJSONArray(getReadImageMetaURL(key));
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// On a failed fetch the handler is never called.
						if (result != null) {
							resultNotifier.onLoad(result);
						}
					}
				});
			}
		};

		// enqueue read batch request
		readImageMetaQueue.schedule(runnable, 1, TimeUnit.MICROSECONDS);
	}

	// get User data from cache and update
	public void getUserData(final UserDataCompletionHandler resultNotifier,
			final String key) {
		getUserData(resultNotifier, key, false);
	}

	public void getUserData(final UserDataCompletionHandler resultNotifier,
			final String key, final boolean wait) {
		// Filled on the worker thread and read only after get() returns, which orders the read
		// after the add.
		final LinkedList<byte[]> resultContainer = new LinkedList<byte[]>();

		// function executed by background thread
		Runnable runnable = new Runnable() {
			public void run() {
				final byte[] result = userData.getValueForKey(key);

				// Without wait the handler runs on the UI thread and only for a non-null value.
				if (!wait) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							if (result != null) {
								resultNotifier.onLoad(result);
							}
						}
					});
				} else {
					resultContainer.add(result);
				}
			}
		};

		// enqueue read batch request
		ScheduledFuture<?> scheduleResult = userDataIOQueue.schedule(runnable,
				1, TimeUnit.MICROSECONDS);
		// Blocks until the read finishes; calling this with wait from the user data thread itself
		// would never return.
		if (wait) {
			try {
				scheduleResult.get();
				if (!resultContainer.isEmpty()) {
					// A missing key adds null, so with wait the handler is still called with null;
					// the constructor's loaders depend on this to build empty defaults.
					resultNotifier.onLoad(resultContainer.getFirst());
				}
			} catch (Exception e) {
			}
		}
	}

	// set User data into cache
	public void setUserData(final String key, final byte[] value) {
		setUserData(key, value, false);
	}

	public void setUserData(final String key, final byte[] value, boolean wait) {
		// function executed by background thread
		Runnable runnable = new Runnable() {
			public void run() {
				// Queued on the same single thread as reads, so a getUserData issued afterwards
				// sees this value.
				userData.setKeyValue(key, value);
			}
		};

		// enqueue write request
		ScheduledFuture<?> scheduleResult = userDataIOQueue.schedule(runnable,
				1, TimeUnit.MICROSECONDS);
		if (wait) {
			try {
				scheduleResult.get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}
	}

	// favorites
	private static final String KEY_FAVORITES = "favorites";

	public Set<Integer> getFavorites() {
		// Returns the live set, not a copy; changes through it are stored only by saveFavorites.
		return favorites;
	}

	public void callFavoritesEventHandlers() {
		for (UpdateEventHandler handler : favoritesUpdateHandlers) {
			handler.onUpdate();
		}
	}

	public void saveFavorites() {
		byte[] serialized = toByteArray(favorites);
		// Serialized now on the calling thread, but written without waiting, so observers are
		// notified before the write completes.
		setUserData(KEY_FAVORITES, serialized);

		// let all observers know
		callFavoritesEventHandlers();
	}

	public void addFavoriteHandler(UpdateEventHandler handler) {
		favoritesUpdateHandlers.add(handler);
	}

	// custom messages
	private static final String KEY_CUSTOM_MESSAGE = "custom_message";

	public Map<Integer, String> getCustomMessageMap() {
		return customMessageMap;
	}

	public void callCustomMessageHandlers() {
		for (UpdateEventHandler handler : customMessageUpdateHandlers) {
			handler.onUpdate();
		}
	}

	public void saveCustomMessageMap() {
		byte[] serialized = toByteArray(customMessageMap);
		// Serialized now, so later map changes need another save.
		setUserData(KEY_CUSTOM_MESSAGE, serialized);

		// let all observers know
		callCustomMessageHandlers();
	}

	public void addCustomMessageHandler(UpdateEventHandler handler) {
		customMessageUpdateHandlers.add(handler);
	}

	// tutorial shown

	private static final String KEY_TUTORIAL_SHOWN = "tutorial_shown";

	public boolean getTutorialShown() {
		return tutorialShown;
	}

	public void setTutorialShown(boolean tutorialShown) {
		// The field changes at once; the stored copy is written later on the user data thread.
		this.tutorialShown = tutorialShown;
		byte[] serialized = toByteArray(tutorialShown);
		setUserData(KEY_TUTORIAL_SHOWN, serialized);
	}

	// utility function for serialization

	static byte[] toByteArray(Object obj) {
		byte[] bytes = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			ObjectOutput out = new ObjectOutputStream(bos);
			out.writeObject(obj);
			out.close();
			// The bytes are taken after close so buffered object stream data has reached bos.
			bytes = bos.toByteArray();
		} catch (IOException ioe) {
			if (mDebug) {
				Log.e("serializeObject", "error", ioe);
			}
		}
		return bytes;
	}

	// utility function for deserialization
	static Object fromByteArray(byte[] bytes) {
		Object obj = null;
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
			obj = in.readObject();
			in.close();
		} catch (ClassNotFoundException cnfe) {
			if (mDebug) {
				Log.e("deserializeObject", "class not found error", cnfe);
			}
		} catch (IOException ioe) {
			if (mDebug) {
				Log.e("deserializeObject", "io error", ioe);
			}
		}
		// Null on unreadable data or an unknown class.
		return obj;
	}

	// utility function for turning inputstream into string
	public static String convertStreamToString(java.io.InputStream is) {
		// "\\A" matches only at the start of input, so one token holds the whole stream; an empty
		// stream gives "".
		java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	public void readImageList(final ArrayCompletionHandler resultNotifier) {
		readImageList(resultNotifier, 0);
	}

	public void readImageList(final ArrayCompletionHandler resultNotifier,
			final int cursor) {

		// function executed by background thread
		Runnable runnable = new Runnable() {
			public void run() {
				final JSONArray result = urlToJSONArray(getImageListURL(cursor));

				// filter here with servedate
				final JSONArray resultFiltered = new JSONArray();
				try {
					// Zero-padded fields from year down to second make string order equal time
					// order, provided servedate uses the same pattern in GMT.
					SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));

					String currentDate = dateFormatGmt.format(new Date());

					// A failed fetch (null) passes nothing, so the handler gets an empty array.
					for (int i = 0; result != null && i < result.length(); i++) {
						JSONObject imageDesc = result.getJSONObject(i);

						// parse servedate, it should be available
						String servedate = imageDesc.getJSONObject("fields")
								.getString("servedate");

						// keep only entries whose servedate is not after the current time
						if (servedate.compareTo(currentDate) <= 0) {
							// if ok, push this into result
							resultFiltered.put(imageDesc);
						}
					}
				} catch (JSONException e) {
					// A malformed entry ends the loop; entries accepted before it are still
					// delivered.
					e.printStackTrace();
				}

				activity.runOnUiThread(new Runnable() {
					public void run() {
						// resultFiltered is never null, so the handler gets an empty array when
						// nothing passes.
						if (resultFiltered != null) {
							resultNotifier.onLoad(resultFiltered);
						}
					}
				});
			}
		};

		// enqueue read batch request
		readImageListQueue.schedule(runnable, 1, TimeUnit.MICROSECONDS);
	}

	public void readImagePackDictionary(
			final DictionaryCompletionHandler resultNotifier) {

		readImagePackDictionary(resultNotifier, true);

	}

	public void readImagePackDictionary(
			final DictionaryCompletionHandler resultNotifier,
			final boolean syncUIThread) {
		// function executed by background thread
		Runnable runnable = new Runnable() {
			public void run() {
				final JSONArray jsondata = urlToJSONArray(getImagePackDictURL());
				final JSONObject result = new JSONObject();

				// A failed fetch (null) gives the handler an empty dictionary.
				for (int i = 0; jsondata != null && i < jsondata.length(); i++) {
					try {
						JSONObject dict = jsondata.getJSONObject(i);
						String identifierApple = dict.getJSONObject("fields")
								.getString("identifierApple");
						// A duplicate identifierApple keeps the last entry; an entry without it is
						// skipped.
						result.put(identifierApple, dict);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

				// With syncUIThread false the handler runs on the user data thread.
				if (syncUIThread) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							if (result != null) {
								resultNotifier.onLoad(result);
							}
						}
					});
				} else {
					// notify data load
					if (result != null) {
						resultNotifier.onLoad(result);
					}
				}
			}
		};

		// enqueue read batch request
		userDataIOQueue.schedule(runnable, 1, TimeUnit.MICROSECONDS);
	}

	public void readImagePackImageListAll(
			final ImagePackListCompletionHandler resultNotifier) {
		// false keeps onLoad off the UI thread, where Android forbids the network calls made
		// inside it.
		readImagePackDictionary(new DataStorage.DictionaryCompletionHandler() {
			public void onLoad(final JSONObject imagePack) {
				final JSONObject imagePackList = new JSONObject();

				Iterator<?> iter = imagePack.keys();
				while (iter.hasNext()) {
					String identifierApple = (String) iter.next();

					try {
						JSONObject dict = (JSONObject) imagePack.get(identifierApple);

						// read image list for the pack
						JSONArray arr = urlToJSONArray(getPackImageListURL(dict.getInt("pk")));

						// A failed fetch gives null, and put with a null value leaves no entry for
						// that pack.
						imagePackList.put(identifierApple, arr);

					} catch (JSONException e) {
					}
				}

				activity.runOnUiThread(new Runnable() {
					public void run() {
						resultNotifier.onLoad(imagePack, imagePackList);
					}
				});
			}
		}, false);
	}

	// functions for constructing server address

	public static String getServerAddress() {
		return System.getProperty("hj_story.server", "http://story-server.example");
	}

	private static String getReadImageURL(String key) {
		return getServerAddress() + "/view/images/image/" + key;
	}

	private static String getImagePackDictURL() {
		return getServerAddress() + "/view/imagepack/list";
	}

	private static String getImageListURL(int cursor) {
		return getServerAddress() + "/view/images/list/free?cursor=" + cursor;
	}

	private static String getPackImageListURL(int id) {
		return getServerAddress() + "/view/images/list/pack/" + id;
	}

	private static String getReadImageMetaURL(String key) {
		return getServerAddress() + "/view/images/meta?id=" + key;
	}
}
