/*
 * A static front for Flurry analytics. StartSession stores the activity and sets an atomic flag,
 * and EndSession clears both. Each ReportEvent overload builds a map with at most one parameter,
 * often from string resources, and hands it to SendEvent. SendEvent and EndTimedEvent post Flurry
 * calls to the UI thread only while the flag is set and an activity is held, so events sent
 * outside a session are dropped. A separate path sends a GET request to a tracking server on a new
 * thread and reports the result back as an event.
 */
package com.welberex.statistics;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.welberex.GameActivity;
import com.welberex.R;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FlurryReportAPI {
	
	static final String LOG_TAG = "FlurryReportAPI";
	
	/**
	 * Shared by all methods. It is set only by StartSession and cleared by EndSession.
	 */
	static GameActivity sm_activity = null;
	static AtomicBoolean m_initiliazed = new AtomicBoolean(false);
	private static String welberexCallUrl;

	public static void StartSession(GameActivity activity, String catalogIntentName, String flurryApiKey, String uID)
	{
		// A null or empty key or a null activity returns before any state changes, so later events
		// are dropped.
		if( !FlurryAPIKeyValid(flurryApiKey) || activity == null)
		{
			return;
		}
		sm_activity = activity;
		try
		{
			FlurryAgent.onStartSession(sm_activity, flurryApiKey);
			FlurryAgent.setUserId(uID);
			// The flag is set only after both Flurry calls succeed. On an exception the flag stays
			// false, even though sm_activity is already assigned.
			m_initiliazed.set(true);
			Log.i(LOG_TAG, "Flurry session started. API key is " + flurryApiKey);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void EndSession()
	{
		if(m_initiliazed.get())
		{
			FlurryAgent.onEndSession(sm_activity);
			sm_activity = null;
			m_initiliazed.set(false);
			Log.i(LOG_TAG, "Flurry session finished.");
		}
	}

	private static boolean FlurryAPIKeyValid(String flurryApiKey)
	{
		return  flurryApiKey != null && !flurryApiKey.equals("");
	}

	public static void ReportEvent(String eventId, String paramName, String paramValue)
	{
		// A null name or value drops the event. eventId is not checked here.
		if(paramName == null || paramValue == null)
		{
			return;
		}
		try
		{
			Map<String, String> flurryParams = new HashMap<String, String>();
			flurryParams.put(paramName, paramValue);

			SendEvent(eventId, flurryParams, false);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void ReportEvent(String eventId, boolean timed)
	{
		// Sends no parameters and passes the timed flag through to SendEvent.
		SendEvent(eventId, null, timed);
	}

	public static void ReportEvent(Context ctx, int eventNameId, int paramNameId, String paramValue)
	{
		try
		{
			// getString throws for an unknown resource id. The catch below logs it, and no event
			// is sent.
			String eventId = ctx.getString(eventNameId);
			String paramName = ctx.getString(paramNameId);
			if(paramName == null || eventId == null || paramValue == null)
			{
				return;
			}
			Map<String, String> flurryParams = new HashMap<String, String>();
			flurryParams.put(paramName, paramValue);

			SendEvent(eventId, flurryParams, false);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * This builds one parameter: name = resource string + name suffix, value = array element + value suffix.
	 * For example, name "Result" with name suffix "sku1" becomes "Resultsku1".
	 */
	public static void ReportEvent(Context ctx, int eventNameId, int paramNameId, String paramNameSuffix, int valuesArrayId, int valuesArrayValueId, String valueSuffix)
	{
		try
		{
			String eventId = ctx.getString(eventNameId);
			String paramName = ctx.getString(paramNameId);
			if( paramNameSuffix != null && paramNameSuffix.length() != 0)
			{
				paramName += paramNameSuffix;
			}
			String[] valuesArray = ctx.getResources().getStringArray(valuesArrayId);
			// An index past the end of the array logs an error and sends nothing. A negative index
			// throws instead, and the catch handles it.
			if(valuesArray == null || valuesArrayValueId >= valuesArray.length)
			{
				Log.e(LOG_TAG, "ReportEvent. Unknown value: '"+valuesArrayValueId+"' for event '"+eventId+"' with parameters: " + paramName);
				return;
			}


			Map<String, String> flurryParams = new HashMap<String, String>();
			String paramValue = valuesArray[valuesArrayValueId];
			if(valueSuffix != null && valueSuffix.length() != 0)
			{
				paramValue += valueSuffix;
			}
			flurryParams.put(paramName, paramValue);

			SendEvent(eventId, flurryParams, false);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void SendEvent(String eventId, Map<String, String> parameters, boolean timed)
	{
		// Read once: EndSession on another thread may clear it after the flag was read.
		final GameActivity activity = sm_activity;
		if(m_initiliazed.get() && activity != null)
		{
			activity.runOnUiThread(new Runnable() {
                public void run() {
                    try
                    {
                        // An empty map is treated like null and takes the parameterless logEvent
                        // overload.
                        if(parameters == null || parameters.isEmpty())
                        {
                            FlurryAgent.logEvent(eventId, timed);
                        }
                        else
                        {
                            // With parameters, a timed event uses the three-argument overload and
                            // an untimed event uses the two-argument one.
                            if(timed)
                            {
                                FlurryAgent.logEvent(eventId, parameters, timed);
                            }
                            else
                            {
                                FlurryAgent.logEvent(eventId, parameters);
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
		}
	}

	public static void EndTimedEvent(String eventId)
	{
		final GameActivity activity = sm_activity;
		// Uses the same guard as SendEvent, so ending a timed event outside a session does
		// nothing.
		if(m_initiliazed.get() && activity != null)
		{
			activity.runOnUiThread(new Runnable() {
                public void run() {
                    FlurryAgent.endTimedEvent(eventId);
                }
            });
		}
	}

	/**
	 * ordinal() is used as an index into the DownloadResultsValues array, so the order of these
	 * constants must match the array's order.
	 */
	public enum DownloadEventValue
	{
		SCREEN_SHOWN,
		REQUESTED,
		COMPLETE,
		FAILED,
		CANCELED
	};
	public class PurchaseEventValue{
		public static final int MARKET_ERROR = 4;
		public static final int EXCEPTION = 5;
		public static final int RESTORED = 6;
	};
    
    public static void ReportPurchaseEvent(Context ctx, String productId, int valueId)
    {
    	// productId becomes the parameter-name suffix, so each product reports under its own
    	// parameter (for example PurchaseResultsParam text followed by "sku1").
    	ReportEvent(ctx, R.string.PurchaseEvent, R.string.PurchaseResultsParam, productId, R.array.PurchaseResultsValues, valueId, null);
    }
    
    public static void ReportDowloadEvent(Context ctx, DownloadEventValue eventValue, String valueSuffix)
    {
    	// No name suffix. valueSuffix is appended to the chosen array value.
    	ReportEvent(ctx, R.string.DownloadEvent, R.string.DownloadResultsParam, null, R.array.DownloadResultsValues, eventValue.ordinal(), valueSuffix);
    }
    
	/**
	 * The HTTP call runs on a new thread. Its outcome is reported as an event: either the status
	 * code as a string or "HTTP exception:" plus the message. The outer catch covers only failures
	 * in creating or starting the thread.
	 */
	public static void ReportUdidToWelberexServer(final Context context) {
		try {
			Thread welberexReportThread = new Thread() {
				public void run() {
					HttpClient httpClient = new DefaultHttpClient();
					HttpGet httpGet = getWelberexRequest(context);

					try {
						HttpResponse httpResponse = httpClient.execute(httpGet);

						Integer responseStatus = httpResponse.getStatusLine()
								.getStatusCode();
						ReportEvent(context, R.string.WelberexReportEvent,
								R.string.WelberexReportResultsParam,
								responseStatus.toString());

					} catch (Exception e) {
						e.printStackTrace();
						ReportEvent(context, R.string.WelberexReportEvent,
								R.string.WelberexReportResultsParam,
								"HTTP exception:" + e.getMessage());
					}
					// Runs after both branches, because the inner catch does not rethrow.
					httpClient.getConnectionManager().shutdown();

				}
			};

			welberexReportThread.start();
		} catch (Exception e) {
			e.printStackTrace();
			ReportEvent(context, R.string.WelberexReportEvent,
					R.string.WelberexReportResultsParam,
					"Report exception:" + e.getMessage());
		}

	}

	private static HttpGet getWelberexRequest(Context context) {
		String referrer = getReferrer(context);
		// The URL is built on the first call and kept in a static field. Later calls reuse the
		// first referrer and device id, while the referrer event below is still sent on every
		// call.
		if (welberexCallUrl == null) {
			// format udid for call to tracking server
			welberexCallUrl = "http://udid.logger.services.example/track.php"
					+ "?action=buy" + "&gameId=" + context.getPackageName()
					+ "&referrer=" + Uri.encode(referrer) + "&UDID=" + getUdId(context);
		}
		ReportEvent(context, R.string.WelberexReportEvent,
				R.string.WelberexReportReferrerParam, referrer);

		return new HttpGet(welberexCallUrl);
	}

	private static String getUdId(Context context) {
		// Returns the device's Settings.Secure.ANDROID_ID.
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	private static String getReferrer(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Reads "referrer" from the default shared preferences, or "unknown" if it is absent.
		return pref.getString("referrer", "unknown");
	}

}
