/*
 * Stand-in for the Google Play Downloader Library (APK expansion file downloads): the downloader service of the
 * host with its licence check, which here always refuses. Members are those com.welberex.obb and DownloaderActivity
 * call; client and service talk through Messengers as in the library.
 */
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
}
