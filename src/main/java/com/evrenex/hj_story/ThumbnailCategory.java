package com.evrenex.hj_story;

import org.json.JSONArray;

/**
 * A named group of image descriptions, shown by one ThumbnailBar.
 */
public class ThumbnailCategory {
	public String name;		// category name
	public JSONArray imageDescs; // array of image description objects
	public boolean golden;
	public boolean forceNormalFormat;
	public boolean locked;
}
