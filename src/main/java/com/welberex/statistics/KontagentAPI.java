/*
 * A static front for Kontagent analytics. StartSession looks up an API key and mode, first from
 * properties when that feature is enabled and then from resource values. It starts Kontagent,
 * sends the app version, and sets an atomic flag. EndSession stops the session and clears the
 * activity, key and flag. TrackRevenue acts only while the flag is set, turning a price string
 * into whole cents.
 */
package com.welberex.statistics;

import com.welberex.GameActivity;
import com.welberex.ResValuesManager;
import com.welberex.SupportedFeaturesHelper;
import com.welberex.properties.WelberexProperties;
import com.kontagent.Kontagent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class KontagentAPI {
	final static String KOTAGENT_KEY_TAG = "kontagent_api_key";
	final static String KOTAGENT_MODE_TAG = "kontagent_mode";
	final static String IAP_EVENT_ID = "iap";
	final static String IAP_PARAMETER_ID = "iap_v";
	final static String IAP_PARAMETER_VALUE_PREFIX = "USD";
	static GameActivity sm_activity = null;
	static AtomicBoolean sm_initiliazed = new AtomicBoolean(false);
	static String sm_apiKey = null;

	public static void StartSession(GameActivity activity, String uID)
	{
		if(activity == null)
			return;
		sm_activity = activity;
		String appMode = null;
		// The key comes from properties first. If that key is missing or empty, both key and mode
		// are reloaded from resource values, so the mode always comes from the same source as the
		// key.
		if(SupportedFeaturesHelper.isWelberexPropertiesEnabled())
		{
			sm_apiKey = WelberexProperties.getProperty(KOTAGENT_KEY_TAG);
			appMode = WelberexProperties.getProperty(KOTAGENT_MODE_TAG);
		}
		if(!ValidKey(sm_apiKey))
		{
			sm_apiKey = ResValuesManager.getStringValue(sm_activity, KOTAGENT_KEY_TAG);
			appMode = ResValuesManager.getStringValue(sm_activity, KOTAGENT_MODE_TAG);
		}

		// Any mode other than exactly "production", including null, selects "test".
		String kontagentMode = "test";
		if(appMode != null && appMode.equals("production"))
		{
			kontagentMode = "production";
		}

		if(ValidKey(sm_apiKey))
		{
			try
			{
				Kontagent.startSession(sm_apiKey, sm_activity, kontagentMode, true); 
				SendDeviceInformation();
				// SendDeviceInformation catches its own exceptions, so its failure does not stop
				// the flag from being set.
				sm_initiliazed.set(true);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private static boolean ValidKey(String appKey) {
		return appKey != null && !appKey.equals("");
	}
	
	private static void SendDeviceInformation() {
		try {
			// The installed package's versionName is sent under the key "v_maj".
			String versionName = sm_activity.getPackageManager().getPackageInfo(sm_activity.getPackageName(), 0).versionName;
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("v_maj", versionName);
			Kontagent.sendDeviceInformation(parameters); 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void EndSession()
	{
		if(sm_initiliazed.get())
		{
			Kontagent.stopSession();
			sm_activity = null;
			sm_apiKey = null;
			sm_initiliazed.set(false);
		}
	}

	public static String UserID()
	{
		// Returns an empty string when there is no valid key, including after EndSession has
		// cleared it.
		if(ValidKey(sm_apiKey))
		{
			return Kontagent.getSenderId(sm_apiKey);
		}

		return new String();
	}

	public static void TrackRevenue(String eventId, Map<String, String> parameters)
	{
		// Only events named "iap" that carry an "iap_v" parameter are tracked. Everything else is
		// ignored.
		if(sm_initiliazed.get() && eventId.equals(IAP_EVENT_ID) && parameters.containsKey(IAP_PARAMETER_ID))
		{
			String currentValue = parameters.get(IAP_PARAMETER_ID);
			// Strips the "USD" prefix and any "$", so "USD$1.99" becomes "1.99" before parsing.
			currentValue = currentValue.replace(IAP_PARAMETER_VALUE_PREFIX, "");
			currentValue = currentValue.replace("$", "");
			Double valueDouble = new Double(0);
			try
			{
				valueDouble = Double.parseDouble(currentValue);
				valueDouble = (double) Math.round(valueDouble * 100);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			// Rounded to whole cents ("19.99" gives 1999). An unparsable value stays 0, and zero or
			// negative amounts are not sent.
			Integer value = valueDouble.intValue();
			if(value.intValue() > 0)
			{
				HashMap<String, String> optional = new HashMap<String, String>();
				Kontagent.revenueTracking(value, optional);
			}
		}
	}
}
