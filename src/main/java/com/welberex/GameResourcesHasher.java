package com.welberex;

/**
 * Tells whether the game's pack data ships inside the APK (assets under Files).
 */
public class GameResourcesHasher {
	public static boolean IsRawDataIncludedInProject(String[] assetFileNames) {
		return assetFileNames != null && assetFileNames.length > 0;
	}
}
