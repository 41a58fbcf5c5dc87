/*
 * Sends analytics events to a server through NetworkUtils on a cached thread pool. startSession
 * fills the static app id, secret, session id and application context, and logEvent ignores events
 * until that context is set. An event that cannot be sent, either offline or after a failed send,
 * is stored with EventSavesManager. Stored events are resent at the next startSession when the
 * network is available, and each one is removed on success or saved again on failure.
 */
package com.welberex.statistics;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WelberexStat {
	
	private static final String TAG = "WelberexStat";
	private static String AppID = "";
	private static String AppSecret = "";
	private static String UserID = "";
	private static String SessionID = "";
	
	private static final String START_SESSION_EVENT_NAME = "START_SESSION";
	private static final String END_SESSION_EVENT_NAME = "END_SESSION";
	
	private static Context applicationContext = null;
	
	/**
	 * A cached pool reuses idle threads and starts new ones as needed, so several sends can run at
	 * once.
	 */
	private static final ExecutorService service = Executors.newCachedThreadPool();
	
	private interface OnEventSentListener{
		public void onEventSentSucceeded(Event event);
		public void onEventSentFailed(Event event);
	}
	
	public static void startSession(Context context, String appid, String appSecret) {
		AppID = appid;
		AppSecret = appSecret;
		// The session id is the MD5 of the app id followed by the current time in milliseconds.
		SessionID = TextUtils.getMD5(appid + getTimeStamp());
		
		NetworkUtils.configureHttpClientManager();
		
		// The application context is kept, not the passed context, and every later send uses it.
		applicationContext = context.getApplicationContext();
		
		if(NetworkUtils.isNetworkAvailable(applicationContext)){
			// Saved events are queued before START_SESSION is logged below.
			sendSavedEvents();
		}
		
		logEvent(START_SESSION_EVENT_NAME, null);
	}
	
	private static void sendSavedEvents(){
		EventSavesManager.loadEvents(applicationContext, new EventSavesManager.EventsLoadingListener() {
			
			@Override
			public void onEventsLoaded(final ArrayList<Event> eventList) {
				if (!eventList.isEmpty()) {
					Log.d(TAG, "Sending saved events: " + eventList.size());
					// One listener is shared by all loaded events: a success removes the event
					// from storage, and a failure saves it again.
					final OnEventSentListener onEventSentListener = new OnEventSentListener() {

						@Override
						public void onEventSentSucceeded(final Event event) {
							EventSavesManager.removeEvent(applicationContext, event);
						}

						@Override
						public void onEventSentFailed(final Event event) {
							EventSavesManager.saveEvent(applicationContext, event);
						}
					};
					for(Event event : eventList){
						asyncReportEventToServer(event, onEventSentListener);
					}
				}
			}
		});
	}
	
	public static void stopSession() {
		// Only logs END_SESSION. No state is cleared, so later logEvent calls still send.
		logEvent(END_SESSION_EVENT_NAME, null);
	}
	
	public static void logEvent(String eventName){
		logEvent(eventName, null);
	}
	
	public static void logEvent(String eventName, Map<String, String> paramsMap) {
		if(applicationContext != null){
			if(paramsMap == null){
				paramsMap = new HashMap<String, String>();
			}
			// Writes into the caller's map when one is passed.
			paramsMap.put("networkStatus", NetworkUtils.getNetworkStatus(applicationContext).toString());
			final Event event = new Event(eventName, WelberexStat.getTimeStamp(), SessionID, paramsMap);
		
			// Offline events are saved directly. Online, a successful send needs no further
			// action, and a failed one is saved.
			if(NetworkUtils.isNetworkAvailable(applicationContext)){
				asyncReportEventToServer(event, new OnEventSentListener() {
					
					@Override
					public void onEventSentSucceeded(Event event) {
						// do nothing
					}
					
					@Override
					public void onEventSentFailed(Event event) {
						EventSavesManager.saveEvent(applicationContext, event);
					}
				});
			} else {
				EventSavesManager.saveEvent(applicationContext, event);
			}
		} else{
			Log.e(TAG, "Session has not been started! Ignoring event");
		}
	}
	
	private static void asyncReportEventToServer(final Event event, final OnEventSentListener onEventSentListener) {
		
		service.execute(new Runnable() {
			
			@Override
			public void run() {
				reportEventToServer(event, onEventSentListener);
			}
		});
	}
	
	private static void reportEventToServer(final Event event, final OnEventSentListener onEventSentListener) {
		// Runs on a pool thread, so the listener callbacks also run on that thread.
		boolean isSent = NetworkUtils.sendEvent(applicationContext, AppID, AppSecret, getUserId(applicationContext), event);
		
		if(isSent){
			onEventSentListener.onEventSentSucceeded(event);
		} else {
			onEventSentListener.onEventSentFailed(event);
		}
	}

	private static long getTimeStamp(){
		return (new Date()).getTime();
	}
	
	private static String getAnroidID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID); 
	}
	
	public static void setUserId(String userId) {
		UserID = userId;
	}
	
	public static String getUserId(Context context) {
		// A null or empty id falls back to ANDROID_ID. The fallback is stored, so later calls
		// reuse it.
		if(UserID == null || UserID.length() == 0){
			setUserId(getAnroidID(context));
		}
		return UserID;
	}
	
}
