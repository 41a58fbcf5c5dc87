/*
 * Static helpers shared across the library: Unix time, sorted query strings, MD5 hex, formatted
 * dates, an int store and small string utilities. The int store reads its context from MRGService,
 * so it works only after that has been set.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Helpers shared by the library: time, HTTP parameters, MD5, dates, user defaults, paths and joining.
 */
public class MRGS {
	/**
	 * SharedPreferences file behind getUserDefaults and setUserDefaults.
	 */
	private static final String USER_DEFAULTS = "MRGSUserDefaults";

	/** Seconds since 1970. */
	public static long timeUnix() {
		// Integer division truncates, so 1999 ms past a second still gives that second.
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * "key=value" pairs in key order joined with the separator ("&" when null), each part URL-encoded when
	 * encode is set.
	 */
	public static String formatForHTTP(MRGSMap params, String separator, boolean encode) {
		List<String> keys = new ArrayList<String>();
		for (Object key : params.keySet()) {
			keys.add(key.toString());
		}
		// Sorting makes the output independent of HashMap order: {b=2, a=1} always gives
		// "a=1&b=2".
		Collections.sort(keys);
		StringBuilder out = new StringBuilder();
		for (String key : keys) {
			if (out.length() > 0) {
				out.append(separator == null ? "&" : separator);
			}
			Object value = params.get(key);
			// A null value still emits its key with an empty value, as "a=".
			String text = value == null ? "" : value.toString();
			// With encode set, URLEncoder turns spaces into '+' and '&' into "%26", so values
			// cannot break the separators.
			out.append(encode ? urlEncode(key) : key).append('=').append(encode ? urlEncode(text) : text);
		}
		return out.toString();
	}

	private static String urlEncode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java supports UTF-8 on every platform, so returning the raw text here is only a
			// formal fallback.
			return text;
		}
	}

	/** Lower-case hex MD5 of the UTF-8 bytes. */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff stops sign extension, so byte -1 prints as "ff" rather than
				// "ffffffff".
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The current local date and time in the given SimpleDateFormat pattern. */
	public static String dateWithFormat(String pattern) {
		// Locale.US keeps digits and month names the same whatever the device language; a new
		// formatter per call avoids sharing SimpleDateFormat between threads.
		return new SimpleDateFormat(pattern, Locale.US).format(new Date());
	}

	public static int getUserDefaults(String key, int defaultValue) {
		return userDefaults().getInt(key, defaultValue);
	}

	public static void setUserDefaults(String key, int value) {
		// commit writes synchronously, so the value is stored when this returns.
		userDefaults().edit().putInt(key, value).commit();
	}

	private static SharedPreferences userDefaults() {
		return MRGService.instance().getContext().getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE);
	}

	/** The part after the last '/'. */
	public static String getLastPathComponent(String path) {
		// Without a '/', lastIndexOf gives -1 and the whole string comes back; a trailing '/'
		// gives an empty string.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static String join(Collection<?> items, String separator) {
		StringBuilder out = new StringBuilder();
		boolean first = true;
		for (Object item : items) {
			if (!first) {
				// The separator goes before every item except the first; an empty collection gives
				// "" and a null item prints as "null".
				out.append(separator);
			}
			out.append(item);
			first = false;
		}
		return out.toString();
	}
}
