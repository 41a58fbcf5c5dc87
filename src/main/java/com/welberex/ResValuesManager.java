/*
 * Reads app configuration from resources looked up by name in the app's own package, where an
 * identifier of 0 means the resource is missing. Most getters turn a missing resource into null,
 * false or an empty string. getUrls builds download URLs from the urlsPrefix string and the
 * resolution and textures names supplied by PackFilesManager, and caches its first non-null
 * result. The named string getters at the end all go through getStringValue.
 */
package com.welberex;

import android.content.Context;
import android.util.Log;

public class ResValuesManager {
	public static String getAppName(final Context context) {
		String app_name = null;
		final int app_nameID = context.getResources().getIdentifier("app_name",
			"string",
			context.getPackageName());
		if (app_nameID == 0)
			app_name = null;
		else
			app_name = context.getResources().getString(app_nameID);

		return app_name;
	}

	public static int[] getResolutions(final Context context)
	{
		int[] result = null;
		final int resolutionsID = context.getResources().getIdentifier("resolutions",
			"array",
			context.getPackageName());
		if (resolutionsID == 0)
		{
			return result;
		}
		else
			result = context.getResources().getIntArray(resolutionsID);
		return result;
	}
	/**
	 * A static cache shared by all callers. Once it is non-null it is returned as is, even for a
	 * different context or pack manager. A null result is not cached, so a later call reads the
	 * resources again.
	 */
	private static String[] mUrls = null;
	public static String[] getUrls(final Context context, final PackFilesManager packManager) {
		if (mUrls != null)
			return mUrls;
		
		final int urlsID = context.getResources().getIdentifier("urls",
			"array",
			context.getPackageName());
		
		final int prefixID = context.getResources().getIdentifier("urlsPrefix",
				"string",
				context.getPackageName());
		
		// Joins the prefix, resolution and textures names with slashes. For example, prefix "p",
		// resolution "hd" and textures "dxt" give "p/hd/dxt/".
		final String urlsPrefixWithResolutionAndCategory = context.getResources().getString(prefixID) + "/" + packManager.GetDataResolution() + "/" + packManager.GetTexturesName() + "/";
		
		// With OBB packs enabled, the urls array is ignored and one main.obb URL is returned, even
		// when urls does not exist. This reads false until SupportedFeaturesHelper.Init has loaded
		// its list.
		if (SupportedFeaturesHelper.isOBBPacksSupported())
		{
			mUrls = new String[1];
			mUrls[0] = urlsPrefixWithResolutionAndCategory + "main.obb";
			return mUrls;
		}
		else if (urlsID == 0)
		{
			mUrls = null;
			return mUrls;
		}
		mUrls = new String[context.getResources().getStringArray(urlsID).length];
		final String[] urlsSufixes = context.getResources().getStringArray(urlsID);
		for (int i=0; i<urlsSufixes.length; i++) {
			// the audio pack does not depend on resolution and textures
			if ( urlsSufixes[i].equalsIgnoreCase("dataAudio.afgpack") ) {
				mUrls[i] = context.getResources().getString(prefixID) + "/" + urlsSufixes[i];
				Log.d("URLS", mUrls[i]);
			}
			else {
				mUrls[i] = urlsPrefixWithResolutionAndCategory + urlsSufixes[i];
				Log.d("URLS", mUrls[i]);
			}
		}

		return mUrls;
	}

	public static int[] getResourcesSize(final Context context) {
		int[] resourcesSize = null;
		final int resourcesSizeID = context.getResources().getIdentifier("resourcesSize",
			"array",
			context.getPackageName());
		if (resourcesSizeID == 0)
			resourcesSize = null;
		else
			resourcesSize = context.getResources().getIntArray(resourcesSizeID);

		return resourcesSize;
	}

	public static String[] getUrlsResolutions(final Context context) {
		String[] url_resolutions = null;
		final int url_resolutionsID = context.getResources().getIdentifier("urlsResolutions",
			"array",
			context.getPackageName());
		if (url_resolutionsID == 0)
			url_resolutions = null;
		else
			url_resolutions = context.getResources().getStringArray(url_resolutionsID);

		return url_resolutions;
	}

	/**
	 * A missing bool resource reads as false, so callers cannot tell an absent value from a false
	 * one.
	 */
	public static boolean getBoolValue(final Context context, final String paramId)
	{
		int boolId = context.getResources().getIdentifier(paramId,
				"bool",
				context.getPackageName());
		if ( boolId == 0 ) {
			return false;
		}
		
		return context.getResources().getBoolean(boolId);
	}
    
    public static String getStringValue(final Context context, final String stringId)
    {
        String result = "";
        
        int stringResID = context.getResources().getIdentifier(stringId,
                "string",
                context.getPackageName());
        
        if ( stringResID == 0 ) {
            return result;
        }
        
        result =  context.getResources().getString(stringResID);
        // The result is never null: a missing resource and an empty one both give "".
        if ( result == null || result.length() == 0 ) {
            return "";
        }
        
        return result;
    }
    
    /**
     * Each of these wrappers returns an empty string when its named string resource is missing.
     * useLocalDownloadableResources returns the text as is, not a boolean.
     */
    public static String getRemoteUpdatableResourcesFolder(Context context) {
        return getStringValue(context, "updatableResourcesPathPrefix");
    }
    
    public static String getWelberexServicesPath(Context context) {
        return getStringValue(context, "welberexServicesHttp");
    }
    
    public static String getWelberexServicesProtocolVersion(Context context) {
        return getStringValue(context, "welberexServicesProtocolVersion");
    }
    
    public static String useLocalDownloadableResources(Context context) {
        return getStringValue(context, "useLocalDownloadableResources");
    }

    public static String getOdnoklassnikiAppId(Context context) {
        return getStringValue(context, "OdnoklassnikiAppId");
    }

    public static String getOdnoklassnikiAppSecret(Context context) {
        return getStringValue(context, "OdnoklassnikiAppSecret");
    }

    public static String getOdnoklassnikiAppKey(Context context) {
        return getStringValue(context, "OdnoklassnikiAppKey");
    }
}
