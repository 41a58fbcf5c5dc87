/*
 * Thin wrappers over android.util.Log with one shared public tag: v logs at verbose level, vp at
 * info level.
 */
package ru.pelraro.mrgservice;

import android.util.Log;

/**
 * The library's log: v for its own traces, vp for the messages meant for the application's developer.
 */
public class MRGSLog {
	public static String LOG_TAG = "MRGService";

	public static void v(String message) {
		Log.v(LOG_TAG, message);
	}

	public static void vp(String message) {
		Log.i(LOG_TAG, message);
	}
}
