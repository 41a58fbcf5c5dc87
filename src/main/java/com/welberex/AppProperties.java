/*
 * Builds a Bundle of service settings when constructed, by copying each non-empty string resource
 * listed in KEYS into the Bundle under its mapped property name.
 */
package com.welberex;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AppProperties {

	/**
	 * Maps string resource names, looked up in the activity's package, to the property keys they
	 * are stored under in the Bundle.
	 */
	private final static Map<String, String> KEYS = new HashMap<String, String>() {{ 
		// see usage below
		put("welberexServicesHttp", "service.path"); 
		put("welberexServicesProtocolVersion", "service.protocol.version"); 
	}};
	
	private Activity m_activity = null;
	private Bundle m_properties = null;
	
	public AppProperties(Activity activity)
	{
		m_activity = activity;
		m_properties = new Bundle();
		for(String key : KEYS.keySet())
		{
			String value = StringValue(key);
			if(value.isEmpty() == false)
				m_properties.putString(KEYS.get(key), value);
		}
	}

	public Bundle Properties()
	{
		return m_properties;
	}
	
	private String StringValue(String stringId)
	{
		if(m_activity != null)
		{
			// If no such resource exists, getIdentifier yields 0 and getString throws
			// Resources.NotFoundException, which escapes the constructor.
			int id = m_activity.getResources().getIdentifier(stringId, "string", m_activity.getPackageName());
			String string = m_activity.getResources().getString(id);
			if(string != null)
				return string;
		}
		return "";
	}
}
