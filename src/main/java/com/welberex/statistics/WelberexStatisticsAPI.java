package com.welberex.statistics;

import com.welberex.GameActivity;
import com.welberex.ResValuesManager;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Starts and stops WelberexStat sessions using the app code and secret from resource values, and
 * forwards events to it. An atomic flag set after a successful start gates SendEvent and
 * EndSession.
 */
public class WelberexStatisticsAPI {
	static GameActivity sm_activity = null;
	static AtomicBoolean sm_initiliazed = new AtomicBoolean(false);

	public static void StartSession(GameActivity activity, String uID)
	{
		if(activity == null)
			return;
		sm_activity = activity;
		String appCode = ResValuesManager.getStringValue(sm_activity, "WelberexStatisticsAppCode");
		String appSecret = ResValuesManager.getStringValue(sm_activity, "WelberexStatisticsAppSecret");

		// Without an app code, no session starts and the flag stays false, so SendEvent drops
		// events.
		if(appCode == null || appCode.equals("")) 
			return;
		try
		{
			// The user id is set before startSession, so events sent during startup use it rather
			// than the ANDROID_ID fallback.
			WelberexStat.setUserId(uID);
			WelberexStat.startSession(sm_activity, appCode, appSecret);
			sm_initiliazed.set(true);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void EndSession()
	{
		if(sm_initiliazed.get())
		{
			WelberexStat.stopSession();
			sm_activity = null;
			sm_initiliazed.set(false);
		}
	}

	public static void SendEvent(String eventId, Map<String, String> parameters)
	{
		if(sm_initiliazed.get())
		{
			WelberexStat.logEvent(eventId, parameters);
		}
	}
}
