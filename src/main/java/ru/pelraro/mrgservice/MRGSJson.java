/*
 * Parses text with org.json and converts it recursively into the library's map and list types, so
 * callers never handle org.json classes.
 */
package ru.pelraro.mrgservice;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON text to MRGSMap (objects) and MRGSList (arrays).
 */
public class MRGSJson {

	/** Returns null when the text is not a JSON object. */
	public static MRGSMap mapWithString(String json) {
		if (json == null) {
			return null;
		}
		try {
			// The cast holds because convert returns an MRGSMap for every JSONObject; a top-level
			// array fails in the constructor and yields null.
			return (MRGSMap) convert(new JSONObject(json));
		} catch (JSONException e) {
			MRGSLog.v("not a JSON object: " + e.getMessage());
			return null;
		}
	}

	private static Object convert(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			MRGSMap map = new MRGSMap();
			for (Iterator<String> keys = object.keys(); keys.hasNext();) {
				String key = keys.next();
				// Values convert depth-first: {"a":[1,{"b":null}]} becomes a map whose "a" is a
				// list of 1 and a map with b mapped to null.
				map.put(key, convert(object.get(key)));
			}
			return map;
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			MRGSList list = new MRGSList();
			for (int i = 0; i < array.length(); i++) {
				list.add(convert(array.get(i)));
			}
			return list;
		}
		// JSONObject.NULL becomes Java null; strings, numbers and booleans pass through unchanged.
		return value == JSONObject.NULL ? null : value;
	}
}
