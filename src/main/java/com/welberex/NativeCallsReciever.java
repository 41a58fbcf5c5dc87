/*
 * Gives native code a set of static entry points. Most of them pass straight through to the
 * GameActivity that Instance stores. HttpDownload, HttpGet, SendFlurryEvent,
 * GetPushWooshRegistrationId, OpenPlayMarketWithGame, ActualUpTime and ShowProgressView do their
 * own work instead. Every method that reads sm_activity needs Instance to have been called first.
 * The two HTTP helpers report failure through their return value and do not throw: HttpDownload
 * gives null for a non-200 status and an empty array after an exception, and HttpGet gives an
 * empty string after an exception.
 */
package com.welberex;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/* Singleton object that receives requests from native C++ Code
 * This class is public
 */
public class NativeCallsReciever
{	
	static NativeCallsReciever sm_instance = null;
	private NativeCallsReciever(){}
	
	private static String LOG_TAG = "NativeCallsReciever";

	/**
	 * Creates the single instance lazily. sm_activity is set only on the first call, while
	 * sm_instance is still null, so an activity passed on any later call is ignored.
	 */
	public static NativeCallsReciever Instance(GameActivity activity)
	{
		if (sm_instance == null)
		{
			sm_instance = new NativeCallsReciever();
			sm_activity = activity;
		}
		return sm_instance;
	}
	/**
	 * Shared by every forwarding method below. It stays null until Instance runs for the first
	 * time.
	 */
	static public GameActivity sm_activity = null;
	
	/**
	 * This method and the similar one-line methods below pass their arguments and results through
	 * unchanged to sm_activity.
	 */
	public static boolean IsWifiConnected()
	{
		return sm_activity.IsWifiConnected();
	}
	public static String[] DownloadManagerProperties()
	{
		return sm_activity.DownloadManagerProperties();
	}

	public static byte[] ConvertJpegToPng(byte[] jpgData)
	{
		return sm_activity.ConvertJPGtoPNG(jpgData);
	}
	public static byte[] ConvertJpegToSquarePng(byte[] jpgData)
	{
		return sm_activity.ConvertJpgToSquarePng(jpgData);
	}

	public static String GetUDID()
	{
		return new String(sm_activity.getUDID());
	}
	  
	/**
	 * Fetches the URL with a GET and returns the body bytes. The connect and read timeouts are in
	 * milliseconds, as the Apache HttpConnectionParams setters expect. Any status other than 200
	 * returns null before the body is read.
	 */
	public static byte[] HttpDownload(String strRequest, int connectionTimeout, int socketTimeout)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout( httpParameters, connectionTimeout );
			HttpConnectionParams.setSoTimeout( httpParameters, socketTimeout );
		    HttpClient client = new DefaultHttpClient(httpParameters);
		    HttpGet method = new HttpGet( strRequest );
		    HttpResponse response = client.execute(method);
		    int iStatusCode = response.getStatusLine().getStatusCode();
		    Log.d(LOG_TAG, "Status code = " + iStatusCode);
		    if (iStatusCode != HttpStatus.SC_OK)
		    	return null;
		    else
		    {
		    	InputStream in = new BufferedInputStream(response.getEntity().getContent());
		    	// Copies the body in chunks of up to 128 bytes until read returns -1 at the end of
		    	// the stream.
		    	byte[] buf = new byte[128];
		    	int iLen;
		    	while (-1 != (iLen = in.read(buf)))
		    		out.write(buf, 0, iLen);
		    	
	            in.close();
		    }
		}
		catch (ClientProtocolException e)
		{
		    Log.e(LOG_TAG, "HttpDownload ClientProtocolException: " + e);
		    e.printStackTrace();
		    // Each catch block resets the buffer, so a body that was only partly read is thrown
		    // away and the caller gets a zero-length array, not truncated data.
		    out.reset();
			
		}
		catch (ConnectTimeoutException e)
		{
		    Log.e(LOG_TAG, "HttpDownload ConnectTimeoutException: " + e);
		    e.printStackTrace();
		    out.reset();
			
		}
		catch (SocketTimeoutException e)
		{
		    Log.e(LOG_TAG, "HttpDownload SocketTimeoutException: " + e);
		    e.printStackTrace();
		    out.reset();
			
		}
		catch (IOException e)
		{
		    Log.e(LOG_TAG, "HttpDownload IOException: " + e);
		    e.printStackTrace();
		    out.reset();
			
		}
		catch (Throwable e)
		{
		    Log.e(LOG_TAG, "HttpDownload Throwable: " + e);
		    e.printStackTrace();
		    out.reset();
		    
		}
	
		return out.toByteArray();
	}
	  
	/**
	 * Returns the response body as text whatever the status code is, following redirects. Unlike
	 * HttpDownload, a non-200 reply is returned as-is and not turned into null.
	 */
	public static String HttpGet(String strRequest)
	{
		Logger.Debug(LOG_TAG, "HttpGet(" + strRequest + ")");
		String strResponse = new String();
		// If execute throws, this value is never replaced, and the final log line shows 999 in
		// place of a real status.
		int iStatusCode = 999;
		try
		{
		    HttpClient client = new DefaultHttpClient();
		    HttpClientParams.setRedirecting(client.getParams(), true);            
		    HttpGet method = new HttpGet(strRequest);
		    HttpResponse response = client.execute(method);
		    iStatusCode = response.getStatusLine().getStatusCode();
	    	// InputStreamReader with no charset argument decodes the body using the platform's
	    	// default charset.
	    	BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	    	char[] buf = new char[128];
	    	int iLen;
	    	while (-1 != (iLen = reader.read(buf)))
	    	{
	    		strResponse += new String(buf, 0, iLen);
	    	}
            reader.close();
             
		}
		catch (ClientProtocolException e)
		{
		    Log.e(LOG_TAG, "HttpGet ClientProtocolException: " + e);
		    e.printStackTrace();
		    // Any partial text gathered before the exception is dropped, so the caller gets an
		    // empty string.
		    strResponse = "";	
		}
		catch (IOException e)
		{
		    Log.e(LOG_TAG, "HttpGet IOException: " + e);
		    e.printStackTrace();
		    strResponse = "";		
		}
		catch (Throwable e)
		{
		    Log.e(LOG_TAG, "HttpGet Throwable: " + e);
		    e.printStackTrace();
		    strResponse = "";    
		}
		Logger.Debug(LOG_TAG, "HttpGet Status code = " + iStatusCode + ", returns: \"" + strResponse + "\"");
		return strResponse;
	}
	public static String GetAppVersion()
	{
		return sm_activity.GetAppVersion();
	}
	  
	public static String GetAppVersionCode()
	{
		return sm_activity.GetAppVersionCode();
	}
	  
	public static String GetDeviceUpdatableResourcesFolder()
	{
		return sm_activity.GetDeviceUpdatableResourcesFolder();
	}

	public static String GetGivenBalanceGroupId() {
		return sm_activity.GetGivenBalanceGroupId();
	}
	  
	public static String GetRemoteUpdatableResourcesFolder()
	{
		return sm_activity.GetRemoteUpdatableResourcesFolder();
	}
	  
	public static String GetWelberexServicesPath()
	{
		return sm_activity.GetWelberexServicesPath();
	}
	  
	public static String GetWelberexServicesProtocolVersion()
	{
		return sm_activity.GetWelberexServicesProtocolVersion();
	}
	  
	public static void SetStatisticsDetails(String details) {
		sm_activity.SetStatisticsDetails(details);
	}

	public static void SetFlurryAPIKey(String flurryAPIKey, String details) {
		sm_activity.SetFlurryAPIKey(flurryAPIKey, details);
	}
	
	public static void ToastShow(String text, float duration, int gravity)
	{
		sm_activity.ToastNotification(text, duration, gravity);
	}
	public static void ToastHide()
	{
		sm_activity.ToastHide();
	}
	
	public static boolean isOnline()
	{
		return sm_activity.isOnline();
	}
	
	public static boolean HasExpansionPatch()
	{
		return sm_activity.HasExpansionPatch();
	}
	
	/**
	 * The names and values arrays are paired by index. The values array must be at least as long
	 * as the names array. If a name is repeated, the map keeps its last value, so for example
	 * names {a, a} with values {1, 2} send a=2.
	 */
	public static void SendFlurryEvent(String eventId, String[] parametersNames, String[] parametersValues, boolean timed)
	{
		Map<String, String> flurryParams = new HashMap<String, String>();
		for (int i = 0; i < parametersNames.length; i++)
		{
			flurryParams.put(parametersNames[i], parametersValues[i]);
		}
		sm_activity.SendStatisticsEvent(eventId, flurryParams, timed);
	}

	public static void EndFlurryTimedEvent(String eventId)
	{		
		sm_activity.EndFlurryTimedEvent(eventId);
	}		
	
	/**
	 * Returns an empty string when the lookup throws or gives null, so native code always receives
	 * a non-null string.
	 */
	public static String GetPushWooshRegistrationId()
	{
		String strRegistrationId = "";
		try {
			strRegistrationId = GCMRegistrar.getRegistrationId(sm_activity);
		}
		catch (Throwable e) {
			Log.e(LOG_TAG, "Failed to get Pushwoosh registration id: " + e);
		}
		if (strRegistrationId == null)
			strRegistrationId = "";
		
		Logger.Debug(LOG_TAG, "Returning pushwoosh registration id: " + strRegistrationId);
		return strRegistrationId;
	}	
	
	public static boolean IsApplicationInstalled(String strPackageName)
	{
		return sm_activity.IsApplicationInstalled(strPackageName);
	}
	
	public static void ShowBrowser(String strURL)
	{
		sm_activity.ShowBrowser(strURL);
	}		
	
	public static String GoogleUsername()
	{
		return sm_activity.GoogleUsername();
	}
	
	public static String MarketURL()
	{
		return sm_activity.MarketURL();
	}
	
	public static String CountryIsoCode()
	{
		return sm_activity.CountryIsoCode();
	}
	
	public static String KontagentSenderId()
	{
		return sm_activity.KontagentSenderId();
	}
	
	public static String MarketReferrer()
	{
		return sm_activity.MarketReferrer();
	}
	
	/**
	 * Tries the market: scheme first. If no activity can handle that intent, it opens the web
	 * store page for the same package name instead.
	 */
	public static void OpenPlayMarketWithGame(){
		final String appPackageName = sm_activity.getApplicationContext().getPackageName();
	    try {
	        sm_activity.startActivity(new Intent(
	                Intent.ACTION_VIEW,
	                Uri.parse("market://details?id=" + appPackageName)));
	    } catch (ActivityNotFoundException anfe) {
	        sm_activity.startActivity(new Intent(
	                Intent.ACTION_VIEW,
	                Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
	    }
	}
	
	public static String ActualLanguage() {
		return sm_activity.ActualLanguage();
	}

	public static long GetFreeMemorySize()
	{
		return sm_activity.GetFreeMemorySize();
	}
	
	/**
	 * elapsedRealtime counts milliseconds since boot, including time asleep. The int cast keeps
	 * only the low 32 bits, so values above 2147483647 ms (about 24.8 days) wrap to negative
	 * numbers.
	 */
	public static int ActualUpTime()
	{
		return (int)SystemClock.elapsedRealtime();
	}
	
	public static boolean UseLocalDownloadableResources()
	{
		return sm_activity.UseLocalDownloadableResources();
	}
	
    /**
     * Only writes the progress value to the debug log; nothing is shown on screen.
     */
    public static void ShowProgressView(float progress)
    {
    	Logger.Debug(LOG_TAG, "ncr, ShowProgressView, " + progress + " begin ");
    }
    
    public static Object GetAssetsFileDescriptorData(String name)
    {
    	return sm_activity.GetAssetsFileDescriptorData(name);
    }

	/**
	 * Written on one line, but like the other forwarders it needs Instance to have set sm_activity
	 * first.
	 */
	public static String GetResValue(String name) { return sm_activity.GetResValue(name); }
}
