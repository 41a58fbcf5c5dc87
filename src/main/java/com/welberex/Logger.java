package com.welberex;

import android.util.Log;

public class Logger {
	public static void Debug(String tag, String msg) {
		Log.d(tag, msg);
	}
}
