/*
 * Singleton whose context the other classes read through instance().getContext(). onStart stores
 * the activity, re-runs each ext SDK's init and sends the buffer in the background; onStop
 * notifies every ext SDK. The showcase calls pass straight to the one MRGSAdman object, which is
 * also registered as an ext SDK.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The library's entry point: the application passes its activities' start and stop on to it. It keeps the
 * running activity as the library's context (until then the application's, given by its GCM receiver), runs the
 * ext SDKs (set up from the shipped settings), sends the buffer of queued items and shows the Adman showcase.
 */
public class MRGService {
	private static MRGService _instance = null;
	Context _context = null;
	final List<MRGSExtSDK> _extSDKs = new ArrayList<MRGSExtSDK>();
	private final MRGSAdman _adman = new MRGSAdman();

	public static synchronized MRGService instance() {
		if (_instance == null) {
			_instance = new MRGService();
			// Registering the Adman object here gives it the same init and onStop calls as any
			// other ext SDK.
			_instance._extSDKs.add(_instance._adman);
		}
		return _instance;
	}

	public Context getContext() {
		return _context;
	}

	public void onStart(Activity activity) {
		// A strong reference that stays on the last started activity even after onStop.
		_context = activity;
		for (MRGSExtSDK sdk : _extSDKs) {
			// init rereads the meta-data each time, so the settings are applied on every start.
			sdk.init(activity);
		}
		// Every start retries whatever earlier failed sends left in the buffer.
		MRGSTransferManager.sendInBackground();
	}

	public void onStop(Activity activity) {
		for (MRGSExtSDK sdk : _extSDKs) {
			sdk.onStop();
		}
	}

	/** The showcase's delegate hears of its loads and the end of a show; localName is the showcase's title. */
	public void setAdmanDelegateAndName(MRGSAdman.Delegate delegate, String localName) {
		_adman.setDelegateAndName(delegate, localName);
	}

	public void setAdmanTitle(String titleName) {
		_adman.setTitle(titleName);
	}

	public void reloadAdman() {
		_adman.reload();
	}

	public void showAdman() {
		_adman.startShow();
	}

	/** Reports a screen view of the application (recorded in the library's log). */
	public void sendGAScreen(String screenName) {
		// vp logs at info level under the library tag; nothing is sent to a server here.
		MRGSLog.vp("screen view: " + screenName);
	}
}
