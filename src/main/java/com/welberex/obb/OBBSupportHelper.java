/*
 * Holds the activity, the client stub and the service proxy. StartDownloadIfRequired starts the
 * download service and, only when a download is needed, creates the stub and connects it. The
 * activity then calls onServiceConnected with the service's messenger, and onStart and onStop
 * connect and disconnect the stub. Pause and cellular choices are kept in fields and forwarded
 * whenever a proxy exists.
 */
package com.welberex.obb;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Messenger;
import android.util.Log;
import android.widget.Button;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.welberex.R;

/**
 * The downloader-client side of APK expansion files for the download screen: checks which files
 * are delivered, starts the download service and connects to it, and passes pause and cellular
 * choices on to it.
 */
public class OBBSupportHelper {
	private static final String LOG_TAG = "OBBSupportHelper";

	private final Activity mActivity;
	private IStub mDownloaderClientStub = null;
	private IDownloaderService mRemoteService = null;
	private boolean mPause = false;
	private boolean mCellularPermission = false;

	/** The activity is also the downloader client that hears the service's state and progress. */
	public OBBSupportHelper(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Every file with a version must be in the obb folder with its size; a version of 0 means the
	 * game has no such file.
	 */
	public static boolean IsExpansionFilesDelivered(Context context, XAPKFile[] xApks) {
		// Files with a version of 0 or less are skipped, so with a main file at version 12 and a
		// patch at version 0, only the main file is checked. An empty array returns true.
		for (XAPKFile xf : xApks) {
			if (xf.mFileVersion <= 0)
				continue;
			String fileName = Helpers.getExpansionAPKFileName(context, xf.mIsMain, xf.mFileVersion);
			if (!Helpers.doesFileExist(context, fileName, xf.mFileSize, false))
				return false;
		}
		return true;
	}

	public void StartDownloadIfRequired() {
		// The notification's intent reopens this same activity class and clears any activities
		// above it.
		Intent notifierIntent = new Intent(mActivity, mActivity.getClass());
		notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(mActivity, 0, notifierIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(mActivity, pendingIntent,
				DownloaderService.class);
		Log.d(LOG_TAG, "download service start result " + startResult);
		// When no download is needed the stub stays null, which turns onStart and onStop into
		// no-ops.
		if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
			// The activity must implement IDownloaderClient, or this cast throws
			// ClassCastException.
			mDownloaderClientStub = DownloaderClientMarshaller.CreateStub((IDownloaderClient) mActivity,
					DownloaderService.class);
			mDownloaderClientStub.connect(mActivity);
		}
	}

	public void onServiceConnected(Messenger messenger) {
		// Needs the stub created by StartDownloadIfRequired. The proxy is handed the stub's
		// messenger so the service can send state and progress back to the activity.
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(messenger);
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	public boolean DownloaderClientConnected() {
		return mRemoteService != null;
	}

	public void onStart() {
		if (mDownloaderClientStub != null)
			mDownloaderClientStub.connect(mActivity);
	}

	public void onStop() {
		if (mDownloaderClientStub != null)
			mDownloaderClientStub.disconnect(mActivity);
		// Cleared even when there is no stub, so DownloaderClientConnected reports false until the
		// next connection.
		mRemoteService = null;
	}

	public boolean isPauseActive() {
		return mPause;
	}

	public void setPause(boolean pause) {
		// The flag is stored before anything is forwarded, so a choice made while no service is
		// connected is still reported by isPauseActive.
		mPause = pause;
		if (mRemoteService != null) {
			if (pause)
				mRemoteService.requestPauseDownload();
			else
				mRemoteService.requestContinueDownload();
		}
	}

	public void OnDownloadingPauseTouched(Button pauseButton) {
		// Toggles the pause state, then labels the button with the opposite action.
		setPause(!mPause);
		pauseButton.setText(mPause ? R.string.downloading_resume : R.string.downloading_pause);
	}

	public boolean cellularPermissionGranted() {
		return mCellularPermission;
	}

	public void grantCellularDownloading() {
		// Sets the local flag and, if connected, the service's cellular flag, then calls
		// setPause(false) so the download continues.
		mCellularPermission = true;
		if (mRemoteService != null)
			mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
		setPause(false);
	}
}
