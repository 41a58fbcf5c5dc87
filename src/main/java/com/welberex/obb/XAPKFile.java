/*
 * Immutable description of one expansion file; a version of 0 or less marks a file the game does
 * not have.
 */
package com.welberex.obb;

/**
 * One APK expansion file: main or patch, its version code and its size in bytes.
 */
public class XAPKFile {
	public final boolean mIsMain;
	public final int mFileVersion;
	public final long mFileSize;

	public XAPKFile(boolean isMain, int fileVersion, long fileSize) {
		mIsMain = isMain;
		mFileVersion = fileVersion;
		mFileSize = fileSize;
	}
}
