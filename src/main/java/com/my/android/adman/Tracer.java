package com.my.android.adman;

import android.util.Log;

/**
 * This class provides ability to enable/disable messages from Adman library in
 * debug mode.
 */
public class Tracer {
	/**
	 * Debug messages won't be shown in the Log if flag has value "false". By
	 * default value is "false". Set true if you want to see messages from Adman
	 * library.
	 */
	public static boolean enabled = false;
	
	/**
	 * Displays a debug message in the Log.
	 * 
	 * @param message
	 *            debug message.
	 */
	public static void d(String message) {
		// A null message is logged as "null", so callers may pass e.getMessage() unchecked.
		if(enabled) {
			Log.d("[adman]", message!=null ? message:"null");
		}
	}
}
