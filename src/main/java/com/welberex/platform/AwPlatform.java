package com.welberex.platform;

import android.content.Context;

/**
 * The platform object of the game, made once with the application context.
 */
public class AwPlatform {
	private final Context mContext;

	public AwPlatform(Context context) {
		mContext = context;
	}
}
