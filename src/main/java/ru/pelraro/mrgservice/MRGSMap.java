/*
 * HashMap of any keys and values; its add, set and lookup helpers are plain put and get.
 */
package ru.pelraro.mrgservice;

import java.util.HashMap;

/**
 * A map of MRGS values with the helpers the library's callers use.
 */
public class MRGSMap extends HashMap<Object, Object> {
	private static final long serialVersionUID = 1L;

	public MRGSMap() {
		super();
	}

	public MRGSMap(String key, Object value) {
		super();
		put(key, value);
	}

	public void addObject(String key, Object value) {
		put(key, value);
	}

	public void setObject(String key, Object value) {
		put(key, value);
	}

	public Object objectForKey(Object key) {
		return get(key);
	}

	public Object valueForKey(String key) {
		return get(key);
	}

	/** Pairs of key and value: key1, value1, key2, value2, ... */
	public void addWithKeysAndObjects(Object... keysAndObjects) {
		// Steps two at a time; an odd trailing key has no value and is ignored, so ("a", 1, "b")
		// stores only a=1.
		for (int i = 0; i + 1 < keysAndObjects.length; i += 2) {
			put(keysAndObjects[i], keysAndObjects[i + 1]);
		}
	}
}
