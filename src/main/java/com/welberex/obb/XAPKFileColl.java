/*
 * Wraps the given array without copying it, so GetXApksArray returns that same array. GetXApk
 * scans the array and returns the first entry of the requested kind.
 */
package com.welberex.obb;

/**
 * The game's expansion files (main and patch).
 */
public class XAPKFileColl {
	private final XAPKFile[] mXApks;

	public XAPKFileColl(XAPKFile[] xApks) {
		mXApks = xApks;
	}

	public XAPKFile[] GetXApksArray() {
		return mXApks;
	}

	/** The main or the patch file; null when there is none. */
	public XAPKFile GetXApk(boolean isMain) {
		for (XAPKFile xf : mXApks) {
			if (xf.mIsMain == isMain)
				return xf;
		}
		return null;
	}
}
