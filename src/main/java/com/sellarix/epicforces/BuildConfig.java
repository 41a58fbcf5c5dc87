package com.sellarix.epicforces;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
