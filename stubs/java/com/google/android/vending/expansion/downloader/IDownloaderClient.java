/*
 * Stand-in for the Google Play Downloader Library (APK expansion file downloads): the downloader service of the
 * host with its licence check, which here always refuses. Members are those com.welberex.obb and DownloaderActivity
 * call; client and service talk through Messengers as in the library.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Declares only some of the library's states; 2, 4 and others are absent.
 */
public interface IDownloaderClient {
    int STATE_IDLE = 1;
    int STATE_CONNECTING = 3;
    int STATE_COMPLETED = 5;
    int STATE_PAUSED_BY_REQUEST = 7;
    int STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION = 8;
    int STATE_PAUSED_NEED_CELLULAR_PERMISSION = 9;
    int STATE_FAILED_UNLICENSED = 15;

    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
