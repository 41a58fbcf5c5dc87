package com.my.android.adman;

import android.content.Context;
import android.content.SharedPreferences;

import com.my.android.adman.factories.RequestsFactory;
import com.my.android.adman.info.DeviceInfo;
import com.my.android.adman.net.AbstractRequest;
import com.my.android.adman.net.Sender;
import com.my.android.adman.net.TrackerRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends one install event per application id. firstStart true means the event was tracked and
 * saved.
 */
public class AdmanTracker {
	private static final String KEY_APP_ID = "appId";

	private static Context context;
	private static String appId;
	private static String referrer;

	private static boolean initialized = false;
	private static boolean firstStart = false;
	private static TrackerRequest trackerRequest;
	private static AbstractRequest.OnExecuteListener onExecuteListener = new AbstractRequest.OnExecuteListener() {
		@Override
		public void onExecute(AbstractRequest request) {
			// Same lock as the synchronized static methods.
			synchronized(AdmanTracker.class) {
				// Requests replaced by setReferrer are ignored.
				if(trackerRequest == request) {
					if(request.isSuccess()) {
						request.setOnExecuteListener(null);
						trackerRequest = null;
						
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean(AdmanReferrerReceiver.FIRST_START_KEY, true);
						editor.commit();
						firstStart = true;
						
						Tracer.d("install event tracked successfully");
					} else {
						// The request stays current until its failures exceed getRepeatsOnFail(),
						// which blocks duplicates. firstStart stays false, so a later init()
						// retries.
						if(request.getFailExecutions() > request.getRepeatsOnFail()) {
							request.setOnExecuteListener(null);
							trackerRequest = null;
						}
					}
				}
			}
		}
	};
	
	private static SharedPreferences preferences;
	
	public synchronized static String getReferrer() {
		return referrer;
	}
	
	/**
	 * Initializes Adman application tracker and sends the install event if it hasn't been tracked yet.
	 * @param context - Context
	 * @param applicationId - identifier of the application in Adman system
	 */
	public synchronized static void init(Context context, String applicationId) {
		if(!initialized) {
			initialized = true;
			AdmanTracker.context = context.getApplicationContext();
			AdmanTracker.appId = applicationId;
			
			DeviceInfo.collect(context);

			//load referrer and firstStart flag from shared preferences
			preferences = context.getSharedPreferences(AdmanReferrerReceiver.PREFS_NAME, Context.MODE_PRIVATE);
			String savedAppId = preferences.getString(KEY_APP_ID, null);
			//if applicationId differs from the saved one, reset the firstStart flag and save the new id
			if(savedAppId == null || !savedAppId.equals(applicationId)) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean(AdmanReferrerReceiver.FIRST_START_KEY, false);
				editor.putString(KEY_APP_ID, applicationId);
				editor.commit();
			} else {
				firstStart = preferences.getBoolean(AdmanReferrerReceiver.FIRST_START_KEY, false);
			}
			// A saved referrer is loaded only while the install is still untracked.
			if(!firstStart) {
				referrer = preferences.getString(AdmanReferrerReceiver.PREF_KEY, null);
			}
			Tracer.d("AdmanTracker initialized");
		}
		// Runs on every init() call, so a repeated call retries an install that was given up.
		trackInstall();
	}
	
	/**
	 * Sets the referrer and tracks the install event again. Ignored until the tracker is initialized.
	 * @param referrer - the referrer value
	 */
	public synchronized static void setReferrer(String referrer) {
		// Before init() the referrer only sits in preferences, where init() reads it.
		if(initialized) {
			if(trackerRequest != null) {
				trackerRequest.setOnExecuteListener(null);
				trackerRequest  = null;
			}
			AdmanTracker.referrer = referrer;
			firstStart = false;
			trackInstall();
		}
	}
	
	//sends the install event unless it has already been tracked or is in progress
	private static void trackInstall() {
		// Sends "install", or "install_referrer" with a referrer param when one is known.
		if(!firstStart && trackerRequest == null) {
			Map<String,String> urlParams = null;
			String event = "install";
			if (referrer != null) {
				urlParams = new HashMap<String, String>();
				urlParams.put("referrer", referrer);
				event = "install_referrer";
			}
			trackerRequest = RequestsFactory.getTrackerRequest(appId, event, urlParams);
			trackerRequest.setOnExecuteListener(onExecuteListener);
			Sender.addRequest(trackerRequest, context);
		}
	}

}
