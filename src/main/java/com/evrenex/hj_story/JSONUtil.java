package com.evrenex.hj_story;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {
	/**
	 * Sorts the objects of arr in place (stable: equal entries keep their order) and returns arr.
	 * If an entry is not a JSON object the array is left as it was.
	 */
	public static JSONArray sort(JSONArray arr, Comparator<JSONObject> comparator) {
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		try {
			for (int i = 0; i < arr.length(); i++) {
				list.add(arr.getJSONObject(i));
			}
			Collections.sort(list, comparator);
			for (int i = 0; i < list.size(); i++) {
				arr.put(i, list.get(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return arr;
	}
}
