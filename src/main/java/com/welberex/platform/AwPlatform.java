package com.welberex.platform;

import android.content.Context;

/**
 * The platform object of the game, made once with the application context.
 */
public class AwPlatform {
	/**
	 * Keeps no state; the constructor ignores the context it receives.
	 */
	public AwPlatform(Context context) {
	}
}
