package com.welberex.obb;

/**
 * The game's APK expansion download service (declared in the manifest).
 */
public class DownloaderService extends com.google.android.vending.expansion.downloader.impl.DownloaderService {
}
