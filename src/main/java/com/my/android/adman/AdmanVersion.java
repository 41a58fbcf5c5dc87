package com.my.android.adman;

/**
 * Information about current Adman version.
 */
public class AdmanVersion {
	/** Current Adman version  */
	public static final String VERSION = "1.5.5";
}
