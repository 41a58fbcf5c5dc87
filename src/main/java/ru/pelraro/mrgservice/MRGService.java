package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The library's entry point: the application passes its activities' start and stop on to it. It keeps the
 * running activity as the library's context, runs the ext SDKs (set up from the shipped settings) and sends the
 * buffer of queued items.
 */
public class MRGService {
	private static MRGService _instance = null;
	private Context _context = null;
	final List<MRGSExtSDK> _extSDKs = new ArrayList<MRGSExtSDK>();

	public static synchronized MRGService instance() {
		if (_instance == null) {
			_instance = new MRGService();
			_instance._extSDKs.add(new MRGSAdman());
		}
		return _instance;
	}

	public Context getContext() {
		return _context;
	}

	public void onStart(Activity activity) {
		_context = activity;
		for (MRGSExtSDK sdk : _extSDKs) {
			sdk.init(activity);
		}
		MRGSTransferManager.sendInBackground();
	}

	public void onStop(Activity activity) {
		for (MRGSExtSDK sdk : _extSDKs) {
			sdk.onStop();
		}
	}

	/** Reports a screen view of the application (recorded in the library's log). */
	public void sendGAScreen(String screenName) {
		MRGSLog.vp("screen view: " + screenName);
	}
}
